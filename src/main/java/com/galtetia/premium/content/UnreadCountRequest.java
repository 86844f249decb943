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
 * The member's count of unread messages, from the same endpoint and reply field as
 * ChatRequest.getUnreadCount.
 */
public class UnreadCountRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
	public static final int UnreadCountRequestType_GetUnreadCount = 1;

	public Delegate mDelegate;

	private Context mContext;

	public interface Delegate {
		void didUnreadCountRequest_GetUnreadCountFinished(int totalUnreadCount);

		void didUnreadCountRequest_Error(UnreadCountRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
	}

	public UnreadCountRequest(Context context) {
		mContext = context;
	}

	public void getUnreadCount() {
		ETKeyValuePairList postData = new ETKeyValuePairList();
		postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/GetUnreadCount", postData, UnreadCountRequestType_GetUnreadCount);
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
					if (connectionType == UnreadCountRequestType_GetUnreadCount && mDelegate != null) {
						mDelegate.didUnreadCountRequest_GetUnreadCountFinished(jsonObject.optInt("totalUnreadCount", 0));
					}
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (mDelegate != null) {
			mDelegate.didUnreadCountRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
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
			mDelegate.didUnreadCountRequest_Error(this, connectionType, errorMessage, connectionErrorType, connection.connectionResponseCode);
		}
	}
}
