/*
 * Holds the current access token in a static field and decides, for each outgoing connection,
 * whether it may be sent now. checkTokenAndPostRequest wraps the request and connection in a
 * RequestData, then cancels it, queues it while a refresh runs, or starts it on a new thread.
 * TokenRefreshRequest reports back through the Delegate callbacks, which save the new token and
 * replay the queue, retry, or cancel every queued request. mIsRefreshing keeps
 * refreshSelectedTokenInfo from starting a second refresh. init must supply a Context before a
 * refresh result arrives, since the callbacks save or clear the token with it.
 */
package com.galtetia.premium.framework.connection.authorization;

import android.content.Context;

import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ConnectionThread;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import java.util.ArrayList;

public class TokenHelper implements TokenRefreshRequest.Delegate
{
	/**
	 * Plain errors are counted, and the fifth in a row ends the refresh, so one first attempt plus
	 * at most four retries are made.
	 */
	static final private int REFRESH_RETRY_COUNT = 5;
	
	static public TokenHelper SharedTokenHelper;
	
	static public String AppRefreshTokenAPIPage = "";
	
	private ArrayList<RequestData> mRequestQueue = new ArrayList<TokenHelper.RequestData>();
	private TokenRefreshRequest mTrRequest = new TokenRefreshRequest();
	private Context mContext;
	
	private int mRetryCount;
	private boolean mIsRefreshing;
	
	public static TokenHelper sharedHelper() {
		if (SharedTokenHelper == null) {
			SharedTokenHelper = new TokenHelper();
		}
		return SharedTokenHelper;
	}
	
	public TokenHelper() {
		mTrRequest.mDelegate = this;
		mRequestQueue = new ArrayList<TokenHelper.RequestData>();
	}
	
	public void init(Context context, String apiPage) {
		mContext = context.getApplicationContext();
		AppRefreshTokenAPIPage = apiPage;
	}
	
	public void checkTokenAndPostRequest(ConnectionBase requestObject, ETConnection connection) {
		RequestData data = new RequestData(requestObject, connection);
		if (Selected_TokenInfo == null) {
			data.cancelRequest(ETConnection.ConnectionErrorType.TokenMissing);
		}
		else if (Selected_TokenInfo.isExpire()) {
			// With the token already expired the request is not started; it waits in the queue
			// until didTokenRefreshFinish starts it or didTokenRefreshFail cancels it.
			refreshSelectedTokenInfo();	
			synchronized(mRequestQueue) {
				mRequestQueue.add(data);
			}
		}
		else if (Selected_TokenInfo.isExpire(3600)) {
			// isExpire(3600) is true when the token expires within the next hour: with expires_in
			// 7200 and a token 70 minutes old, expiry minus 3600 s lies 10 minutes in the past.
			// The refresh then runs while this request is still sent with the current token.
			refreshSelectedTokenInfo();	
			data.startRequest();
		}
		else {
			data.startRequest();
		}
	}
	
	public void refreshSelectedTokenInfo() {
		// A second call during a refresh starts nothing; the retry counter is reset only here,
		// when a new refresh begins.
		if (mIsRefreshing) {
			return;
		}
		mRetryCount = 0;
		mIsRefreshing = true;
		mTrRequest.doRefreshToken(Selected_TokenInfo);
	}
	
	@Override
	public void didTokenRefreshFinish(TokenInfo tokenInfo) {
		Selected_TokenInfo = tokenInfo;
		SaveSelectedToken(mContext);
		
		synchronized(mRequestQueue) {
			for (RequestData data : mRequestQueue) {
				data.startRequest();
			}
			mRequestQueue.clear();
		}
		
		mIsRefreshing = false;
	}

	@Override
	public void didTokenRefreshFail(int errorCode) {
		// A missing token, or a refresh token of N/A in any letter case, is not retried: the
		// counter jumps straight to the limit.
		if (Selected_TokenInfo == null || Selected_TokenInfo.mRefreshToken.equalsIgnoreCase("N/A")) {
			mRetryCount = REFRESH_RETRY_COUNT;
		}
		else if (errorCode == TokenRefreshRequest.TokenRefreshRequestError_Invalid) {
			ClearSavedToken(mContext);
			mRetryCount = REFRESH_RETRY_COUNT;
		}
		else {
			++mRetryCount;	
		}
		
		if (mRetryCount >= REFRESH_RETRY_COUNT) {
			synchronized(mRequestQueue) {
				for (RequestData data : mRequestQueue) {
					data.cancelRequest(ETConnection.ConnectionErrorType.TokenRefreshError);
				}
				mRequestQueue.clear();
			}
			mIsRefreshing = false;
		}
		else {
			// Refresh again
			mTrRequest.doRefreshToken(Selected_TokenInfo);
		}
	}
	
	class RequestData {
		private ConnectionBase mRequest;
		private ETConnection mConnection;
		
		public RequestData(ConnectionBase requestObject, ETConnection connection) {
			mRequest = requestObject;
			mConnection = connection;
		}
		
		public void startRequest() {
			ConnectionThread.runConnectionInNewThread(mRequest, mConnection);
		}
		
		/**
		 * Finishes the connection with the given error type set instead of sending it; the
		 * connection must be an ETUrlConnection or the cast throws.
		 */
		public void cancelRequest(ETConnection.ConnectionErrorType errorType) {
			((ETUrlConnection)mConnection).connectionErrorType = errorType;
			((ETUrlConnection)mConnection).didMessageFinished();
		}
	}
	
	/**
	 *
	 * Static Functions
	 * 
	 */
	private static final String SAVE_TOKEN_KEY = "Default";
	// Last Selected Token Info
	public static TokenInfo Selected_TokenInfo;
	
	public static void SaveSelectedToken(Context context) {
		if (Selected_TokenInfo != null) {
			TokenInfo.SaveToken(context, SAVE_TOKEN_KEY, Selected_TokenInfo);
		}
	}
	
	public static void LoadSelectedToken(Context context) {
		Selected_TokenInfo = TokenInfo.LoadToken(context, SAVE_TOKEN_KEY);
	}
	
	public static void ClearSavedToken(Context context) {
		Selected_TokenInfo = null;
		TokenInfo.ClearToken(context, SAVE_TOKEN_KEY);
	}
}
