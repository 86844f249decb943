package com.galtetia.premium.content.payment.google.iab;

import android.app.Application;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePair;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server side of a Google Play purchase (ETIabHelperV2): the pre-checkout before the billing
 * flow, the verification of a bought purchase and the cancel of an unused pre-checkout. Replies
 * go to the ETIabHelperRequestDelegate; token failures go to didPurchaseTokenError.
 */
public class ETIabHelperRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    public static final int ETIabHelperRequestType_PreCheckOut = 1;
    public static final int ETIabHelperRequestType_VerifyPurchase = 2;
    public static final int ETIabHelperRequestType_CancelPreCheckOut = 3;

    public interface ETIabHelperRequestDelegate {
        void didPurchaseValid(Purchase purchase, String message, String redirect);

        void didPurchaseNotValid(Purchase purchase, String message, boolean showServerErrMsg);

        void didPurchaseError(Purchase purchase);

        void didPurchasePreCheckout(Boolean allowPurchase, String sku, String checkoutId);

        void didPurchaseCancelPreCheckout(Boolean success, String checkoutId, String sku);

        void didPurchaseTokenError(boolean isTokenError);
    }

    public ETIabHelperRequestDelegate mDelegate;
    private Context mContext;

    /**
     * Purchases being verified, by purchase token, so each reply reaches the delegate with its own
     * purchase and with the showServerErrMsg it was sent with.
     */
    private HashMap<String, Purchase> mVerifyingPurchases = new HashMap<>();
    private HashMap<String, Boolean> mShowServerErrMsg = new HashMap<>();

    public ETIabHelperRequest(Application application) {
        mContext = application;
    }

    /**
     * Asks the server whether this plan may be bought now; the reply carries the checkout id
     * that a later cancel names.
     */
    public void doPreCheckOut(SkuDetails skuDetails) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("productID", skuDetails.getSku());
        params.add("price", skuDetails.getPrice());
        params.add("currency", skuDetails.getPriceCurrencyCode());
        params.add("amount", String.valueOf(skuDetails.getPriceAmountMicros() / 1000000.0));
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/PreCheckOut", params, ETIabHelperRequestType_PreCheckOut);
    }

    /**
     * Sends a bought purchase for verification; the server records it and adds the VIP period.
     * skuDetails may be null when Play did not answer the details query.
     */
    public void doVerifyPurchase(Purchase purchase, boolean withAuth, SkuDetails skuDetails, boolean showServerErrMsg) {
        mVerifyingPurchases.put(purchase.getPurchaseToken(), purchase);
        mShowServerErrMsg.put(purchase.getPurchaseToken(), showServerErrMsg);

        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("productID", purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0));
        params.add("purchaseToken", purchase.getPurchaseToken());
        params.add("orderID", purchase.getOrderId());
        params.add("purchaseData", purchase.getOriginalJson());
        params.add("signature", purchase.getSignature());
        params.add("autoRenewing", String.valueOf(purchase.isAutoRenewing()));
        if (skuDetails != null) {
            params.add("isSubscription", String.valueOf(BillingClient.SkuType.SUBS.equals(skuDetails.getType())));
            params.add("price", skuDetails.getPrice());
            params.add("currency", skuDetails.getPriceCurrencyCode());
            params.add("amount", String.valueOf(skuDetails.getPriceAmountMicros() / 1000000.0));
        }

        String url = AppGlobal.Server_Api + "/api/Payment/VerifyPurchase";
        if (withAuth) {
            postRequestWithAuth(url, params, ETIabHelperRequestType_VerifyPurchase);
        } else {
            postRequest(url, params, ETIabHelperRequestType_VerifyPurchase);
        }
    }

    public void doCancelPreCheckOut(String checkoutId, String sku) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("checkoutID", checkoutId);
        params.add("productID", sku);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/CancelPreCheckOut", params, ETIabHelperRequestType_CancelPreCheckOut);
    }

    /**
     * The posted value under key, "" when it was not posted.
     */
    private static String postedValue(ETConnection connection, String key) {
        ETKeyValuePairList params = ((ETUrlConnection) connection).keyPairValues;
        ETKeyValuePair pair = params == null ? null : params.get(key);
        return pair == null || pair.value == null ? "" : pair.value.toString();
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
        int connectionType = ((ETUrlConnection) connection).connectionType;
        String message = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }
        String result = "";
        JSONObject resultDict = null;

        try {
            if (jsonObject.has("resultDict")) {
                resultDict = jsonObject.getJSONObject("resultDict");
                result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resultDict = null;
        }

        if (mDelegate == null) {
            return;
        }

        switch (connectionType) {
            case ETIabHelperRequestType_PreCheckOut: {
                String sku = postedValue(connection, "productID");
                if (result.equals("1")) {
                    mDelegate.didPurchasePreCheckout(true, sku, resultDict.optString("checkoutID", ""));
                } else {
                    // A refused checkout has no id; the server's message goes in its place and is
                    // what the helper reports with Status_HelperCheckoutFailure.
                    mDelegate.didPurchasePreCheckout(false, sku, message);
                }
                break;
            }
            case ETIabHelperRequestType_VerifyPurchase: {
                String purchaseToken = postedValue(connection, "purchaseToken");
                Purchase purchase = mVerifyingPurchases.remove(purchaseToken);
                Boolean showServerErrMsg = mShowServerErrMsg.remove(purchaseToken);
                if (purchase == null) {
                    break;
                }
                if (resultDict == null) {
                    // No readable reply: the purchase stays unconsumed on Play and is verified
                    // again at the next purchase or restore.
                    mDelegate.didPurchaseError(purchase);
                } else if (result.equals("1")) {
                    mDelegate.didPurchaseValid(purchase, message, resultDict.optString("redirect", ""));
                } else {
                    mDelegate.didPurchaseNotValid(purchase, message, showServerErrMsg != null && showServerErrMsg);
                }
                break;
            }
            case ETIabHelperRequestType_CancelPreCheckOut:
                mDelegate.didPurchaseCancelPreCheckout(result.equals("1"), postedValue(connection, "checkoutID"), postedValue(connection, "productID"));
                break;
            default:
                break;
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int connectionType = ((ETUrlConnection) connection).connectionType;
        String message = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        if (mDelegate == null) {
            return;
        }

        // Token errors come before the request type, as in WebViewRequest: the member must log in
        // again whichever call failed.
        if (errorType == ETConnection.ConnectionErrorType.TokenMissing || errorType == ETConnection.ConnectionErrorType.TokenRefreshError) {
            if (connectionType == ETIabHelperRequestType_VerifyPurchase) {
                String purchaseToken = postedValue(connection, "purchaseToken");
                mVerifyingPurchases.remove(purchaseToken);
                mShowServerErrMsg.remove(purchaseToken);
            }
            mDelegate.didPurchaseTokenError(errorType == ETConnection.ConnectionErrorType.TokenMissing);
            return;
        }

        switch (connectionType) {
            case ETIabHelperRequestType_PreCheckOut:
                mDelegate.didPurchasePreCheckout(false, postedValue(connection, "productID"), message);
                break;
            case ETIabHelperRequestType_VerifyPurchase: {
                String purchaseToken = postedValue(connection, "purchaseToken");
                Purchase purchase = mVerifyingPurchases.remove(purchaseToken);
                mShowServerErrMsg.remove(purchaseToken);
                if (purchase != null) {
                    mDelegate.didPurchaseError(purchase);
                }
                break;
            }
            case ETIabHelperRequestType_CancelPreCheckOut:
                mDelegate.didPurchaseCancelPreCheckout(false, postedValue(connection, "checkoutID"), postedValue(connection, "productID"));
                break;
            default:
                break;
        }
    }
}
