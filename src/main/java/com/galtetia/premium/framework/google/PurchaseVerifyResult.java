/*
 * Holds one server verification answer for a purchase, built only through the two factories. The
 * valid one sets message and redirect; the invalid one sets message and whether to show the server
 * error. completeVerify reads isValid, message, redirect and showServerErrMsg.
 */
package com.galtetia.premium.framework.google;

import com.android.billingclient.api.Purchase;

public class PurchaseVerifyResult {
    public Purchase purchase;
    public boolean isValid;
    public boolean showServerErrMsg;
    public String message;
    public String redirect;

    public static PurchaseVerifyResult NewValidResult(Purchase purchase, String message, String redirect) {
        PurchaseVerifyResult result = new PurchaseVerifyResult();
        result.purchase = purchase;
        result.isValid = true;
        result.message = message;
        result.redirect = redirect;
        return result;
    }

    public static PurchaseVerifyResult NewInvalidResult(Purchase purchase, String message, boolean showServerErrMsg) {
        PurchaseVerifyResult result = new PurchaseVerifyResult();
        result.purchase = purchase;
        result.isValid = false;
        result.message = message;
        result.showServerErrMsg = showServerErrMsg;
        return result;
    }
}
