/*
 * Asks the server whether to show a web view prompt and reports the answer to mDelegate. Stored
 * after-login data, when present as a JSONObject, is used instead of a network call; it is always
 * cleared first, so it can be used once at most. Otherwise the app version and package name are
 * posted to the ShowWebview endpoint, with auth only if a token is selected. Both paths end in
 * didConnectionFinished, which parses the reply and calls either the success callback or the error
 * callback.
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

import org.json.JSONObject;

public class WebPromptRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    private Context mContext;
    /**
     * Receives the outcome; while it is null, neither callback is made and replies are parsed for
     * nothing.
     */
    public WebPromptRequestDelegate mDelegate;

    /**
     * Stored in connectionType and read back in each callback to tell which request a reply
     * belongs to.
     */
    public final static int kRequestType_ShowWebView = 1;

    public WebPromptRequest (Context context){
        super();
        mContext = context;
    }

    public void requestWebPromptWithAction(int action) {
        // The stored data is read and then cleared at once, so a later call goes to the network
        // even if this data is not a usable JSONObject.
        JSONObject afterLoginData = AccountHelper.SharedHelper(mContext).getAfterLoginDataWithResultDict(AccountHelper.Type_showWebview);
        AccountHelper.SharedHelper(mContext).clearAfterLoginDataWithType(AccountHelper.Type_showWebview);
        // An exact class match, so a JSONObject subclass falls through to the network request.
        if (afterLoginData != null && afterLoginData.getClass().equals(JSONObject.class)) {
            // Created only to carry connectionType, so the stored data goes through the same
            // parsing path as a server reply.
            ETUrlConnection connection = new ETUrlConnection(null);
            connection.connectionType = kRequestType_ShowWebView;
            didConnectionFinished(connection, afterLoginData);
        } else {
            ETKeyValuePairList params = new ETKeyValuePairList();
            params.add("AppVersion", DeviceInfo.getVersionName(mContext));
            params.add("AppBundle", mContext.getPackageName());

            if (TokenHelper.Selected_TokenInfo != null) {
                postRequestWithAuth(AppGlobal.Server_Api + "/api/General/ShowWebview", params, kRequestType_ShowWebView);
            } else {
                postRequest(AppGlobal.Server_Api + "/api/General/ShowWebview", params, kRequestType_ShowWebView);
            }
        }
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {

        // Used while there is no context; otherwise the localized resource text replaces it.
        String connectionFailMessage = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            connectionFailMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        // Assumes every connection given to this listener is an ETUrlConnection.
        int requestType = ((ETUrlConnection)connection).connectionType;

        // is show webprompt
        if (requestType == kRequestType_ShowWebView && mDelegate != null) {
            // Expects {"resultDict": {"result", "message", "webViewTitle", "webViewURL"}}. A
            // missing resultDict or result throws, and the error callback then gets the localized
            // failure text.
            try {
                JSONObject resultDict = response.getJSONObject("resultDict");
                String result = resultDict.getString("result");

                // From here the server's message, or "" if absent, replaces the failure text for
                // both the success and error paths.
                connectionFailMessage = resultDict.optString("message", "");
                String webViewTitle = resultDict.optString("webViewTitle", "");
                String webViewURL = resultDict.optString("webViewURL", "");
                // Only "1" counts as success; for example "0" reports DataReturnZero together with
                // the server's message.
                if (result.equals("1")) {
                    mDelegate.didWebPromptRequest_RequestShowWebViewFinished(requestType, connectionFailMessage, webViewTitle, webViewURL);
                    return;
                }
            } catch (Exception e) { }

            mDelegate.didWebPromptRequest_Error(this, requestType, connectionFailMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    /**
     * This request never asks for images, so bitmap replies are ignored.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap responseBitmap) {

    }

    /**
     * Transport failures always carry the localized failure text, never a server message.
     */
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        String connectionFailMessage = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            connectionFailMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        int requestType = ((ETUrlConnection)connection).connectionType;

        if (mDelegate != null) {
            mDelegate.didWebPromptRequest_Error(this, requestType, connectionFailMessage, errorType, connection.connectionResponseCode);
        }
    }

    public interface WebPromptRequestDelegate {
        public void didWebPromptRequest_RequestShowWebViewFinished(int requestType, String message, String title, String url);
        public void didWebPromptRequest_Error(WebPromptRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
}
