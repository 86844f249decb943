/*
 * Holds one token's type, access token, refresh token and lifetime in seconds, plus the time it
 * was created, and tells whether it has expired. It is built from a JSON object or string and
 * written back as JSON through toMap, so a saved token round-trips with its original creation
 * time. The static methods keep that JSON in the AccessTokenPrefs preferences under
 * SavedAccessToken_ followed by a caller-chosen key.
 */
package com.galtetia.premium.framework.connection.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo
{
	public static final String TOKEN_PREFS_NAME = "AccessTokenPrefs";
	public static final String TOKEN_KEY = "SavedAccessToken_";
	
	public String mTokenType;
	public String mAccessToken;
	public String mRefreshToken;
	
	public String mAccessToken_expires;
	
	private Calendar mCreateDate;
	
	public void updateCreateDate() {
		mCreateDate = Calendar.getInstance();
	}
	
	public TokenInfo() {
		updateCreateDate();
	}
	
	public TokenInfo(JSONObject jObject) throws JSONException {
		this();
		setTokenInfo(jObject);
	}
	
	public TokenInfo(String tokenInfoStr) throws JSONException {
		this();
		setTokenInfo(tokenInfoStr);
	}
	
	public boolean isExpire() {
		return isExpire(0);
	}
	
	/**
	 * Expiry is the creation time plus expires_in seconds minus secondsInFuture, and the token
	 * counts as expired once that moment is before now. Created at 10:00 with expires_in 3600,
	 * isExpire(0) turns true after 11:00 and isExpire(600) after 10:50. A missing or non-numeric
	 * expires_in throws inside the try, and the method then returns true.
	 */
	public boolean isExpire(Integer secondsInFuture) {
		try {
			Calendar expire_date = Calendar.getInstance();
			Long currentInMillis = Calendar.getInstance().getTimeInMillis();
			expire_date.setTimeInMillis(mCreateDate.getTimeInMillis());
			expire_date.add(Calendar.SECOND, Integer.parseInt(mAccessToken_expires)-secondsInFuture);
			
			if (expire_date.getTimeInMillis() < currentInMillis) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			Log.e("TokenInfo", "Can't convert expire time:"+e);
			// Tokens are left out of the log
			Log.e("TokenInfo", "Current Info: expires_in="+mAccessToken_expires);
		}
		return true;
	}
	
	public String authorizationString() {
		return mTokenType+" "+mAccessToken;
	}
	
	public void setTokenInfo(String tokenInfo) throws JSONException {
		JSONObject jObject = new JSONObject(tokenInfo);
		setTokenInfo(jObject);
	}
	
	public void setTokenInfo(JSONObject jObject) throws JSONException {
		// A null object leaves every field as it was.
		if (jObject == null) {
			return;
		}
		mTokenType = jObject.optString("token_type", null);
		mAccessToken = jObject.optString("access_token", null);
		mRefreshToken = jObject.optString("refresh_token", null);
		mAccessToken_expires = jObject.optString("expires_in", null);
		
		// A reply without CreateDate, or with 0, is dated now; a stored token keeps the
		// millisecond value written by toMap. A non-numeric CreateDate throws
		// NumberFormatException.
		mCreateDate = Calendar.getInstance();
		if (!jObject.optString("CreateDate", "0").equals("0")) {
			mCreateDate.setTimeInMillis(Long.parseLong(jObject.optString("CreateDate", "0")));
		}
	}
	
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token_type", mTokenType);
		map.put("access_token", mAccessToken);
		map.put("refresh_token", mRefreshToken);
		map.put("expires_in", mAccessToken_expires);
		map.put("CreateDate", mCreateDate.getTimeInMillis()+"");
		return map;
	}
	
	public String toJSONString() {
		JSONObject jObject = new JSONObject(toMap());
		return jObject.toString();
	}
	
	
	/**
	 * Static function
	 */
	public static void ClearToken(Context inContext, String tokenKey) {
		SharedPreferences settings = inContext.getSharedPreferences(TOKEN_PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(TOKEN_KEY+tokenKey);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}
	
	public static void SaveToken(Context inContext, String tokenKey, TokenInfo tokenInfo) {
		SharedPreferences settings = inContext.getSharedPreferences(TOKEN_PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();		
		editor.putString(TOKEN_KEY+tokenKey, tokenInfo.toJSONString());
		editor.apply();
	}
	
	public static TokenInfo LoadToken(Context inContext, String tokenKey) {
		SharedPreferences settings = inContext.getSharedPreferences(TOKEN_PREFS_NAME, 0);
		TokenInfo tokenInfo;
		String tokenJSONString = settings.getString(TOKEN_KEY+tokenKey, "");
		try	{
			// When nothing is stored, the default empty string is not valid JSON, so the
			// constructor throws and null is returned, as for any other parse failure.
			tokenInfo = new TokenInfo(tokenJSONString);
		} catch(Exception e) {
			Log.e("MemberProfile", "LoadProfileError:"+e);
			tokenInfo = null;
		}
		return tokenInfo;
	}
}
