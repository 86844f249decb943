/*
 * Builds authenticated POST requests for the chat API and turns their JSON replies into delegate
 * callbacks. Each request method fills an ETKeyValuePairList and hands the ConnectionBase post
 * helper a numeric connection type. When the connection completes, didConnectionFinished reads
 * that type back from the ETUrlConnection and switches on it to parse the matching payload. A
 * reply counts as success only when it carries a resultDict whose result is "1". Anything else, a
 * JSON parse failure or a transport failure ends in one didChatRequest_Error call, sent to
 * mDelegate or, when that is null, to mUnreadDelegate.
 */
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

public class ChatRequest
        extends ConnectionBase
        implements ETConnection.ETConnectionListener {
    /**
     * Receives every success and error callback; when null, only unread counts and errors reach
     * mUnreadDelegate, and other successful results go nowhere.
     */
    public ChatRequest.Delegate mDelegate;
    /**
     * Values for the showType field posted by getChatList; they are strings because they are sent
     * as-is.
     */
    public static final String ChatListingType_Matched = "4";
    public static final String ChatListingType_SendReceived = "3";
    public static final String ChatListingType_Favourite = "5";
    /**
     * Connection-type codes; the request methods pass the same numbers as literals, so a literal
     * and its constant must change together or didConnectionFinished routes the reply to the wrong
     * case.
     */
    public static final int ChatRequestType_GetDetailConversation = 2;
    public static final int ChatRequestType_GetMemberList = 1;
    public static final int ChatRequestType_AddMsg = 3;
    public static final int ChatRequestType_RemoveConversation = 4;
    public static final int ChatRequestType_UnreadCount = 5;
    public static final int ChatRequestType_GetPreviousConversation = 6;
    public static final int ChatRequestType_UpdateChineseMReceivePreference = 7;

    /**
     * One success callback per ChatRequestType case, plus didChatRequest_Error for both server
     * rejections and transport failures.
     */
    public interface Delegate {
        void didChatRequest_GetMemberListFinished(ChatRequest chatRequest, ArrayList<Member> memberList, String firstShowTime,
                                                  boolean isLastPage, boolean showReceiveChineseMessageBox, String message);

        void didChatRequest_GetDetailConversationFinished(ArrayList<Chat> chatList, boolean isLastPage, String tips,
                                                          boolean canUseBlock, boolean isBlocked, boolean showReceiveChineseMessageBox, boolean showVIPAlert);

        void didChatRequest_AddMsgFinished(boolean showVIPAlert, boolean cannotSentExcessMax, String pkey);

        void didChatRequest_RemoveConversationFinished(String message);

        void didChatRequest_UnreadCountFinished(int totalUnreadCount);

        void didChatRequest_GetPreviousConversationFinished(ArrayList<Chat> chatList, boolean isLastPage);

        void didChatRequest_UpdateChineseReceivePreference(boolean option);

        void didChatRequest_Error(ChatRequest chatRequest, ETConnection connection, int connectionType, String error, int redirectActionType,
                                  int showPopUpType, ETConnection.ConnectionErrorType errorType, int connectionResponseCode);
    }

    /**
     * Used only to look up the localized connection-failure text; when null, the hardcoded
     * fallback string is used instead.
     */
    private Context mContext;

    public ChatRequest(Context context) {
        this.mContext = context;
    }


    /**
     * Parameters go out under different field names: lastChatKey as isGetLatest, last7DaysYesNo as
     * date and fromProfile as fromYesNo; the reply arrives through
     * didChatRequest_GetDetailConversationFinished.
     */
    public void getChatDetailConversation(String mainMemberKey, String lastChatKey, String last7DaysYesNo, String fromProfile) {
        ETKeyValuePairList postValues = new ETKeyValuePairList();
        postValues.add("randomKey", mainMemberKey);
        postValues.add("isGetLatest", lastChatKey);
        postValues.add("date", last7DaysYesNo);
        postValues.add("fromYesNo", fromProfile);
        super.postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/Listing", postValues, 2);
    }


    /**
     * First-page shortcut: firstShowTime and page are sent empty and no randomKey is added.
     */
    public void getChatList(String chatListingType) {
        this.getChatList(chatListingType, "", "", "");
    }

    public void getChatList(String chatListingType, String firstShowTime, String page) {
        this.getChatList(chatListingType, firstShowTime, page, "");
    }

    /**
     * firstShowTime and page are passed through unchanged, and the success callback returns a new
     * firstShowTime the caller can send with the next page; randomKey is added only when
     * non-empty, and a null randomKey would throw at isEmpty.
     */
    public void getChatList(String chatListingType, String firstShowTime, String page, String randomKey) {
        ETKeyValuePairList postValues = new ETKeyValuePairList();
        postValues.add("showType", chatListingType);
        postValues.add("firstShowTime", firstShowTime);
        postValues.add("page", page);

        if (!randomKey.isEmpty()) {
            postValues.add("randomKey", randomKey);
        }

        // Unlike the other requests in this class, this one goes through
        // postRequestWithAuthAndNoRetry.
        super.postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/Chat/MemberListing", postValues, 1);
    }

    /**
     * The conversation partner's key is posted as userKey; on success the delegate receives the
     * server's message text.
     */
    public void removeConversation(String randomKey) {
        ETKeyValuePairList postValues = new ETKeyValuePairList();
        postValues.add("userKey", randomKey);
        super.postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/RemoveMember", postValues, 4);
    }

    /**
     * localKey travels with the request and is read back from the connection on success, so the
     * caller can match the reply to the message it tagged with that key.
     */
    public void addMsg(String randomKey, String message, String systemMsg, String localKey) {
        ETKeyValuePairList postValues = new ETKeyValuePairList();
        postValues.add("randomKey", randomKey);
        postValues.add("localKey", localKey);

        // Only one of message or SystemMsg is sent: a null or empty message falls back to
        // systemMsg, so addMsg(k, "", "x", "L1") posts randomKey, localKey and SystemMsg only.
        if (message == null || message.isEmpty()) {
            postValues.add("SystemMsg", systemMsg);
        } else {
            postValues.add("message", message);
        }

        super.postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/Add", postValues, 3);
    }

    public void getUnreadCount() {
        ETKeyValuePairList postValues = new ETKeyValuePairList();
        super.postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/GetUnreadCount", postValues, 5);
    }

    public void updateChineseReceivePreference(boolean option) {
        ETKeyValuePairList postValues = new ETKeyValuePairList();
        // The flag is posted as a boxed Integer 1 or 0; the success handler reads this same value
        // back from the connection rather than from the server reply.
        postValues.add("option", Integer.valueOf(option ? 1 : 0));
        super.postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/SaveReceiveChineseMessage", postValues, 7);
    }


    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject responseDict) {
        // The type set by the request method picks the case that parses the reply and is reported
        // as connectionType on error.
        int errorType = ((ETUrlConnection) connection).connectionType;
        int redirectActionType = 0;
        int showPopUpType = 0;

        // Fallback text for replies with no resultDict; once resultDict is present it is replaced
        // by the server's message, which becomes empty if the server omits it.
        String errorMessage = "連線失敗, 請稍後再試.";
        if (this.mContext != null) {
            errorMessage = this.mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        try {
            if (responseDict.has("resultDict")) {
                JSONObject resultDict = responseDict.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                errorMessage = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                // Any result other than "1" skips the switch and falls through to the error
                // callback with DataReturnZero, carrying the server message, redirectActionType
                // and showPopUpType.
                if (result.equals("1")) {
                    switch (errorType) {
                        case ChatRequestType_GetMemberList: {
                            // getJSONArray throws when memberDatas is missing, so such a reply
                            // ends in the catch and the error callback rather than an empty list.
                            JSONArray memberDatas = resultDict.getJSONArray("memberDatas");
                            String firstShowTime = resultDict.optString("firstShowTime", "");
                            boolean isLastPage = resultDict.optBoolean("lastPage", false);
                            boolean showReceiveChineseMessageBox = resultDict.optBoolean("showReceiveChineseMessageBox", false);

                            ArrayList<Member> memberList = new ArrayList<>();
                            for (int i = 0; i < memberDatas.length(); i++) {
                                JSONObject data = memberDatas.getJSONObject(i);
                                Member member = new Member(data);

                                // Entries missing a name or an age are skipped, so the list handed
                                // on can be shorter than memberDatas.
                                if (member.mName != null && member.mAge != null) {
                                    memberList.add(member);
                                }
                            }
                            if (this.mDelegate != null) {
                                this.mDelegate.didChatRequest_GetMemberListFinished(this, memberList, firstShowTime, isLastPage, showReceiveChineseMessageBox, errorMessage);
                            }
                            break;
                        }
                        case ChatRequestType_GetDetailConversation: {
                            JSONArray chatDatas = resultDict.getJSONArray("chatDatas");
                            boolean isLastPage = resultDict.optBoolean("lastPage", false);
                            boolean canUseBlock = resultDict.optBoolean("canUseBlock", false);
                            boolean isBlocked = resultDict.optBoolean("isBlocked", false);
                            boolean showVIPAlert = resultDict.optBoolean("showVIPAlert", false);
                            boolean showReceiveChineseMessageBox = resultDict.optBoolean("showReceiveChineseMessageBox", false);

                            ArrayList<Chat> chatList = new ArrayList<>();
                            for (int i = 0; i < chatDatas.length(); i++) {
                                JSONObject data = chatDatas.getJSONObject(i);
                                Chat chat = new Chat(data);

                                // Chats lacking a pkey or message text are dropped before reaching
                                // the delegate.
                                if (chat.mPkey != null && chat.mMessage != null) {
                                    chatList.add(chat);
                                }
                            }
                            if (this.mDelegate != null) {
                                this.mDelegate.didChatRequest_GetDetailConversationFinished(chatList, isLastPage, resultDict.optString("tips", ""), canUseBlock, isBlocked, showReceiveChineseMessageBox, showVIPAlert);
                            }
                            break;
                        }
                        case ChatRequestType_AddMsg: {
                            boolean showVIPAlert = resultDict.optBoolean("showVIPAlert", false);
                            boolean cannotSendExcessMax = resultDict.optBoolean("cannotSentExcessMax", false);

                            if (this.mDelegate != null) {
                                // The third argument is the localKey posted by addMsg, read back
                                // from the connection's keyPairValues; it is null when that entry
                                // or its value is absent.
                                this.mDelegate.didChatRequest_AddMsgFinished(showVIPAlert, cannotSendExcessMax, (((ETUrlConnection) connection).keyPairValues != null && ((ETUrlConnection) connection).keyPairValues.get("localKey") != null && ((ETUrlConnection) connection).keyPairValues.get("localKey").value != null) ? ((ETUrlConnection) connection).keyPairValues.get("localKey").value.toString() : null);
                            }
                            break;
                        }
                        case ChatRequestType_RemoveConversation: {
                            if (this.mDelegate != null) {
                                this.mDelegate.didChatRequest_RemoveConversationFinished(errorMessage);
                            }
                            break;
                        }
                        case ChatRequestType_UnreadCount: {
                            // The unread-count delegate is only informed when no main delegate is set
                            if (this.mDelegate != null) {
                                // The count defaults to 0 when the reply has no totalUnreadCount.
                                this.mDelegate.didChatRequest_UnreadCountFinished(resultDict.optInt("totalUnreadCount", 0));
                                break;
                            }
                            if (this.mUnreadDelegate != null) {
                                this.mUnreadDelegate.didChatRequest_UnreadCountFinished(resultDict.optInt("totalUnreadCount", 0));
                            }
                            break;
                        }
                        case ChatRequestType_GetPreviousConversation: {
                            // Same filtering as the detail conversation, but only the list and the
                            // lastPage flag are passed on.
                            JSONArray chatDatas = resultDict.getJSONArray("chatDatas");
                            ArrayList<Chat> chatList = new ArrayList<>();
                            for (int i = 0; i < chatDatas.length(); i++) {
                                JSONObject data = chatDatas.getJSONObject(i);
                                Chat chat = new Chat(data);

                                if (chat.mPkey != null && chat.mMessage != null) {
                                    chatList.add(chat);
                                }
                            }
                            boolean isLastPage = resultDict.optBoolean("lastPage", false);
                            if (this.mDelegate != null) {
                                this.mDelegate.didChatRequest_GetPreviousConversationFinished(chatList, isLastPage);
                            }
                            break;
                        }
                        case ChatRequestType_UpdateChineseMReceivePreference: {
                            // The posted option value (Integer 1 or 0) sets the reported flag;
                            // optionBool stays true when that value is null or the cast throws.
                            Object option = ((ETUrlConnection) connection).keyPairValues.get("option").value;
                            boolean optionBool = true;
                            if (option != null) {
                                try {
                                    optionBool = (int) option == 1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (this.mDelegate != null) {
                                this.mDelegate.didChatRequest_UpdateChineseReceivePreference(optionBool);
                            }
                            break;
                        }
                    }

                    // Returning after a handled success keeps the error callback below from also
                    // firing; a result of "1" with an unknown type also returns here, with no
                    // callback at all.
                    return;
                }
            }
        } catch (JSONException e) {
            // A malformed payload, such as a missing chatDatas array, is logged and then reported
            // through the error path below.
            e.printStackTrace();
        }

        // Error routing matches the unread-count case: mDelegate first, mUnreadDelegate only when
        // mDelegate is null.
        if (this.mDelegate != null) {
            this.mDelegate.didChatRequest_Error(this, connection, errorType, errorMessage, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        } else if (this.mUnreadDelegate != null) {
            this.mUnreadDelegate.didChatRequest_Error(this, connection, errorType, errorMessage, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }

    }


    /**
     * Loads older messages; lastChatKey is posted as lastMsgTime, and the reply is handled by the
     * GetPreviousConversation case.
     */
    public void getChatPreviousConversation(String mainMemberKey, String lastChatKey) {
        ETKeyValuePairList postValues = new ETKeyValuePairList();
        postValues.add("randomKey", mainMemberKey);
        postValues.add("lastMsgTime", lastChatKey);
        super.postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/LoadPreviousMsg", postValues, 6);
    }


    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {

        // Transport failure: the given errorType is forwarded, and redirectActionType and
        // showPopUpType are fixed at 0 because no server reply was parsed.
        int ConnectionType = ((ETUrlConnection) connection).connectionType;

        String errorMessage = "連線失敗, 請稍後再試.";
        if (this.mContext != null) {
            errorMessage = this.mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        if (this.mDelegate != null) {
            this.mDelegate.didChatRequest_Error(this, connection, ConnectionType, errorMessage, 0, 0, errorType, connection.connectionResponseCode);
        } else if (this.mUnreadDelegate != null) {
            this.mUnreadDelegate.didChatRequest_Error(this, connection, ConnectionType, errorMessage, 0, 0, errorType, connection.connectionResponseCode);
        }

    }

    /**
     * Narrower listener for callers that need only the unread count; it is consulted only while
     * mDelegate is null.
     */
    public interface UnreadCountDelegate {
        void didChatRequest_UnreadCountFinished(int totalUnreadCount);

        void didChatRequest_Error(ChatRequest chatRequest, ETConnection connection, int connectionType, String error, int redirectActionType,
                                  int showPopUpType, ETConnection.ConnectionErrorType errorType, int connectionResponseCode);
    }

    /**
     * Receives unread counts and errors only when mDelegate is null; ignored otherwise.
     */
    public ChatRequest.UnreadCountDelegate mUnreadDelegate;
}
