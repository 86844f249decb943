/*
 * Wraps the Google Play Billing client in a process-wide singleton that is driven by lifecycle
 * events: ON_CREATE builds the client and connects, and the setup result decides whether
 * mHelperStatus becomes Ready. A purchase first makes sure product details are cached, then either
 * resumes verification of a purchase Play already holds or runs a server pre-checkout through
 * ETIabHelperRequest, whose callback launches the billing flow. Purchases from onPurchasesUpdated
 * or doRestore are acknowledged if needed and sent to server verification. Each server answer is
 * appended to mPurchaseVerifyResults, and completeVerify reports one outcome once every purchase
 * sent has an answer. It picks purchase or restore codes from mHelperStatus, then clears both
 * lists and returns to Ready.
 */
package com.galtetia.premium.framework.google;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.galtetia.premium.R;
import com.galtetia.premium.content.payment.google.iab.ETIabHelperRequest;
import com.galtetia.premium.framework.connection.Connectivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as lifecycle observer, purchase listener, connection listener and server-request delegate
 * at once, so every async result funnels back into this one object and its shared status.
 */
public class ETIabHelperV2 implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, ETIabHelperRequest.ETIabHelperRequestDelegate {

    public String TAG = "IABHelper.V2";
    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built object
     * to other threads.
     */
    private volatile static ETIabHelperV2 INSTANCE;

    /**
     * Used to launch the billing flow and to read string resources in completeVerify.
     */
    private Activity activity;
    private Application app;

    /**
     * Negative states are setup failures; isReady turns the last two into delegate codes.
     */
    private static final int HelperStatus_NotReady = -1;
    private static final int HelperStatus_NeedLoginGooglePlay = -2;
    private static final int HelperStatus_NotSupportGooglePlay = -3;

    private static final int HelperStatus_Ready = 0;
    private static final int HelperStatus_Purchasing = 1;
    private static final int HelperStatus_Restoring = 2;
    private static final int HelperStatus_VerifyCachedData = 3;
    private static final int HelperStatus_VerifyPurchasedData = 4;
    private static final int HelperStatus_Checkouting = 6;

    /**
     * The single state shared by all flows: it blocks new requests while not Ready and decides
     * whether completeVerify reports purchase or restore codes.
     */
    private int mHelperStatus = HelperStatus_NotReady;

    //User Action Result Code
    public static final int Status_PurchaseSuccess = 0;
    /**
     * Result codes passed as the first argument of didETIabHelperResult.
     */
    public static final int Status_HelperIsNull = 1;
    public static final int Status_PurchaseFailure = 2;
    public static final int Status_PurchaseLoadInventoryFailure = 3;
    public static final int Status_PurchaseIsPurchased = 4;
    public static final int Status_RestoreSuccess = 5;
    public static final int Status_RestoreLoadInventoryFailure = 6;
    public static final int Status_RestoreNoPurchasedItem = 7;
    public static final int Status_RestorePurchaseUsed = 8;

    public static final int Status_HelperPurchasing = 9;
    public static final int Status_HelperRestoring = 10;
    public static final int Status_HelperVerifing = 11;

    public static final int Status_HelperCheckouting = 14;
    public static final int Status_HelperCheckoutFailure = 15;
    public static final int Status_GoogleNeedLogin = 19;
    public static final int Status_Consuming = 20;
    public static final int Status_NoNetworks = 22;
    public static final int Status_VerifyFailure = 23;

    //Billing Result Code
    public static final int Status_BILLING_RESULT_NULL = 104;
    public static final int Status_BILLING_USER_CANCELED = 105;
    public static final int Status_BILLING_DEVELOPER_ERROR = 107;
    public static final int Status_BILLING_ITEM_ALREADY_OWNED = 106;//重複購買
    public static final int Status_BILLING_NOT_SUPPORT = 110;
    public static final int Status_SERVICE_UNAVAILABLE = 111;


    //SkuDetailListener
    public static final int Status_SKU_QUERY_DISCONNECTED = 99;
    public static final int Status_BILLING_PURCHASELIST_NULL = 108;
    public static final int Status_VERIFY_PURCHASE_NULL = 109;

