/*
 * Uploads a batch of exception logs in one authorized POST and tells its delegate whether it
 * succeeded. Success means resultDict.result equals "1". Any other reply, a JSON error or a
 * connection failure reports false.
 */
package com.galtetia.premium.content;

import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class AppExceptionLogRequest extends ConnectionBase {
    public AppExceptionLogRequestDelegate mDelegate;

    public static final int AppExceptionLogRequestType_AddExceptionLog = 1;

    /**
     * Marks each log sent before posting so the helper can later remove exactly these entries.
     */
    public void doAddException(ArrayList<AppExceptionLog> mAppExceptionLogList) {
        String tExData = "";
        for (int i = 0; i < mAppExceptionLogList.size(); i++) {
            AppExceptionLog tAppExceptionLog = mAppExceptionLogList.get(i);
            tAppExceptionLog.exSent = true;
            // Builds JSON array text: two logs give "[{...},{...}]", and an empty list sends "[]".
            tExData += (tExData.isEmpty() ? "" : ",") + tAppExceptionLog.toJSONString();
        }

        ETKeyValuePairList keyValueList = new ETKeyValuePairList();
        keyValueList.add("exData", "[" + tExData + "]");
        postRequestWithAuth(AppGlobal.Server_Api + "/api/General/AddExceptionDetails", keyValueList, AppExceptionLogRequestType_AddExceptionLog);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject resultJsonObject) {
        int requestType = ((ETUrlConnection) connection).connectionType;

        try {
            if (resultJsonObject.has("resultDict")) {
                JSONObject resultDic = resultJsonObject.getJSONObject("resultDict");
                String result = resultDic.optString("result", "");
                String message = resultDic.optString("message", "");
                // Only "1" counts as success; any other result reaches the false callback below.
                if (result.equals("1")) {
                    switch (requestType) {
                        case AppExceptionLogRequestType_AddExceptionLog:
                            mDelegate.didAddExceptionLogFinished(true);
                            break;
                    }
                    // Returning keeps a success from also being reported as a failure.
                    return;
                }
            }
        } catch (JSONException e) {
            // A malformed resultDict lands here and is reported as a failure.
            e.printStackTrace();
        }
        if (mDelegate != null) {
            mDelegate.didAddExceptionLogFinished(false);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        // Transport failures of any type report false.
        if (mDelegate != null) {
            mDelegate.didAddExceptionLogFinished(false);
        }
    }

    public interface AppExceptionLogRequestDelegate {

        void didAddExceptionLogFinished(boolean isSuccess);
    }
}
