/*
 * Runs sign-in, sign-up and the follow-up after-login batch as one shared instance reached through
 * SharedHelper. Username login goes through AccountRequest. Facebook and Apple logins first get a
 * provider token, then send it to WebViewRequest.requestSocialMediaLogin. Its reply in
 * didRequestFacebookLogin may ask for an email or a password and resend. Each successful login
 * stores the token in TokenHelper and calls doAfterLogin, which sends one grouped request. The
 * sections of its reply are kept in mAfterLoginInfo, gated by checkServerStatus, then applied in
 * order by afterLoginAction before the delegate hears success and the next screen opens. Dialogs
 * and navigation use mPushViewActivity, so setDelegate(delegate, activity) has to run before any
 * login method.
 */
package com.galtetia.premium.content;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galtetia.premium.AppleLoginDialog;
import com.galtetia.premium.DemoActivity;
import com.galtetia.premium.MemberProfileActivity;
import com.galtetia.premium.MyApplication;
import com.galtetia.premium.R;
import com.galtetia.premium.SplashActivity;
import com.galtetia.premium.UploadPhotoActivity;
import com.galtetia.premium.UserBCChatActivity;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.content.webView.request.WebViewRequest;
import com.galtetia.premium.framework.Global.Version;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.facebook.FacebookSDKHelper;
import com.galtetia.premium.framework.gcm.PlayServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all three request delegates so that the request objects built in the constructor
 * report their results back to this instance.
 */
public class AccountHelper implements AccountRequest.Delegate, GroupedApiRequest.Delegate, WebViewRequest.WebViewRequestDelegate {
    public static boolean sTestFlag = true;
    public static final String Type_providerApple = "Apple";
    public static final String Type_providerFacebook = "Facebook";

    /**
     * Section names in the grouped after-login response. The same strings are the keys of
     * mAfterLoginInfo.
     */
    public static String Type_appStatus = "appStatus";
    public static String Type_getCulture = "getCulture";
    public static String Type_appTypeList = "appTypeList";
    public static String Type_appLabelList = "appLabelList";
    public static String Type_loginResult = "loginResult";
    public static String Type_showWebview = "showWebview";
    public static String Type_showDailyPromote = "showDailyPromote";
    public static String Type_getUnreadCount = "getUnreadCount";
    public static String Type_updateUserDeviceToken = "updateUserDeviceToken";

    /**
     * Request code for starting AppleLoginDialog. onAppleActivityResult does not check it, so the
     * host activity must route only this result there.
     */
    public static final int APPLE_REQUEST_CODE = 92;

    private static AccountHelper sAccountHelper;
    /**
     * Set by doLoginWithFacebook and null until then, so onFacebookActivityResult ignores activity
     * results that arrive before any Facebook login starts.
     */
    private CallbackManager mCallbackManager;

    public AccountHelperDelegate mDelegate;
    /**
     * Activity used for every dialog, toast and screen launch in this class; a null value here
     * fails the first UI step of any flow.
     */
    private Activity mPushViewActivity;

    /**
     * True after doSignUp, or after a social login whose reply says an account was created;
     * afterLoginAction then opens UploadPhotoActivity. setDelegate(delegate, activity) resets it
     * to false.
     */
    private boolean mIsRegister;
    /**
     * Decides whether a failed after-login request offers a retry dialog in
     * didGroupedApiRequestError.
     */
    private boolean mIsAutoLogin;
    /**
     * Set true only when afterLoginAction opens DemoActivity, and cleared by doLogout; doReopen
     * does nothing while it is false.
     */
    private boolean mIsLogged;
    private AccountRequest mAccountRequest;
    private GroupedApiRequest mGroupedApiRequest;
    private WebViewRequest mWebViewRequest;
    /**
     * Sections of the latest grouped reply, keyed by the Type_ names; a value is null when that
     * section was missing. Each new reply replaces the whole map, and entries are removed as they
     * are applied.
     */
    private Map<String, JSONObject> mAfterLoginInfo;

    public static boolean sShowDailyPromote;
    /**
     * Milliseconds when the app last went inactive, via updateLoginDataInActive; 0 means never,
     * and then updateLoginDataActive does nothing.
     */
    private long mReloadDate = 0;
    /**
     * Replaced by each SharedHelper call that passes a non-null context.
     */
    private Context mContext;

    // Provider ( Facebook, Apple )
    private String mProvider;

    /**
     * Provider token kept so that the email or password dialogs can resend the same login with the
     * extra field filled in.
     */
    private String mToken;
    /**
     * Filled only by the Apple path.
     */
    private String mAuthCode;
    /**
     * Credentials kept from doSignUp so that a successful sign-up can log in with them straight
     * away.
     */
    private String mSignUpUsername;
    private String mSignUpPassword;
    private String mLoginUserName;
    private String mLoginPassword;

    /**
     * Receives the end of each login attempt; failure is also reported for cancels and declined
     * dialogs, not only for errors.
     */
    public interface AccountHelperDelegate {
        public void didLoginSuccess(AccountHelper helper);

        public void didLoginFailure(AccountHelper helper);
    }

