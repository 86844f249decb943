/*
 * Sends login, device-token, app-status, photo-upload and culture requests to the API server and
 * turns each JSON reply into a status code for a WebViewRequestDelegate. Each request method
 * builds an ETKeyValuePairList and posts it through the inherited postRequest or
 * postRequestWithAuth, tagged with a private type constant. The connection layer then calls
 * didConnectionFinished or didConnectionFailed, which read that tag from the ETUrlConnection to
 * pick the reply handling. Replies are read from a "resultDict" object, and a missing key falls
 * back to the request's fail code. A static flag shared by all instances keeps device-token
 * updates with a non-null token from overlapping.
 */
package com.galtetia.webapp.content.webView.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETConnection.ConnectionErrorType;
import com.galtetia.premium.framework.connection.ETConnection.ETConnectionListener;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.gcm.MyCampaignTrackingReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewRequest extends ConnectionBase implements ETConnectionListener
{
    /**
     * Login results passed to didRequestFacebookLogin; the JSON handler picks one from the
     * server's error and message text.
     */
    public final static int Login_Status_Fail = 0;
    public final static int Login_Status_Success = 1;
    public final static int Login_Status_Missing_Email = 2;
    public final static int Login_Status_Email_Exist = 3;
    public final static int Login_Status_Invalid_Password = 4;

    public final static int Update_Device_Token_Fail = 0;
    public final static int Update_Device_Token_Success = 1;

    /**
     * Results passed to didRequestAppStatus; forceUpdate is checked before maintenance, so an
     * update wins when both apply.
     */
    public final static int App_Status_Ready = 0;
    public final static int App_Status_Maintenance = 1;
    public final static int App_Status_ForceUpdate = 2;
    public final static int App_Status_CanUpdate = 3;
    public final static int App_Status_Error = 4;

    public final static int Upload_Phtoto_Fail = 0;
    public final static int Upload_Phtoto_Success = 1;

    public final static int GetCulture_Fail = 0;
    public final static int GetCulture_Success = 1;

    /**
     * Tags stored on each connection so the shared callbacks can tell which request a reply
     * belongs to.
     */
    private static final int kRequestFacebookLogin = 1;
    private static final int kRequestUpdateDeviceToken = 2;
    private static final int kRequestAppStatus = 3;
    private static final int kDoUploadPhoto = 4;
    private static final int kRequestGetCulture = 5;

    private WebViewRequestDelegate _delegate;
    /**
     * Static, so it spans all instances; it is set when an update is posted and cleared on
     * success, failure and token errors.
     */
    private static boolean isUpdatingDeviceToken = false;

    public WebViewRequest(WebViewRequestDelegate delegate)
    {
        super();
        _delegate = delegate;
    }

    public void receiveResponse(JSONObject jsonObj, int connectionType){

    }

    public void requestFacebookLogin(Context context, String tokenStr, String emailStr) {
        ETKeyValuePairList connPramList = new ETKeyValuePairList();
        connPramList.add("ExternalAccessToken", tokenStr);
        connPramList.add("Provider", "Facebook");
        // True only when the package name equals this id, ignoring case; the value is sent as a
        // Boolean parameter.
        connPramList.add("ByNewApp", Boolean.valueOf(context.getPackageName().equalsIgnoreCase("com.galtetia.app01")));

        connPramList.add("AppVersion", DeviceInfo.getVersionName(context));

        // The email is sent only when non-empty; a null emailStr would throw here.
        if(emailStr.length() > 0) {
            connPramList.add("email", emailStr);
        }

        postRequest(AppGlobal.Server_Api + "/api/Account/ExternalLogin", connPramList, kRequestFacebookLogin);
    }

    /**
     * Posts to the same endpoint and uses the same tag as requestFacebookLogin, so its reply is
     * parsed the same way, including the "Invalid password" status.
     */
    public void requestFacebookLoginWithPassword(Context context, String tokenStr, String passString) {
        ETKeyValuePairList connPramList = new ETKeyValuePairList();
        connPramList.add("ExternalAccessToken", tokenStr);
        connPramList.add("Provider", "Facebook");
        connPramList.add("ByNewApp", Boolean.valueOf(context.getPackageName().equalsIgnoreCase("com.galtetia.app01")));

        connPramList.add("AppVersion", DeviceInfo.getVersionName(context));

        if(passString.length() > 0) {
            connPramList.add("password", passString);
        }

        postRequest(AppGlobal.Server_Api + "/api/Account/ExternalLogin", connPramList, kRequestFacebookLogin);
    }

    public void requestUpdateDeviceToken(String deviceTokenStr, Context context) {
        // A null token skips this check and posts even while another update is running; a non-null
        // token is dropped while the flag is set.
        if (isUpdatingDeviceToken && deviceTokenStr != null) {
            return;
        }

        isUpdatingDeviceToken = true;

        ETKeyValuePairList connPramList = new ETKeyValuePairList();
        // The referrer is read twice, once for the null check and once for the value, and is added
        // only when present.
        if(MyCampaignTrackingReceiver.getReferrerString(context) != null) {
            connPramList.add("referrer", MyCampaignTrackingReceiver.getReferrerString(context));
        }
        connPramList.add("deviceToken", deviceTokenStr);

        connPramList.add("versionCode", DeviceInfo.getVersionCode(context));
        connPramList.add("versionName", DeviceInfo.getVersionName(context));

        connPramList.add("vendorID", DeviceInfo.getVentorID());
        connPramList.add("osType", "Android");
        connPramList.add("osVersion", DeviceInfo.getDeviceOSVersion());
        connPramList.add("deviceModel", DeviceInfo.getDeviceName());

        postRequest(AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken", connPramList, kRequestUpdateDeviceToken);
    }

    public void requestAppStatus(String versionName, String packageName)
    {
        // Logged at error level so the values show up in the device log.
        Log.e("requestAppStatus", "AppVersion="+versionName+"&PackageName="+packageName);

        ETKeyValuePairList connPramList = new ETKeyValuePairList();
        connPramList.add("AppVersion", versionName);
        connPramList.add("AppBundle", packageName);

        // Sent without auth, unlike the culture request, which adds auth when a token is selected.
        postRequest(AppGlobal.Server_Api + "/api/General/AppStatus", connPramList, kRequestAppStatus);
    }

    public void doUploadPhoto(Object fileObj, String encrypt) {

        FirebaseCrash.log("doUploadPhoto: FileObj: "+(fileObj==null)+" StringObj::"+(encrypt==null));
        // Both arguments must be non-null; only fileObj is added to the parameters.
        if(fileObj != null && encrypt != null) {
            ETKeyValuePairList connPramList = new ETKeyValuePairList();
            connPramList.add("uploadfile", fileObj);
            FirebaseCrash.log("doUploadPhoto: ValueObj: "+(false)+" this::"+(false));
            postRequestWithAuth(AppGlobal.Server_Api + "/api/photo/Add", connPramList, kDoUploadPhoto);
        }else {
            // A fail is reported synchronously, before this method returns, without any request.
            _delegate.didUploadPhoto(this, Upload_Phtoto_Fail);
        }
    }

    public void requestAppCulture(Context context, String cultureCode) {
        ETKeyValuePairList connPramList = new ETKeyValuePairList();
        connPramList.add("Culture", cultureCode);
        connPramList.add("AppVersion", DeviceInfo.getVersionName(context));
        connPramList.add("AppBundle", context.getPackageName());

        // Uses the authorized post only when a token is selected, so the same endpoint works
        // before login.
        if (TokenHelper.Selected_TokenInfo != null) {
            postRequestWithAuth(AppGlobal.Server_Api + "/api/General/GetCulture", connPramList, kRequestGetCulture);
        } else {
            postRequest(AppGlobal.Server_Api + "/api/General/GetCulture", connPramList, kRequestGetCulture);
        }
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject receivedJson) {
        // The tag set when the request was posted selects which handler parses the JSON.
        int connectionType = ((ETUrlConnection)connection).connectionType;

        switch (connectionType){
            case kRequestFacebookLogin: {
                // These defaults are what the delegate gets when resultDict, result or message is
                // missing.
                int result = Login_Status_Fail;
                String message = "";
                String error = "";
                String pkey = "";
                String access_token = "";
                boolean reg = false;
                // Only filled with the auto-login URL on success
                String autoLoginUrl = "";
                try {
                    JSONObject resultDict = receivedJson.getJSONObject("resultDict");
                    String resultString = resultDict.getString("result");
                    message = resultDict.getString("message");

                    if (resultDict.has("error")) {
                        error = resultDict.getString("error");
                    }

                    // The error field is checked before the message, so "Email is already
                    // registered" wins over any message text.
                    if (error.equals("Email is already registered")) {
                        result = Login_Status_Email_Exist;
                    } else if (message.equals("Invalid email address")) {
                        result = Login_Status_Missing_Email;
                    } else if (message.equals("Invalid Provider or External Access Token")) {
                        result = Login_Status_Fail;
                    } else if (message.equals("Invalid password")) {
                        result = Login_Status_Invalid_Password;
                    } else {
                        // All of pkey, access_token and reg must be present; if any is missing,
                        // the JSONException leaves result at Fail and the URL empty.
                        pkey = resultDict.getString("pkey");
                        access_token = resultDict.getString("access_token");
                        reg = resultDict.getBoolean("reg");
                        // For pkey "abc", access_token "t" and reg true this is Server_App plus
                        // "/Account/AutoLogin?userKey=abc&token=t&Reg=true".
                        autoLoginUrl = AppGlobal.Server_App + "/Account/AutoLogin?userKey=" + pkey + "&token=" + access_token + "&Reg=" + reg;

                        result = Login_Status_Success;
                    }

                } catch (JSONException e) {

                }
                // Parsed failures pass an empty URL, while didConnectionFailed passes null for the
                // same callback.
                _delegate.didRequestFacebookLogin(this, result, autoLoginUrl);
                break;
            }
            case kRequestUpdateDeviceToken: {
                int result = Update_Device_Token_Fail;
                String message = "";
                try {
                    JSONObject resultDict = receivedJson.getJSONObject("resultDict");
                    String resultString = resultDict.getString("result");
                    message = resultDict.getString("message");

                    // Only the exact string "1" counts as success; any other value, including a
                    // missing message, gives Fail.
                    if (resultString.equals("1")) {
                        result = Update_Device_Token_Success;
                    }

                } catch (JSONException e) {

                }
                _delegate.didRequestUpdateDeviceToken(this, result);

                Log.e("request", "requestUpdateDeviceToken:SetFalse1");
                // Cleared after the delegate call, so an update started from inside that callback
                // with a non-null token is still dropped.
                isUpdatingDeviceToken = false;
                break;
            }
            case kRequestAppStatus: {
                int result = App_Status_Ready;
                String message = "";
                try {
                    JSONObject resultDict = receivedJson.getJSONObject("resultDict");
                    // optString keeps missing fields from throwing; only a missing resultDict
                    // reaches the catch, leaving Ready.
                    String resultString = resultDict.optString("result", "");
                    message = resultDict.optString("message", "");
                    String forceUpdate = resultDict.optString("forceUpdate", "");
                    String maintenance = resultDict.optString("maintenance", "");

                    // When result is not "1" the status stays Ready; otherwise forceUpdate "1"
                    // gives ForceUpdate and "2" gives CanUpdate.
                    if (resultString.equals("1")) {

                        if(forceUpdate.equals("1")){
                            result = App_Status_ForceUpdate;

                        }else if(forceUpdate.equals("2")) {
                            result = App_Status_CanUpdate;

                        }else if(!maintenance.equals("false")) {
                            result = App_Status_Maintenance;

                        } else {
                            result = App_Status_Ready;
                        }
                    }

                } catch (JSONException e) {

                }

                Log.e("appStatusMessage", "appStatusMessage:"+message);

                _delegate.didRequestAppStatus(this, result, message);
                break;
            }
            case kDoUploadPhoto: {

                int result = Upload_Phtoto_Fail;
                String message = "";
                try {
                    JSONObject resultDict = receivedJson.getJSONObject("resultDict");
                    String resultString = resultDict.getString("result");
                    message = resultDict.getString("message");
                    // As with the device token, success needs result "1", and a missing message
                    // also means Fail.
                    if (resultString.equals("1")) {
                        result = Upload_Phtoto_Success;
                    }

                } catch (JSONException e) {

                }
                _delegate.didUploadPhoto(this, result);

                break;
            }
            case kRequestGetCulture: {
                try {
                    JSONObject resultDict = receivedJson.getJSONObject("resultDict");
                    String resultString = resultDict.getString("result");
                    String message = resultDict.getString("message");
                    // The culture field is required even when result is not "1"; a missing one
                    // gives Fail with a null culture.
                    String culture = resultDict.getString("culture");
                    int resultCode = GetCulture_Fail;
                    if (resultString.equals("1")) {
                        resultCode = GetCulture_Success;
                    }
                    // The culture string is passed on with either code.
                    _delegate.didRequestGetCulture(this, resultCode, culture);
                } catch (JSONException e) {
                    _delegate.didRequestGetCulture(this, GetCulture_Fail, null);
                }
                break;
            }

        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ConnectionErrorType connectionErrorType) {

        // Token errors are handled before the request type is looked at, so no per-request
        // callback runs for them; a failed device-token update still clears isUpdatingDeviceToken.
        if (connectionErrorType == ConnectionErrorType.TokenMissing || connectionErrorType == ConnectionErrorType.TokenRefreshError) {
            // The tag is read here because this branch returns before the general switch below.
            if (((ETUrlConnection) connection).connectionType == kRequestUpdateDeviceToken) {
                isUpdatingDeviceToken = false;
            }
            // true means the token was missing; otherwise it was a refresh error.
            _delegate.didTokenError(connectionErrorType == ConnectionErrorType.TokenMissing);
            return;
        }

        int connectionType = ((ETUrlConnection)connection).connectionType;

        // Request types without a case here, such as kRequestAppStatus, get no delegate callback
        // when the connection fails.
        switch (connectionType){
            case kRequestFacebookLogin:
                _delegate.didRequestFacebookLogin(this, Login_Status_Fail, null);
                break;
            case kRequestUpdateDeviceToken:
                Log.e("request", "requestUpdateDeviceToken:SetFalse2");
                // Cleared before the callback, unlike the success path, so a new update started
                // inside the callback is allowed.
                isUpdatingDeviceToken = false;
                _delegate.didRequestUpdateDeviceToken(this, Update_Device_Token_Fail);
                break;
            case kDoUploadPhoto:
                _delegate.didUploadPhoto(this, Upload_Phtoto_Fail);
                break;
            case kRequestGetCulture:
                _delegate.didRequestGetCulture(this, GetCulture_Fail, null);
                break;
        }
    }

    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {

    }


    /**
     * Callbacks carry the int constants above; didRequestFacebookLogin's third argument holds the
     * auto-login URL, not a message.
     */
    public interface WebViewRequestDelegate {
        void didRequestFacebookLogin(WebViewRequest request, int result, String message);
        void didRequestUpdateDeviceToken(WebViewRequest request, int result);
        void didRequestAppStatus(WebViewRequest request, int result, String message);
        void didUploadPhoto(WebViewRequest request, int result);
        void didRequestGetCulture(WebViewRequest request, int result, String culture);

        /**
         * Used for all token errors from any request type, in place of that request's own
         * callback.
         */
        void didTokenError(boolean isTokenMissing);
    }
}
