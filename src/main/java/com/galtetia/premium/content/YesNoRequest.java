package com.galtetia.premium.content;

import android.content.Context;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Yes/No game's requests: the card deck, one answer, a batch of answers, the daily right and
 * the unread counts. The type posted with each request comes back as the connection's
 * connectionType and is the requestType handed to didYesNoRequest_Error.
 */
public class YesNoRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    public static final int YesNoRequestType_GetList = 1;
    public static final int YesNoRequestType_ClickYesNo = 2;
    public static final int YesNoRequestType_UnreadCount = 3;
    public static final int YesNoRequestType_CheckYesNoRight = 5;
    public static final int YesNoRequestType_ClickYesNoList = 6;

    public Delegate mDelegate;

    private Context mContext;

    public interface Delegate {
        void didYesNoRequest_GetListFinished(YesNoRequest request, ArrayList<Member> members);

        /**
         * commandCode is the reply's showPopUpType: 6 asks for the greeting popup, 7 for the chat
         * recommend popup.
         */
        void didYesNoRequest_ClickYesNoFinished(boolean isMatched, int commandCode);

        void didYesNoRequest_ClickYesNoListFinished(boolean isMatched, int commandCode);

        /**
         * maxDailyLimitClickForNonVIP is -1 when there is no daily limit.
         */
        void didYesNoRequest_CheckYesNoRight(int numAlreadyClickToday, int maxDailyLimitClickForNonVIP, String becomeVIPToUseUnlimitedYesNo);

        void didYesNoRequest_UnreadCountFinished(int chatCount, int unreadReplyCount, int chatRecommendationFeatureCount, int isShow);

        /**
         * commandCode is the reply's redirectActionType and popupType its showPopUpType (3: the
         * upload-photo reminder); both are 0 when the connection itself failed.
         */
        void didYesNoRequest_Error(YesNoRequest request, int requestType, String message, int commandCode, int popupType, ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    public YesNoRequest(Context context) {
        mContext = context;
    }

    /**
     * The deck: members the user has not answered yet.
     */
    public void getYesNoList() {
        ETKeyValuePairList postData = new ETKeyValuePairList();
        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/YesNo/Listing", postData, YesNoRequestType_GetList);
    }

    public void ClickYesNo(Boolean isYes, String pkey, Boolean fromYesNo) {
        ETKeyValuePairList postData = new ETKeyValuePairList();
        postData.add("pkey", pkey);
        postData.add("isYes", isYes);
        postData.add("fromYesNo", fromYesNo);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/Add", postData, YesNoRequestType_ClickYesNo);
    }

    /**
     * Two comma lists in the same order, e.g. isYes "true,false" with pkey "a,b".
     */
    public void ClickYesNoList(String isYes, String pkey) {
        ETKeyValuePairList postData = new ETKeyValuePairList();
        postData.add("pkey", pkey);
        postData.add("isYes", isYes);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/AddList", postData, YesNoRequestType_ClickYesNoList);
    }

    public void requestCheckYesNoRight() {
        ETKeyValuePairList postData = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/CheckRight", postData, YesNoRequestType_CheckYesNoRight);
    }

    public void getUnreadCount() {
        ETKeyValuePairList postData = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/GetUnreadCount", postData, YesNoRequestType_UnreadCount);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
        int connectionType = ((ETUrlConnection) connection).connectionType;
        int redirectActionType = 0;
        int showPopUpType = 0;

        String errorMessage = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        try {
            if (jsonObject.has("resultDict")) {
                JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                errorMessage = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                if (result.equals("1")) {
                    switch (connectionType) {
                        case YesNoRequestType_GetList: {
                            JSONArray memberDatas = resultDict.getJSONArray("memberDatas");
                            ArrayList<Member> memberList = new ArrayList<>();
                            for (int i = 0; i < memberDatas.length(); i++) {
                                Member member = new Member(memberDatas.getJSONObject(i));
                                // Like the other listings, members without a name or age are left
                                // out.
                                if (member.mName != null && member.mAge != null) {
                                    memberList.add(member);
                                }
                            }
                            if (mDelegate != null) {
                                mDelegate.didYesNoRequest_GetListFinished(this, memberList);
                            }
                            break;
                        }
                        case YesNoRequestType_ClickYesNo:
                            if (mDelegate != null) {
                                mDelegate.didYesNoRequest_ClickYesNoFinished(resultDict.optBoolean("isMatched", false), showPopUpType);
                            }
                            break;
                        case YesNoRequestType_ClickYesNoList:
                            if (mDelegate != null) {
                                mDelegate.didYesNoRequest_ClickYesNoListFinished(resultDict.optBoolean("isMatched", false), showPopUpType);
                            }
                            break;
                        case YesNoRequestType_CheckYesNoRight:
                            if (mDelegate != null) {
                                mDelegate.didYesNoRequest_CheckYesNoRight(resultDict.optInt("numAlreadyClickToday", 0), resultDict.optInt("maxDailyLimitClickForNonVIP", -1), resultDict.optString("becomeVIPToUseUnlimitedYesNo", ""));
                            }
                            break;
                        case YesNoRequestType_UnreadCount:
                            if (mDelegate != null) {
                                mDelegate.didYesNoRequest_UnreadCountFinished(resultDict.optInt("chatCount", 0), resultDict.optInt("unreadReplyCount", 0), resultDict.optInt("chatRecommendationFeatureCount", 0), resultDict.optInt("isShow", 0));
                            }
                            break;
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mDelegate != null) {
            mDelegate.didYesNoRequest_Error(this, connectionType, errorMessage, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType connectionErrorType) {
        int connectionType = ((ETUrlConnection) connection).connectionType;

        String errorMessage = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        if (mDelegate != null) {
            mDelegate.didYesNoRequest_Error(this, connectionType, errorMessage, 0, 0, connectionErrorType, connection.connectionResponseCode);
        }
    }
}
