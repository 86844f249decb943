/*
 * Sends authenticated POST requests to the member, browse-record and account-management endpoints
 * and turns the JSON replies into delegate callbacks. Each public request method fills an
 * ETKeyValuePairList, builds a URL under AppGlobal.Server_Api and tags the call with a
 * MemberRequestType_ constant. When the reply arrives, didConnectionFinished reads that tag back
 * from the ETUrlConnection to decide how to parse resultDict and which callback to fire. Five
 * public delegate fields are the shared state. Success callbacks go to the delegate that fits the
 * action, while errors go to the first non-null delegate in a fixed order, so delegates must be
 * set before a request completes.
 */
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
 * One instance can issue several request types; each reply is told apart by the type tag stored on
 * its connection, not by instance state.
 */
public class MemberRequest  extends ConnectionBase implements ETConnectionListener {

    /**
     * Supplies the localized connection-failure text and the AccountHelper used by
     * showDailyPromote; when it is null, the failure text falls back to a hardcoded string.
     */
    private Context mContext;

    /**
     * Broadest callback set; when it is non-null it wins over the narrower delegates for detail,
     * unread-count and every error callback.
     */
    public interface Delegate {
        void didMemberRequest_GetMemberListFinished(MemberRequest request, ArrayList<Member> list, String firstShowTime, String total, boolean lastpage, String message, String result, String viewType);
        /**
         * resultType receives the action constant, either GetMemberDetail or GetMemberEdit, so one
         * callback serves both view and edit loads.
         */
        void didMemberRequest_GetMemberDetailFinished(Member member, int resultType);
        void didMemberRequest_BrowseRecordUnreadCountFinished(int totalUnreadCount);
        void didMemberRequest_BrowseRecordUpdateUnreadFinished(String message);
        void didMemberRequest_ShowDailyPromoteFinished(JSONObject resultDict);
        void didMemberRequest_UpdateListingTypeFinished(MemberRequest request);

        /**
         * action is the MemberRequestType_ constant of the request that failed, and responseCode
         * comes from the connection.
         */
        void didMemberRequest_Error(MemberRequest request, int action, String message, ConnectionErrorType type, int responseCode);
    }

    /**
     * Gets detail results only when mDelegate is null, and errors only when mDelegate and
     * mUpdateDelegate are both null.
     */
    public interface MemberEditDelegate {
        void didMemberRequest_GetMemberDetailFinished(Member member, int resultType);
        void didMemberRequest_Error(MemberRequest request, int action, String message, ConnectionErrorType type, int responseCode);
    }

