/*
 * Sends four kinds of account and profile requests to the server and turns each JSON reply into a
 * typed callback on one Delegate. Each request method builds a key/value list, adds the stored
 * install-referrer values where it needs them, and posts to a fixed path under
 * AppGlobal.Server_Api with one of the GroupedApiRequestType constants. The two connection
 * callbacks read that constant back from the connection's connectionType to decide which Delegate
 * method to call. Any failed connection, unreadable reply or unhandled result goes to
 * didGroupedApiRequestError, and nothing is reported when mDelegate is null.
 */
package com.galtetia.premium.content;

import android.content.Context;
import android.text.TextUtils;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupedApiRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    /**
     * Request-type tags passed with each post; the callbacks switch on them, so each tag must stay
     * distinct and must match a case in didConnectionFinished.
     */
    public static final int GroupedApiRequestType_AfterLogin = 1;
    public static final int GroupedApiRequestType_Reopen = 2;
    public static final int GroupedApiRequestType_GetMemberProfile = 3;
    public static final int GroupedApiRequestType_CheckAutoLogin = 4;

    /**
     * Receives every result. It is set from outside after construction, and if it is still null
     * when a reply arrives, the reply is dropped without a report.
     */
    public Delegate mDelegate;

    /**
     * Three of the success callbacks get the raw resultDict, while GetMemberProfile gets parsed
     * models and CheckAutoLogin gets a token or null. Every failure of any type goes to
     * didGroupedApiRequestError with the originating type tag.
     */
    public interface Delegate {
        public void didGroupedApiRequestAfterLoginFinished(boolean isSuccess, String message, JSONObject resultDict);
        public void didGroupedApiRequestReopenFinished(boolean isSuccess, String message, JSONObject resultDict);
        public void didGroupedApiRequestGetMemberProfileFinished(String message, Member member, Member edit, Blog blog, ArrayList<Photo> photos);
        public void didGroupedApiRequestCheckAutoLogin(String message, TokenInfo tokenInfo);
        public void didGroupedApiRequestError(GroupedApiRequest sender, int groupedApiRequestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode);
    }


    //  ****************************************
    //  *
    //  *  Variables
    //  *
    //  ****************************************

    private Context mContext;


    //  ****************************************
    //  *
    //  *  Constructor
    //  *
    //  ****************************************

    public GroupedApiRequest(Context context) {
        super();
        // Used to read the install-referrer preferences, the deep link and the localized failure
        // message. The callbacks still work if it is null, falling back to the hard-coded message.
        this.mContext = context;
    }


    //  ****************************************
    //  *
    //  *  Service Request Callers
    //  *
    //  ****************************************

    public void requestAfterLoginWithDeviceToken(String deviceToken, int action, boolean isAutoLogin) {
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();
        // The referrer fields go in first. When nothing has been stored yet they are sent as an
        // empty string, "0", "0" and false.
        InstallReferrerHelper.addValue(this.mContext, keyValuePairList);
        // Add for facebook deferred deep link
        if (!TextUtils.isEmpty(AppGlobal.getFacebookDeferredDeepLink(this.mContext))) {
            // The field is added only when a deferred link is stored, so the server sees no
            // fbReferrer key at all when there is none.
            keyValuePairList.add("fbReferrer", AppGlobal.getFacebookDeferredDeepLink(this.mContext));
        }
        keyValuePairList.add("action", action);
        // Sent as the text "true" or "false" rather than as a boolean value.
        keyValuePairList.add("isAutoLogin", String.valueOf(isAutoLogin));
        keyValuePairList.add("deviceToken", deviceToken);

        String url = AppGlobal.Server_Api + "/api/Account/AfterLogin";
        // Posted with authorization, tagged AfterLogin, so the reply reaches
        // didGroupedApiRequestAfterLoginFinished.
        this.postRequestWithAuth(url, keyValuePairList, GroupedApiRequestType_AfterLogin);
    }

    /**
     * Builds the same referrer and deep-link payload as the after-login request, minus
     * isAutoLogin, and posts it tagged Reopen.
     */
    public void doReOpenWithDeviceToken(String deviceToken, int action) {
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();
        InstallReferrerHelper.addValue(this.mContext, keyValuePairList);
        // Add for facebook deferred deep link
        if (!TextUtils.isEmpty(AppGlobal.getFacebookDeferredDeepLink(this.mContext))) {
            keyValuePairList.add("fbReferrer", AppGlobal.getFacebookDeferredDeepLink(this.mContext));
        }
        keyValuePairList.add("action", action);
        keyValuePairList.add("deviceToken", deviceToken);

        String url = AppGlobal.Server_Api + "/api/General/ReOpen";
        this.postRequestWithAuth(url, keyValuePairList, GroupedApiRequestType_Reopen);
    }

    /**
     * Sends no referrer fields. On success the reply is parsed into models in
     * didConnectionFinished rather than passed through raw.
     */
    public void doGetMemberProfile(String randomKey, boolean isSignUp) {
        ETKeyValuePairList list = new ETKeyValuePairList();
        list.add("randomKey", randomKey);
        list.add("isSignUp", isSignUp);

        String url = AppGlobal.Server_Api + "/api/Member/GetProfile";
        this.postRequestWithAuth(url, list, GroupedApiRequestType_GetMemberProfile);
    }

    /**
     * The deep link is not added here. The instance's mContext, not the context argument, supplies
     * the referrer values.
     */
    public void doCheckAutoLogin(String deviceToken, Context context) {
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();
        InstallReferrerHelper.addValue(this.mContext, keyValuePairList);
        keyValuePairList.add("deviceToken", deviceToken);

        String url = AppGlobal.Server_Api + "/api/Account/CheckAutoLogin";
        // Authorization is attached only when a token is already selected. Otherwise a plain post
        // is sent, so this check can run before any login.
        if (TokenHelper.Selected_TokenInfo != null) {
            this.postRequestWithAuth(url, keyValuePairList, GroupedApiRequestType_CheckAutoLogin);
        } else {
            this.postRequest(url, keyValuePairList, GroupedApiRequestType_CheckAutoLogin);
        }
    }


    //  ****************************************
    //  *
    //  *  ETConnection.ETConnectionListener
    //  *
    //  ****************************************

    @Override
    public void didConnectionFailed(ETConnection sender, ETConnection.ConnectionErrorType connectionErrorType) {
        // The sender is cast to ETUrlConnection to recover the type tag, so every connection
        // reporting to this listener must be of that class.
        int connectionType = ((ETUrlConnection) sender).connectionType;
        String message = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        if (this.mDelegate != null) {
            // Passes along the transport error type and HTTP response code unchanged, so the
            // Delegate can tell network failures from server replies.
            this.mDelegate.didGroupedApiRequestError(this, connectionType, message, connectionErrorType, sender.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFinished(ETConnection sender, JSONObject jsonObject) {
        // Starts from the generic failure message. Once resultDict is read, the server's own
        // message replaces it, even when that message is empty.
        int connectionType = ((ETUrlConnection) sender).connectionType;
        String message = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        try {
            // A reply without a resultDict object throws here and ends in the DataReturnZero error
            // below with the generic message.
            JSONObject resultDict = jsonObject.getJSONObject("resultDict");
            // Success is the text "1" (case-insensitive). A missing result becomes "" and counts
            // as failure.
            String result = resultDict.optString("result", "");
            message = resultDict.optString("message", "");

            switch (connectionType) {
                case GroupedApiRequestType_AfterLogin :
                    if (this.mDelegate != null) {
                        // AfterLogin and Reopen report both success and failure through their own
                        // callback, so they reach the error path only on a JSON problem or a null
                        // delegate.
                        this.mDelegate.didGroupedApiRequestAfterLoginFinished(result.equalsIgnoreCase("1"), message, resultDict);
                        return;
                    }
                    break;

                case GroupedApiRequestType_Reopen :
                    if (this.mDelegate != null) {
                        this.mDelegate.didGroupedApiRequestReopenFinished(result.equalsIgnoreCase("1"), message, resultDict);
                        return;
                    }
                    break;

                // This branch never looks at result. It reports a token whenever checkHasLogin
                // says hasLogin, and null otherwise, including when the key is absent.
                case GroupedApiRequestType_CheckAutoLogin :
                    if (this.mDelegate != null) {
                        boolean isHasLogin = false;
                        TokenInfo reloginTokenInfo = null;
                        if (resultDict.has("checkHasLogin")) {
                            JSONObject tokenInfoJsonObject = resultDict.optJSONObject("checkHasLogin");
                            if (tokenInfoJsonObject != null && tokenInfoJsonObject.has("hasLogin")) {
                                isHasLogin = tokenInfoJsonObject.optBoolean("hasLogin");
                            }
                            // isHasLogin can be true only when tokenInfoJsonObject was non-null,
                            // so the reads below cannot hit a null object.
                            if (isHasLogin) {
                                TokenInfo tokenInfo = new TokenInfo();
                                tokenInfo.mAccessToken = tokenInfoJsonObject.optString("access_token", "");
                                tokenInfo.mTokenType = tokenInfoJsonObject.optString("token_type", "");
                                tokenInfo.mAccessToken_expires = tokenInfoJsonObject.optString("expires_in", "");
                                tokenInfo.mRefreshToken = tokenInfoJsonObject.optString("refresh_token", "");

                                // Both tokens must be non-empty for the TokenInfo to be returned.
                                // For example, access_token "abc" with no refresh_token yields
                                // null, as if not logged in.
                                if (tokenInfo.mAccessToken != null && tokenInfo.mAccessToken.length() != 0  &&
                                        tokenInfo.mRefreshToken != null && tokenInfo.mRefreshToken.length() != 0) {
                                    reloginTokenInfo = tokenInfo;
                                }
                            }
                        }
                        this.mDelegate.didGroupedApiRequestCheckAutoLogin(message, reloginTokenInfo);
                        return;
                    }
                    break;

                case GroupedApiRequestType_GetMemberProfile :
                    if (this.mDelegate != null) {
                        // Only a "1" result is parsed. Any other result falls through to the error
                        // path, carrying the server's message.
                        if (result.equalsIgnoreCase("1")) {
                            JSONObject jsonData = resultDict.optJSONObject("memberProfileView");
                            JSONObject jsonEdit = resultDict.optJSONObject("memberProfileEdit");
                            JSONObject latestBlogJsonObject = resultDict.optJSONObject("latestBlog");
                            JSONObject photoJsonObject = resultDict.optJSONObject("photoListing");

                            Member member = null;
                            Member edit = null;
                            Blog blog = null;
                            JSONArray photoArray = null;
                            ArrayList<Photo> photos = new ArrayList<Photo>();

                            if (jsonData != null) {
                                // Each part is optional. A missing section leaves that argument
                                // null, while photos is always a list, possibly empty.
                                member = new Member(jsonData.optJSONObject("memberData"));
                            }

                            if (jsonEdit != null) {
                                edit = new Member(jsonEdit.optJSONObject("memberData"), true);
                            }

                            if (latestBlogJsonObject != null) {
                                blog = new Blog(latestBlogJsonObject.optJSONObject("blogData"));
                            }

                            if (photoJsonObject != null && photoJsonObject.has("photoDatas")) {
                                // If photoDatas is present but not an array, this throws and the
                                // whole reply is reported as an error.
                                photoArray = photoJsonObject.getJSONArray("photoDatas");
                            }
                            if (photoArray != null) {
                                for (int i = 0; i < photoArray.length(); i++) {
                                    JSONObject photoObject = photoArray.getJSONObject(i);
                                    Photo photo = new Photo(photoObject);
                                    // Photos whose URL is null or blank are dropped. With three
                                    // entries, one of them having URL "  ", the Delegate gets two.
                                    if (photo.mPhotoURL != null && !photo.mPhotoURL.trim().isEmpty()) {
                                        photos.add(photo);
                                    }
                                }
                            }

                            this.mDelegate.didGroupedApiRequestGetMemberProfileFinished(message, member, edit, blog, photos);
                            return;
                        }
                    }
                    break;
            }

        } catch (JSONException e) {
            // Parsing failures are only logged. Execution continues to the error report below.
            e.printStackTrace();
        }

        if (this.mDelegate != null) {
            // Reached by every outcome that did not return early. It is reported as DataReturnZero
            // with whatever message had been set by then.
            this.mDelegate.didGroupedApiRequestError(this, connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, sender.connectionResponseCode);
        }
    }


}