    public static final int Status_SKU_QUERY_SKU_NOT_FOUND = 100;
    public static final int Status_SKU_QUERY_SKU_ERROR = 101;
    public static final int Status_SKU_QUERY_SKU_USER_CANCELED = 102;
    public static final int Status_SKU_QUERY_SKU_NOT_EXPECTED = 103;


    public ETIabHelperDelegate mDelegate;
    private BillingClient billingClient;
    private ETIabHelperRequest mHelperRequest;
    /**
     * Purchases sent to server verification in the current round; completeVerify reports only when
     * this count equals the number of results.
     */
    private ArrayList<Purchase> mPurchseDetails;
    /**
     * Product id to details, filled by addSkuDetails from both product types; nothing here removes
     * entries.
     */
    private Map<String, SkuDetails> mSkuDetails;


    /**
     * Ids returned by SUBS queries; re-querying adds an id again, which is harmless because the
     * list is only read with contains.
     */
    private ArrayList<String> mSkuIsSubscription;
    private ArrayList<PurchaseVerifyResult> mPurchaseVerifyResults;

    /**
     * Callbacks to the UI layer; mDelegate is dereferenced without null checks in most paths, so
     * it must be set before any request.
     */
    public interface ETIabHelperDelegate {
        void didETIabHelperResult(int code, String title, String msg, String origminalJson, boolean needShowMsg);
        void didETIabHelperDoRestore();
        void didETIabHelperTokenError(boolean isTokenError);
    }


    /**
     * billingClient is not built here, so create must run (via ON_CREATE) before any method that
     * touches it.
     */
    private ETIabHelperV2(Activity activity) {
        this.activity = activity;
        this.app = activity.getApplication();
        mHelperRequest = new ETIabHelperRequest(app);
        // Makes this object receive checkout, verification and token callbacks from the request
        // helper.
        mHelperRequest.mDelegate = this;
        mPurchseDetails = new ArrayList<>();
        mPurchaseVerifyResults = new ArrayList<>();
        mSkuDetails = new HashMap<>();
        mSkuIsSubscription = new ArrayList<>();
    }

