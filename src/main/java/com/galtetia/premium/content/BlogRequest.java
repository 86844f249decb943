/*
 * Sends the blog calls, the paged listing, a member's latest post, and adding and removing a post,
 * and turns each JSON reply into one Delegate callback. Each call posts under its own type
 * constant, which both listener methods read back from the connection's connectionType to pick the
 * callback. Success needs resultDict.result to be "1". A listing reply becomes Blog objects with
 * the firstShowTime and lastPage paging fields, while add and remove hand back only the server
 * message. Every other outcome, a parse failure or a failed transport included, reaches
 * didBlogRequest_Error, and nothing is called while mDelegate is null.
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
 * Posts the blog listing (every member's posts, or one member's by random key), the latest post,
 * add and remove calls, and routes replies by request type to mDelegate.
 */
public class BlogRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Read only for the localized failure text; a null context falls back to a built-in string.
     */
    private Context mContext;

    /**
     * The list and error callbacks pass this request back, so a caller running several listings at
     * once, as DataLoader does, can match a reply to the key it asked for.
     */
    public interface Delegate {
        void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> list, String firstShowTime, boolean lastPage);
        void didBlogRequest_GetLatestBlogFinished(Blog blog);
        void didBlogRequest_AddBlogFinished(String message);
        void didBlogRequest_RemoveBlogFinished(String message);
        void didBlogRequest_Error(BlogRequest request, int requestType, String message, int redirectActionType, int showPopUpType, ConnectionErrorType errorType, int responseCode);
    }

    public Delegate mDelegate;

    /**
     * These values come back as connectionType in the listener methods and are matched by the
     * switch there, so a new call needs a distinct value and its own case.
     */
    public static final int BlogRequestType_GetList = 1;
    public static final int BlogRequestType_GetLatestBlog = 2;
    public static final int BlogRequestType_Add = 3;
    public static final int BlogRequestType_Remove = 4;

    public BlogRequest(Context context) {
        super();
        mContext = context;
    }

    //----------------------------------------
    //form:Blog
    //----------------------------------------

    /**
     * An empty or null randomKey lists every member's posts; otherwise only that member's.
     */
    public void getList(String randomKey, String firstShowTime, String page) {
        // firstShowTime and page are sent as given; DataLoader sends both empty for the first
        // page, then the first reply's firstShowTime and the next page number, e.g. "2" after one
        // page.
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("randomKey", randomKey);
        params.add("firstShowTime", firstShowTime);
        params.add("page", page);

        String urlString = AppGlobal.Server_Api + "/api/Blog/Listing";
        postRequestWithAuthAndNoRetry(urlString, params, BlogRequestType_GetList);
    }

    public void getLatestBlog(String randomKey) {
        // The reply's blogData object, if any, becomes the Blog handed to
        // didBlogRequest_GetLatestBlogFinished.
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("randomKey", randomKey);

        String urlString = AppGlobal.Server_Api + "/api/Blog/GetLatestBlog";
        postRequestWithAuth(urlString, params, BlogRequestType_GetLatestBlog);
    }

    public void addBlog(String content) {
        // Success hands back only the server message, not the new post.
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("content", content);

        String urlString = AppGlobal.Server_Api + "/api/Blog/Add";
        postRequestWithAuth(urlString, params, BlogRequestType_Add);
    }

    public void removeBlog(String blogPkey) {
        // The post is named by its key; success hands back only the server message.
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("blogPkey", blogPkey);

        String urlString = AppGlobal.Server_Api + "/api/Blog/Remove";
        postRequestWithAuth(urlString, params, BlogRequestType_Remove);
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
                // From here message is the server's, even when empty, and the error call below
                // uses it when result is not "1" or parsing fails later.
                message = dictData.optString("message", "");
                redirectActionType = dictData.optInt("redirectActionType", 0);
                showPopUpType = dictData.optInt("showPopUpType", 0);

                if (result.equals("1")) {

                    switch (requestType) {
                        case BlogRequestType_GetList: {
                            // getJSONArray throws when blogDatas is absent, so the whole page
                            // becomes an error rather than an empty page; firstShowTime defaults
                            // to "" and lastPage to false, so a reply without them reads as more
                            // pages to come.
                            JSONArray resultList = dictData.getJSONArray("blogDatas");
                            String firstShowTime = dictData.optString("firstShowTime", "");
                            boolean lastPage = dictData.optBoolean("lastPage", false);

                            ArrayList<Blog> items = new ArrayList<Blog>();
                            // Each element must be a JSON object; one bad element throws, and no
                            // part of the page is delivered.
                            for (int i = 0; i < resultList.length(); i++) {
                                items.add(new Blog(resultList.getJSONObject(i)));
                            }

                            if (mDelegate != null)
                                mDelegate.didBlogRequest_GetListFinished(this, items, firstShowTime, lastPage);
                            break;
                        }
                        case BlogRequestType_GetLatestBlog: {
                            // No post yet gives a null Blog.
                            JSONObject blogData = dictData.optJSONObject("blogData");
                            // optJSONObject gives null when blogData is missing or not an object,
                            // so both reach the delegate as a success, not as an error.
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_GetLatestBlogFinished(blogData == null ? null : new Blog(blogData));
                            break;
                        }
                        case BlogRequestType_Add: {
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_AddBlogFinished(message);
                            break;
                        }
                        case BlogRequestType_Remove: {
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_RemoveBlogFinished(message);
                            break;
                        }
                    }
                    // Returning skips the error call; a success whose type matches no case also
                    // returns with no callback.
                    return;
                }
            }
        }
        catch (JSONException e) {
            // After logging, control falls through to the error call, so a malformed reply is
            // reported like a refused one.
            e.printStackTrace();
        }

        // Reached when resultDict is missing, result is not "1" or parsing failed; DataReturnZero
        // marks a reply that arrived but was not accepted, which DataLoader does not retry.
        if (mDelegate != null)
            mDelegate.didBlogRequest_Error(this, requestType, message, redirectActionType, showPopUpType, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ConnectionErrorType type) {

        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = (mContext != null ? mContext.getResources().getString(R.string.Connection_Fail_Message) : "連線失敗, 請稍後再試.");

        // A failed transport has no server reply, so redirect and popup codes are 0 and the
        // connection's own error type is passed on.
        if (mDelegate != null)
            mDelegate.didBlogRequest_Error(this, requestType, message, 0, 0, type, connection.connectionResponseCode);
    }
}
