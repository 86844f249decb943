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
 * Reports or blocks a member and lifts a block. The reason key comes from the "reportuserreason"
 * selection, where key "0" is the block.
 */
public class ReportUserRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
	public static final int ReportUserRequestType_Add = 2;
	public static final int ReportUserRequestType_Remove = 3;

	public Delegate mDelegate;

	private Context mContext;

	public interface Delegate {
		void didReportUserRequest_AddFinished(String message);

		void didReportUserRequest_RemoveFinished(String message);

		void didReportUserRequest_Error(ReportUserRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
	}

	public ReportUserRequest(Context context) {
		mContext = context;
	}

	/**
	 * userKey is the member's pkey.
	 */
	public void addReportUser(String userKey, String reasonKey) {
		ETKeyValuePairList postData = new ETKeyValuePairList();
		postData.add("userKey", userKey);
		postData.add("reasonKey", reasonKey);
		postRequestWithAuth(AppGlobal.Server_Api + "/api/ReportUser/Add", postData, ReportUserRequestType_Add);
	}

	public void removeReportUser(String userKey) {
		ETKeyValuePairList postData = new ETKeyValuePairList();
		postData.add("userKey", userKey);
		postRequestWithAuth(AppGlobal.Server_Api + "/api/ReportUser/Remove", postData, ReportUserRequestType_Remove);
	}

	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
		int connectionType = ((ETUrlConnection) connection).connectionType;
		String errorMessage = "連線失敗, 請稍後再試.";
		if (mContext != null) {
			errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
		}

		try {
			if (jsonObject.has("resultDict")) {
				jsonObject = jsonObject.getJSONObject("resultDict");
				String result = jsonObject.optString("result", "");
				errorMessage = jsonObject.optString("message", "");

				if (result.equals("1")) {
					switch (connectionType) {
						case ReportUserRequestType_Add:
							if (mDelegate != null) {
								mDelegate.didReportUserRequest_AddFinished(errorMessage);
							}
							break;
						case ReportUserRequestType_Remove:
							if (mDelegate != null) {
								mDelegate.didReportUserRequest_RemoveFinished(errorMessage);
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
			mDelegate.didReportUserRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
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
			mDelegate.didReportUserRequest_Error(this, connectionType, errorMessage, connectionErrorType, connection.connectionResponseCode);
		}
	}
}
