/*
 * Issues six authenticated POSTs that manage a user's photos and reports each reply to mDelegate.
 * The requests list photos, remove one, choose the main photo, save a crop, read back crop values
 * and toggle public visibility. Every public method tags its post with a type code;
 * didConnectionFinished reads it back from the ETUrlConnection and switches on it, parsing the
 * photo list or the crop values where needed. Replies without result "1", parse failures and
 * failed connections all go to didPhotoRequest_Error.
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

public class PhotoRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

	private Context mContext;

	public PhotoRequest(Context context) {
		mContext = context;
	}
	
	/******
	 * variable
	 ******/
	public Delegate mDelegate;
	/**
	 * Type codes the callbacks switch on to tell which of the six requests finished.
	 */
	public static final int PhotoRequestType_GetList = 1;
	public static final int PhotoRequestType_Remove = 2;
	public static final int PhotoRequestType_SetMainPhoto = 3;
	public static final int PhotoRequestType_Cropper = 4;
	public static final int PhotoRequestType_GetCropData = 5;
	public static final int PhotoRequestType_SetHideOrShowPhoto = 6;

	/******
	 * public method
	 ******/
	public void getPhotoList(String userPKey) {
		ETKeyValuePairList params = new ETKeyValuePairList();
		params.add("userKey", userPKey);
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/Listing", params, PhotoRequestType_GetList);
	}

	public void removePhoto(String photoKey) {
		ETKeyValuePairList params = new ETKeyValuePairList();
		params.add("photoKey", photoKey);
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/Remove", params, PhotoRequestType_Remove);
	}

	public void setMainPhoto(String photoKey) {
		ETKeyValuePairList params = new ETKeyValuePairList();
		params.add("photoKey", photoKey);
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/SetMainPhoto", params, PhotoRequestType_SetMainPhoto);
	}
	
	/**
	 * The crop box and rotation are forwarded as strings without checks; the same crop_* key names
	 * come back from GetCropData.
	 */
	public void cropper(String photoKey, String cropX, String cropY, String cropW, String cropH, String dataRotate) {
		ETKeyValuePairList params = new ETKeyValuePairList();
		params.add("photoKey", photoKey);
		params.add("crop_x", cropX);
		params.add("crop_y", cropY);
		params.add("crop_w", cropW);
		params.add("crop_h", cropH);
		params.add("dataRotate", dataRotate);
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/Cropper", params, PhotoRequestType_Cropper);
	}
	
	public void getCropData(String photoKey) {
		ETKeyValuePairList params = new ETKeyValuePairList();
		params.add("photoKey", photoKey);
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/GetCropData", params, PhotoRequestType_GetCropData);
	}
	
	/**
	 * The flag is sent as a boxed Boolean under ShowToPublic; its success reply carries only the
	 * server's message.
	 */
	public void setHideOrShowPhoto(boolean showToPublic) {
		ETKeyValuePairList params = new ETKeyValuePairList();
		params.add("ShowToPublic", Boolean.valueOf(showToPublic));
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/Photo/SetHideOrShowPhoto", params, PhotoRequestType_SetHideOrShowPhoto);
	}

	/******
	 * ETConnectionListener
	 ******/
	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
		int connectionType = ((ETUrlConnection)connection).connectionType;
		JSONObject resultJson = null;
		JSONArray jsonList = null;
		String result = "";
		// This fallback text remains only when mContext is null and resultDict is absent; both the
		// string resource and a server message override it.
		String message = "連線失敗, 請稍後再試.";
		if (mContext != null) {
			message = mContext.getResources().getString(R.string.Connection_Fail_Message);
		}
		int redirectActionType = 0;
		int showPopUpType = 0;
		String crop_x = null;
		String crop_y = null;
		String crop_w = null;
		String crop_h = null;

		try {
			if(jsonObject.has("resultDict") == true) {
				resultJson = jsonObject.getJSONObject("resultDict");
				result = resultJson.optString("result", "");
				// From here on, message is the server's text (or "" if it sent none) for both the
				// success and error callbacks.
				message = resultJson.optString("message", "");
				redirectActionType = resultJson.optInt("redirectActionType", 0);
				showPopUpType = resultJson.optInt("showPopUpType", 0);
				
				// Only the exact string "1" counts as success. Any other value skips the switch
				// and ends at the error callback, carrying the redirect and pop-up codes read
				// above.
				if (result.equals("1") == true) {
					Photo photoItem = null;
					JSONObject photoDetail = null;
					switch (connectionType) {
					case PhotoRequestType_GetList:
						jsonList = resultJson.getJSONArray("photoDatas");
						ArrayList<Photo> photoData = new ArrayList<Photo>();
						
						for (int i = 0; i < jsonList.length(); i++) {
							photoDetail = jsonList.getJSONObject(i);
							photoItem = new Photo(photoDetail);
							// 如果圖片URL為空，則不加入List	
							if (photoItem.mPhotoURL != null && !photoItem.mPhotoURL.trim().isEmpty() ){
								photoData.add(photoItem);
							}
						}

						this.mDelegate.didPhotoRequest_GetListFinished(photoData);
						break;

					case PhotoRequestType_Remove:
						this.mDelegate.didPhotoRequest_RemoveFinished(message);
						break;

					case PhotoRequestType_SetMainPhoto:
						this.mDelegate.didPhotoRequest_SetMainPhotoFinished(message);
						break;
						
					case PhotoRequestType_Cropper:
						this.mDelegate.didPhotoRequest_CropperFinished(message);
						break;
						
					case PhotoRequestType_GetCropData:
						// getJSONObject throws when croppedPhotoData is missing, which routes the
						// reply to the error callback. Crop values missing inside it arrive as
						// null.
						JSONObject croppedPhotoData = resultJson.getJSONObject("croppedPhotoData");
						crop_x = croppedPhotoData.optString("crop_x", null);
						crop_y = croppedPhotoData.optString("crop_y", null);
						crop_w = croppedPhotoData.optString("crop_w", null);
						crop_h = croppedPhotoData.optString("crop_h", null);
						this.mDelegate.didPhotoRequest_GetCropDataFinished(crop_x, crop_y, crop_w, crop_h);
						break;
						
					case PhotoRequestType_SetHideOrShowPhoto:
						this.mDelegate.didPhotoRequest_SetHideOrShowPhotoFinished(message);
						break;

					default:
						break;
					}

					// Returning here keeps every success, including an unmatched type code, away
					// from the error callback.
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (this.mDelegate != null) {
			// Rejected replies and parse failures are reported as DataReturnZero, together with
			// the response code held on the connection.
			this.mDelegate.didPhotoRequest_Error(this, connectionType, message, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
		}
	}
	
	@Override
	public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
		final int connectionType = ((ETUrlConnection)connection).connectionType;
		String message =  "連線失敗, 請稍後再試.";
		if (mContext != null) {
			message = mContext.getResources().getString(R.string.Connection_Fail_Message);
		}

		if (this.mDelegate != null) {
			// Transport failures carry the connection layer's errorType and zero redirect and
			// pop-up codes, since no reply body was parsed.
			this.mDelegate.didPhotoRequest_Error(this, connectionType, message, 0, 0, errorType, connection.connectionResponseCode);
		}
	}

	/******
	 * delegate protocol
	 ******/
	public interface Delegate {
		public abstract void didPhotoRequest_GetListFinished(ArrayList<Photo> photoData);
		public abstract void didPhotoRequest_RemoveFinished(String message);
		public abstract void didPhotoRequest_SetMainPhotoFinished(String message);
		public abstract void didPhotoRequest_CropperFinished(String message);
		public abstract void didPhotoRequest_GetCropDataFinished(String crop_x, String crop_y, String crop_w, String crop_h);
		public abstract void didPhotoRequest_SetHideOrShowPhotoFinished(String message);
		
		/**
		 * Single error path for all six request types; connectionType tells which request failed.
		 */
		public abstract void didPhotoRequest_Error(
			PhotoRequest photoRequest,
			int connectionType,
			String message,
			int redirectActionType,
			int showPopUpType,
			ETConnection.ConnectionErrorType errorType,
			int responseCode
		);
	}
}