    /**
     * Only delegate told of a successful UpdateMemberDetail reply; mDelegate is never called for
     * that success, but it still takes that action's errors when set.
     */
    public interface UpdateMemberDetailDelegate {
        void didMemberRequest_UpdateMemberDetailFinished();
        void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int action, String message, ConnectionErrorType type, int responseCode);
    }

    /**
     * Used for unread-count results only when mDelegate is null.
     */
    public interface BrowseRecordUnreadCountDelegate {
        void didMemberRequest_BrowseRecordUnreadCountFinished(int totalUnreadCount);
        void didMemberRequest_Error(MemberRequest request, int action, String message, ConnectionErrorType type, int responseCode);
    }

    /**
     * Receives the results of the language-check and display-culture requests; its error method is
     * reached only when every other delegate is null.
     */
    public interface UpdateDisplayLangDelegate {
        void didMemberRequest_CheckCanChangeLanguageFinished(boolean canChangeLanguage);
        void didMemberRequest_ChangeDisplayCultureFinished();
        void didMemberRequest_UpdateDisplayLang_Error(MemberRequest request, int action, String message, ConnectionErrorType type, int responseCode);
    }

    public Delegate mDelegate;

    public MemberEditDelegate mEditDelegate;

    public UpdateMemberDetailDelegate mUpdateDelegate;

    public BrowseRecordUnreadCountDelegate mUnreadDelegate;

    public UpdateDisplayLangDelegate mUpdateDisplayLangDelegate;

    public static final String BrowseRecordResultCode_Success = "1";
    public static final String BrowseRecordResultCode_UploadPhoto = "2";
    public static final String BrowseRecordResultCode_UpdateProfile = "3";
    public static final String BrowseRecordResultCode_BecomeVIP = "4";
    public static final String BrowseRecordResultCode_PromoCode = "5";
    public static final String BrowseRecordResultCode_PromoCM = "6";

    /**
     * Tags stored in each connection's connectionType and switched on in didConnectionFinished;
     * the browse-record listing is sent under GetMemberList so its reply is parsed as a member
     * list.
     */
    public static final int MemberRequestType_GetMemberList = 1;
    public static final int MemberRequestType_GetMemberDetail = 2;
    public static final int MemberRequestType_GetBrowseRecordList = 3;
    public static final int MemberRequestType_GetFavouriteList = 4;
    public static final int MemberRequestType_GetMemberEdit = 5;
    public static final int MemberRequestType_UpdateMemberDetail = 6;
    public static final int MemberRequestType_BrowseRecordUnreadCount = 7;
    public static final int MemberRequestType_BrowseRecordUpdateReadFlag = 8;
    public static final int MemberRequestType_ShowDailyPromote = 9;
    public static final int MemberRequestType_UpdateListingType = 10;
    public static final int MemberRequestType_ChangeDisplayCulture = 11;
    public static final int MemberRequestType_CheckCanChangeLanguage = 12;

    public MemberRequest(Context context) {
        super();
        mContext = context;
    }

    //----------------------------------------
    //form:MEMBER
    //----------------------------------------
    public void getMemberDetail(String randomKey) {
        // Defaults viewmode to true, which tags the call as GetMemberDetail.
        getMemberDetail(randomKey, true);
    }
    /**
     * Both modes hit the same endpoint and send viewmode to the server; the flag also picks the
     * tag, where false gives GetMemberEdit, and that makes the reply be built with the
     * two-argument Member constructor.
     */
    public void getMemberDetail(String randomKey, boolean viewmode) {

        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("randomKey", randomKey);
        params.add("viewmode", viewmode);

        String urlString = AppGlobal.Server_Api + "/api/Member/Get";
        postRequestWithAuth(urlString, params, (viewmode ? MemberRequestType_GetMemberDetail : MemberRequestType_GetMemberEdit));
    }

    public void getMemberList(String type) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("Type", type);

        String urlString = AppGlobal.Server_Api + "/api/Member/Listing";
        postRequestWithAuthAndNoRetry(urlString, params, MemberRequestType_GetMemberList);
    }

    public void updateMemberLanguageInPopup(String language) {

        // A null or blank language becomes the literal placeholder [EMPTY] so the field is still
        // sent; for example, "  " is sent as [EMPTY]. The call is tagged UpdateMemberDetail, so
        // success reaches mUpdateDelegate.
        if (language == null || language.trim().isEmpty())
            language = "[EMPTY]";

        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("language", language);

        String urlString = AppGlobal.Server_Api + "/api/Manage/EditLanguage";
        postRequestWithAuth(urlString, params, MemberRequestType_UpdateMemberDetail);
    }


    /**
     * Wraps one pair as a single-row array so it goes through the same blank-value handling.
     */
    public void updateMemberDetail(String name, String value) {

        String[][] data = {{name, value}};
        updateMemberDetail(data);
    }

    /**
     * Each row needs at least two entries, the field name at index 0 and the value at index 1; a
     * shorter row throws ArrayIndexOutOfBoundsException. An empty array sends a request with no
     * fields.
     */
    public void updateMemberDetail(String[][] updateData) {
        ETKeyValuePairList params = new ETKeyValuePairList();

        for (int i=0; i<updateData.length; i++) {
            String name = updateData[i][0];
            String value = updateData[i][1];

            // Blank values are sent as [EMPTY] rather than dropped; for example, {{"nickname",
            // ""}} sends nickname=[EMPTY].
            if (value == null || value.trim().isEmpty())
                value = "[EMPTY]";

            params.add(name, value);
        }

        String urlString = AppGlobal.Server_Api + "/api/Manage/Edit";
        postRequestWithAuth(urlString, params, MemberRequestType_UpdateMemberDetail);
    }

    public void getBrowseRecordList() {
        // Empty strings ask for the first page; the firstShowTime and lastPage values for later
        // pages come back in the list callback.
        getBrowseRecordList("", "");
    }

    /**
     * firstShowTime is the value returned by an earlier list reply; page is sent as a string.
     */
    public void getBrowseRecordList(String firstShowTime, String page) {

        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("firstShowTime", firstShowTime);
        params.add("page", page);

        String urlString = AppGlobal.Server_Api + "/api/BrowseRecord/Listing";
        // handled as a member list response
        postRequestWithAuthAndNoRetry(urlString, params, MemberRequestType_GetMemberList);
    }

    public void getBrowseRecordUnreadCount() {
        ETKeyValuePairList params = new ETKeyValuePairList();

        String urlString = AppGlobal.Server_Api + "/api/BrowseRecord/GetUnreadCount";
        postRequestWithAuth(urlString, params, MemberRequestType_BrowseRecordUnreadCount);
    }

    /**
     * Success reaches only mDelegate, which receives the server's message.
     */
    public void updateBrowseRecordReadFlag(String pkey) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("pkey", pkey);

        String urlString = AppGlobal.Server_Api + "/api/BrowseRecord/UpdateReadFlag";
        postRequestWithAuth(urlString, params, MemberRequestType_BrowseRecordUpdateReadFlag);
    }


    /**
     * Uses the daily-promote data cached by AccountHelper after login once: the entry is read and
     * then cleared, so a second call goes to the network. Cached and fetched data take the same
     * parse path in didConnectionFinished.
     */
    public void showDailyPromote() {

        JSONObject dailyPromoteData = AccountHelper.SharedHelper(mContext).getAfterLoginDataWithResultDict(AccountHelper.Type_showDailyPromote);
        AccountHelper.SharedHelper(mContext).clearAfterLoginDataWithType(AccountHelper.Type_showDailyPromote);

        // The exact-class comparison treats null, and any object that is not exactly a JSONObject,
        // as no cached data.
        if (dailyPromoteData != null && dailyPromoteData.getClass().equals(JSONObject.class)) {

            // reuse the data cached at login instead of requesting it again
            ETUrlConnection tempConn = new ETUrlConnection(null);
            tempConn.connectionType = MemberRequestType_ShowDailyPromote;
            // Runs synchronously, so the delegate fires before showDailyPromote returns; the
            // cached object must hold a resultDict with result "1" or the error callbacks fire
            // instead.
            this.didConnectionFinished(tempConn, dailyPromoteData);
        }
        else {
            ETKeyValuePairList params = new ETKeyValuePairList();

            String urlString = AppGlobal.Server_Api + "/api/Member/ShowDailyPromote";
            postRequestWithAuth(urlString, params, MemberRequestType_ShowDailyPromote);
        }
    }

    /**
     * Success reaches only mDelegate, with this request as its argument.
     */
    public void updateListingType(String listingType) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("viewType", listingType);

        String urlString = AppGlobal.Server_Api + "/api/General/UpdateListingViewType";
        postRequestWithAuthAndNoRetry(urlString, params, MemberRequestType_UpdateListingType);
    }

    /**
     * Success and errors are reported through mUpdateDisplayLangDelegate, though errors reach it
     * only when no other delegate is set.
     */
    public void updateDisplayCulture(String targetCulture) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("displayCulture", targetCulture);

        String urlString = AppGlobal.Server_Api + "/api/Manage/ChangeDisplayCulture";
        postRequestWithAuthAndNoRetry(urlString, params, MemberRequestType_ChangeDisplayCulture);
    }

    /**
     * The permission answer arrives as a boolean through mUpdateDisplayLangDelegate.
     */
    public void checkCanChangeLanguage() {
        ETKeyValuePairList params = new ETKeyValuePairList();

        String urlString = AppGlobal.Server_Api + "/api/Manage/CheckCanChangeLanguage";
        postRequestWithAuthAndNoRetry(urlString, params, MemberRequestType_CheckCanChangeLanguage);
    }

    //----------------------------------------
    //form:ETConnectionListener
    //----------------------------------------
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {

        // A reply succeeds only when it has resultDict, its result is not "0", and the case for
        // its action accepts it; success returns early. A missing resultDict, a result of "0", an
        // action with no case, a rejected result or a JSONException all fall through to one
        // DataReturnZero error callback.
        int action = ((ETUrlConnection)connection).connectionType;
        // Stays as the error text only when resultDict is missing; otherwise the server's message
        // replaces it.
        String message = (mContext != null ? mContext.getResources().getString(R.string.Connection_Fail_Message) : "連線失敗, 請稍後再試.");

        try {
            if (jsonObject.has("resultDict")) {
                JSONObject dictData = jsonObject.getJSONObject("resultDict");

                String result = dictData.optString("result", "");
                // From here on, the error text is the server's message, which is "" when the field
                // is absent.
                message = dictData.optString("message", "");

                if (!result.equals("0")) {
                    switch (action) {
                        // Any non-zero result counts as success here; for example, "2" still
                        // delivers the list, and the raw result is passed on so the caller can
                        // tell the codes apart.
                        case MemberRequestType_GetMemberList : {

                            if (!result.equals("0")) {

                                // getJSONArray throws when memberDatas is missing, which sends the
                                // reply to the error path.
                                JSONArray resultList = dictData.getJSONArray("memberDatas");
                                String total = dictData.optString("total", "0");
                                // This firstShowTime is what the caller passes back to
                                // getBrowseRecordList for the next page.
                                String lastTime = dictData.optString("firstShowTime", "");
                                boolean lastPage = dictData.optBoolean("lastPage", false);
                                String listingViewType = dictData.optString("listingViewType", "");

                                ArrayList<Member> members = new ArrayList<Member>();

                                for (int i = 0; i < resultList.length(); i++) {
                                    JSONObject tempData = resultList.getJSONObject(i);
                                    Member member = new Member(tempData);

                                    // Entries with no name or age are dropped, so the list can be
                                    // shorter than memberDatas and than total.
                                    if (member.mName != null && member.mAge != null)
                                        members.add(member);
                                }

                                // Only mDelegate receives lists; without it the reply is consumed
                                // with no callback.
                                if (mDelegate != null)
                                    mDelegate.didMemberRequest_GetMemberListFinished(this, members, lastTime, total, lastPage, message, result, listingViewType);
                                return;
                            }
                            break;
                        }
                        case MemberRequestType_GetMemberDetail:
                        case MemberRequestType_GetMemberEdit: {

                            // Only "1" succeeds for these actions; any other non-zero code falls
                            // to the error path.
                            if (result.equals("1")) {
                                JSONArray resultList = dictData.optJSONArray("memberData");
                                // Accepts memberData either as an array, taking its first element,
                                // or as a single object; when neither is present, memberData is
                                // null.
                                JSONObject memberData = (resultList == null ? dictData.optJSONObject("memberData") : resultList.optJSONObject(0));
                                Member member = (action == MemberRequestType_GetMemberDetail ? new Member(memberData) : new Member(memberData, true));

                                // mDelegate wins; mEditDelegate is called only when mDelegate is
                                // null.
                                if (mDelegate != null)
                                    mDelegate.didMemberRequest_GetMemberDetailFinished(member, action);
                                else if (mEditDelegate != null)
                                    mEditDelegate.didMemberRequest_GetMemberDetailFinished(member, action);
                                return;
                            }
                            break;
                        }
                        case MemberRequestType_BrowseRecordUnreadCount: {
                            if(result.equals("1")) {

                                // Same precedence as detail results; the count defaults to 0 when
                                // the field is missing.
                                if (mDelegate != null)
                                    mDelegate.didMemberRequest_BrowseRecordUnreadCountFinished(dictData.optInt("totalUnreadCount", 0));
                                else if (mUnreadDelegate != null)
                                    mUnreadDelegate.didMemberRequest_BrowseRecordUnreadCountFinished(dictData.optInt("totalUnreadCount", 0));
                                return;
                            }
                            break;
                        }
                        case MemberRequestType_BrowseRecordUpdateReadFlag: {
                            if(result.equals("1")) {
                                // Passes the server's message to mDelegate; no narrower delegate
                                // handles this action.
                                if (mDelegate != null)
                                    mDelegate.didMemberRequest_BrowseRecordUpdateUnreadFinished(message);
                                return;
                            }
                            break;
                        }
                        case MemberRequestType_UpdateListingType: {
                            if(result.equals("1")) {
                                if(mDelegate != null)
                                    mDelegate.didMemberRequest_UpdateListingTypeFinished(this);
                                return;
                            }
                            break;
                        }
                        case MemberRequestType_UpdateMemberDetail: {
                            if(result.equals("1")) {
                                // With mUpdateDelegate unset the success is still consumed, and no
                                // callback fires.
                                if(mUpdateDelegate != null) {
                                    mUpdateDelegate.didMemberRequest_UpdateMemberDetailFinished();
                                }
                                return;
                            }
                            break;
                        }
                        case MemberRequestType_ShowDailyPromote: {
                            if(result.equals("1")) {
                                if(mDelegate != null) {
                                    // Hands over the whole resultDict, so the caller reads the
                                    // promotion fields itself.
                                    mDelegate.didMemberRequest_ShowDailyPromoteFinished(dictData);
                                }
                                return;
                            }
                            break;
                        }
                        case MemberRequestType_CheckCanChangeLanguage: {
                            if(result.equals("1")) {
                                if (mUpdateDisplayLangDelegate != null) {
                                    boolean hasRight = false;

                                    // The permission counts as false when the server leaves
                                    // hasRight out.
                                    if (dictData.has("hasRight"))
                                        hasRight = dictData.optBoolean("hasRight", false);

                                    mUpdateDisplayLangDelegate.didMemberRequest_CheckCanChangeLanguageFinished(hasRight);
                                }
                                return;
                            }
                            break;
                        }
                        case MemberRequestType_ChangeDisplayCulture: {
                            if(result.equals("1")) {
                                if (mUpdateDisplayLangDelegate != null) {
                                    mUpdateDisplayLangDelegate.didMemberRequest_ChangeDisplayCultureFinished();
                                }
                                return;
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            // A malformed reply is logged and then reported through the same error callbacks as a
            // rejected one.
            e.printStackTrace();
        }

        // Exactly one delegate receives the error, picked in the order mDelegate, mUpdateDelegate,
        // mEditDelegate, mUnreadDelegate, mUpdateDisplayLangDelegate, whatever the action was. For
        // example, a failed CheckCanChangeLanguage goes to mDelegate when it is set. The type here
        // is DataReturnZero even for parse errors, and nothing fires when all five are null.
        if (mDelegate != null)
            mDelegate.didMemberRequest_Error(this, action, message, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        else if (mUpdateDelegate != null) {
            mUpdateDelegate.didMemberRequest_UpdateMemberDetail_Error(this, action, message, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
        else if (mEditDelegate != null)
            mEditDelegate.didMemberRequest_Error(this, action, message, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        else if (mUnreadDelegate != null) {
            mUnreadDelegate.didMemberRequest_Error(this, action, message, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
        else if (mUpdateDisplayLangDelegate != null) {
            mUpdateDisplayLangDelegate.didMemberRequest_UpdateDisplayLang_Error(this, action, message, ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ConnectionErrorType type) {

        // Handles transport failures: it uses the localized failure text and the connection's own
        // error type, routed in the same delegate order as didConnectionFinished. The cast
        // requires an ETUrlConnection, the type that carries connectionType.
        int action = ((ETUrlConnection)connection).connectionType;
        String message = (mContext != null ? mContext.getResources().getString(R.string.Connection_Fail_Message) : "連線失敗, 請稍後再試.");

        if (mDelegate != null)
            mDelegate.didMemberRequest_Error(this, action, message, type, connection.connectionResponseCode);
        else if (mUpdateDelegate != null) {
            mUpdateDelegate.didMemberRequest_UpdateMemberDetail_Error(this, action, message, type, connection.connectionResponseCode);
        }
        else if (mEditDelegate != null)
            mEditDelegate.didMemberRequest_Error(this, action, message, type, connection.connectionResponseCode);
        else if (mUnreadDelegate != null) {
            mUnreadDelegate.didMemberRequest_Error(this, action, message, type, connection.connectionResponseCode);
        }
        else if (mUpdateDisplayLangDelegate != null) {
            mUpdateDisplayLangDelegate.didMemberRequest_UpdateDisplayLang_Error(this, action, message, type, connection.connectionResponseCode);
        }
    }
}
