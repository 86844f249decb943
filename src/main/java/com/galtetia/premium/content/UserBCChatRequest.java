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

/**
 * The greeting (broadcast chat) endpoints: the member's setting, the template list, saving the
 * setting, whether a greeting popup should show, and the right to use greetings. The right check
 * reports to mCheckHasRightDelegate, everything else to mDelegate.
 */
public class UserBCChatRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    public static final int UserBCChatRequestType_GetSetting = 1;
    public static final int UserBCChatRequestType_UpdateDetail = 2;
    public static final int UserBCChatRequestType_FillContentPopUp = 3;
    public static final int UserBCChatRequestType_GetTemplates = 4;
    public static final int UserBCChatRequestType_CheckHasRight = 5;

    public Delegate mDelegate;
    public CheckHasRightDelegate mCheckHasRightDelegate;

    private Context mContext;

    public interface Delegate {
        void didUserBCChatRequest_GetSettingFinished(UserBCChat userBCChat);

        void didUserBCChatRequest_GetTemplatesFinished(UserBCChat userBCChat);

        void didUserBCChatRequest_UpdateDetailFinished(String message);

        void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat userBCChat, boolean notShowSelectMessage, boolean showPopUp);

        void didUserBCChatRequest_Error(UserBCChatRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    public interface CheckHasRightDelegate {
        void didUserBCChatRequest_CheckHasRightFinished(boolean hasRight);

        void didUserBCChatRequest_Error(UserBCChatRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    public UserBCChatRequest(Context context) {
        mContext = context;
    }

    public void getSetting() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/GetSetting", params, UserBCChatRequestType_GetSetting);
    }

    public void getTemplates() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/GetTemplates", params, UserBCChatRequestType_GetTemplates);
    }

    /**
     * comeFrom "-1" is the settings page, "0" the popup after a like, "1" after payment and "2"
     * the daily promote. templateKey "null" means no template and customMessage "" no text;
     * showSelectMessage false leaves the stored message as it is.
     */
    public void updateDetail(String comeFrom, String customMessage, String templateKey, boolean usedByYesNo, boolean usedByUserBCChat, boolean showSelectMessage) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("comeFrom", comeFrom);
        params.add("customMessage", customMessage);
        params.add("templateKey", templateKey);
        params.add("usedByYesNo", usedByYesNo);
        params.add("usedByUserBCChat", usedByUserBCChat);
        params.add("showSelectMessage", showSelectMessage);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/UpdateDetail", params, UserBCChatRequestType_UpdateDetail);
    }

    public void fillContentPopUp(String comeFrom) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("comeFrom", comeFrom);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/FillContentPopUp", params, UserBCChatRequestType_FillContentPopUp);
    }

    public void checkHasRight() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserBCChat/CheckHasRight", params, UserBCChatRequestType_CheckHasRight);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String errorMessage = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        try {
            if (jsonObject.has("resultDict")) {
                JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                errorMessage = resultDict.optString("message", "");

                if (result.equals("1")) {
                    switch (requestType) {
                        case UserBCChatRequestType_GetSetting: {
                            UserBCChat userBCChat = new UserBCChat(resultDict);
                            if (mDelegate != null) {
                                mDelegate.didUserBCChatRequest_GetSettingFinished(userBCChat);
                            }
                            break;
                        }
                        case UserBCChatRequestType_GetTemplates: {
                            UserBCChat.setTemplates(resultDict.getJSONObject("templates"));
                            if (mDelegate != null) {
                                mDelegate.didUserBCChatRequest_GetTemplatesFinished(new UserBCChat());
                            }
                            break;
                        }
                        case UserBCChatRequestType_UpdateDetail: {
                            if (mDelegate != null) {
                                mDelegate.didUserBCChatRequest_UpdateDetailFinished(errorMessage);
                            }
                            break;
                        }
                        case UserBCChatRequestType_FillContentPopUp: {
                            UserBCChat userBCChat = new UserBCChat(resultDict);
                            if (mDelegate != null) {
                                mDelegate.didUserBCChatRequest_FillContentPopUpFinished(userBCChat, userBCChat.mNotShowSelectMessage, resultDict.optBoolean("showPopUp", false));
                            }
                            break;
                        }
                        case UserBCChatRequestType_CheckHasRight: {
                            if (mCheckHasRightDelegate != null) {
                                mCheckHasRightDelegate.didUserBCChatRequest_CheckHasRightFinished(resultDict.optBoolean("hasRight", false));
                            }
                            break;
                        }
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reportError(requestType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String errorMessage = "連線失敗, 請稍後再試.";
        if (mContext != null) {
            errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        reportError(requestType, errorMessage, errorType, connection.connectionResponseCode);
    }

    private void reportError(int requestType, String errorMessage, ETConnection.ConnectionErrorType errorType, int responseCode) {
        if (requestType == UserBCChatRequestType_CheckHasRight) {
            if (mCheckHasRightDelegate != null) {
                mCheckHasRightDelegate.didUserBCChatRequest_Error(this, requestType, errorMessage, errorType, responseCode);
            }
        } else if (mDelegate != null) {
            mDelegate.didUserBCChatRequest_Error(this, requestType, errorMessage, errorType, responseCode);
        }
    }
}
