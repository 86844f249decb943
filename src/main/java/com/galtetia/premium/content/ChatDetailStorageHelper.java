/*
 * Keeps unsent chat messages in private shared preferences, one string per signed-in member and
 * chat partner. Each string is the messages' JSON joined with "##"; add and remove read the whole
 * list, change it, and write it back with apply.
 */
package com.galtetia.premium.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galtetia.premium.content.global.AppGlobal;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class ChatDetailStorageHelper {
	public static void addChatDetail(Context context, String userPKey, Chat chat) {
		// The key combines the current member's pkey with the partner's, so this needs
		// AppGlobal.mMember() to be set; only getChatsDetail checks for null.
		String key = "AppChatDetail_" + AppGlobal.mMember().mPkey + "_" + userPKey;
		ArrayList<String> chatJSONStringArray = getSharedPreferencesChatDetail(context, key);

		chatJSONStringArray.add(chat.toJSONString().replace("#", "\\u0023"));

		SharedPreferences sharedPref = context.getSharedPreferences("2Date", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.putString(key, TextUtils.join("##", chatJSONStringArray));
		editor.apply();
	}

	public static void removeChatDetail(Context context, String userPKey, Chat chat) {
		if (chat == null) {
			return;
		}

		String key = "AppChatDetail_" + AppGlobal.mMember().mPkey + "_" + userPKey;
		ArrayList<String> chatJSONStringArray = getSharedPreferencesChatDetail(context, key);

		// The local key is escaped the same way as stored records so the substring search matches
		// the stored form.
		String localKey = ("mLocalKey\":\"" + chat.mLocalKey).replace("#", "\\u0023") ;

		for (int i = 0 ; i < chatJSONStringArray.size(); i++) {
			if (chatJSONStringArray.get(i).contains(localKey)) {
				// Only the first matching record is removed, and the loop stops right away, so
				// removing while indexing is not a problem.
				chatJSONStringArray.remove(i);
				break;
			}
		}

		SharedPreferences sharedPref = context.getSharedPreferences("2Date", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.putString(key, TextUtils.join("##", chatJSONStringArray));
		editor.apply();
	}

	public static ArrayList<Chat> getChatsDetail(Context context, String userPKey) {
		// With no signed-in member, the result is an empty list and preferences are never read.
		if(AppGlobal.mMember() == null){
			return new ArrayList<Chat>();
		}
		String key = "AppChatDetail_" + AppGlobal.mMember().mPkey + "_" + userPKey;
		ArrayList<String> chatJSONStringArray= getSharedPreferencesChatDetail(context, key);

		ArrayList<Chat> chats = new ArrayList<>();
		for (String chatJSONString : chatJSONStringArray) {
			try {
				chats.add(new Chat(chatJSONString));
			} catch (JSONException e) {
				// do nothing
			}
		}

		return chats;
	}

	public static ArrayList<String> getSharedPreferencesChatDetail(Context context, String key) {
		SharedPreferences sharedPref = context.getSharedPreferences("2Date", Context.MODE_PRIVATE);
		String chatJSONStrings= sharedPref.getString(key,"");

		// An empty or missing value splits into one empty entry; getChatsDetail skips it because
		// parsing it throws JSONException.
		return new ArrayList<String>(Arrays.asList(chatJSONStrings.split("##")));
	}

	public static void removeAllChatDetailWithKey(Context context, String userPKey) {
		String key = "AppChatDetail_" + AppGlobal.mMember().mPkey + "_" + userPKey;

		SharedPreferences sharedPref = context.getSharedPreferences("2Date", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.remove(key);
		editor.apply();
	}
}
