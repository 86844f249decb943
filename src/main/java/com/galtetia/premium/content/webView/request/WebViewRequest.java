/*
 * Builds the account, device, app-status and photo-upload calls, posts them to the server API, and
 * turns each reply into a status code for the delegate. Each call is tagged with a private
 * request-kind constant. Both connection callbacks cast the connection to ETUrlConnection and read
 * its connectionType to pick the branch. Replies are read from a resultDict object, and a
 * malformed reply leaves the status code at 0. The isUpdatingDeviceToken flag is set when a
 * device-token update starts and cleared when it finishes or fails, so a second update with a
 * non-null token is skipped while one is pending.
 */
package com.galtetia.premium.content.webView.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Callbacks for each request kind; the int status values come from the matching public
     * constant groups below, and didTokenError reports token failures for any request kind.
     */
    public interface WebViewRequestDelegate {
        public void didRequestFacebookLogin(WebViewRequest request, int status, boolean isRegister, TokenInfo info, String errormsg);
        public void didRequestUpdateDeviceToken(WebViewRequest request, int status);
        public void didRequestAppStatus(WebViewRequest request, int status, String message);
        public void didUploadPhoto(WebViewRequest request, int status, String message);
        public void didTokenError(boolean missingToken);
    }

    /**
     * Login outcomes passed to didRequestFacebookLogin; 0 is also the value reported when no reply
     * rule matches.
     */
    public static final int Login_Status_Fail = 0;
    public static final int Login_Status_Success = 1;
    public static final int Login_Status_Missing_Email = 2;
    public static final int Login_Status_Email_Exist = 3;
    public static final int Login_Status_Invalid_Password = 4;

    /**
     * App-status codes for didRequestAppStatus, chosen from the result, forceUpdate and
     * maintenance fields of the reply.
     */
    public static final int App_Status_Ready = 0;
    public static final int App_Status_Maintenance = 1;
    public static final int App_Status_ForceUpdate = 2;
    public static final int App_Status_CanUpdate = 3;
    public static final int App_Status_Error = 4;
    /**
     * Device-token and upload codes both use 0 for fail and 1 for success.
     */
    public static final int Update_Device_Token_Fail = 0;
    public static final int Update_Device_Token_Success = 1;
    public static final int Upload_Phtoto_Fail = 0;
    public static final int Upload_Phtoto_Success = 1;

    /**
     * Request kinds passed to postRequest and read back as connectionType to route the reply, so
     * they must stay distinct.
     */
    private static final int kRequestFacebookLogin = 1;
    private static final int kRequestUpdateDeviceToken = 2;
    private static final int kRequestAppStatus = 3;
    private static final int kDoUploadPhoto = 4;

    private WebViewRequestDelegate _delegate;
    /**
     * True while a device-token update is pending; it is set before posting and cleared in both
     * the failure and the finish paths.
     */
    private boolean isUpdatingDeviceToken =false;

    public WebViewRequest(WebViewRequestDelegate delegate) {
        _delegate = delegate;
    }

    public void receiveResponse(JSONObject response, int connectionType) {

    }

    /**
     * Posts an external login. The provider, package check and app version are always sent, while
     * the password, email and authCode entries are added only when their argument is non-empty;
     * TextUtils.isEmpty treats null and "" alike.
     */
    public void requestSocialMediaLogin(Context context, String DeviceId, String AppVersion, String Email, String Password, String Provider) {

        String AccessToken = DeviceId;
        ETKeyValuePairList parameters = new ETKeyValuePairList();
        parameters.add("ExternalAccessToken", AccessToken);
        parameters.add("Provider", Provider);
        parameters.add("ByNewApp", context.getPackageName().equalsIgnoreCase("com.galtetia.app01"));
        parameters.add("AppVersion", DeviceInfo.getVersionName(context));

        if (!TextUtils.isEmpty(Password)) {
            parameters.add("password", Password);
        }
        if (!TextUtils.isEmpty(Email)) {
            parameters.add("email", Email);
        }
        if (!TextUtils.isEmpty(AppVersion)) {
            parameters.add("authCode", AppVersion);
        }

        String url = AppGlobal.Server_Api + "/api/Account/ExternalLogin";
        this.postRequest(url, parameters, kRequestFacebookLogin);
    }

    /**
     * Registers the device token together with version, vendor, OS and model details.
     */
    public void requestUpdateDeviceToken(String DeviceId, Context context) {

        Log.e("request","requestUpdateDeviceToken:"+isUpdatingDeviceToken);
        // A pending update blocks a new one only when the new token is non-null; a null token goes
        // through and posts anyway.
        if(isUpdatingDeviceToken && DeviceId != null){
            return;
        }
        isUpdatingDeviceToken = true;
        ETKeyValuePairList parameters = new ETKeyValuePairList();
        parameters.add("deviceToken", DeviceId);
        parameters.add("versionCode", DeviceInfo.getVersionCode(context));
        parameters.add("versionName", DeviceInfo.getVersionName(context));
        parameters.add("vendorID", DeviceInfo.getVentorID());
        parameters.add("osType", "Android");
        parameters.add("osVersion",  DeviceInfo.getDeviceOSVersion());
        parameters.add("deviceModel", DeviceInfo.getDeviceName());

        String url = AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken";
        this.postRequest(url, parameters, kRequestUpdateDeviceToken);
    }

    /**
     * Asks the server about this app version and package; the reply is mapped to an App_Status
     * code.
     */
    public void requestAppStatus(String AppVersion,String PackageName) {
        Log.e("requestAppStatus","AppVersion=" + AppVersion + "&PackageName=" + PackageName);
        ETKeyValuePairList parameters = new ETKeyValuePairList();
        parameters.add("AppVersion", AppVersion);
        parameters.add("AppBundle", PackageName);

        String url = AppGlobal.Server_Api + "/api/General/AppStatus";
        this.postRequest(url, parameters, kRequestAppStatus);
    }

    public void doUploadPhoto(Object uploadfile , String filename, int rotateDegree,String Path) {
        Log.e("doUploadPhoto","start");
        ETKeyValuePairList parameters = new ETKeyValuePairList();
        parameters.add("uploadfile", uploadfile);

        // Only uploadfile is sent as a form entry, while the rotation angle goes in the query
        // string; token failures on this post reach didTokenError like any other kind.
        this.postRequestWithAuth(AppGlobal.Server_Api + "/api/photo/AddWithDegree?rotateDegree=" + rotateDegree, parameters, kDoUploadPhoto);
    }


    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {

        // Token errors return before the per-type switch, so no type-specific callback runs; a
        // failed device-token update still clears isUpdatingDeviceToken.
        if (errorType == ETConnection.ConnectionErrorType.TokenMissing ||
                errorType == ETConnection.ConnectionErrorType.TokenRefreshError) {
            if (((ETUrlConnection) connection).connectionType == kRequestUpdateDeviceToken) {
                isUpdatingDeviceToken = false;
            }
            _delegate.didTokenError(errorType == ETConnection.ConnectionErrorType.TokenMissing);
            return;
        }

        // Reached only for non-token errors; a kind without a case here, such as
        // kRequestAppStatus, gets no delegate callback.
        int connectionType = ((ETUrlConnection) connection).connectionType;
        switch (connectionType) {
            case kRequestFacebookLogin:
                // A failure reports a null TokenInfo and an empty message, while a parsed reply
                // always passes a TokenInfo object.
                _delegate.didRequestFacebookLogin(this, Login_Status_Fail, false, null, "");
                break;
            case kRequestUpdateDeviceToken:
                isUpdatingDeviceToken = false;
                _delegate.didRequestUpdateDeviceToken(this, Update_Device_Token_Fail);
                break;
            case kDoUploadPhoto:
                _delegate.didUploadPhoto(this, Upload_Phtoto_Fail, "");
                break;
        }

    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {

        // Defaults used when parsing stops early: typeReturn 0, isReg false, empty strings, and an
        // empty TokenInfo that still goes to the login callback.
        int connectionType = ((ETUrlConnection) connection).connectionType;
        TokenInfo tokenInfo = new TokenInfo();
        int typeReturn = 0;
        Boolean isReg = false;
        String message = "";
        String error = "";
        String result = "";
        switch (connectionType) {
            case kRequestUpdateDeviceToken:
                try {
                    JSONObject resultDic = response.getJSONObject("resultDict");
                    result = resultDic.getString("result");
                    message = resultDic.getString("message");

                    // Only the exact string "1" counts as success; "0", "true" or any other value
                    // gives Fail.
                    typeReturn = result.equals("1") ? Update_Device_Token_Success : Update_Device_Token_Fail;
                } catch (JSONException je) {
                    typeReturn = Update_Device_Token_Fail;
                }

                _delegate.didRequestUpdateDeviceToken(this, typeReturn);

                // The flag is cleared after the delegate call, so a non-null token update
                // requested from inside didRequestUpdateDeviceToken returns early.
                isUpdatingDeviceToken = false;
                break;


            case kRequestFacebookLogin:

                try {
                    JSONObject resultDic = response.getJSONObject("resultDict");
                    result = resultDic.getString("result");
                    message = resultDic.getString("message");

                    // The error field is optional; without it, error stays "" and only message
                    // decides the outcome.
                    if (resultDic.has("error")){
                        error = resultDic.getString("error");
                    }

                    // Checks run in this order. A duplicate-email error wins over any message.
                    // Next comes the invalid-email message, then the provider/token message, which
                    // sets nothing and so reports 0, Fail. Then comes the invalid-password
                    // message. Success needs a result other than "0", and a "0" with an unknown
                    // message also stays Fail.
                    if(error.equals("Email is already registered")){
                        typeReturn = Login_Status_Email_Exist;
                    }else {
                        //Invalid email address
                        if (message.equals("Invalid email address")) {
                            typeReturn = Login_Status_Missing_Email;
                        }else if (message.equals("Invalid Provider or External Access Token")) {

                        }else{
                            if (message.equals("Invalid password")) {
                                typeReturn = Login_Status_Invalid_Password;
                            } else if (!result.equals("0")) {

                                // Every token field and a boolean "reg" must be present; a missing
                                // one throws JSONException and the catch reports Fail, though any
                                // fields already copied into tokenInfo stay set.
                                String pkey = resultDic.getString("pkey");
                                String accessToken = resultDic.getString("access_token");
                                tokenInfo.mAccessToken = resultDic.getString("access_token");
                                tokenInfo.mTokenType = resultDic.getString("token_type");
                                tokenInfo.mAccessToken_expires = resultDic.getString("expires_in");
                                tokenInfo.mRefreshToken = resultDic.getString("refresh_token");
                                isReg = resultDic.getBoolean("reg");
                                typeReturn = Login_Status_Success;
                            }
                        }
                    }

                } catch (JSONException je) {
                    typeReturn = Login_Status_Fail;
                }

                _delegate.didRequestFacebookLogin(this, typeReturn, isReg, tokenInfo, message);
                break;

            case kRequestAppStatus:
                try {
                    JSONObject resultDic = response.getJSONObject("resultDict");
                    // With optString, missing fields read as "" instead of throwing, so only a
                    // missing resultDict throws; that exception is swallowed and typeReturn stays
                    // 0.
                    result = resultDic.optString("result", "");
                    message = resultDic.optString("message", "");
                    String force = resultDic.optString("forceUpdate", "");
                    String Maintenance = resultDic.optString("maintenance", "");

                    // When result is not "1", typeReturn keeps its initial 0. A forceUpdate of "1"
                    // outranks "2", which outranks maintenance. For example, result "1",
                    // forceUpdate "0" and maintenance "false" give Ready, while a missing
                    // maintenance field reads "" and gives Maintenance.
                    if (result.equals("1")) {
                        if(force.equals("1")){
                            typeReturn = App_Status_ForceUpdate;
                        }else if(force.equals("2")){
                            typeReturn = App_Status_CanUpdate;
                        }else if(Maintenance.equals("false")){
                            typeReturn = App_Status_Ready;
                        }else{
                            typeReturn = App_Status_Maintenance;
                        }
                    }
                } catch (JSONException je) {
                }
                Log.e("appStatusMessage","appStatusMessage:"+message);
                // The message is forwarded whatever code was chosen, and it is "" if the reply
                // lacked it.
                _delegate.didRequestAppStatus(this, typeReturn,message);
                break;

            case kDoUploadPhoto:

                try {
                    JSONObject resultDic = response.getJSONObject("resultDict");
                    result = resultDic.getString("result");
                    message = resultDic.getString("message");

                    // Only "1" is success; on a parse error, the message passed on stays "".
                    typeReturn = result.equals("1") ? Upload_Phtoto_Success : Upload_Phtoto_Fail;
                } catch (JSONException je) {
                    typeReturn = Upload_Phtoto_Fail;
                }

                _delegate.didUploadPhoto(this, typeReturn, message);
                break;

        }
    }

    /**
     * Bitmap replies are ignored; none of the request kinds above has a bitmap branch.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {

    }
}
