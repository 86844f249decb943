/*
 * Wraps the app's general server API calls. Each request method builds a parameter list, appends a
 * fixed path to AppGlobal.Server_Api and posts it tagged with one of the request-type constants.
 * Replies come back through the ETConnectionListener callbacks, where didConnectionFinished
 * switches on the connection's type tag, reads the "resultDict" object and treats a "result" of
 * "1" as success. Register-page and web-view-or-native answers go to mAppStyleDelegate and the
 * rest go to mDelegate, with failures turned into error callbacks that carry a server message or a
 * localized fallback text. The isUpdatingDeviceToken flag is shared by the device-token request
 * and both callbacks to hold back repeated token updates until a reply or failure arrives.
 */
package com.galtetia.premium.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own connections, so results are only delivered if the matching
 * delegate field is set before the reply arrives; with a null delegate the result is silently
 * dropped.
 */
public class GeneralRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    private static final int kRequestFacebookLogin = 1;
    private static final int kRequestUpdateDeviceToken = 2;
    public static final int kRequestAppStatus = 3;
    public static final int kRequestAppType = 4;
    public static final int kReqesutAppCulture = 5;
    public static final int kRequestUseWebViewOrNative = 6;
    public static final int kRequestGetRegisterPage = 7;
    public static final int kRequestGetAppDomain = 8;
    public static final int kRequestGetUnreadCount = 5;     // 未讀訊息數量

    /**
     * Values handed to didRequestUpdateDeviceToken; the reply handler computes 1 or 0 directly,
     * which lines up with these two constants.
     */
    public static final int Update_Device_Token_Fail = 0;
    public static final int Update_Device_Token_Success = 1;

    /**
     * Status codes passed to didRequestAppStatus; the reply handler derives Ready, ForceUpdate,
     * CanUpdate or Maintenance from the server fields.
     */
    public static final int App_Status_Ready = 0;
    public static final int App_Status_ForceUpdate = 1;
    public static final int App_Status_CanUpdate = 2;
    public static final int App_Status_Maintenance = 3;//維護
    public static final int App_Status_Error = 4;//錯誤
    public static final int App_Status_CannotUseApp = 5;//無法使用app

    /**
     * Possible values of the server's "app" field, compared case-insensitively; a missing field is
     * read as native.
     */
    public static final String App_Style_WebView = "webview";
    public static final String App_Style_Native = "native";

    /**
     * Possible values of the server's "page" field; the reply handler turns each into an isSimple
     * and isFacebookOnly pair, and a missing or unrecognised value behaves like Full.
     */
    public static final String App_RegisterPage_FBOnlyFull = "FBOnlyFull";
    public static final String App_RegisterPage_FBOnlySimple = "FBOnlySimple";
    public static final String App_RegisterPage_Full = "Full";
    public static final String App_RegisterPage_Simple = "Simple";

    /**
     * Receives app status, app type, culture, domain and device-token results plus their errors;
     * the register-page and view-style requests report to mAppStyleDelegate instead.
     */
    public GeneralRequestDelegate mDelegate;
    public GeneralRequestAppStyleDelegate mAppStyleDelegate;
    /**
     * Used only to look up the localized connection-failure message; may be null, in which case
     * the built-in text is used.
     */
    private Context mContext;

    /**
     * Set when a device-token update is sent and cleared in both the success and failure
     * callbacks, so a lost callback would keep later non-null token updates blocked.
     */
    private boolean isUpdatingDeviceToken = false;
    public GeneralRequest(Context context) {
        mContext = context;
    }


    //region Connection
    public void requestUpdateDeviceToken(String deviceToken, Context context) {
        // Only a non-null token is skipped while an update is pending; a call with a null token
        // always goes through and sets the flag again.
        if (isUpdatingDeviceToken && deviceToken != null)
            return;
        isUpdatingDeviceToken = true;
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("deviceToken", deviceToken);
        // Version details are read from the context passed here, not from mContext, so this works
        // even if the instance was built with a null context.
        params.add("versionCode", DeviceInfo.getVersionCode(context));
        params.add("versionName", DeviceInfo.getVersionName(context));
        params.add("vendorID", DeviceInfo.getVentorID());
        params.add("osType", "Android");
        params.add("osVersion", DeviceInfo.getDeviceOSVersion());
        params.add("deviceModel", DeviceInfo.getDeviceName());

        String urlString = new StringBuilder()
                .append(AppGlobal.Server_Api)
                .append("/api/Device/UpdateUserDeviceToken")
                .toString();
        // The tag kRequestUpdateDeviceToken is what didConnectionFinished later switches on to
        // route the reply to the token branch.
        this.postRequest(urlString, params, kRequestUpdateDeviceToken);
    }

    public void requestAppStatus(String version, String package_name) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("AppVersion", version);
        params.add("AppBundle", package_name);

        String urlString = new StringBuilder()
                .append(AppGlobal.Server_Api)
                .append("/api/General/AppStatus")
                .toString();
        this.postRequest(urlString, params, kRequestAppStatus);
    }

    public void requestAppType() {
        // Defaults to no localization parameter and an unauthenticated post.
        requestAppType("", false);
    }

    public void requestAppType(String Localization, boolean withAuth) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        // Localization must not be null, since isEmpty would throw; an empty string simply omits
        // the parameter.
        if (!Localization.isEmpty()) {
            params.add("Localization", Localization);
        }
        String urlString = new StringBuilder()
                .append(AppGlobal.Server_Api)
                .append("/api/General/AppTypeList")
                .toString();

        // Both branches share the kRequestAppType tag, so the reply is parsed the same way whether
        // or not auth was used.
        if (!withAuth) {
            this.postRequest(urlString, params, kRequestAppType);
        }else{
            this.postRequestWithAuth(urlString, params, kRequestAppType);
        }
    }

    public void requestAppCulture(Context context, String Culture) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("Culture", Culture);
        params.add("AppVersion", DeviceInfo.getVersionName(context));
        params.add("AppBundle", context.getPackageName());
        // The authenticated post is chosen only when a token has been selected; both branches hit
        // the same endpoint with the same parameters.
        if (TokenHelper.Selected_TokenInfo != null) {
            String urlString = new StringBuilder()
                    .append(AppGlobal.Server_Api)
                    .append("/api/General/GetCulture")
                    .toString();
            this.postRequestWithAuth(urlString, params, kReqesutAppCulture);
        }else {
            String urlString = new StringBuilder()
                    .append(AppGlobal.Server_Api)
                    .append("/api/General/GetCulture")
                    .toString();
            this.postRequest(urlString, params, kReqesutAppCulture);
        }
    }

    public void requestUseWebViewOrNative(String deviceToken) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("deviceToken", deviceToken );

        String urlString = new StringBuilder()
                .append(AppGlobal.Server_Api)
                .append("/api/General/UseWebViewOrNative")
                .toString();
        this.postRequest(urlString, params, kRequestUseWebViewOrNative);
    }

    public void requestGetRegisterPage(String deviceToken) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("deviceToken", deviceToken );

        String urlString = new StringBuilder()
                .append(AppGlobal.Server_Api)
                .append("/api/General/GetRegisterPage")
                .toString();
        this.postRequest(urlString, params, kRequestGetRegisterPage);
    }

    /**
     * Sends an empty parameter list; the reply must carry "apiurl" and "webViewURL" or it is
     * reported as an error.
     */
    public void requestGetAppDomain() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        String urlString = new StringBuilder()
                .append(AppGlobal.Server_Api)
                .append("/api/General/GetAppURL")
                .toString();
        this.postRequest(urlString, params, kRequestGetAppDomain);
    }



    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
        // Fallback error text; replaced by the server message once it has been read
        String message = "\u9023\u7dda\u5931\u6557, \u8acb\u7a0d\u5f8c\u518d\u8a66.";
        // The context's Connection_Fail_Message replaces the built-in text when a context is
        // present; server branches may then overwrite it, even with an empty string if "message"
        // is absent.
        if (mContext != null) {
            message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }
        new TokenInfo();
        // Dispatch keys on the connection's connectionType, matched against the same constants
        // passed as the last argument to postRequest; a tag with no case here produces no callback
        // at all.
        switch ( ((ETUrlConnection)connection).connectionType )
        {
            case kRequestAppType:
                // Created before parsing so the delegate always gets an object: empty if "result"
                // is not "1", partly filled if a JSONException stops parsing midway.
                BuildInType buildInType = new BuildInType();
                try {
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                    String result = resultDict.optString("result","");
                    resultDict.optString("message","");
                    // Every section below runs only on success, and they run in order, so a
                    // malformed section aborts all sections after it.
                    if (result.equals("1")) {
                        {
                            JSONArray typeArray =null;
                            typeArray = resultDict.getJSONArray("localizedSelection");
                            JSONObject object;
                            ETKeyValuePairList temp,temp2;
                            for (int i = 0; i < typeArray.length(); i++){
                                object = typeArray.getJSONObject(i);
                                // Each element of "localizedSelection" is expected to be a
                                // one-entry object; only its first name is used as the field key,
                                // and its value object supplies the choices.
                                final String key = object.names().get(0).toString();
                                object = object.getJSONObject(key);
                                temp = new ETKeyValuePairList();
                                Iterator keyIterator;
                                ArrayList<String> listKeys = new ArrayList<String>();
                                keyIterator = object.keys();
                                while (keyIterator.hasNext())
                                {
                                    String key1 = keyIterator.next().toString();
                                    listKeys.add(key1);
                                }
                                // Numeric keys sort by value, others alphabetically
                                Collections.sort(listKeys, new Comparator<String>() {
                                    @Override
                                    public int compare(String o1, String o2) {
                                        // Numeric pairs compare by value and any pair with a
                                        // non-number falls back to case-insensitive text order;
                                        // keys "10", "2", "a" end up as "2", "10", "a", since "2"
                                        // sorts before "a" as text.
                                        try {
                                            Integer x1 = Integer.parseInt(o1);
                                            Integer x2 = Integer.parseInt(o2);
                                            return x1.compareTo(x2);
                                        } catch (NumberFormatException ex) {
                                            return o1.compareToIgnoreCase(o2);
                                        }
                                    }
                                });
                                for (String key1 : listKeys)
                                {
                                    // optString turns a missing or null choice into an empty
                                    // string rather than failing the whole parse.
                                    temp.add(key1,object.optString(key1));
                                }
                                // Choices are stored under the element's key in the sorted order,
                                // so callers see a stable order instead of JSONObject's iteration
                                // order.
                                buildInType.mFieldSelection.add(key,temp);
                            }
                        }
                        {
                            // Each optional dictionary below is copied name by name as strings; an
                            // absent key skips the section, but a value that is not an object
                            // throws and ends parsing.
                            if( resultDict.has("timerInterval") == true )
                            {
                                JSONObject timerDict = resultDict.getJSONObject("timerInterval");
                                for( int m=0 ; m < timerDict.length() ; m++ )
                                {
                                    buildInType.mTimerInterval.add( timerDict.names().get(m).toString(),
                                            timerDict.getString(timerDict.names().get(m).toString()));
                                }
                            }
                        }
                        {
                            if( resultDict.has("sendYesNoCondition") == true )
                            {
                                JSONObject conditionDict = resultDict.getJSONObject("sendYesNoCondition");
                                for( int m=0 ; m < conditionDict.length() ; m++ )
                                {
                                    buildInType.mSendYesNoConfig.add( conditionDict.names().get(m).toString(),
                                            conditionDict.getString(conditionDict.names().get(m).toString()));
                                }
                            }
                        }
                        {
                            if( resultDict.has("retryData") == true )
                            {
                                JSONObject dict = resultDict.getJSONObject("retryData");
                                for( int m=0 ; m < dict.length() ; m++ )
                                {
                                    buildInType.mRetryData.add( dict.names().get(m).toString(),
                                            dict.getString(dict.names().get(m).toString()));
                                }
                            }
                        }
                        {
                            if( resultDict.has("notificationAlert") == true )
                            {
                                JSONObject dict = resultDict.getJSONObject("notificationAlert");
                                for( int m=0 ; m < dict.length() ; m++ )
                                {
                                    buildInType.mNotificationAlert.add( dict.names().get(m).toString(),
                                            dict.getString(dict.names().get(m).toString()));
                                }
                            }
                        }
                        {
                            if( resultDict.has("emailConfirmFAQ") == true )
                            {
                                JSONObject dict = resultDict.getJSONObject("emailConfirmFAQ");
                                for( int m=0 ; m < dict.length() ; m++ )
                                {
                                    buildInType.mEmailConfirmFAQ.add( dict.names().get(m).toString(),
                                            dict.getString(dict.names().get(m).toString()));
                                }
                            }
                        }
                        {
                            // Stays unset if any earlier section threw, since it is read after
                            // them; when reached, a missing key gives an empty string.
                            buildInType.mPreloadPage = resultDict.optString("appPreLoadPage","");
                        }
                        {
                            if( resultDict.has("contactEmails") == true )
                            {
                                final JSONObject inObject = resultDict.getJSONObject("contactEmails");
                                for( int j = 0; j < inObject.length(); j++ )
                                {
                                    buildInType.mContactEmails.add( inObject.names().get(j).toString() ,
                                            inObject.getString(inObject.names().get(j).toString()) );
                                }
                            }
                        }
                    }
                }catch (JSONException e) {
                }

                // The try is needed only because didRequestAppType declares JSONException; any
                // such exception from the delegate is swallowed.
                try{
                if (mDelegate != null) {
                    mDelegate.didRequestAppType(this, buildInType);
                }
                } catch (JSONException e) {
                }
                break;
            case kRequestAppStatus:
                // Starts as Ready, so a successful reply whose "forceUpdate" is neither "1" nor
                // "2" is reported as Ready.
                int status = App_Status_Ready;
                try {
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                    String res = resultDict.optString("result","");
                    message = resultDict.optString("message","");
                    String forceUpdate = resultDict.optString("forceUpdate","");
                    boolean isMaintenance = resultDict.optBoolean("maintenance", false);

                    if (res.equals("1")) {
                        // Maintenance wins over updates: "maintenance" true with "forceUpdate" "1"
                        // yields App_Status_Maintenance, not ForceUpdate.
                        if (isMaintenance) {
                            status = App_Status_Maintenance;
                        }
                        else if (forceUpdate.equals("1")) {
                            status = App_Status_ForceUpdate;
                        }
                        else if (forceUpdate.equals("2")) {
                            status = App_Status_CanUpdate;
                        }
                        if (mDelegate != null) {
                            mDelegate.didRequestAppStatus(this, status, message, resultDict);
                        }
                        // Returning here skips the error callback below, which is reached only on
                        // a non-"1" result or a missing "resultDict".
                        return;
                    }

                } catch (JSONException e) {
                }
                // Uses DataReturnZero for both a non-"1" result and a parse failure, with the
                // server message when it was read.
                if (mDelegate != null) {
                    mDelegate.didGeneralRequest_Error(this, ((ETUrlConnection)connection).connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
                break;
            case kRequestUpdateDeviceToken:
                // Defaults to failure; getString is strict, so a missing "result" or "message"
                // also leaves it at 0 even if the server succeeded.
                int isSuccess = 0;
                try {
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                    String res = resultDict.getString("result");
                    String msg = resultDict.getString("message");
                    isSuccess = res.equals("1") ? 1 : 0;
                }catch (JSONException e){
                }

                if (mDelegate != null) {
                    mDelegate.didRequestUpdateDeviceToken(this, isSuccess);
                }
                // Cleared after the delegate call, so a token update requested from inside the
                // callback is still skipped while the flag is set.
                isUpdatingDeviceToken = false;
                break;
            case kReqesutAppCulture:
                try {
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                    String result = resultDict.optString("result","");
                    message = resultDict.optString("message","");
                    // Read before the result check, so a missing "culture" sends even a "1" reply
                    // to the error callback.
                    String culture = resultDict.getString("culture");
                    if (result.equals("1")) {
                        if (mDelegate != null) {
                            mDelegate.didRequestAppCulture(this, culture);
                        }
                        return;
                    }
                }catch (JSONException e) {
                }
                if (mDelegate != null) {
                    mDelegate.didGeneralRequest_Error(this, ((ETUrlConnection)connection).connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
                break;
            case kRequestUseWebViewOrNative:
                try {
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                    String result = resultDict.optString("result","");
                    message = resultDict.optString("message","");
                    String app = resultDict.optString("app", App_Style_Native);
                    // Only an "app" value equal to "webview" in any case gives true; every other
                    // value, including unknown ones, gives false.
                    boolean isWebView = app.equalsIgnoreCase(App_Style_WebView);
                    if (result.equals("1")) {
                        if (mAppStyleDelegate != null) {
                            mAppStyleDelegate.didRequestUseWebViewOrNativeFinished(this, isWebView);
                        }
                        return;
                    }
                } catch (JSONException e) { }

                // Errors for this request go to the app-style delegate, never to mDelegate.
                if (mAppStyleDelegate != null) {
                    mAppStyleDelegate.didGeneralRequestAppStyle_Error(this, ((ETUrlConnection)connection).connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
                break;
            case kRequestGetRegisterPage:
                try {
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                    String result = resultDict.optString("result","");
                    message = resultDict.optString("message","");
                    String pageKey = resultDict.optString("page", App_RegisterPage_Full);
                    boolean isSimple = false;
                    boolean isFacebookOnly = false;

                    // Mapping: FBOnlyFull gives simple false and Facebook-only true, FBOnlySimple
                    // gives both true, Simple gives simple true only, and Full or anything else
                    // leaves both false.
                    if (pageKey.equalsIgnoreCase(App_RegisterPage_FBOnlyFull)) {
                        isSimple = false;
                        isFacebookOnly = true;
                    }
                    else if (pageKey.equalsIgnoreCase(App_RegisterPage_FBOnlySimple)) {
                        isSimple = true;
                        isFacebookOnly = true;
                    }
                    else if (pageKey.equalsIgnoreCase(App_RegisterPage_Simple)) {
                        isSimple = true;
                        isFacebookOnly = false;
                    }

                    // The page flags are computed before the result check but are delivered only
                    // on "1".
                    if (result.equals("1")) {
                        if (mAppStyleDelegate != null) {
                            mAppStyleDelegate.didRequestGetRegisterPageFinished(this, isSimple, isFacebookOnly);
                        }
                        return;
                    }
                } catch (JSONException e) { }

                if (mAppStyleDelegate != null) {
                    mAppStyleDelegate.didGeneralRequestAppStyle_Error(this, ((ETUrlConnection)connection).connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
                break;
            case kRequestGetAppDomain:
                try {
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                    String result = resultDict.optString("result","");
                    message = resultDict.optString("message","");
                    // Both domain fields are required, so a missing one sends the reply to the
                    // error path, while "appleSignInUrl" defaults to an empty string.
                    String apiDomain = resultDict.getString("apiurl");
                    String webAppDomain = resultDict.getString("webViewURL");
                    String appleSignInUrl = resultDict.optString("appleSignInUrl", "");
                    if (result.equals("1")) {
                        if (mDelegate != null) {
                            mDelegate.didRequestAppDomain(this, apiDomain, webAppDomain, appleSignInUrl);
                        }
                        return;
                    }
                } catch (JSONException e) { }
                if (mDelegate != null) {
                    mDelegate.didGeneralRequest_Error(this, ((ETUrlConnection)connection).connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
                break;
        }
    }

    /**
     * Image replies are ignored; none of the requests here asks for an image.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap Image) {
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType connectionError) {
        ETUrlConnection connectionType = ((ETUrlConnection)connection);
        int connectionTypeNumber = ((ETUrlConnection) connection).connectionType;
        // Failure text comes only from the context resource or the built-in fallback, never from
        // the server.
        String message = mContext != null ? mContext.getResources().getString(R.string.Connection_Fail_Message)
                : "\u9023\u7dda\u5931\u6557, \u8acb\u7a0d\u5f8c\u518d\u8a66.";
        // View-style and register-page failures are reported only to mAppStyleDelegate and return
        // early so mDelegate never sees them.
        if (connectionTypeNumber == kRequestUseWebViewOrNative || connectionTypeNumber == kRequestGetRegisterPage) {
            if (mAppStyleDelegate != null) {
                mAppStyleDelegate.didGeneralRequestAppStyle_Error(this, connectionTypeNumber, message, connectionError, connection.connectionResponseCode);
            }
            return;
        }
        // A failed token update clears the pending flag so later updates can be sent, and it also
        // reports Fail before the generic error below, so the delegate gets two callbacks.
        if (connectionType.connectionType == kRequestUpdateDeviceToken) {
            isUpdatingDeviceToken = false;
            if (mDelegate != null) {
                mDelegate.didRequestUpdateDeviceToken(this, Update_Device_Token_Fail);
            }
        }

        // Every other request type, plus the device-token one, ends in this generic error callback
        // with the connection's error type and response code.
        if (mDelegate != null) {
            mDelegate.didGeneralRequest_Error(this, connectionTypeNumber, message, connectionError, connection.connectionResponseCode);
        }
    }

    /**
     * Implemented by the caller that owns mDelegate; didRequestAppType may throw JSONException,
     * which the dispatcher catches and ignores.
     */
    public interface GeneralRequestDelegate {
        void didRequestAppCulture(GeneralRequest request, String culture);
        void didRequestUpdateDeviceToken(GeneralRequest request, int result);
        void didRequestAppStatus(GeneralRequest request, int status, String msg, JSONObject resultDict);
        void didRequestAppType(GeneralRequest request, BuildInType buildInType) throws JSONException;
        void didGeneralRequest_Error(GeneralRequest request, int connectionType, String message, ETConnection.ConnectionErrorType connectionError, int statusCode);
        void didRequestAppDomain(GeneralRequest request, String apiDomain, String webAppDomain, String appleSignInUrl);
    }

    /**
     * Separate listener for the web-view-or-native and register-page requests, with its own error
     * callback so those failures never reach GeneralRequestDelegate.
     */
    public interface GeneralRequestAppStyleDelegate {
        void didRequestUseWebViewOrNativeFinished(GeneralRequest request, boolean isWebView);

        void didRequestGetRegisterPageFinished(GeneralRequest request, boolean isSimple, boolean isFacebookOnly);

        void didGeneralRequestAppStyle_Error(GeneralRequest request, int connectionType, String message, ETConnection.ConnectionErrorType connectionError, int statusCode);
    }
    //endregion
}
