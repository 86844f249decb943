/*
 * Represents one chat message, built from a server JSON object, from a locally stored JSON string,
 * or as a new local message that has not been sent yet. toMap and toJSONString write the fields
 * under the same keys the JSON constructor reads, so a message survives a round trip through local
 * storage. getMessageType and getDisplayDate derive display values from the stored fields.
 */
package com.galtetia.premium.content;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat {
	/**
	 * Stored as mAfterKey when a new local message has no preceding local key.
	 */
	public static final String No_After_Key = "-1";

	public String mPkey;
	public String mMessage;
	public int mSender;
	public String mDate;
	public Boolean mCanSent;
	public String mActionURL;
	public String mActionText;
	public String msgDateText;
	public String msgTimeText;
	public Boolean mIsHide;
	public Boolean mByUserBC;
	public Boolean mIsNonSentMessage;
	public String mLocalKey;
	public String mAfterKey;
	public String mDisplayDate;
	public String mUserPKey;
	public String type;

	/**
	 * Never written by toMap, so it always comes back false after a JSON round trip.
	 */
	public Boolean mSending;

	public static final String ChatMessageType_Text = "text";
	public static final String ChatMessageType_Image = "image";
	public static final String ChatMessageType_Sticker = "sticker";

	public static final int MESSAGE_TYPE_HIDDEN = 1;
	public static final int MESSAGE_TYPE_TEXT = 2;
	public static final int MESSAGE_TYPE_IMAGE = 3;
	public static final int MESSAGE_TYPE_STICKER = 4;

	public Chat() {
	}

	public Chat(String jsonString) throws JSONException {
		this(new JSONObject(jsonString));
	}

	public Chat(JSONObject jsonObject ) throws JSONException {
		if (jsonObject == null) {
			return;
		}

		mPkey = jsonObject.optString("pkey", null);
		mMessage = jsonObject.optString("message", null);
		// Missing fields default to sender 1, false for booleans and null for strings.
		mSender = jsonObject.optInt("sender", 1);
		mDate = jsonObject.optString("date", null);
		mCanSent = jsonObject.optBoolean("canSent", false);
		mActionURL = jsonObject.optString("actionURL", null);
		mActionText = jsonObject.optString("actionText", null);
		msgDateText = jsonObject.optString("dateText", null);
		msgTimeText = jsonObject.optString("timeText", null);
		mIsHide = jsonObject.optBoolean("isHide", false);
		mByUserBC = jsonObject.optBoolean("byUserBC", false);
		// These three keys carry local-only state and are the same names toMap writes, so they are
		// restored only from locally stored JSON.
		mIsNonSentMessage = jsonObject.optBoolean("mIsNonSentMessage", false);
		mLocalKey = jsonObject.optString("mLocalKey", null);
		mAfterKey = jsonObject.optString("mAfterKey", null);
		mDisplayDate = jsonObject.optString("displayDate", null);

		type = jsonObject.optString("type", null);

		// The sending flag is not persisted, so every parsed message starts as not sending.
		mSending = false;
	}

	public Chat(String message, String afterLocalKey) {
		mPkey = "";
		mMessage = message;
		mSender = 1;
		// mDate uses a readable pattern, while mLocalKey below uses the same time with no
		// separators, to millisecond precision.
		mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		mCanSent = true;
		mActionURL = "";
		mActionText = "";
		msgDateText = "Non-Used";
		msgTimeText = "Non-Used";
		mIsHide = false;
		mByUserBC = false;
		mIsNonSentMessage = true;
		mLocalKey = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		// A null previous key becomes No_After_Key, so mAfterKey is never null for a local
		// message.
		mAfterKey = (afterLocalKey != null ? afterLocalKey : No_After_Key);
		mDisplayDate = "";
		mSending = false;
		type = "";
	}


	public Map<String, Object> toMap(){
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("pkey", mPkey);
		map.put("message", mMessage);
		map.put("sender", mSender);
		map.put("date", mDate);
		map.put("canSent", mCanSent);
		map.put("actionURL", mActionURL);
		map.put("actionText", mActionText);
		map.put("dateText", msgDateText);
		map.put("timeText", msgTimeText);
		map.put("isHide", mIsHide);
		map.put("byUserBC", mByUserBC);
		map.put("mIsNonSentMessage", mIsNonSentMessage);
		map.put("mLocalKey", mLocalKey);
		map.put("mAfterKey", mAfterKey);
		map.put("displayDate", mDisplayDate);
		map.put("type", type);

		return map;
	}

	public String toJSONString() {
		JSONObject jsonObject = new JSONObject(this.toMap());
		return jsonObject.toString();
	}

	public String getDisplayDate() {
		// Falls back from mDisplayDate to mDate, then to "", so the result is never null.
		if (TextUtils.isEmpty(mDisplayDate)) {
			if (TextUtils.isEmpty(mDate)) {
				return "";
			}
			return mDate;
		}
		return mDisplayDate;
	}

	public int getMessageType(){
		// Hidden messages are reported as hidden only when sender is not 1; a hidden message with
		// sender 1 is still classified by its type.
		if (mIsHide && mSender != 1) {
			return MESSAGE_TYPE_HIDDEN;
		}

		if (!TextUtils.isEmpty(type)) {
			if (type.equalsIgnoreCase(ChatMessageType_Image)) {
				return MESSAGE_TYPE_IMAGE;
			} else if (type.equalsIgnoreCase(ChatMessageType_Text)) {
				return MESSAGE_TYPE_TEXT;
			} else if (type.equalsIgnoreCase(ChatMessageType_Sticker)) {
				return MESSAGE_TYPE_STICKER;
			}
		}

		// An empty type or a type other than text, image or sticker (compared case-insensitively)
		// gives 0.
		return 0;
	}
}