    /**
     * On success only the access token string is forwarded; email, password and auth code go out
     * empty, so the server reply may ask for them (status 2, 3 or 4).
     */
    private FacebookCallback facebookCallBack = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            mToken = loginResult.getAccessToken().getToken();
            mWebViewRequest.requestSocialMediaLogin(mPushViewActivity, mToken, "", "", "", Type_providerFacebook);
        }

        @Override
        public void onCancel() {
            // A user cancel ends the attempt as a failure with no message shown.
            callBackFailureWithoutAlert();
        }

        @Override
        public void onError(FacebookException exception) {
            // The delegate is told first, then the library's exception message is shown as a long
            // toast.
            callBackFailureWithoutAlert();
            Toast.makeText(mPushViewActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Lazily creates the single instance. Only the first context is handed to the request objects;
     * later calls just replace mContext, and a null context leaves the current one in place.
     */
    public static AccountHelper SharedHelper(Context context) {
        if (sAccountHelper == null) {
            sAccountHelper = new AccountHelper(context);
        }
        if (context != null) {
            sAccountHelper.mContext = context;
        }
        return sAccountHelper;
    }

    /**
     * The three request objects are built once here and each gets this instance as its delegate.
     */
    public AccountHelper(Context context) {
        mAccountRequest = new AccountRequest(context);
        mAccountRequest.mDelegate = this;

        mGroupedApiRequest = new GroupedApiRequest(context);
        mGroupedApiRequest.mDelegate = this;
        mWebViewRequest = new WebViewRequest(this);
        mAfterLoginInfo = new HashMap<String, JSONObject>();
    }

    // Activity Login/SignUp Function
    // *****************************************************************************************************************
    public void setDelegate(AccountHelperDelegate delegate, Activity activity) {
        mIsRegister = false;
        setDelegate(delegate);
        setPushViewActivity(activity);
    }

    public void setDelegate(AccountHelperDelegate delegate) {this.mDelegate = delegate;}

    public void setPushViewActivity(Activity activity) {this.mPushViewActivity = activity;}

    /**
     * The result arrives in didAccountRequest_LoginFinished on success, or in
     * didAccountRequest_Error.
     */
    public void doLoginWithUsername(String username, String password) {
        mLoginUserName = username;
        mLoginPassword = password;
        mAccountRequest.doLogin(username, password);
    }

    public void doLoginWithFacebook() {
        // Recorded so that the email or password dialogs resend with the right provider name.
        mProvider = Type_providerFacebook;
        // Facebook Login
        FacebookSDKHelper.sdkInitialize(mPushViewActivity);
        // logoutApp runs before loginApp on every attempt. The returned CallbackManager only
        // receives results when the activity forwards them through onFacebookActivityResult.
        FacebookSDKHelper.logoutApp(mPushViewActivity);
        mCallbackManager = FacebookSDKHelper.loginApp(
                mPushViewActivity, Arrays.asList("email", "user_birthday", "user_photos", "user_gender"), facebookCallBack);
    }

    public void doLoginWithApple() {
        mProvider = Type_providerApple;
        // The sign-in page URL comes from shared preferences. When it is missing or empty, the
        // attempt fails at once and no dialog opens.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("2Date", Context.MODE_PRIVATE);
        String url = sharedPreferences.getString("signInWithAppleUrl", "");
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(mPushViewActivity, AppleLoginDialog.class);
            intent.putExtra("url", url);
            mPushViewActivity.startActivityForResult(intent, APPLE_REQUEST_CODE);
        } else {
            callBackFailureWithoutAlert();
        }
    }

    /**
     * Sets mIsRegister and keeps the credentials; didAccountRequest_SignUpFinished then logs in
     * with them. The username is also sent as the member's email.
     */
    public void doSignUp(String username, String password, String name, String gender, String birthday) {
        mIsRegister = true;
        mSignUpUsername = username;
        mSignUpPassword = password;

        Member info = new Member();
        info.mEmail = username;
        info.mPassword = password;
        info.mName = name;
        info.mBirthday = birthday;
        info.mGender = gender;
        mAccountRequest.doSignUp(info);
    }

    /**
     * Returns true whenever a saved token is present, without checking it; the grouped request
     * does that check. Because mIsAutoLogin is then true, a failure offers a retry dialog.
     */
    public boolean doAutoLogin() {
        if (TokenHelper.Selected_TokenInfo != null) {
            doAfterLogin(true);
            return true;
        }
        return false;
    }

    public void doAfterLogin() {
        doAfterLogin(false);
    }

    /**
     * Reads the push registration id and sends it with the Login prompt action in one grouped
     * request; the reply comes to didGroupedApiRequestAfterLoginFinished or
     * didGroupedApiRequestError.
     */
    public void doAfterLogin(boolean isAutoLogin) {
        mIsAutoLogin = isAutoLogin;
        String token = PlayServiceHelper.loadGCMRegistrationID(mContext);
        mGroupedApiRequest.requestAfterLoginWithDeviceToken(token, WebPromptHelper.WebPromptAction_Login, isAutoLogin);
    }

    /**
     * The argument is ignored.
     */
    public void doLogout(Object object) {doLogout();}

    /**
     * Clears stored listing type and global login state, then restarts at SplashActivity.
     * CLEAR_TASK with NEW_TASK drops the whole back stack, and NEW_TASK is also required when
     * starting from the application context.
     */
    public void doLogout() {
        DataLoader.clearListingType();

        mIsLogged = false;

        AppGlobal.Logout(null);

        Intent intent = new Intent(MyApplication.getApplication(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        MyApplication.getApplication().startActivity(intent);
    }

    /**
     * Runs only with a saved token and after a full login reached DemoActivity. It is also
     * re-entered every 5 seconds by didGroupedApiRequestError while reopen requests fail, and that
     * loop stops once logout clears mIsLogged.
     */
    public void doReopen() {
        if (TokenHelper.Selected_TokenInfo != null && mIsLogged) {
            String deviceToken = PlayServiceHelper.loadGCMRegistrationID(mContext);
            mGroupedApiRequest.doReOpenWithDeviceToken(deviceToken, WebPromptHelper.WebPromptAction_ReActive);
        }
    }

    /**
     * Null data is treated as a cancel. requestCode and resultCode are not checked, and the code
     * and token extras may be null when the dialog did not set them.
     */
    public void onAppleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        int errorState = 0;
        String code = "";
        String token = "";

        if (data != null) {
            result = data.getBooleanExtra("result", false);
            errorState = data.getIntExtra("errorState", 0);
            code = data.getStringExtra("code");
            token = data.getStringExtra("token");
        }

        if (result) {
            mToken = token;
            mAuthCode = code;
            mWebViewRequest.requestSocialMediaLogin(mPushViewActivity, mToken, mAuthCode, "", "", Type_providerApple);
        } else {
            // In case to cancel the Login
            callBackFailureWithoutAlert();
        }
    }

    public void onFacebookActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * type 2 asks for an email and type 3 for a password (masked input). OK resends the stored
     * token, auth code and provider with the typed text in the email or password slot; the reply
     * comes back to didRequestFacebookLogin, which can show these dialogs again.
     */
    public void showInputAlertView(String title, String message, String hint, String negative, String positive, final int type) {

        AlertDialog.Builder alert = new AlertDialog.Builder(mPushViewActivity, R.style.Theme_AppCompat_Light_Dialog);
        alert.setTitle(title);
        alert.setMessage(message);

        // Set an EditText view to get user input
        final EditText input = new EditText(mPushViewActivity);
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.LTGRAY);
        if (type == 2) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        input.setHint(hint);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Processs code for the OK button
                if (type == 2) {
                    mWebViewRequest.requestSocialMediaLogin(mPushViewActivity, mToken, mAuthCode,
                                                            input.getText().toString(), "", mProvider);
                } else if (type == 3) {
                    mWebViewRequest.requestSocialMediaLogin(mPushViewActivity, mToken, mAuthCode,
                                                            "", input.getText().toString(), mProvider);
                }
            }
        });

        // Cancel always ends the attempt: logoutApp runs whatever the provider is, and the
        // delegate hears failure.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
                FacebookSDKHelper.logoutApp(mPushViewActivity);
                callBackFailureWithoutAlert();
            }
        });

        alert.show();
    }

    /**
     * The positive button gives up the attempt, and the neutral button opens the email input (type
     * 2). setCancelable(false) forces one of the two choices.
     */
    public void showEmailExistView(String title, String message, String positive, String neutual) {
        new AlertDialog.Builder(mPushViewActivity, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        FacebookSDKHelper.logoutApp(mPushViewActivity);
                        callBackFailureWithoutAlert();
                    }
                })
                .setNeutralButton(neutual, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title);
                        String message = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message);
                        String hint = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_PlaceHolder);
                        String negative = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
                        String positive = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
                        showInputAlertView(title, message, hint, negative, positive, 2);
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * Here the positive button opens the password input (type 3), and the neutral button gives up
     * and logs out of Facebook.
     */
    public void showPasswordInvalidView(String title, String message, String neutual, String positive) {
        new AlertDialog.Builder(mPushViewActivity, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String title = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Title);
                        String message = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Message);
                        String hint = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Text);
                        String negative = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
                        String positive = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
                        showInputAlertView(title, message, hint, negative, positive, 3);
                    }
                })
                .setNeutralButton(neutual, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FacebookSDKHelper.logoutApp(mPushViewActivity);
                        callBackFailureWithoutAlert();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    // Login After detail
    // *****************************************************************************************************************
    public JSONObject getAfterLoginDataWithResultDict(String key) {
        JSONObject object = getAfterLoginData(key);
        if (object != null) {
            JSONObject object2 = new JSONObject();
            try {
                object2.put("resultDict", object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object2;
        }
        return null;
    }

    /**
     * Returns null both for a missing key and for a section that was stored as null.
     */
    public JSONObject getAfterLoginData(String key) {
        if (mAfterLoginInfo.containsKey(key)) {
            return mAfterLoginInfo.get(key);
        }
        return null;
    }

    public void clearAfterLoginDataWithType(String key) {
        if (mAfterLoginInfo.containsKey(key)) {
            mAfterLoginInfo.remove(key);
        }
    }

    public void clearAfterLoginData() {
        mAfterLoginInfo.clear();
    }

    /**
     * The login record is refreshed only if the app was inactive longer than the configured
     * interval. Example with the default 1200 s: inactive at T and now T+1500 s gives second =
     * -1500, which is below -1200, so it refreshes; at T+600 s it gives -600, so nothing happens.
     * mReloadDate is not reset here.
     */
    public void updateLoginDataActive() {
        if (TokenHelper.Selected_TokenInfo != null) {
            if (mReloadDate == 0) return;
            int timerInterval =  AppGlobal.getTimerInterval("updateLoginDetails", 1200);
            long second = (mReloadDate - System.currentTimeMillis()) / 1000;
            if (second < -1 * timerInterval) {
                mAccountRequest.doUpdateLoginRecord(false);
            }
        }
    }

    public void updateLoginDataInActive() {
        mReloadDate = System.currentTimeMillis();
    }

    public void pushToFirstPage(Activity activity) {
    }

    // Function
    // *****************************************************************************************************************
    private void callBackSuccess() {
        if (mDelegate != null) {
            mDelegate.didLoginSuccess(this);
        }
    }

    private void callBackFailureWithoutAlert() {
        if (mDelegate != null) {
            mDelegate.didLoginFailure(this);
        }
    }

    /**
     * The alert has no listener, and the failure callback runs right away, without waiting for the
     * user to dismiss it.
     */
    private void callBackFailureWithTitle(String title, String message, String ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mPushViewActivity, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(title).setMessage(message).setPositiveButton(ok, null).show();
        callBackFailureWithoutAlert();
    }

    // Check Settings
    // *****************************************************************************************************************
    public boolean checkServerStatus(JSONObject resultDict)// return -----> user can pass or not
    {
        int appStatus = 3;
        String appMessage = "";
        try {
            String result = resultDict.optString("result", "");
            String message = resultDict.optString("message", "");
            String forceUpdate = resultDict.optString("forceUpdate", "");
            String maintenance = resultDict.optString("maintenance", "");

            // When useAppRights is absent, the app counts as usable and the reconnect interval
            // defaults to "0".
            boolean canUseApp = resultDict.optJSONObject("useAppRights") == null ? true : resultDict.optJSONObject("useAppRights").optBoolean("canUseApp", true);
            String timeInterval = resultDict.optJSONObject("useAppRights") == null ? "0" : resultDict.optJSONObject("useAppRights").optString("reConnectInterval", "0");
            appMessage = message;

            if (result.equals("1")) {
                if (forceUpdate.equals("1")) {
                    appStatus = 1;
                } else if (!canUseApp) {
                    // When the app is blocked, the block start time and reconnect interval are
                    // saved before the status is judged.
                    AppGlobal.setSharedAppStatus(mContext, AppGlobal.AppStatus_StartBlockUseTime, String.valueOf(System.currentTimeMillis()));
                    AppGlobal.setSharedAppStatus(mContext, AppGlobal.AppStatus_ReConnectInterval, timeInterval);
                    appStatus = 5;
                } else if (forceUpdate.equals("2")) {
                    appStatus = 2;
                } else if (maintenance.equals("false")) {
                    appStatus = 0;
                }
            }
        } catch (Exception e) {
        }
        Log.e("appStatusMessage", "appStatusMessage:" + appMessage);
        return GeneralHelper.isPassAppStatusChecking(mPushViewActivity, appStatus, appMessage);
    }

    /**
     * The culture is applied only when result is "1" and a delegate is set; any exception is
     * swallowed.
     */
    public void updateCulture(JSONObject resultDict) {
        // "result" : "1",
        // "culture" : "en-US",
        // "message" : ""
        try {
            String result = resultDict.optString("result", "");
            String message = resultDict.optString("message", "");
            String culture = resultDict.optString("culture", "");

            if (result.equals("1")) {
                if (mDelegate != null) {
                    LocalizationHelper.setLocalization(mPushViewActivity, culture);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a BuildInType from the appTypeList section. The version comparison chooses between
     * two layouts of localizedSelection: one object per field mapping ids to texts, or a flat list
     * of {type, id, description}. The flat key/value sections that follow are copied as they are.
     */
    public void updateAppType(JSONObject resultDict) {
        // Version for compare
        Version nowVersion = new Version("5.14");
        BuildInType buildType = new BuildInType();
        try {
            // "result" : "1",
            String result = resultDict.optString("result", "");
            String message = resultDict.optString("message", "");

            if (result.equals("1")) {
                if (nowVersion.compareTo(new Version("4.501")) <= 0) {
                    // Each element of this layout holds one field name that maps to an object of
                    // id to text.
                    JSONArray localTypes = resultDict.getJSONArray("localizedSelection");
                    for (int i = 0; i < localTypes.length(); i++) {
                        JSONObject localTemp = localTypes.getJSONObject(i);
                        // Only the first name in each element is read; any other names in it are
                        // ignored.
                        String localKey = localTemp.names().get(0).toString();
                        JSONObject localValue = localTemp.getJSONObject(localKey);
                        // for Sort
                        ArrayList<String> valueIDs = new ArrayList<>();
                        Iterator<?> ids = localValue.keys();
                        while (ids.hasNext()) {
                            String k = (String) ids.next();
                            valueIDs.add(k);
                        }
                        // Ids that both parse as integers sort numerically, others
                        // case-insensitively. Example: "10", "2", "1" become 1, 2, 10 instead of
                        // the string order 1, 10, 2.
                        Collections.sort(valueIDs, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                try {
                                    Integer intO1 = Integer.valueOf(Integer.parseInt(o1));
                                    Integer intO2 = Integer.valueOf(Integer.parseInt(o2));
                                    return intO1.compareTo(intO2);
                                } catch (NumberFormatException e) {
                                    return o1.compareToIgnoreCase(o2);
                                }
                            }
                        });
                        ETKeyValuePairList localList = new ETKeyValuePairList();
                        for (String key : valueIDs) {
                            String value = localValue.optString(key);
                            localList.add(key, value);
                        }
                        buildType.mFieldSelection.add(localKey, localList);
                    }
                } else {
                    // Groups entries by type. A missing type goes under "FailToGetType", and a
                    // repeated id within one type keeps the later description.
                    Map<String, Map<String, String>> rltSelection = new HashMap<>();
                    JSONArray localTypes = resultDict.getJSONArray("localizedSelection");
                    for (int i = 0; i < localTypes.length(); i++) {
                        JSONObject localTemp = localTypes.getJSONObject(i);
                        String type = localTemp.optString("type", "FailToGetType");
                        String key = localTemp.optString("id", "");
                        String value = localTemp.optString("description", "");
                        Map<String, String> dic;
                        if (rltSelection.containsKey(type)) {
                            dic = rltSelection.get(type);
                        } else {
                            rltSelection.put(type, new HashMap<String, String>());
                            dic = rltSelection.get(type);
                        }

                        dic.put(key, value);
                    }
                    // Example:
                    // [{"type":"G","id":"2","description":"b"},{"type":"G","id":"1","description":"a"}]
                    // gives field G with pairs 1:a, 2:b after sorting.
                    for (String key : rltSelection.keySet()) {
                        Map value = rltSelection.get(key);
                        ArrayList<String> temp = new ArrayList<>(value.keySet());

                        Collections.sort(temp, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                try {
                                    Integer intO1 = Integer.valueOf(Integer.parseInt(o1));
                                    Integer intO2 = Integer.valueOf(Integer.parseInt(o2));
                                    return intO1.compareTo(intO2);
                                } catch (NumberFormatException e) {
                                    return o1.compareToIgnoreCase(o2);
                                }
                            }
                        });
                        ETKeyValuePairList localList = new ETKeyValuePairList();
                        for (String k : temp) {
                            localList.add(k, (String) value.get(k));
                        }
                        buildType.mFieldSelection.add(key, localList);
                    }
                }

                // The JSON object's length equals its number of names, so each index looks up one
                // name and its string value.
                if (resultDict.has("timerInterval")) {
                    JSONObject timerInternal = resultDict.getJSONObject("timerInterval");
                    for (int i = 0; i < timerInternal.length(); i++) {
                        buildType.mTimerInterval.add(timerInternal.names().get(i).toString(), timerInternal.getString(timerInternal.names().get(i).toString()));
                    }
                }

                if (resultDict.has("sendYesNoCondition")) {
                    JSONObject send = resultDict.getJSONObject("sendYesNoCondition");
                    for (int i = 0; i < send.length(); i++) {
                        buildType.mSendYesNoConfig.add(send.names().get(i).toString(), send.getString(send.names().get(i).toString()));
                    }
                }

                if (resultDict.has("retryData")) {
                    JSONObject retry = resultDict.getJSONObject("retryData");
                    for (int i = 0; i < retry.length(); i++) {
                        buildType.mRetryData.add(retry.names().get(i).toString(), retry.getString(retry.names().get(i).toString()));
                    }
                }

                if (resultDict.has("emailConfirmFAQ")) {
                    JSONObject emailConfirmFAQ = resultDict.getJSONObject("emailConfirmFAQ");
                    for (int i = 0; i < emailConfirmFAQ.length(); i++) {
                        buildType.mEmailConfirmFAQ.add(emailConfirmFAQ.names().get(i).toString(), emailConfirmFAQ.getString(emailConfirmFAQ.names().get(i).toString()));
                    }
                }

                if (resultDict.has("notificationAlert")) {
                    JSONObject notificationAlert = resultDict.getJSONObject("notificationAlert");
                    for (int i = 0; i < notificationAlert.length(); i++) {
                        buildType.mNotificationAlert.add(notificationAlert.names().get(i).toString(), notificationAlert.getString(notificationAlert.names().get(i).toString()));
                    }
                }

                // Missing appPreLoadPage becomes an empty string.
                buildType.mPreloadPage = resultDict.optString("appPreLoadPage", "");

                if (resultDict.has("contactEmails")) {
                    JSONObject notificationAlert = resultDict.getJSONObject("contactEmails");
                    for (int i = 0; i < notificationAlert.length(); i++) {
                        buildType.mContactEmails.add(notificationAlert.names().get(i).toString(), notificationAlert.getString(notificationAlert.names().get(i).toString()));
                    }
                }
            }
            // Persisted only when parsing finishes. A result other than "1" skips all parsing and
            // persists an empty BuildInType.
            AppGlobal.setSharedBuildInType(mPushViewActivity, buildType);
        } catch (JSONException e) {
        }
        // Set in memory in every case that reaches this line, even after a JSONException, when
        // buildType holds only what was parsed before the error.
        AppGlobal.mBuildInType = buildType;
    }

    /**
     * memberData may be an object or an array, and for an array only the first element is used.
     * Without memberData, info stays null and the handler returns at once.
     */
    public void updateLoginRecord(JSONObject resultDict) {
        // "result" : "1",
        // "memberData" : {}
        // "message" : ""
        try {
            String result = resultDict.optString("result", "");
            String message = resultDict.optString("message", "");

            if (result.equals("1")) {
                Member info = null;
                if (resultDict.has("memberData")) {
                    JSONArray list = resultDict.optJSONArray("memberData");
                    if (list == null) {
                        info = new Member(resultDict.optJSONObject("memberData"));
                    } else {
                        info = new Member(list.optJSONObject(0));
                    }
                }
                boolean showDaily = resultDict.optBoolean("showDailyPromote", false);
                didAccountRequest_UpdateLoginRecordFinished(info, message, showDaily);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the remaining sections only when their result is "1"; the others are removed, so later
     * getAfterLoginData calls return null for them.
     */
    public void updateOther() {
        String[] labels = new String[]{
                Type_getUnreadCount,
                Type_showDailyPromote,
                Type_updateUserDeviceToken
        };
        for (String key : labels) {
            JSONObject obj = getAfterLoginData(key);
            if (obj != null) {
                String result = obj.optString("result", "");
                if (!result.equals("1")) {
                    clearAfterLoginDataWithType(key);
                }
            }
        }
    }

    // AccountRequest.Delegate
    // *****************************************************************************************************************

    @Override
    public void didAccountRequest_SignUpFinished(String errorMessage) {
        // An empty message means success, which starts a normal login with the saved credentials;
        // any other message is not handled here.
        if (errorMessage.isEmpty()) {
            doLoginWithUsername(mSignUpUsername, mSignUpPassword);
            AppPixel.LogSignUp(mPushViewActivity);
        }
    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {
        // The token is stored and saved before the grouped after-login request starts.
        TokenHelper.Selected_TokenInfo = tokenInfo;
        TokenHelper.SaveSelectedToken(mContext);
        doAfterLogin();
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String errorMessage, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String errorMessage) {
    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String errorMessage) {
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String errorMessage, TokenInfo tokenInfo) {}

    @Override
    public void didAccountRequest_ResetPasswordFinished(String errorMessage, TokenInfo tokenInfo) {}

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member info, String errorMessage, boolean showDailyPromote) {
        // Without member data nothing is updated, including the daily-promote flag and
        // notification settings.
        if (info == null) return;
        AppGlobal.sMember = info;
        Member.SaveProfile(mPushViewActivity, info);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        // Analytics and crash reports get the user id as email and primary key joined by a comma.
        mFirebaseAnalytics.setUserId(info.mEmail + "," + info.mPkey);
        FirebaseCrashlytics.getInstance().setUserId(info.mEmail + "," + info.mPkey);

        if (AppGlobal.mMember() == null) return;
        // The fresh data is merged into the current global member. Its password is cleared before
        // saving, so the saved profile holds none.
        AppGlobal.mMember().setProfileInfo(info, 1);
        AppGlobal.mMember().mPassword = null;
        Member.SaveProfile(mPushViewActivity, AppGlobal.mMember());

        sShowDailyPromote = showDailyPromote;
        MyApplication myApp = (MyApplication) MyApplication.getApplication();
        // The daily promote is suppressed while the chat activity is in front.
        if (myApp.mCurrentActivity instanceof UserBCChatActivity) {
            sShowDailyPromote = false;
        }

        // Notification vibrate and sound settings are copied to shared preferences, written
        // asynchronously by apply.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("2Date", Context.MODE_PRIVATE);
        // Editor
        SharedPreferences.Editor messageEditor = sharedPreferences.edit();
        messageEditor.putBoolean("EnableNotificationVibrate", AppGlobal.mMember().mEnableNotificationVibrate);
        messageEditor.putBoolean("EnableNotificationSound", AppGlobal.mMember().mEnableNotificationSound);
        messageEditor.apply();
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int tag) {

        // Only request types 1 and 2 show an error and fail the attempt; errors of other types are
        // ignored here.
        if (requestType == 2 || requestType == 1) {
            String message2 = AppGlobal.showErrorMeesageWithType(mContext, message, errorType, this, request, requestType, tag);
            AppGlobal.showAlertConfirmOnly(mContext, message2, null);
            callBackFailureWithoutAlert();
        }
    }

    // GroupedApiRequest.Delegate
    // *****************************************************************************************************************

    public JSONObject getJSONObject(JSONObject jsonObject, String key) {
        try {
            return jsonObject.optJSONObject(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void didGroupedApiRequestAfterLoginFinished(boolean jsonResultValid, String message, JSONObject resultDict) {

        // No reply body: the server message is shown and the attempt fails.
        if (resultDict == null) {
            String title = mPushViewActivity.getResources().getString(R.string.Activity_Msg_Alert_Title);
            String ok = mPushViewActivity.getResources().getString(R.string.Confirm);
            callBackFailureWithTitle(title, message, ok);
        } else {
            // Stores every section, including null ones, so that later steps can look each one up
            // by name.
            mAfterLoginInfo = new HashMap<>();
            mAfterLoginInfo.put(Type_appStatus, getJSONObject(resultDict, Type_appStatus));
            mAfterLoginInfo.put(Type_getCulture, getJSONObject(resultDict, Type_getCulture));
            mAfterLoginInfo.put(Type_appLabelList, getJSONObject(resultDict, Type_appLabelList));
            mAfterLoginInfo.put(Type_appTypeList, getJSONObject(resultDict, Type_appTypeList));
            mAfterLoginInfo.put(Type_loginResult, getJSONObject(resultDict, Type_loginResult));
            mAfterLoginInfo.put(Type_showWebview, getJSONObject(resultDict, Type_showWebview));
            mAfterLoginInfo.put(Type_showDailyPromote, getJSONObject(resultDict, Type_showDailyPromote));
            mAfterLoginInfo.put(Type_getUnreadCount, getJSONObject(resultDict, Type_getUnreadCount));
            mAfterLoginInfo.put(Type_updateUserDeviceToken, getJSONObject(resultDict, Type_updateUserDeviceToken));

            // Registered before the check so that, if the status check shows an alert instead of
            // passing, dismissing it still runs afterLoginAction. Badge reloads stay stopped
            // unless the check passes.
            GeneralHelper.setListener(new GeneralHelper.AppStatusAlertListener() {
                @Override
                public void didAppStatusAlertCancel() {
                    afterLoginAction();
                }
            });
            BadgeReloadHelper.sStopReloadBadge = true;
            if (checkServerStatus(getAfterLoginData(Type_appStatus))) {
                BadgeReloadHelper.sStopReloadBadge = false;
                afterLoginAction();
            }
        }
    }

    /**
     * Order matters: the login record must be applied before routing, because the member's
     * mLockInEditProfile chooses the screen. The delegate hears success before the next activity
     * starts. Sign-ups go to photo upload, locked profiles to MemberProfileActivity, and all
     * others to DemoActivity, which also marks the session as logged in.
     */
    private void afterLoginAction() {
        clearAfterLoginDataWithType(Type_appStatus);
        updateCulture(getAfterLoginData(Type_getCulture)); // updateCulture
        clearAfterLoginDataWithType(Type_getCulture);
        updateAppType(getAfterLoginData(Type_appTypeList));
        clearAfterLoginDataWithType(Type_appTypeList);
        updateLoginRecord(getAfterLoginData(Type_loginResult));
        clearAfterLoginDataWithType(Type_loginResult);
        updateOther();
        callBackSuccess();

        // Intent
        Intent intent = null;
        if (mIsRegister) {
            intent = new Intent(mPushViewActivity, UploadPhotoActivity.class);
            intent.putExtra("signup", true);
            mPushViewActivity.startActivity(intent);
        } else {
            if (AppGlobal.mMember() != null && AppGlobal.mMember().mLockInEditProfile) {
                MemberProfileActivity.setTempMemberData(AppGlobal.mMember());
                intent = new Intent(mPushViewActivity, MemberProfileActivity.class);
                intent.putExtra("userKey", AppGlobal.mMember().mPkey);
                intent.putExtra("randomKey", AppGlobal.mMember().mRandomKey);
                intent.putExtra("signup", true);
            } else {
                intent = new Intent(mPushViewActivity, DemoActivity.class);
                mIsLogged = true;
            }
            mPushViewActivity.startActivity(intent);
        }
    }

    @Override
    public void didGroupedApiRequestReopenFinished(boolean jsonResultValid, String message, JSONObject resultDict) {

        if (resultDict == null) {
            String title = mPushViewActivity.getResources().getString(R.string.Activity_Msg_Alert_Title);
            String ok = mPushViewActivity.getResources().getString(R.string.Confirm);
            callBackFailureWithTitle(title, message, ok);
        } else {
            mAfterLoginInfo = new HashMap<String, JSONObject>();
            mAfterLoginInfo.put(Type_appStatus, getJSONObject(resultDict, Type_appStatus));
            mAfterLoginInfo.put(Type_showWebview, getJSONObject(resultDict, Type_showWebview));
            mAfterLoginInfo.put(Type_updateUserDeviceToken, getJSONObject(resultDict, Type_updateUserDeviceToken));

            JSONObject appstatus = mAfterLoginInfo.get(Type_appStatus);
            // A missing section or field gives an empty string and therefore level 0.
            String forceUpdate = appstatus == null ? "" : appstatus.optString("forceUpdate", "");

            int appForgeUpdateLevel = 0;
            if (forceUpdate.equals("1")) {
                appForgeUpdateLevel = 1;
            } else if (forceUpdate.equals("2")) {
                appForgeUpdateLevel = 2;
            }

            // The full photo dialog opens only when the section has a non-empty image and
            // forceUpdate is "1" or "2".
            if (appstatus != null && !TextUtils.isEmpty(appstatus.optString("image", ""))) {
                if (appForgeUpdateLevel > 0) {
                    GeneralHelper.showFullPhotoDialogActivity(mPushViewActivity, appstatus);
                }
            }

            // Same gate as after login: reopenAction runs either when the check passes or when its
            // alert is dismissed.
            GeneralHelper.setListener(new GeneralHelper.AppStatusAlertListener() {
                @Override
                public void didAppStatusAlertCancel() {
                    reopenAction();
                }
            });
            BadgeReloadHelper.sStopReloadBadge = true;
            if (checkServerStatus(getAfterLoginData(Type_appStatus))) {
                BadgeReloadHelper.sStopReloadBadge = false;
                reopenAction();
            }
        }
    }

    /**
     * Shows the ReActive web prompt, drops failed sections and reports success; nothing is
     * navigated.
     */
    private void reopenAction() {
        WebPromptHelper.SharedHelper(mContext);
        WebPromptHelper.showPromptViewWithAction(WebPromptHelper.WebPromptAction_ReActive);
        updateOther();
        callBackSuccess();
    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int tag) {
        // Errors for which GeneralHelper.isForceReLogin returns true get no handling here.
        if (!GeneralHelper.isForceReLogin(mPushViewActivity, errorType)) {
            if (requestType == 1) {
                // Sign-ups and auto logins get a confirm/retry dialog, where retry calls
                // doAfterLogin again with the same auto-login flag. Manual logins get a plain
                // alert and fail at once.
                if (mIsRegister || mIsAutoLogin) {
                    String message2 = AppGlobal.showErrorMeesageWithType(mPushViewActivity, message, errorType, this, request, requestType, tag);
                    AppGlobal.showAlertConfirmAndRetry(mPushViewActivity, message2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callBackFailureWithoutAlert();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doAfterLogin(mIsAutoLogin);
                        }
                    });
                } else if (!GeneralHelper.isForceReLogin(mPushViewActivity, errorType)) {
                    String message2 = AppGlobal.showErrorMeesageWithType(mPushViewActivity, message, errorType, this, request, requestType, tag);
                    AppGlobal.showAlertConfirmOnly(mPushViewActivity, message2, null);
                    callBackFailureWithoutAlert();
                }
            }

            else if (requestType == 2) {
                // Retry the reopen request after a delay
                Handler handler = new Handler();
                // new Handler() binds to the calling thread's Looper. The retry goes through
                // doReopen, which checks the token and mIsLogged again each time.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doReopen();
                    }
                }, 5000);
            }
        }
    }

    @Override
    public void didGroupedApiRequestCheckAutoLogin(String errorMessage, TokenInfo tokenInfo) {
    }

    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String errorMessage, Member member, Member member2, Blog blog, ArrayList<Photo> photos) {
    }

    // WebViewRequest.Delegate
    // *****************************************************************************************************************
    @Override
    public void didRequestUpdateDeviceToken(WebViewRequest helper, int status) {
    }

    @Override
    public void didRequestAppStatus(WebViewRequest helper, int version, String mins) {
    }

    @Override
    public void didUploadPhoto(WebViewRequest helper, int status, String message) {
    }

    @Override
    public void didTokenError(boolean truncateCache) {
    }

    @Override
    public void didRequestFacebookLogin(WebViewRequest helper, int status, boolean isCreateAccount, TokenInfo tokenInfo, String error) {
        if (status == 2) {
            String fb_missingEmail_title = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title);
            String fb_missingEmail_msg = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message);
            String fb_missingEmail_placeholder = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_PlaceHolder);
            String fb_missingEmail_cancel = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
            String fb_missingEmail_confirm = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
            showInputAlertView(fb_missingEmail_title, fb_missingEmail_msg, fb_missingEmail_placeholder, fb_missingEmail_cancel, fb_missingEmail_confirm, 2);
        } else if (status == 3) {
            String fb_missingEmail_title = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_Title);
            String fb_missingEmail_msg = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_Message_2);
            String fb_missingEmail_cancel = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
            String fb_missingEmail_confirm = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Retry);
            showEmailExistView(fb_missingEmail_title, fb_missingEmail_msg, fb_missingEmail_cancel, fb_missingEmail_confirm);
        } else if (status == 4) {
            String fb_invalidPassword_title = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Invalid_Password_Title);
            String fb_invalidPassword_msg = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Invalid_Password_Message);
            String fb_missingPassword_cancel = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
            String fb_missingPassword_confirm = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
            showPasswordInvalidView(fb_invalidPassword_title, fb_invalidPassword_msg, fb_missingPassword_cancel, fb_missingPassword_confirm);
        } else if (status == 1) {
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(mPushViewActivity);

            // The server reply decides whether this counts as a new account, which sends
            // afterLoginAction to the photo upload screen.
            mIsRegister = isCreateAccount;
            mIsAutoLogin = false;

            if (mIsRegister) {
                AppPixel.LogSignUp(mPushViewActivity);
            }
            doAfterLogin();
        } else if (status == 0) {
            // A null or empty error is replaced by the generic fb_unknown message before the
            // toast.
            error = (error == null || error.length() == 0) ? mPushViewActivity.getResources().getString(R.string.fb_unknown) : error;
            Toast.makeText(mPushViewActivity, error, Toast.LENGTH_LONG).show();
            FacebookSDKHelper.logoutApp(mPushViewActivity);
            callBackFailureWithoutAlert();
        }
    }
}
