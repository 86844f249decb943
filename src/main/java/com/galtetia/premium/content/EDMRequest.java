/*
 * Sends three account calls: getting a token for a member key, confirming an email with a code,
 * and resetting a password with a code. Each request posts form data tagged with a type constant,
 * and the callbacks read that tag back from the ETUrlConnection to pick the Delegate method. Only
 * a resultDict whose result is "1" counts as success; a missing resultDict, another result, a JSON
 * parse error or a failed connection goes to didEDMRequest_Error.
 */
package com.galtetia.premium.content;

import android.content.Context;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EDMRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    /**
     * Request type tags passed to the post call and compared against connectionType in the
     * callbacks, so the three values must stay distinct.
     */
    public static final int EDMRequestType_GetEDMToken = 1;

    public static final int EDMRequestType_ConfirmEmail = 2;

    public static final int EDMRequestType_ResetPassword = 3;

    public interface Delegate
    {
        void didEDMRequest_GetEDMTokenFinished(String apiMesssage, TokenInfo edmTokenInfo);

        void didEDMRequest_ConfirmEmailFinished(String apiMesssage, TokenInfo edmTokenInfo);

        void didEDMRequest_ResetPasswordFinished(String apiMesssage, TokenInfo edmTokenInfo);

        void didEDMRequest_Error(EDMRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionRespCode);
    }

    /**
     * Optional listener; every callback checks it, so with null all results and errors are
     * dropped.
     */
    public Delegate mDelegate;

    private boolean mIsUpdatingToken = false;
    private String mUpdatingMemberPkey = "";

    /**
     * Used only to load the localized failure text; when null, the built-in fallback string is
     * kept.
     */
    private Context mContext;

    public EDMRequest(Context context)
    {
        mContext = context;
    }

    /**
     * Builds a Bearer TokenInfo from the member access token with fixed expiry "3600" and refresh
     * "N/A", and stores it in the static TokenHelper.Selected_TokenInfo, replacing any earlier
     * value, before the authorized post of the member key.
     */
    public void requestEDMToken(String memberAccessToken, String memberPkey)
    {
        TokenInfo memberTokenInfo =  new TokenInfo();
        memberTokenInfo.mAccessToken = memberAccessToken;
        memberTokenInfo.mTokenType = "Bearer";
        memberTokenInfo.mAccessToken_expires = "3600";
        memberTokenInfo.mRefreshToken = "N/A";

        TokenHelper.Selected_TokenInfo = memberTokenInfo;

        ETKeyValuePairList postData = new ETKeyValuePairList();
        postData.add("userKey", memberPkey);
        postData.add("needNewAccessToken", "true");
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/ValidateUserToken", postData, EDMRequestType_GetEDMToken);
    }

    /**
     * Posts without authorization; userKey goes out as the Email field, and the reset-password
     * request below sends the same fields plus Password.
     */
    public void requestConfirmEmail(String userKey, String authKey)
    {
        ETKeyValuePairList postData = new ETKeyValuePairList();
        postData.add("Email", userKey);
        postData.add("code", authKey);
        postData.add("isWebView", "false");
        postRequest(AppGlobal.Server_Api + "/api/Account/ConfirmEmail", postData, EDMRequestType_ConfirmEmail);
    }

    public void requestResetPassword(String userKey, String authKey, String newPwd)
    {
        ETKeyValuePairList postData = new ETKeyValuePairList();
        postData.add("Email", userKey);
        postData.add("code", authKey);
        postData.add("Password", newPwd);
        postData.add("isWebView", "false");
        postRequest(AppGlobal.Server_Api + "/api/Account/ResetPassword", postData, EDMRequestType_ResetPassword);
    }

    /**
     * apiMsg starts as the connection-failure text and is replaced by resultDict.message, even an
     * empty one, once resultDict is found.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject obj)
    {
        int connectionType = ((ETUrlConnection) connection).connectionType;

        String apiMsg = "連線失敗, 請稍後再試.";
        if(mContext != null)
        {
            apiMsg = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        try
        {
            JSONObject resultDict;
            // Without resultDict nothing is parsed, and the error callback gets the
            // connection-failure text.
            if (obj.has("resultDict"))
            {
                resultDict = obj.getJSONObject("resultDict");

                String result = resultDict.optString("result", "");
                apiMsg = resultDict.optString("message", "");

                // For example {"resultDict":{"result":"0","message":"x"}} skips the switch and
                // reports "x" through didEDMRequest_Error with DataReturnZero.
                if (result.equals("1"))
                {
                    switch (connectionType)
                    {
                        // Each success case reads the same four token keys; a missing key leaves
                        // an empty string in that field instead of failing.
                        case EDMRequestType_GetEDMToken:
                            TokenInfo edmTokenInfo = new TokenInfo();
                            edmTokenInfo.mAccessToken = resultDict.optString("access_token", "");
                            edmTokenInfo.mTokenType = resultDict.optString("token_type", "");
                            edmTokenInfo.mAccessToken_expires = resultDict.optString("expires_in", "");
                            edmTokenInfo.mRefreshToken = resultDict.optString("refresh_token", "");
                            if (mDelegate != null)
                                mDelegate.didEDMRequest_GetEDMTokenFinished(apiMsg, edmTokenInfo);
                            break;
                        case EDMRequestType_ConfirmEmail:
                            TokenInfo memberTokenInfo = new TokenInfo();
                            memberTokenInfo.mAccessToken = resultDict.optString("access_token", "");
                            memberTokenInfo.mTokenType = resultDict.optString("token_type", "");
                            memberTokenInfo.mAccessToken_expires = resultDict.optString("expires_in", "");
                            memberTokenInfo.mRefreshToken = resultDict.optString("refresh_token", "");
                            if (mDelegate != null)
                                mDelegate.didEDMRequest_ConfirmEmailFinished(apiMsg, memberTokenInfo);
                            break;
                        case EDMRequestType_ResetPassword:
                            TokenInfo memberTokenInfo2 = new TokenInfo();
                            memberTokenInfo2.mAccessToken = resultDict.optString("access_token", "");
                            memberTokenInfo2.mTokenType = resultDict.optString("token_type", "");
                            memberTokenInfo2.mAccessToken_expires = resultDict.optString("expires_in", "");
                            memberTokenInfo2.mRefreshToken = resultDict.optString("refresh_token", "");
                            if (mDelegate != null)
                                mDelegate.didEDMRequest_ResetPasswordFinished(apiMsg, memberTokenInfo2);
                            break;
                    }
                    // Returning keeps a success from also reaching the error callback; a
                    // connectionType matching no case returns here with no callback.
                    return;
                }
            }
        } catch (JSONException e) {
            // A JSONException, such as resultDict not being an object, is logged and then reported
            // as DataReturnZero below.
            e.printStackTrace();
        }

        //Error
        if (mDelegate != null)
        {
            mDelegate.didEDMRequest_Error(this, connectionType, apiMsg, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    /**
     * Reports the connection-failure text with the reason the connection supplies, where parse
     * failures always use DataReturnZero.
     */
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType reason)
    {
        int connectionType = ((ETUrlConnection) connection).connectionType;

        String errorMsg = "連線失敗, 請稍後再試.";
        if(mContext != null)
        {
            errorMsg = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        if (mDelegate != null)
        {
            mDelegate.didEDMRequest_Error(this, connectionType, errorMsg, reason, connection.connectionResponseCode);
        }
    }
}
