package com.galtetia.premium.content;

import android.content.Context;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETConnection.ConnectionErrorType;
import com.galtetia.premium.framework.connection.ETConnection.ETConnectionListener;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts notice listing, unread-count and read-flag calls, and routes replies by action code to
 * mDelegate or mUnreadDelegate.
 */
public class NoticeRequest  extends ConnectionBase implements ETConnectionListener {

    private Context mContext;

    public interface Delegate {
        void didNoticeRequest_GetListFinished(NoticeRequest request, ArrayList<Notice> list, String firstShowTime, boolean lastpage);
        void didNoticeRequest_UpdateUnreadFinished(String message);
        void didNoticeRequest_Error(NoticeRequest request, int action, String message, ConnectionErrorType type, int responseCode);
    }

    public interface UnreadCountDelegate {
        void didNoticeRequest_UnreadCountFinished(int unreadCount);
        void didNoticeRequest_Error(NoticeRequest request, int action, String message, ConnectionErrorType type, int responseCode);
    }

    public Delegate mDelegate;
    public UnreadCountDelegate mUnreadDelegate;

    public static final int NoticeRequestType_GetList = 1;
    public static final int NoticeRequestType_UnreadCount = 2;
    public static final int NoticeRequestType_UpdateReadFlag = 3;

    public NoticeRequest(Context context) {
        super();
        mContext = context;
    }

    //----------------------------------------
    //form:Blog
    //----------------------------------------

    public void getList() {
        // Empty strings, not null, are posted for both paging fields.
        getList("", "");
    }

    public void getList(String firstShowTime, String page) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("firstShowTime", firstShowTime);
        params.add("page", page);

        String urlString = AppGlobal.Server_Api + "/api/Blog/NoticeListing";
        // The listing uses the no-retry post, while the count and read-flag calls use the retrying
        // one.
        postRequestWithAuthAndNoRetry(urlString, params, NoticeRequestType_GetList);
    }

    public void getUnreadCount() {
        ETKeyValuePairList params = new ETKeyValuePairList();

        String urlString = AppGlobal.Server_Api + "/api/Blog/GetUnreadCount";
        postRequestWithAuth(urlString, params, NoticeRequestType_UnreadCount);
    }

    public void updateReadFlag(String pkey) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("pkey", pkey);

        String urlString = AppGlobal.Server_Api + "/api/BlogLike/UpdateReadFlag";
        postRequestWithAuth(urlString, params, NoticeRequestType_UpdateReadFlag);
    }

    //----------------------------------------
    //form:ETConnectionListener
    //----------------------------------------
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {

        int action = ((ETUrlConnection)connection).connectionType;
        String message = (mContext != null ? mContext.getResources().getString(R.string.Connection_Fail_Message) : "連線失敗, 請稍後再試.");

        try {
            if (jsonObject.has("resultDict")) {
                JSONObject dictData = jsonObject.getJSONObject("resultDict");

                String result = dictData.optString("result", "");
                message = dictData.optString("message", "");

                // Only result "1" counts as success here. Any other value, including a missing
                // one, goes to the error callbacks.
                if (result.equals("1")) {

                    switch (action) {
                        case NoticeRequestType_GetList: {
                            // A missing blogNoticeDatas array throws and ends in the error
                            // callbacks.
                            JSONArray resultList = dictData.getJSONArray("blogNoticeDatas");
                            String lastTime = dictData.optString("firstShowTime", "");
                            boolean lastPage = dictData.optBoolean("lastPage", false);

                            ArrayList<Notice> items = new ArrayList<Notice>();

                            for (int i=0; i<resultList.length(); i++) {
                                JSONObject tempData = resultList.getJSONObject(i);
                                Notice member = new Notice(tempData);

                                // Notices lacking a name or description are dropped.
                                if (member.mName != null && member.mDescription != null)
                                    items.add(member);
                            }

                            if (mDelegate != null)
                                mDelegate.didNoticeRequest_GetListFinished(this, items, lastTime, lastPage);
                            break;
                        }
                        case NoticeRequestType_UnreadCount: {
                            // The count goes only to mUnreadDelegate, never to mDelegate. A
                            // missing count reads as 0.
                            mUnreadDelegate.didNoticeRequest_UnreadCountFinished(dictData.optInt("totalUnreadNoticeCount", 0));
                            break;
                        }
                        case NoticeRequestType_UpdateReadFlag: {
                            if (mDelegate != null)
                                mDelegate.didNoticeRequest_UpdateUnreadFinished(message);
                            break;
                        }
                    }
                    // Any "1" reply returns here, even for an action code with no case or a null
                    // delegate, so no error is reported.
                    return;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // mUnreadDelegate hears about the error only when mDelegate is null. The type is always
        // DataReturnZero on this path.
        if (mDelegate != null)
            mDelegate.didNoticeRequest_Error(this, action, message, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        else if (mUnreadDelegate != null)
            mUnreadDelegate.didNoticeRequest_Error(this, action, message, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ConnectionErrorType type) {

        int action = ((ETUrlConnection)connection).connectionType;
        String message = (mContext != null ? mContext.getResources().getString(R.string.Connection_Fail_Message) : "連線失敗, 請稍後再試.");

        // Uses the same order as above, with the connection's own error type.
        if (mDelegate != null)
            mDelegate.didNoticeRequest_Error(this, action, message, type, connection.connectionResponseCode);
        else if (mUnreadDelegate != null)
            mUnreadDelegate.didNoticeRequest_Error(this, action, message, type, connection.connectionResponseCode);
    }
}
