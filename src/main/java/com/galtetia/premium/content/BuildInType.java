/*
 * Holds the server-supplied app configuration: field-selection options, timer intervals, send
 * limits, retry settings, notification prompts, e-mail FAQ and contact addresses, and a preload
 * page. The JSON constructor fills a key/value list for each section, and toMap and toJSONString
 * write them back in the same shape. Each section arrives as a JSON object encoded inside a
 * string, which the constructor parses a second time. The class also defines the key names used to
 * look values up in those lists, plus the popup and redirect codes.
 */
package com.galtetia.premium.content;

import com.galtetia.premium.framework.connection.ETKeyValuePairList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildInType {

	/// 欄位篩選
	public ETKeyValuePairList mFieldSelection = new ETKeyValuePairList();
	/**
	 * Like the lists below, this is filled only by the JSON constructor and stays empty when the
	 * no-argument constructor is used.
	 */
	public ETKeyValuePairList mTimerInterval = new ETKeyValuePairList();
	public ETKeyValuePairList mSendYesNoConfig = new ETKeyValuePairList();
	public ETKeyValuePairList mRetryData = new ETKeyValuePairList();
	public ETKeyValuePairList mNotificationAlert = new ETKeyValuePairList();
	public ETKeyValuePairList mEmailConfirmFAQ = new ETKeyValuePairList();
	public ETKeyValuePairList mContactEmails = new ETKeyValuePairList();
	/**
	 * Empty until set by the JSON constructor, which stores an empty string when the key is
	 * absent.
	 */
	public String mPreloadPage = "";

	/// 頁面計時器間隔 Key
	public static final String  TimerInterval_ChatPage						="chatPage";
	public static final String  TimerInterval_ChatMemberListing			="listingPage";
	public static final String  TimerInterval_OtherPage					="otherPage";
	public static final String  TimerInterval_RefreshListingData 			= "refreshListingData";
	public static final String  TimerInterval_RefreshListingDataManually	= "refreshListingDataManually";
	public static final String  TimerInterval_UpdateLoginDetails 			= "updateLoginDetails";

	///發送訊息限制
	public static final String  YesNo_SendInterval ="yesNoSendInterval";
	public static final String  YesNo_MaxInQueue 	="yesNoMaxInQueue";

	///重試某一種 request
	public static final String  Retry_MaxRetryCount 								="maxRetryCount";
	public static final String  Retry_GetDataFailRetryInterval 					="getDataFailRetryInterval";
	public static final String  Retry_RetryGetDataFailRetryInterval 				="retryGetDataFailRetryInterval";

	///錯誤聯絡用的信箱
	public static final String Email_Admin 	= "admin";
	public static final String Email_Marketing = "marketing";
	public static final String Email_Support 	= "support";

	///通知提醒設置
	public static final String NotificationAlert_PromptInterval = "promptInterval";
	public static final String NotificationAlert_MaxPromptNum = "maxPromptNum";

	///email註冊信FAQ
	public static final String EmailConfirmFAQQuestion="question";
	public static final String EmailConfirmFAQQuestionKey="questionKey";



	public static final int POPUP_NONE  								= 0;
	public static final int POPUP_FREE_CHAT_MSG_REMINDER 				= 1;	///免費信,且尚未閱讀

	public static final int POPUP_PENDING_CHAT_MSG_REMINDER 			= 2;	///自動發送信件提醒

	public static final int POPUP_UPLOAD_PHOTO_REMINDER 				= 3;	///上傳頭像提醒

	public static final int POPUP_FILLIN_PROFILE_REMINDER 			= 4;	///填寫基本資料提醒

	public static final int POPUP_EMAIL_CONFIRMATION_REMINDER 		= 5;	///email驗證提醒

	public static final int POPUP_USERBCCHAT					= 6;		///會員回信需付費

	public static final int POPUP_CHAT_RECOMMEND_BOX		= 7;		///檢視聊天,並顯示推薦框框

	public static final int POPUP_FILLIN_LANGUAGE		= 8;				///填寫選填的語言能力資料,有做智能燈箱

	public static final int POPUP_FULLPHOTO_VIEW	    = 9;				///全照片上傳燈箱


	public static final int REDIRECT_NONE									=0;

	public static final int REDIRECT_PAYMENT								=1;			///至付款頁

	public static final int REDIRECT_CHAT									=2;			///至聊天頁

	/**
	 * Leaves every list empty and mPreloadPage as "", for when no configuration is available.
	 */
	public BuildInType () {

	}

	public BuildInType(JSONObject jsonObject) throws JSONException {
		// A null object gives the same empty state as the no-argument constructor.
		if (jsonObject == null) {
			return;
		}

		{
			// Unlike the sections below, this parse is not guarded, so a missing fieldSelection
			// (optString gives "") or an unparsable one makes the whole constructor throw
			// JSONException.
			JSONObject obj = new JSONObject(jsonObject.optString("fieldSelection"));
			Iterator<String> nextKeys = obj.keys();

			// Each key of fieldSelection becomes one nested list, for example
			// {"a":"{\"1\":\"x\"}"} becomes a entry holding the pair 1 to x.
			while (true) {
				if (!nextKeys.hasNext()) break;  // 当没有子元素时，退出循环
				String key = nextKeys.next();  // 获取key
				try {
					// A value that does not parse as an object skips only that key, because the
					// catch is inside the loop.
					JSONObject jsonObject2 = new JSONObject(obj.optString(key));
					ETKeyValuePairList list = new ETKeyValuePairList();

					// names() gives the keys as a JSONArray and each value is read with getString,
					// so every entry in the list is a string pair.
					for (int i = 0; i < jsonObject2.length(); i++) {
						list.add(jsonObject2.names().get(i).toString(), jsonObject2.getString(jsonObject2.names().get(i).toString()));
					}

					// The nested list is stored as the value, so mFieldSelection holds lists, not
					// strings like the other sections.
					mFieldSelection.add(key, list);
				} catch (JSONException e) {
					//  ignore
				}
			}
		}

		try {
			// An absent or empty section is skipped. If parsing fails partway, the pairs already
			// added stay in the list because the exception is swallowed.
			if (!jsonObject.optString("timerInterval").isEmpty()) {
				JSONObject jsonObject2 = new JSONObject(jsonObject.optString("timerInterval"));
				// Same copy loop as the other flat sections: every top-level key of the section
				// becomes one string pair.
				for (int i = 0; i < jsonObject2.length(); i++) {
					mTimerInterval.add(jsonObject2.names().get(i).toString(), jsonObject2.getString(jsonObject2.names().get(i).toString()));
				}
			}
		} catch (JSONException e) {
			//ignore
		}

		try {
			if (!jsonObject.optString("sendYesNoConfig").isEmpty()) {
				JSONObject jsonObject2 = new JSONObject(jsonObject.optString("sendYesNoConfig"));

				for (int i = 0; i < jsonObject2.length(); i++) {
					mSendYesNoConfig.add(jsonObject2.names().get(i).toString(), jsonObject2.getString(jsonObject2.names().get(i).toString()));
				}
			}
		} catch (JSONException e) {
			//ignore
		}

		try {
			if (!jsonObject.optString("retryData").isEmpty()) {
				JSONObject jsonObject2 = new JSONObject(jsonObject.optString("retryData"));
				for (int i = 0; i < jsonObject2.length(); i++) {
					mRetryData.add(jsonObject2.names().get(i).toString(), jsonObject2.getString(jsonObject2.names().get(i).toString()));
				}
			}
		} catch (JSONException e) {
			//ignore
		}

		try {
			if (!jsonObject.optString("notificationAlert").isEmpty()) {
				JSONObject jsonObject2 = new JSONObject(jsonObject.optString("notificationAlert"));
				for (int i = 0; i < jsonObject2.length(); i++) {
					mNotificationAlert.add(jsonObject2.names().get(i).toString(), jsonObject2.getString(jsonObject2.names().get(i).toString()));
				}
			}
		} catch (JSONException e) {
			//ignore
		}

		try {
			if (!jsonObject.optString("emailConfirmFAQ").isEmpty()) {
				JSONObject jsonObject2 = new JSONObject(jsonObject.optString("emailConfirmFAQ"));
				for (int i = 0; i < jsonObject2.length(); i++) {
					mEmailConfirmFAQ.add(jsonObject2.names().get(i).toString(), jsonObject2.getString(jsonObject2.names().get(i).toString()));
				}
			}
		} catch (JSONException e) {
			//ignore
		}

		try {
			if (!jsonObject.optString("contactEmails").isEmpty()) {
				JSONObject jsonObject2 = new JSONObject(jsonObject.optString("contactEmails"));
				for (int i = 0; i < jsonObject2.length(); i++) {
					mContactEmails.add(jsonObject2.names().get(i).toString(), jsonObject2.getString(jsonObject2.names().get(i).toString()));
				}
			}
		} catch (JSONException e) {
			//ignore
		}

		// optString without a default gives "" when preloadPage is absent.
		mPreloadPage = jsonObject.optString("preloadPage");
	}

	/**
	 * Each section is stored as its own JSON string, matching the string-encoded form that the
	 * JSON constructor parses, so the output can be fed back in.
	 */
	public Map<String,String> toMap() {
		Map<String,String> map = new HashMap<>();

		map.put("fieldSelection", mFieldSelection.toJSONString());
		map.put("timerInterval", mTimerInterval.toJSONString());
		map.put("sendYesNoConfig", mSendYesNoConfig.toJSONString());
		map.put("retryData", mRetryData.toJSONString());
		map.put("notificationAlert", mNotificationAlert.toJSONString());
		map.put("emailConfirmFAQ", mEmailConfirmFAQ.toJSONString());
		map.put("contactEmails", mContactEmails.toJSONString());
		map.put("preloadPage", mPreloadPage);

		return map;
	}

	public String toJSONString() {
		// Section values are strings in the map, so they appear as escaped JSON strings inside the
		// outer object, not as nested objects.
		JSONObject jsonObject = new JSONObject(this.toMap());
		return jsonObject.toString();
	}
}