    /**
     * Only a call that finds INSTANCE null enters the synchronized block, so later calls return
     * the existing instance and leave its activity unchanged.
     */
    public static ETIabHelperV2 getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (ETIabHelperV2.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ETIabHelperV2(activity);
                }
                INSTANCE.activity = activity;
            }
        }
        return INSTANCE;
    }

    /**
     * Registering this object as a lifecycle observer is required; the setup result arrives in
     * onBillingSetupFinished and purchase results in onPurchasesUpdated.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        startBillingClientConnection();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        // Ends the connection only while ready; a client that never connected is left as is.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    // Helper Status
    public boolean isReady() {
        // Answers without checking the network and without notifying the delegate.
        return isReady(null, false);
    }
    /**
     * Checks the network and notifies the delegate why the helper is busy or unavailable.
     */
    public boolean isReady(Activity checkNetwork) {
        return isReady(checkNetwork, true);
    }

    /**
     * Returns true only in Ready. Otherwise a missing network is reported first; if the network is
     * up, the current state is mapped to a code. Example: status Restoring with network present
     * reports Status_HelperRestoring and returns false. NotReady and Checkouting have no case, so
     * they return false silently.
     */
    private boolean isReady(Activity activity, boolean showAlert) {
        if (mHelperStatus == HelperStatus_Ready) {
            return true;
        } else {
            if(activity != null && !Connectivity.isNetworkConnected(activity)) {
                mDelegate.didETIabHelperResult(Status_NoNetworks, null, null, null,false);
            }
            else if (showAlert) {
                switch (mHelperStatus) {
                    case HelperStatus_Purchasing:
                        mDelegate.didETIabHelperResult(Status_HelperPurchasing, "", "", null, false);
                        break;
                    case HelperStatus_Restoring:
                        mDelegate.didETIabHelperResult(Status_HelperRestoring, "", "", null, false);
                        break;
                    case HelperStatus_VerifyCachedData:
                    case HelperStatus_VerifyPurchasedData:
                        mDelegate.didETIabHelperResult(Status_HelperVerifing, "", "", null, false);
                        break;
                    case HelperStatus_NotSupportGooglePlay:
                        mDelegate.didETIabHelperResult(Status_BILLING_NOT_SUPPORT, "", "", null, false);
                        break;
                    case HelperStatus_NeedLoginGooglePlay:
                        mDelegate.didETIabHelperResult(Status_GoogleNeedLogin, "", "", null, false);
                        break;
                }
            }
            return false;
        }
    }

    //Functions
    private void startBillingClientConnection() {
        // Skips startConnection when already connected.
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * Collects the two parallel SUBS and INAPP detail queries, which may finish in either order;
     * didQuerySkuDetailsFinished runs once both have answered and is meant to be overridden by
     * callers.
     */
    class QuerySkuDetailsListener {
        //inapp and subs async callback
        boolean hasReceivedSubs = false;
        boolean hasReceivedInApp = false;
        BillingResult billingResultSubs;
        BillingResult billingResultInApp;
        List<SkuDetails> skuDetailsListSubs;
        List<SkuDetails> skuDetailsListInApp;
        void didQuerySkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList, String skuType) {
            if (skuType.equals(BillingClient.SkuType.SUBS)) {
                billingResultSubs = billingResult;
                skuDetailsListSubs = skuDetailsList;
                hasReceivedSubs = true;
            } else {
                billingResultInApp = billingResult;
                skuDetailsListInApp = skuDetailsList;
                hasReceivedInApp = true;
            }
            // Details are stored as each query returns, so both sets are cached before the finish
            // hook runs.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                addSkuDetails(skuDetailsList, skuType);
            }
            if (hasReceivedSubs && hasReceivedInApp) {
                didQuerySkuDetailsFinished();
            }
        }

        public void didQuerySkuDetailsFinished() {}

        /**
         * Checks the SUBS result, then the INAPP result, and returns the first non-OK one as
         * "(code)message", reporting it to the delegate when showMessage is set. An empty string
         * means both were OK. Example: SUBS OK and INAPP ITEM_UNAVAILABLE reports
         * Status_SKU_QUERY_SKU_ERROR and returns "(code)" plus that debug text.
         */
        String getDebugMessage(boolean showMessage) {
            for (BillingResult billingResult : new BillingResult[]{billingResultSubs, billingResultInApp}) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        if (showMessage)
                            mDelegate.didETIabHelperResult(Status_SKU_QUERY_SKU_USER_CANCELED, debugMessage, "", null, false);
                        return "(" + responseCode + ")" + debugMessage;

                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        if (showMessage)
                            mDelegate.didETIabHelperResult(Status_SERVICE_UNAVAILABLE, debugMessage, "", null, false);
                        return "(" + responseCode + ")" + debugMessage;

                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                        if (showMessage)
                            mDelegate.didETIabHelperResult(Status_SKU_QUERY_SKU_ERROR, debugMessage, "", null, false);
                        return "(" + responseCode + ")" + debugMessage;

                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        if (showMessage)
                            mDelegate.didETIabHelperResult(Status_SKU_QUERY_DISCONNECTED, debugMessage, "", null, false);
                        return "(" + responseCode + ")" + debugMessage;

                    case BillingClient.BillingResponseCode.OK:
                        break;
                    default:
                        if (showMessage) {
                            mDelegate.didETIabHelperResult(Status_SKU_QUERY_SKU_NOT_EXPECTED, debugMessage, "", null, false);
                        }
                        return "(" + responseCode + ")" + debugMessage;
                }
            }
            return "";
        }

    }

    /**
     * The same listener instance goes to both queries so its two flags can see both answers; a
     * null listener gets a default whose finish hook does nothing.
     */
    private void querySkuDetailsAsync(List<String> skus, QuerySkuDetailsListener querySkuDetailListener) {
        QuerySkuDetailsListener _listener = querySkuDetailListener;
        if (querySkuDetailListener == null)
            _listener = new QuerySkuDetailsListener();
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, skus, _listener);
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skus, _listener);
    }

    private void querySkuDetailsAsync(String type, List<String> skus, QuerySkuDetailsListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(type)
                .setSkusList(skus)
                .build();

        // type is captured so the listener can tell which of the two queries answered.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            listener.didQuerySkuDetails(billingResult, skuDetailsList, type);
        });
    }

    private void addSkuDetails(List<SkuDetails> list, String type) {
        boolean isSubs = type.equals(BillingClient.SkuType.SUBS);
        // A null list from a failed query adds nothing; an id returned by both types keeps
        // whichever answer arrived last.
        if (list != null) {
            for (SkuDetails item: list) {
                mSkuDetails.put(item.getSku(), item);
                if (isSubs) {
                    mSkuIsSubscription.add(item.getSku());
                }
            }
        }
    }

    /**
     * Splits on commas with no trimming, so "a, b" gives "a" and " b"; String.split drops trailing
     * empty entries, so "a,b," gives two ids.
     */
    public static List<String> getSkusWithString(String skuIdString) {
        ArrayList<String> skuList = new ArrayList<>();
        if(skuIdString.contains(",")) {
            skuList.addAll(Arrays.asList(skuIdString.split(",")));
        } else {
            skuList.add(skuIdString);
        }
        return skuList;
    }

    public void doPurchase(String sku) {
        SkuDetails skuDetails = mSkuDetails.get(sku);
        // Unknown product: query both types, then retry doPurchase once details exist. If still
        // missing and both queries were OK, it reports not found; a failed query was already
        // reported by getDebugMessage.
        if (skuDetails == null) {
            querySkuDetailsAsync(getSkusWithString(sku), new QuerySkuDetailsListener() {
                @Override
                public void didQuerySkuDetailsFinished() {
                    if (mSkuDetails.containsKey(sku)) {
                        doPurchase(sku);
                    }
                    else if (getDebugMessage(true).length() == 0) {
                        mDelegate.didETIabHelperResult(Status_SKU_QUERY_SKU_NOT_FOUND, "", "", null, false);
                    }
                }
            });
            return;
        }

        // Reads purchases Play already holds for this id, to resume an interrupted purchase
        // instead of charging again.
        Purchase serverInAppPurchase = getServerPurchaseInApp(sku);
        Purchase serverSubsPurchase = getServerPurchaseSubs(sku);
        //判断是否半路退出，重新补单
        if (serverInAppPurchase != null) {
            int inAppState =  serverInAppPurchase.getPurchaseState();
            // An in-app purchase in UNSPECIFIED_STATE is verified directly; any other state goes
            // through checkout again.
            if (inAppState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                mHelperStatus = HelperStatus_VerifyPurchasedData;
                verifyPurchaseData(serverInAppPurchase);
            }
            else {
                checkOutItem(sku);
            }
        } else if (serverSubsPurchase != null && serverSubsPurchase.isAutoRenewing()) {
            mHelperStatus = HelperStatus_VerifyPurchasedData;
            verifyPurchaseData(serverSubsPurchase);
        } else {
            checkOutItem(sku);
        }
    }

    /**
     * The server answer comes back through didPurchasePreCheckout.
     */
    private void checkOutItem(String productId) {
        mHelperStatus = HelperStatus_Checkouting;
        mHelperRequest.doPreCheckOut(mSkuDetails.get(productId));
    }

    /**
     * The Play result of this flow arrives in onPurchasesUpdated; status Purchasing makes
     * completeVerify report purchase codes.
     */
    private void doPurchaseWithFinishedCheckout(String sku) {
        mHelperStatus = HelperStatus_Purchasing;
        SkuDetails skuDetails = mSkuDetails.get(sku);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Status Restoring makes completeVerify report restore codes. Every owned purchase of both
     * types is verified, keyed by the first product id of each purchase.
     */
    public void doRestore() {
        if (mDelegate != null) {mDelegate.didETIabHelperDoRestore();};

        mHelperStatus = HelperStatus_Restoring;

        List<Purchase> subsPurchases = getPurchaseList(BillingClient.SkuType.SUBS);
        List<Purchase> inAppPurchases = getPurchaseList(BillingClient.SkuType.INAPP);
        ArrayList<Purchase> allPurchase = new ArrayList<>();

        if (subsPurchases != null)
            allPurchase.addAll(subsPurchases);
        if (inAppPurchases != null)
            allPurchase.addAll(inAppPurchases);

        boolean isNeedQuerySkuDetails = false;
        ArrayList<String> _skuIds = new ArrayList<String>();
        for (Purchase item : allPurchase) {
            _skuIds.add(item.getSkus().get(0));
            if (!mSkuDetails.containsKey(item.getSkus().get(0))) isNeedQuerySkuDetails = true;
        }

        // When any id lacks details, verification waits until both detail queries answer, whether
        // or not they succeeded.
        if (isNeedQuerySkuDetails) {
            querySkuDetailsAsync(_skuIds, new QuerySkuDetailsListener() {
                @Override
                public void didQuerySkuDetailsFinished() {
                    for (Purchase item : allPurchase) {
                        verifyPurchaseData(item);
                    }
                }
            });
        }
        else if (allPurchase.size() == 0) {
            mHelperStatus = HelperStatus_Ready;
            mDelegate.didETIabHelperResult(Status_RestoreNoPurchasedItem, "", "", null, false);
        } else {
            for (Purchase item : allPurchase) {
                verifyPurchaseData(item);
            }
        }
    }

    /**
     * A null purchase is reported but leaves mHelperStatus unchanged. Every other purchase is
     * added to mPurchseDetails before the server call, so completeVerify counts it.
     */
    private void verifyPurchaseData(Purchase purchase) {
        if (purchase == null) {
            mDelegate.didETIabHelperResult(Status_VERIFY_PURCHASE_NULL, "", "", null, false);
        }
        else {
            String sku = purchase.getSkus().get(0);
            if (purchase.isAcknowledged()) {
                mPurchseDetails.add(purchase);
                mHelperRequest.doVerifyPurchase(purchase, true, mSkuDetails.get(sku), true);
            }
            else {
                AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
                params.setPurchaseToken(purchase.getPurchaseToken());
                // Server verification follows the acknowledgement whatever its result code.
                billingClient.acknowledgePurchase(params.build(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        mPurchseDetails.add(purchase);
                        mHelperRequest.doVerifyPurchase(purchase, true, mSkuDetails.get(sku), true);
                    }
                });
            }
        }
    }

    private Purchase getServerPurchaseSubs(String sku) {
        return getServerPurchase(sku, BillingClient.SkuType.SUBS);
    }
    private Purchase getServerPurchaseInApp(String sku) {
        return getServerPurchase(sku, BillingClient.SkuType.INAPP);
    }
    /**
     * Matches on the first product id of each purchase; returns null when the list is null or
     * nothing matches.
     */
    private Purchase getServerPurchase(String sku, String purchaseType) {
        List<Purchase> purchases = getPurchaseList(purchaseType);
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().get(0).equals(sku)) return purchase;
            }
        }
        return null;
    }

    private List<Purchase> getPurchaseList(String skuType) {
        Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
        if (result.getPurchasesList() != null) {
            return result.getPurchasesList();
        }
        return null;
    }

    //Implement BillingClientStateListener
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Codes other than these three leave the status as it was, usually NotReady.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                mHelperStatus = HelperStatus_Ready;
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                mHelperStatus = HelperStatus_NeedLoginGooglePlay;
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                mHelperStatus = HelperStatus_NotSupportGooglePlay;
                break;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        // Marks the helper not ready and reconnects at once; isReady stays false until setup
        // reports OK.
        mHelperStatus = HelperStatus_NotReady;
        billingClient.startConnection(this);
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult == null) {
            mDelegate.didETIabHelperResult(Status_BILLING_RESULT_NULL, "", "", null, false);
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(()-> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    if (list != null) {
                        for (Purchase purchase : list) {
                            verifyPurchaseData(purchase);
                        }
                        // status is reset once verification completes
                        return;
                    } else {
                        mDelegate.didETIabHelperResult(Status_BILLING_PURCHASELIST_NULL, debugMessage, "", null, false);
                        Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    mDelegate.didETIabHelperResult(Status_BILLING_USER_CANCELED, debugMessage, "", null, false);
                    Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    mDelegate.didETIabHelperResult(Status_BILLING_ITEM_ALREADY_OWNED, debugMessage, "", null, false);
                    Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    mDelegate.didETIabHelperResult(Status_BILLING_DEVELOPER_ERROR, debugMessage, "", null, false);
                    Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                    break;
            }
            mHelperStatus = HelperStatus_Ready;
        }, 500);
    }


    //Implement ETIabHelperRequest Delegate
    @Override
    public void didPurchaseValid(Purchase purchase, String message, String redirect) {
        // Non-subscription items are consumed so they can be bought again; the consume result is
        // ignored and completeVerify runs without waiting for it.
        mPurchaseVerifyResults.add(PurchaseVerifyResult.NewValidResult(purchase, message, redirect));
        String sku = purchase.getSkus().get(0);
        if (!mSkuIsSubscription.contains(sku)) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                //handle billingResult;
            });
        }
        completeVerify();
    }

    @Override
    public void didPurchaseNotValid(Purchase purchase, String message, boolean showServerErrMsg) {
        mPurchaseVerifyResults.add(PurchaseVerifyResult.NewInvalidResult(purchase, message, showServerErrMsg));
        completeVerify();
    }


    @Override
    public void didPurchaseError(Purchase purchase) {
        mHelperStatus = HelperStatus_Ready;
    }

    @Override
    public void didPurchasePreCheckout(Boolean allowPurchase, String sku, String checkoutId) {
        // allowPurchase is unboxed here, so the helper must not pass null.
        if (allowPurchase) {
            doPurchaseWithFinishedCheckout(sku);
        }else {
            mHelperStatus = HelperStatus_Ready;
            mDelegate.didETIabHelperResult(Status_HelperCheckoutFailure, checkoutId, null, null, false);
        }
    }

    @Override
    public void didPurchaseCancelPreCheckout(Boolean success, String checkoutId, String sku) {
        // A failed cancel is sent again, and keeps being resent as long as the helper reports
        // failure.
        if (!success)
            mHelperRequest.doCancelPreCheckOut(checkoutId, sku);
    }

    @Override
    public void didPurchaseTokenError(boolean isTokenError) {
        mDelegate.didETIabHelperTokenError(isTokenError);
    }

    /**
     * Waits until every purchase sent for verification has an answer. The first valid result wins
     * and is reported as a purchase success in purchase or verify states, otherwise as a restore
     * success. Example: three restored purchases answered invalid, valid, invalid report
     * RestoreSuccess after the third answer.
     */
    private void completeVerify() {
        if (mPurchseDetails.size() == mPurchaseVerifyResults.size()) {

            for (PurchaseVerifyResult result : mPurchaseVerifyResults) {
                if (result.isValid) {
                    if (mHelperStatus == HelperStatus_Purchasing || mHelperStatus == HelperStatus_VerifyCachedData || mHelperStatus == HelperStatus_VerifyPurchasedData) {
                        mDelegate.didETIabHelperResult(Status_PurchaseSuccess, result.message, result.redirect, null, false);
                    } else {
                        mDelegate.didETIabHelperResult(Status_RestoreSuccess, activity.getResources().getString(R.string.iab_restore_success_added_vip), result.redirect, null, false);
                    }
                    mPurchseDetails.clear();
                    mPurchaseVerifyResults.clear();
                    mHelperStatus = HelperStatus_Ready;
                    return;
                }
            }

            // Not empty: sizes are equal and this method runs only after a result was added.
            PurchaseVerifyResult firstVerifyResult = mPurchaseVerifyResults.get(0);
            if (mHelperStatus == HelperStatus_Purchasing || mHelperStatus == HelperStatus_VerifyCachedData || mHelperStatus == HelperStatus_VerifyPurchasedData) {
                mDelegate.didETIabHelperResult(Status_VerifyFailure, firstVerifyResult.message, null, firstVerifyResult.purchase.getOriginalJson(), firstVerifyResult.showServerErrMsg);
            } else {
                mDelegate.didETIabHelperResult(Status_RestorePurchaseUsed, activity.getResources().getString(R.string.iab_error_restore_fail_used_record), null, firstVerifyResult.purchase.getOriginalJson(), firstVerifyResult.showServerErrMsg);
            }
            mPurchseDetails.clear();
            mPurchaseVerifyResults.clear();
            mHelperStatus = HelperStatus_Ready;
        }
    }
}
