package com.galtetia.premium;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Payment;
import com.galtetia.premium.content.PaymentRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.google.ETIabHelperV2;
import com.galtetia.premium.framework.permission.FloatWindowManager;

import java.util.ArrayList;

/**
 * The VIP plans from the server, two to a row, with the best-price and popular plans marked. The
 * chosen plan is bought through Google Play (ETIabHelperV2), which verifies the purchase with the
 * server; restore verifies the purchases Play already holds. Every outcome is shown in the
 * purchase dialog; a success leads back to the main screen with "finishedPayment".
 */
public class PaymentPlanActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate, ETIabHelperV2.ETIabHelperDelegate {

    private ArrayList<Payment> mDataset = new ArrayList<>();
    private RecyclerView recyclerView;
    private PaymentPlanAdapter mPaymentPlanAdapter;
    private PaymentRequest mPaymentRequest;
    private Button btnBuy, btnRestore;

    private ETIabHelperV2 etIabHelperV2;
    private boolean mHelperPurchase = false, mHelperRestore = false;
    private String mHelperSKU = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_plan);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.payment_plan_recycler_view);
        recyclerView.setHasFixedSize(false);
        // Two plans per row: PaymentPlanAdapter pads each pair of cells to the same height.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        BtnListener btnListener = new BtnListener();
        btnBuy = (Button) findViewById(R.id.btnBuy);
        btnBuy.setOnClickListener(btnListener);
        btnBuy.setEnabled(false);
        btnRestore = (Button) findViewById(R.id.btnRestore);
        btnRestore.setOnClickListener(btnListener);

        initIAB();

        mPaymentRequest = new PaymentRequest(this);
        mPaymentRequest.mGetListDelegate = this;
        mPaymentRequest.getPlantList(DeviceInfo.getVersionName(this), getPackageName());
    }

    private void initIAB() {
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
        etIabHelperV2.mDelegate = this;
        getLifecycle().addObserver(etIabHelperV2);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "PaymentPlanActivity");
        // The helper is shared: results go to the screen in front.
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
        etIabHelperV2.mDelegate = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showProgress(boolean show) {
        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void doPurchase() {
        if (mPaymentPlanAdapter == null || mDataset.isEmpty()) {
            return;
        }
        mHelperPurchase = true;
        mHelperRestore = false;
        mHelperSKU = mDataset.get(mPaymentPlanAdapter.selectedPlan).mProductID;
        showProgress(true);
        etIabHelperV2.doPurchase(mHelperSKU);
    }

    private void doRestore() {
        mHelperPurchase = false;
        mHelperRestore = true;
        showProgress(true);
        etIabHelperV2.doRestore();
    }

    class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnBuy) {
                doPurchase();
            } else if (v.getId() == R.id.btnRestore) {
                doRestore();
            }
        }
    }

    ////////////////////////////////////////////////////
    //PaymentRequest
    ////////////////////////////////////////////////////

    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> paymentPlanData, int defaultPlanNum, int bestPricePlanNum, int popularPlanNum, String availablePaymentMethod, boolean hasResumePurchase, boolean canUseBrowseRecord, String currency, String promoteDescription) {
        mDataset.clear();
        mDataset.addAll(paymentPlanData);

        if (mPaymentPlanAdapter == null) {
            mPaymentPlanAdapter = new PaymentPlanAdapter(this, mDataset);
            mPaymentPlanAdapter.setDelegateListener(new PaymentPlanAdapter.Delegate() {
                @Override
                public void onItemClick(View view, int position) {
                    mPaymentPlanAdapter.selectedPlan = position;
                    mPaymentPlanAdapter.notifyDataSetChanged();
                }
            });
            recyclerView.setAdapter(mPaymentPlanAdapter);
        }
        // An index outside the list (no such plan) selects the first plan.
        mPaymentPlanAdapter.selectedPlan = (defaultPlanNum >= 0 && defaultPlanNum < mDataset.size()) ? defaultPlanNum : 0;
        mPaymentPlanAdapter.bestPricePlanNum = bestPricePlanNum;
        mPaymentPlanAdapter.popularPlanNum = popularPlanNum;
        mPaymentPlanAdapter.currency = currency;
        mPaymentPlanAdapter.notifyDataSetChanged();

        TextView tvPromoteDescription = (TextView) findViewById(R.id.tvPromoteDescription);
        if (promoteDescription != null && !promoteDescription.trim().isEmpty() && !promoteDescription.trim().equals("null")) {
            tvPromoteDescription.setText(Html.fromHtml(promoteDescription));
            tvPromoteDescription.setVisibility(View.VISIBLE);
        } else {
            tvPromoteDescription.setVisibility(View.GONE);
        }

        btnBuy.setEnabled(!mDataset.isEmpty());

        showProgress(false);
    }

    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> paymentData, boolean hasRecurring, boolean hasiTunesRecurring, String cancelledRecurringDate) {
    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String message) {
    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest paymentRequest, int connectionType, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        showProgress(false);
        if (GeneralHelper.isForceReLogin(this, errorType)) {
            return;
        }
        // Without plans there is nothing to buy, so the alert closes the screen.
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, paymentRequest, connectionType, responseCode), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    ////////////////////////////////////////////////////
    //ETIabHelperV2
    ////////////////////////////////////////////////////

    @Override
    public void didETIabHelperDoRestore() {
    }

    @Override
    public void didETIabHelperTokenError(boolean isTokenError) {
        showProgress(false);
        GeneralHelper.isForceReLogin(this, isTokenError ? ETConnection.ConnectionErrorType.TokenMissing : ETConnection.ConnectionErrorType.TokenRefreshError);
    }

    /**
     * The dialog for each helper status: 0 and 5 are successes and lead back to the main screen;
     * a neutral button retries (helper or checkout not ready), writes to support (purchase or
     * verification failed) or opens the settings (Google returned no data).
     */
    @Override
    public void didETIabHelperResult(final int status, final String message, final String redirect, final String extraInfo, final boolean showServerErrorMsg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                boolean doRedirect = false;
                String alertTitle = getResources().getString(R.string.Confirm);
                String alertButton1 = null;
                String alertMessage;
                switch (status) {
                    case ETIabHelperV2.Status_PurchaseSuccess:
                        AppPixel.LogGooglePlayPurchase(PaymentPlanActivity.this);
                        alertMessage = getResources().getString(R.string.status_PurchaseSuccess) + refNumText(redirect);
                        doRedirect = true;
                        break;
                    case ETIabHelperV2.Status_RestoreSuccess:
                        alertMessage = getResources().getString(R.string.status_RestoreSuccess) + refNumText(redirect);
                        doRedirect = true;
                        break;
                    case ETIabHelperV2.Status_HelperIsNull:
                        alertMessage = getResources().getString(R.string.status_HelperIsNull);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.Retry);
                        break;
                    case ETIabHelperV2.Status_PurchaseFailure:
                        alertMessage = getResources().getString(R.string.status_PurchaseFailure);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.status_PurchaseFailure_Contact);
                        break;
                    case ETIabHelperV2.Status_PurchaseLoadInventoryFailure:
                    case ETIabHelperV2.Status_RestoreLoadInventoryFailure:
                        alertMessage = getResources().getString(R.string.status_LoadInventoryFailure);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.Retry);
                        break;
                    case ETIabHelperV2.Status_PurchaseIsPurchased:
                    case ETIabHelperV2.Status_BILLING_ITEM_ALREADY_OWNED:
                        alertMessage = getResources().getString(R.string.status_PurchaseIsPurchased);
                        break;
                    case ETIabHelperV2.Status_RestoreNoPurchasedItem:
                        alertMessage = getResources().getString(R.string.status_RestoreNoPurchasedItem);
                        break;
                    case ETIabHelperV2.Status_RestorePurchaseUsed:
                        alertMessage = getResources().getString(R.string.status_RestorePurchaseUsed);
                        break;
                    case ETIabHelperV2.Status_HelperPurchasing:
                        alertMessage = getResources().getString(R.string.status_HelperPurchasing);
                        break;
                    case ETIabHelperV2.Status_HelperRestoring:
                        alertMessage = getResources().getString(R.string.status_HelperRestoring);
                        break;
                    case ETIabHelperV2.Status_HelperVerifing:
                        alertMessage = getResources().getString(R.string.status_HelperVerifing);
                        break;
                    case ETIabHelperV2.Status_HelperCheckouting:
                    case ETIabHelperV2.Status_HelperCheckoutFailure:
                        alertMessage = getResources().getString(R.string.status_HelperCheckoutFailure);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.Retry);
                        break;
                    case ETIabHelperV2.Status_GoogleNeedLogin:
                        alertMessage = getResources().getString(R.string.status_GoogleNeedLogin);
                        break;
                    case ETIabHelperV2.Status_NoNetworks:
                        alertMessage = getResources().getString(R.string.NoNetwork_Error) + "\n(Error: 1013)";
                        alertTitle = getResources().getString(R.string.Close);
                        break;
                    case ETIabHelperV2.Status_VerifyFailure:
                        if (TextUtils.isEmpty(message) || !showServerErrorMsg) {
                            alertMessage = getResources().getString(R.string.status_VerifyFailure) + "\n(Error: 1014)";
                            alertButton1 = getResources().getString(R.string.status_PurchaseFailure_Contact);
                        } else {
                            alertMessage = message;
                        }
                        alertTitle = getResources().getString(R.string.Close);
                        break;
                    case ETIabHelperV2.Status_SKU_QUERY_DISCONNECTED:
                        alertMessage = getResources().getString(R.string.status_PurchaseDisconnected) + "\n(Error: 1018)" + billingText(message);
                        break;
                    case ETIabHelperV2.Status_SKU_QUERY_SKU_NOT_FOUND:
                        alertMessage = getResources().getString(R.string.status_SkuNotFound) + "\n(Error: 1016)";
                        break;
                    case ETIabHelperV2.Status_SKU_QUERY_SKU_USER_CANCELED:
                    case ETIabHelperV2.Status_BILLING_USER_CANCELED:
                        alertMessage = getResources().getString(R.string.status_UserCancelled) + billingText(message);
                        break;
                    case ETIabHelperV2.Status_BILLING_RESULT_NULL:
                        alertMessage = getResources().getString(R.string.status_GoogleReturnNullData);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.goto_setting);
                        break;
                    case ETIabHelperV2.Status_VERIFY_PURCHASE_NULL:
                        alertMessage = getResources().getString(R.string.status_PurchaseIsNull) + "\n(Error: 1017)";
                        break;
                    case ETIabHelperV2.Status_BILLING_NOT_SUPPORT:
                        alertMessage = getResources().getString(R.string.status_GoogleNeedLogin) + "\n(Error: 1015)" + billingText(message);
                        break;
                    case ETIabHelperV2.Status_SERVICE_UNAVAILABLE:
                        alertMessage = getResources().getString(R.string.status_BillingNotSupport) + "\n(Error: 1019)" + billingText(message);
                        break;
                    default:
                        // Billing answers without a text of their own show the billing service's
                        // message with the status.
                        alertMessage = (TextUtils.isEmpty(message) ? getResources().getString(R.string.status_PurchaseFailure) : message) + "\n(" + status + ")";
                        break;
                }

                final boolean redirectToMain = doRedirect;
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentPlanActivity.this, R.style.Theme_AppCompat_Light_Dialog)
                        .setTitle(getResources().getString(R.string.purchase_information))
                        .setMessage(alertMessage);

                builder.setPositiveButton(alertTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (redirectToMain) {
                            Intent intent = new Intent(PaymentPlanActivity.this, DemoActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("finishedPayment", "true");
                            startActivity(intent);
                            finish();
                        } else {
                            showProgress(false);
                        }
                    }
                });
                if (alertButton1 != null) {
                    builder.setNeutralButton(alertButton1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (status) {
                                case ETIabHelperV2.Status_HelperIsNull:
                                case ETIabHelperV2.Status_PurchaseLoadInventoryFailure:
                                case ETIabHelperV2.Status_RestoreLoadInventoryFailure:
                                case ETIabHelperV2.Status_HelperCheckouting:
                                case ETIabHelperV2.Status_HelperCheckoutFailure:
                                    if (mHelperPurchase) {
                                        etIabHelperV2.doPurchase(mHelperSKU);
                                    } else if (mHelperRestore) {
                                        etIabHelperV2.doRestore();
                                    } else {
                                        showProgress(false);
                                    }
                                    break;
                                case ETIabHelperV2.Status_PurchaseFailure:
                                case ETIabHelperV2.Status_VerifyFailure:
                                    showProgress(false);
                                    sendSupportEmail(message);
                                    break;
                                case ETIabHelperV2.Status_BILLING_RESULT_NULL:
                                    showProgress(false);
                                    FloatWindowManager.getInstance().gotToSetting(PaymentPlanActivity.this);
                                    break;
                            }
                        }
                    });
                }
                builder.setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    /**
     * The reference number the server puts after "internalRefNum=" in the redirect, as a line to
     * append; "" without one.
     */
    private String refNumText(String redirect) {
        if (redirect != null && !redirect.trim().isEmpty() && redirect.toLowerCase().indexOf("internalrefnum=") > -1) {
            return "\n\n" + getResources().getString(R.string.internal_ref_num) + redirect.substring(redirect.toLowerCase().indexOf("internalrefnum=") + 15);
        }
        return "";
    }

    /**
     * The billing service's own message (the helper passes it for billing answers) as a line to
     * append; "" without one.
     */
    private static String billingText(String message) {
        return TextUtils.isEmpty(message) ? "" : "\n" + message;
    }

    private void sendSupportEmail(String referenceMessage) {
        StringBuilder sb = new StringBuilder();
        sb.append("***" + getResources().getString(R.string.wrong_information) + "***\n");
        sb.append("Reference Message:" + referenceMessage + "\n");
        sb.append("***" + getResources().getString(R.string.dun_del_above_information) + "***");

        String userKey = AppGlobal.mMember() != null ? AppGlobal.mMember().mPkey : "";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + AppGlobal.getSupportEmail()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.buy_vip_fail) + " (Reference Key: " + userKey + ")");
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != (float) 1.0) {
            config.fontScale = (float) 1.0;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
