/*
 * Sends the two blog-like calls, the paged listing of members who liked a post and the adding of a
 * like, and turns each JSON reply into one Delegate callback. Each call posts under its own type
 * constant, and both listener methods read that type back from the connection's connectionType to
 * pick the callback. A reply succeeds only when resultDict.result is "1". Any other reply, a parse
 * failure or a failed transport goes to didBlogLikeRequest_Error, and nothing is called while
 * mDelegate is null.
 */
package com.galtetia.premium.content;

import android.content.Context;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETConnection.ConnectionErrorType;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a like on a blog post and the listing of the members who liked one. The error callback
 * carries the connection, so a caller can read back the posted "blogPkey" of a failed like.
 */
public class BlogLikeRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Used only to look up the localized failure text; when null, a built-in Chinese fallback
     * string is used instead.
     */
    private Context mContext;

    /**
     * Each reply ends in at most one of these calls, and none while mDelegate is null; the error
     * call also gets the server's redirect and popup codes.
     */
    public interface Delegate {
        void didBlogLikeRequest_GetMemberListFinished(ArrayList<Member> members);
        void didBlogLikeRequest_AddFinished(String message);
        void didBlogLikeRequest_Error(BlogLikeRequest request, ETUrlConnection connection, int requestType, String message, int redirectActionType, int showPopUpType, ConnectionErrorType errorType, int responseCode);
    }

    public Delegate mDelegate;

    /**
     * connectionType carries these values back to the listener methods, whose switch compares
     * against them, so a new call needs its own distinct value and case.
     */
    public static final int BlogLikeRequestType_GetMemberList = 1;
    public static final int BlogLikeRequestType_Add = 2;

    public BlogLikeRequest(Context context) {
        super();
        mContext = context;
    }

    //----------------------------------------
    //form:BlogLike
    //----------------------------------------

    public void getMemberList(int page, String blogPkey) {
        // The reply's memberDatas array becomes the list handed to
        // didBlogLikeRequest_GetMemberListFinished.
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("page", page);
        params.add("blogPkey", blogPkey);

        String urlString = AppGlobal.Server_Api + "/api/BlogLike/Listing";
        postRequestWithAuthAndNoRetry(urlString, params, BlogLikeRequestType_GetMemberList);
    }

    /**
     * likeType 1 is a like.
     */
    public void addBlogLike(int likeType, String blogPkey) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("likeType", likeType);
        params.add("blogPkey", blogPkey);

        String urlString = AppGlobal.Server_Api + "/api/BlogLike/Add";
        postRequestWithAuth(urlString, params, BlogLikeRequestType_Add);
    }

    //----------------------------------------
    //form:ETConnectionListener
    //----------------------------------------
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {

        int requestType = ((ETUrlConnection) connection).connectionType;
        // Starts as the generic failure text, so an error with no resultDict still has a message
        // to show.
        String message = (mContext != null ? mContext.getResources().getString(R.string.Connection_Fail_Message) : "連線失敗, 請稍後再試.");
        int redirectActionType = 0;
        int showPopUpType = 0;

        try {
            if (jsonObject.has("resultDict")) {
                JSONObject dictData = jsonObject.getJSONObject("resultDict");

                String result = dictData.optString("result", "");
                // From here message is the server's, even when it is an empty string, and it stays
                // so on the error path below.
                message = dictData.optString("message", "");
                redirectActionType = dictData.optInt("redirectActionType", 0);
                showPopUpType = dictData.optInt("showPopUpType", 0);

                // Only the string "1" counts; a missing result is read as "" and falls to the
                // error call.
                if (result.equals("1")) {

                    switch (requestType) {
                        case BlogLikeRequestType_GetMemberList: {
                            // getJSONArray throws when memberDatas is missing or not an array,
                            // which lands in the catch and reports an error; an empty array gives
                            // an empty list and a success.
                            JSONArray resultList = dictData.getJSONArray("memberDatas");

                            ArrayList<Member> items = new ArrayList<Member>();
                            for (int i = 0; i < resultList.length(); i++) {
                                items.add(new Member(resultList.getJSONObject(i)));
                            }

                            if (mDelegate != null)
                                mDelegate.didBlogLikeRequest_GetMemberListFinished(items);
                            break;
                        }
                        case BlogLikeRequestType_Add: {
                            if (mDelegate != null)
                                mDelegate.didBlogLikeRequest_AddFinished(message);
                            break;
                        }
                    }
                    // Returning skips the error call; a success whose type matches neither case
                    // also returns with no callback.
                    return;
                }
            }
        }
        catch (JSONException e) {
            // After logging, control falls through to the error call, so a malformed reply is
            // reported like a refused one.
            e.printStackTrace();
        }

        if (mDelegate != null)
            mDelegate.didBlogLikeRequest_Error(this, (ETUrlConnection) connection, requestType, message, redirectActionType, showPopUpType, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ConnectionErrorType type) {

        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = (mContext != null ? mContext.getResources().getString(R.string.Connection_Fail_Message) : "連線失敗, 請稍後再試.");

        // A failed transport has no server reply, so the redirect and popup codes are 0 and the
        // connection's own error type is passed on.
        if (mDelegate != null)
            mDelegate.didBlogLikeRequest_Error(this, (ETUrlConnection) connection, requestType, message, 0, 0, type, connection.connectionResponseCode);
    }
}
