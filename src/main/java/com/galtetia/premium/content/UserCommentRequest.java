/*
 * Posts a user's comment to the server's UserComment/Add endpoint with authentication, then turns
 * the JSON reply or the connection failure into callbacks on a Delegate. addComment starts the
 * request through the ConnectionBase post helper, tagged with the Add type. The connection later
 * calls didConnectionFinished or didConnectionFailed, which read that type back from the
 * ETUrlConnection to pick the callback. Only a reply whose resultDict.result is "1" reaches the
 * success callback; every other outcome reaches the error callback, and both are skipped while
 * mDelegate is null.
 */
package com.galtetia.premium.content;

import android.content.Context;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCommentRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    /**
     * Tag sent with the request and compared when the reply arrives; a new request kind needs its
     * own value and its own branch in didConnectionFinished.
     */
    public static final int UserCommentRequestType_Add = 1;

    private Context mContext;
    public UserCommentRequest.Delegate mDelegate;

    public UserCommentRequest(Context context) {
        super();
        this.mContext = context;
    }

    public void addComment(String comment){
        String urlString = AppGlobal.Server_Api + "/api/UserComment/Add";
        ETKeyValuePairList paramList = new ETKeyValuePairList();
        paramList.add("Comment", comment);
        this.postRequestWithAuth(urlString, paramList, UserCommentRequestType_Add);
    }


    // region ETConnection Delegate

    public void didConnectionFinished(ETConnection connection, JSONObject json){
        // The cast assumes every connection delivered here is an ETUrlConnection carrying the type
        // given to postRequestWithAuth.
        int connectionType = ((ETUrlConnection)connection).connectionType;
        // Built-in fallback text, used only when no Context is available to load the localized
        // string resource.
        String errorMessage = "\u9023\u7dda\u5931\u6557, \u8acb\u7a0d\u5f8c\u518d\u8a66.";
        if(mContext != null){
            errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }
        try {
            // A reply without resultDict, or a JSON error while reading it, falls through to the
            // error callback with the generic message.
            if(json.has("resultDict")){
                JSONObject resultDict = json.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                String message = resultDict.optString("message", "");

                // handle result, pass to delegate, or call failed
                if (result.equals("1")) {
                    if(connectionType == UserCommentRequest.UserCommentRequestType_Add && this.mDelegate != null){
                        this.mDelegate.didUserCommentRequest_AddCommentFinished(message);
                    }
                    // Returning here keeps a success from also reaching the error callback below,
                    // even when no delegate handles it.
                    return;
                } else {
                    // Any result other than "1", including a missing one read as "", reports the
                    // server's own message, which may itself be empty.
                    errorMessage = message;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if(this.mDelegate != null){
            // DataReturnZero is reported for every server-level failure here, whatever HTTP code
            // is passed alongside.
            this.mDelegate.didUserCommentRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType){
        int connectionType = ((ETUrlConnection)connection).connectionType;
        String errorMessage = "\u9023\u7dda\u5931\u6557, \u8acb\u7a0d\u5f8c\u518d\u8a66.";
        if(mContext != null){
            errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }
        if(this.mDelegate != null){
            this.mDelegate.didUserCommentRequest_Error(this, connectionType, errorMessage, errorType, connection.connectionResponseCode);
        }
    }

    // endregion


    public interface Delegate
    {
        public void didUserCommentRequest_AddCommentFinished(String message);
        public void didUserCommentRequest_Error(UserCommentRequest request, int connectionType, String message, ETConnection.ConnectionErrorType errorType, int errorCode);
    }
}
