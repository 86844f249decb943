/*
 * Sends bookmark listing, add and remove requests to the server API and turns the replies into
 * delegate callbacks. Each public method posts form data through ConnectionBase, tagged with one
 * of the three request-type codes, and this object is the listener for the reply.
 * didConnectionFinished reads that code back from the connection to decide which callback to fire.
 * Listing results go to mDelegate, add and remove results go to mUpdateDelegate, and failures go
 * to whichever delegate is set, with mDelegate checked first.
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

public class BookMarkRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
	/**
	 * These codes are passed as the connection type when posting and come back on
	 * ETUrlConnection.connectionType, which is how a reply is matched to its request.
	 */
	public static final int BookMarkRequestType_GetList		= 1;
	public static final int BookMarkRequestType_Add	= 2;
	public static final int BookMarkRequestType_Remove = 3;

	/**
	 * Error callbacks go to mDelegate if it is set and to mUpdateDelegate only otherwise, so a
	 * request with both set reports every error to mDelegate.
	 */
	public Delegate mDelegate;
	public UpdateDelegate mUpdateDelegate;

	/**
	 * Used only to load the localized failure message; may be null, in which case the built-in
	 * text is kept.
	 */
	private Context mContext;

	//region Delegate
	public interface Delegate {
		void didBookMarkRequest_Error(BookMarkRequest request, int connectionType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int responseCode);
		void didBookMarkRequest_GetListFinished(BookMarkRequest request, ArrayList<Member> memberList,String firstShowTime, boolean isLastPage, String listingViewType);
	}

	public interface UpdateDelegate {
		void didBookMarkRequest_Error(BookMarkRequest request, int connectionType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int responseCode);
		void didBookMarkRequest_AddFinished(String message);
		void didBookMarkRequest_RemoveFinished(String message);
	}
	//endregion Delegate

	//region Constructor
	public BookMarkRequest(Context context) {
		mContext = context;
	}
	//endregion Constructor

	//region Public Methods
	public void getBookMarkList() {
		// Empty firstShowTime and page ask for the first page; later pages can pass back the
		// firstShowTime and page values from the previous result.
		getBookMarkList("","");
	}
	public void getBookMarkList(String firstShowTime, String page) {
		ETKeyValuePairList postData = new ETKeyValuePairList();
		postData.add("firstShowTime", firstShowTime);
		postData.add("page", page);
		String server_url = AppGlobal.Server_Api + "/api/BookMark/Listing";
		// Listing uses the NoRetry posting helper, while add and remove use postRequestWithAuth.
		postRequestWithAuthAndNoRetry(server_url, postData, BookMarkRequestType_GetList);
	}

	public void addBookMark (String randomKey) {
		ETKeyValuePairList postData = new ETKeyValuePairList();
		postData.add("randomKey", randomKey);
		String server_url = AppGlobal.Server_Api + "/api/BookMark/Add";
		postRequestWithAuth(server_url, postData, BookMarkRequestType_Add);
	}

	public void removeBookMark (String randomKey) {
		ETKeyValuePairList postData = new ETKeyValuePairList();
		postData.add("randomKey", randomKey);
		String server_url = AppGlobal.Server_Api + "/api/BookMark/Remove";
		postRequestWithAuth(server_url, postData, BookMarkRequestType_Remove);
	}
	//endregion Public Methods

	//region ETConnectionListener
	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
		// The cast assumes every connection reporting here is an ETUrlConnection; any other type
		// would throw ClassCastException.
		int connectionType = ((ETUrlConnection)connection).connectionType;
		String errorMessage = "連線失敗, 請稍後再試.";
		if (mContext != null) {
			errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
		}

		try {
			if (jsonObject.has("resultDict")) {
				jsonObject = jsonObject.getJSONObject("resultDict");
				String result = jsonObject.optString("result", "");
				String message = jsonObject.optString("message", "");
				// Once resultDict exists, the server's message replaces the default text, so
				// failures report that message and add/remove successes pass it on as their result
				// text.
				errorMessage = message;

				// Only the string "1" counts as success. Any other result, a missing resultDict,
				// or a JSONException falls through to the error callback with DataReturnZero.
				if (result.equals("1")) {
					switch (connectionType) {
						case BookMarkRequestType_GetList: {
							// getJSONArray throws if memberDatas is missing, so a successful reply
							// without it is reported as an error, not as an empty list.
							JSONArray memberJSONArray = jsonObject.getJSONArray("memberDatas");
							String firstShowTime = jsonObject.optString("firstShowTime", "");
							boolean isLastPage = jsonObject.optBoolean("lastPage", false);
							String listingViewType = jsonObject.optString("listingViewType", "");

							ArrayList<Member> memberList = new ArrayList<Member>();

							for (int i = 0; i < memberJSONArray.length(); i++) {
								JSONObject obj = memberJSONArray.getJSONObject(i);
								Member m = new Member(obj);
								// Members whose parsed name or age is null are dropped, so the
								// list can be shorter than memberDatas.
								if (m.mName != null && m.mAge != null) {
									memberList.add(m);
								}
							}

							if (mDelegate != null) {
								mDelegate.didBookMarkRequest_GetListFinished(this, memberList, firstShowTime, isLastPage,listingViewType);
							}

							break;
						}
						case BookMarkRequestType_Add:
							if (mUpdateDelegate != null) {
								mUpdateDelegate.didBookMarkRequest_AddFinished(errorMessage);
							}
							break;
						case BookMarkRequestType_Remove:
							if (mUpdateDelegate != null) {
								mUpdateDelegate.didBookMarkRequest_RemoveFinished(errorMessage);
							}
							break;
					}
					// Returning here keeps a successful reply out of the error path below,
					// including an unknown type code, which produces no callback at all.
					return;
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		if (mDelegate != null) {
			mDelegate.didBookMarkRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
		}
		else if (mUpdateDelegate != null) {
			mUpdateDelegate.didBookMarkRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
		}
	}

	@Override
	public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType connectionErrorType) {
		int connectionType = ((ETUrlConnection)connection).connectionType;

		String errorMessage = "連線失敗, 請稍後再試.";
		if (mContext != null) {
			errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
		}

		if (mDelegate != null) {
			mDelegate.didBookMarkRequest_Error(this, connectionType, errorMessage, connectionErrorType, connection.connectionResponseCode);
		}
		else if (mUpdateDelegate != null) {
			mUpdateDelegate.didBookMarkRequest_Error(this, connectionType, errorMessage, connectionErrorType, connection.connectionResponseCode);
		}
	}
	//endregion ETConnectionListener
}
