/*
 * Sends one authenticated POST that logs a notification access by its type, then turns the
 * server's JSON reply into a callback on mDelegate. Add builds the parameter list and posts it
 * tagged with NotificationAccessLogRequestType_Add. The connection then calls back into
 * didConnectionFinished or didConnectionFailed on this object, which reads connectionType back
 * from the ETUrlConnection. mDelegate must be set before the reply arrives, or every outcome is
 * dropped without notice.
 */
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

public class NotificationAccessLogRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

	private Context mContext;

	public NotificationAccessLogRequest(Context context) {
		mContext = context;
	}
	
	/******
	 * variable
	******/
	public Delegate mDelegate;
	/**
	 * Type code sent with the post; the callbacks compare connectionType against it to know which
	 * request finished.
	 */
	public static final int NotificationAccessLogRequestType_Add = 1;

	/******
	 * public method
	 ******/
	public void Add(String notificationType) {
		ETKeyValuePairList params = new ETKeyValuePairList();
		params.add("notificationType", notificationType);
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/NotificationAccessLog/Add", params, NotificationAccessLogRequestType_Add);
	}
	
	/******
	 * ETConnectionListener
	 ******/
	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
		int connectionType = ((ETUrlConnection)connection).connectionType;
		JSONObject resultJson = null;
		String result = "";
		String message = "";
		// The redirect and pop-up codes start at 0 and keep that value in the error callback when
		// resultDict is missing or lacks them.
		int redirectActionType = 0;
		int showPopUpType = 0;
		try {
			if(jsonObject.has("resultDict") == true) {
				resultJson = jsonObject.getJSONObject("resultDict");
				result = resultJson.optString("result", "");
				message = resultJson.optString("message", "");
				redirectActionType = resultJson.optInt("redirectActionType", 0);
				showPopUpType = resultJson.optInt("showPopUpType", 0);
				
				// Only the exact string "1" counts as success. A value such as "0" or "", a
				// missing resultDict, or a JSONException all fall through to the error callback
				// below.
				if (result.equals("1") == true) {
					if (connectionType == NotificationAccessLogRequestType_Add && this.mDelegate != null) {
						this.mDelegate.didNotificationAccessLogRequest_AddFinished(message);
					}
					
					// Returning here keeps a successful reply from also reaching the error
					// callback.
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (this.mDelegate != null) {
			// message is still "" here unless resultDict carried one, because nothing else sets it
			// on this path.
			this.mDelegate.didNotificationAccessLogRequest_Error(this, connectionType, message, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero);
		}
	}
	
	@Override
	public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
		final int connectionType = ((ETUrlConnection)connection).connectionType;
		// A failed connection has no server body, so the message comes from the app's string
		// resource and the redirect and pop-up codes are sent as 0.
		String message =  mContext.getResources().getString(R.string.Connection_Fail_Message);

		if (this.mDelegate != null) {
			this.mDelegate.didNotificationAccessLogRequest_Error(this, connectionType, message, 0, 0, errorType);
		}
	}

	/******
	 * delegate protocol
	*******/
	public interface Delegate {
		public abstract void didNotificationAccessLogRequest_AddFinished(String message);
		
		public abstract void didNotificationAccessLogRequest_Error(NotificationAccessLogRequest notificationAccessLogRequest, int connectionType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType);
	}
}
