/*
 * Sends account operations (sign-up, login, login record update, forgotten, changed and reset
 * passwords, email change, confirmation resend, logoff and account removal) as POST requests,
 * tagging each with an integer request type. The same object receives the connection callbacks.
 * didConnectionFinished reads the type back from the finished connection and picks a Delegate
 * method. A resultDict whose result is "1" counts as success, and a top-level access_token answers
 * a login. Every other response ends in didAccountRequest_Error. Requests that act for a signed-in
 * user use postRequestWithAuth, and the rest use postRequest. The Context only supplies a
 * localized failure message.
 */
package com.galtetia.premium.content;

import android.content.Context;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    /**
     * Receives every result; several success branches call it without a null check, so it should
     * be assigned before a request completes.
     */
    public Delegate mDelegate;
    private Context mContext;

    /**
     * Request type codes handed to each post call and read back from the connection in the
     * callbacks to choose a branch; they must stay distinct.
     */
    public static final int AccountRequestType_SignUp = 1;
    public static final int AccountRequestType_Login = 2;
    public static final int AccountRequestType_UpdateLoginRecord = 3;
    public static final int AccountRequestType_ForgetPassword = 4;
    public static final int AccountRequestType_ChangePassword = 5;
    public static final int AccountRequestType_ChangeEmail = 6;
    public static final int AccountRequestType_ResendEmailConfirmation = 7;
    public static final int AccountRequestType_ResetPassword = 8;
    public static final int AccountRequestType_Logoff = 9;
    public static final int AccountRequestType_RemoveAcc = 10;

    public AccountRequest(Context context) {
        mContext = context;
    }

    /**
     * Success callbacks have empty defaults so a listener overrides only what it needs; the error
     * callback is the one method every implementation must provide, and it receives the failing
     * request type.
     */
    public interface Delegate {

        default void didAccountRequest_SignUpFinished(String message) {
        }

        default void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {
        }

        default void didAccountRequest_UpdateLoginRecordFinished(Member member, String message, boolean show_dailyPromote) {
        }

        default void didAccountRequest_ForgetPasswordFinished(String message) {
        }

        default void didAccountRequest_ChangePasswordFinished(String message) {
        }

        default void didAccountRequest_ChangeEmailFinished(String message, TokenInfo tokenInfo) {
        }

        default void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {
        }

        default void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {
        }

        default void didAccountRequest_RemoveAccFinished(String message) {
        }

        void didAccountRequest_Error(AccountRequest request, int requestType, String errorDescrption, ETConnection.ConnectionErrorType errorType, int errorStatusCode);
    }

    /**
     * Sent without authorization; the keys are the server's form field names and ByNewApp is
     * always the literal "false".
     */
    public void doSignUp(Member mAddMember) {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        keyValueList.add("email", mAddMember.mEmail);
        keyValueList.add("password", mAddMember.mPassword);
        keyValueList.add("displayName", mAddMember.mName);
        keyValueList.add("gender", mAddMember.mGender);
        keyValueList.add("birthday", mAddMember.mBirthday);
        keyValueList.add("Location", mAddMember.mLocation);
        keyValueList.add("ByNewApp", "false");
        postRequest(AppGlobal.Server_Api + "/api/Account/SignUp", keyValueList, AccountRequestType_SignUp);
    }

    /**
     * Sends a password grant; its success is detected by access_token at the top level of the
     * response rather than by resultDict.
     */
    public void doLogin(String userEmail, String userPass) {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        keyValueList.add("username", userEmail);
        keyValueList.add("password", userPass);
        keyValueList.add("grant_type", "password");
        postRequest(AppGlobal.Server_Api + "/api/Login", keyValueList, AccountRequestType_Login);
    }

    public void doLogin(Member mAddMember) {
        doLogin(mAddMember.mEmail, mAddMember.mPassword);
    }

    /**
     * Same as the flagged overload with isAutoLogin reported as false.
     */
    public void doUpdateLoginRecord() {
        doUpdateLoginRecord(false);
    }

    /**
     * Authorized call whose success reply may carry memberData, parsed into a Member in
     * didConnectionFinished.
     */
    public void doUpdateLoginRecord(boolean isAutoLogin) {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        keyValueList.add("isAutoLogin", String.valueOf(isAutoLogin));
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/Login", keyValueList, AccountRequestType_UpdateLoginRecord);
    }

    public void doForgotPassword(String email) {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        keyValueList.add("email", email);
        postRequest(AppGlobal.Server_Api + "/api/Account/ForgotPassword", keyValueList, AccountRequestType_ForgetPassword);
    }

    public void doChangePassword(String fromPassword, String toPassword) {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        keyValueList.add("oldPassword", fromPassword);
        keyValueList.add("newPassword", toPassword);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/ChangePassword", keyValueList, AccountRequestType_ChangePassword);
    }

    /**
     * A success reply carries fresh token fields, handed to didAccountRequest_ChangeEmailFinished.
     */
    public void doChangeEmail(String newEmail) {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        keyValueList.add("Email", newEmail);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/ChangeEmail", keyValueList, AccountRequestType_ChangeEmail);
    }

    /**
     * The empty string makes the request carry no Email field at all.
     */
    public void doResendEmailConfirmation() {
        doResendEmailConfirmation("");
    }

    public void doResendEmailConfirmation(String email) {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        // email must not be null, since isEmpty is called on it; an empty value leaves the body
        // with no fields.
        if (!email.isEmpty()) {
            keyValueList.add("Email", email);
        }
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/ResendEmailConfirmationCode", keyValueList, AccountRequestType_ResendEmailConfirmation);
    }

    /**
     * Sent without authorization because the user has a code rather than a session; isWebView is
     * always "false".
     */
    public void doResetPassword(String email, String password, String code) {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        keyValueList.add("Email", email);
        keyValueList.add("Password", password);
        keyValueList.add("code", code);
        keyValueList.add("isWebView", "false");
        postRequest(AppGlobal.Server_Api + "/api/Account/ResetPassword", keyValueList, AccountRequestType_ResetPassword);
    }

    /**
     * Failures of this request are dropped silently in didConnectionFailed.
     */
    public void doLogoff(String refreshToken) {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        keyValueList.add("refreshToken", refreshToken);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/LogOff", keyValueList, AccountRequestType_Logoff);
    }

    /**
     * Authorized POST with an empty body.
     */
    public void doRemoveAcc() {
        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/Delete", keyValueList, AccountRequestType_RemoveAcc);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject resultJsonObject) {
        // The cast assumes every connection reaching this listener is an ETUrlConnection; its
        // connectionType holds the request type code.
        int requestType = ((ETUrlConnection) connection).connectionType;
        // Literal fallback used only when no Context is available to load the string resource.
        String errorDescription = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            errorDescription = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        try {
            if (resultJsonObject.has("resultDict")) {
                JSONObject resultDic = resultJsonObject.getJSONObject("resultDict");
                String result = resultDic.optString("result", "");
                String message = resultDic.optString("message", "");
                // Once resultDict exists, its message becomes the error text, so a non-success
                // reply reaches the error callback with the server's own message.
                errorDescription = message;
                // Only "1" is success; for example result "0" with message "Bad code" skips the
                // switch and ends in didAccountRequest_Error with "Bad code".
                if (result.equals("1")) {

                    // Login and Logoff have no case here, so a "1" result for them returns without
                    // any callback.
                    switch (requestType) {
                        case AccountRequestType_SignUp:
                            mDelegate.didAccountRequest_SignUpFinished(message);
                            break;
                        case AccountRequestType_UpdateLoginRecord: {
                            Member loginMember = null;
                            if (resultDic.has("memberData")) {
                                // memberData may be an array, of which the first element is used,
                                // or a single object; optJSONArray returns null for an object,
                                // which selects the object fallback.
                                JSONArray memberArray = resultDic.optJSONArray("memberData");
                                JSONObject memberObject = memberArray == null ? resultDic.optJSONObject("memberData") : memberArray.optJSONObject(0);
                                loginMember = new Member(memberObject);
                            }
                            // showDailyPromote defaults to false when absent; loginMember stays
                            // null when memberData is missing.
                            mDelegate.didAccountRequest_UpdateLoginRecordFinished(loginMember, message, resultDic.optBoolean("showDailyPromote", false));
                        }
                        break;
                        case AccountRequestType_ForgetPassword:
                            mDelegate.didAccountRequest_ForgetPasswordFinished(message);
                            break;
                        case AccountRequestType_ChangePassword:
                            mDelegate.didAccountRequest_ChangePasswordFinished(message);
                            break;
                        case AccountRequestType_ChangeEmail:
                        case AccountRequestType_ResendEmailConfirmation:
                        case AccountRequestType_ResetPassword:
                            // These three requests share the same token parsing; any missing field
                            // becomes "" and expires_in is kept as text.
                            TokenInfo mTokenInfo = new TokenInfo();
                            mTokenInfo.mAccessToken = resultDic.optString("access_token", "");
                            mTokenInfo.mTokenType = resultDic.optString("token_type", "");
                            mTokenInfo.mAccessToken_expires = resultDic.optString("expires_in", "");
                            mTokenInfo.mRefreshToken = resultDic.optString("refresh_token", "");

                            if (requestType == AccountRequestType_ChangeEmail) {
                                if (mDelegate != null) {
                                    mDelegate.didAccountRequest_ChangeEmailFinished(message, mTokenInfo);
                                }
                            } else if (requestType == AccountRequestType_ResetPassword) {
                                if (mDelegate != null) {
                                    mDelegate.didAccountRequest_ResetPasswordFinished(message, mTokenInfo);
                                }
                            } else {
                                if (mDelegate != null) {
                                    mDelegate.didAccountRequest_ResendEmailConfirmationFinished(message, mTokenInfo);
                                }
                            }
                            break;
                        case AccountRequestType_RemoveAcc:
                            mDelegate.didAccountRequest_RemoveAccFinished(message);
                            break;
                    }
                    // Returning here is what keeps a success from also reaching the error callback
                    // below.
                    return;
                }
            } else if (resultJsonObject.has("access_token")) {
                switch (requestType) {
                    case AccountRequestType_Login:
                        TokenInfo mTokenInfo = new TokenInfo();
                        mTokenInfo.mAccessToken = resultJsonObject.optString("access_token", "");
                        mTokenInfo.mTokenType = resultJsonObject.optString("token_type", "");
                        mTokenInfo.mAccessToken_expires = resultJsonObject.optString("expires_in", "");
                        mTokenInfo.mRefreshToken = resultJsonObject.optString("refresh_token", "");

                        mDelegate.didAccountRequest_LoginFinished(mTokenInfo);
                        return;
                }
            } else if (resultJsonObject.has("error_description")) {
                switch (requestType) {
                    case AccountRequestType_Login:
                        errorDescription = resultJsonObject.optString("error_description", "");
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mDelegate != null) {
            // Every non-success reply is reported as DataReturnZero with the HTTP response code,
            // whatever the server's reason was.
            mDelegate.didAccountRequest_Error(AccountRequest.this, requestType, errorDescription, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;

        // Logoff failures produce no callback at all.
        if (requestType == AccountRequestType_Logoff) {
            return;
        }

        String errorDescription = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            errorDescription = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        if (mDelegate != null) {
            // Unlike replies that fail, a transport failure passes on the connection's own error
            // type.
            mDelegate.didAccountRequest_Error(this, requestType, errorDescription, errorType, connection.connectionResponseCode);
        }
    }
}
