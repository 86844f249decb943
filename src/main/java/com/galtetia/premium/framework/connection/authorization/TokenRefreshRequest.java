/*
 * Posts the stored refresh token with grant_type refresh_token to
 * TokenHelper.AppRefreshTokenAPIPage and turns the outcome into a Delegate callback. A JSON reply
 * containing access_token yields a new TokenInfo via didTokenRefreshFinish. A reply containing
 * error, a reply with neither key, an exception while parsing, and a failed connection all yield
 * didTokenRefreshFail.
 */
package com.galtetia.premium.framework.connection.authorization;

import android.graphics.Bitmap;

import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import org.json.JSONObject;

public class TokenRefreshRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
	public interface Delegate {
		void didTokenRefreshFinish(TokenInfo tokenInfo);
		void didTokenRefreshFail(int errorCode);
	}
	
	public static final int TokenRefreshRequestType_RefreshToken = 0;
	/**
	 * Shares the value 0 with the request type above but is a separate code, passed only to
	 * didTokenRefreshFail.
	 */
	public static final int TokeRefreshRequestError_Error = 0;
	public static final int TokenRefreshRequestError_Invalid = 1;
	
	/**
	 * Must be set before any reply arrives, since every outcome calls it without a null check;
	 * TokenHelper sets it in its constructor.
	 */
	public Delegate mDelegate;
	
	public void doRefreshToken(TokenInfo tokenInfo) {
		ETKeyValuePairList requestData = new ETKeyValuePairList();
		requestData.add("refresh_token", tokenInfo.mRefreshToken);
		requestData.add("grant_type", "refresh_token");
		
		this.postRequest(
				TokenHelper.AppRefreshTokenAPIPage, 
				requestData, 
				TokenRefreshRequestType_RefreshToken);
	}
	
	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject jObject) {
		ETUrlConnection urlConnection = (ETUrlConnection)connection;
		// Replies of any other connection type are ignored and produce no callback.
		if (urlConnection.connectionType == TokenRefreshRequestType_RefreshToken) {
			try {
				// Get Access Token Response
				if (jObject.has("access_token")) {
					TokenInfo newInfo = new TokenInfo(jObject);
					mDelegate.didTokenRefreshFinish(newInfo);
					return;
				}
				else if (jObject.has("error")) {
					mDelegate.didTokenRefreshFail(TokenRefreshRequestError_Invalid);
					return;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			mDelegate.didTokenRefreshFail(TokeRefreshRequestError_Error);
		}
	}
	
	@Override
	public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {
		return;
	}
	
	@Override
	public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType connectionErrorType) {
		mDelegate.didTokenRefreshFail(TokeRefreshRequestError_Error);
	}
}
