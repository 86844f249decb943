package com.galtetia.premium.framework.connection;

import android.graphics.Bitmap;

import com.galtetia.premium.content.BuildInType;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every request class. A subclass posts with one of the three post methods and gets the
 * reply back through the listener methods, with ETUrlConnection.connectionType set to the type
 * it posted with.
 */
public class ConnectionBase implements ETConnection.ETConnectionListener {
    protected ConnectionBaseDelegate mConnectionDelegate;

    public ConnectionBase() {
    }

    public ConnectionBase(ConnectionBaseDelegate delegate) {
        mConnectionDelegate = delegate;
    }

    private ETUrlConnection newConnection(String url, ETKeyValuePairList params, int connectionType, boolean withAuth) {
        ETUrlConnection connection = new ETUrlConnection(this);
        connection.url = url;
        connection.keyPairValues = params;
        connection.connectionType = connectionType;
        connection.withAuth = withAuth;
        return connection;
    }

    /**
     * Without a token.
     */
    public void postRequest(String url, ETKeyValuePairList params, int connectionType) {
        ConnectionThread.runConnectionInNewThread(this, newConnection(url, params, connectionType, false));
    }

    /**
     * With the selected token; a failed transport is sent again as the server's retry settings say.
     */
    public void postRequestWithAuth(String url, ETKeyValuePairList params, int connectionType) {
        ETUrlConnection connection = newConnection(url, params, connectionType, true);
        connection.maxRetryCount = AppGlobal.getRetryGetDataConfig(BuildInType.Retry_MaxRetryCount, 2);
        TokenHelper.sharedHelper().checkTokenAndPostRequest(this, connection);
    }

    public void postRequestWithAuthAndNoRetry(String url, ETKeyValuePairList params, int connectionType) {
        TokenHelper.sharedHelper().checkTokenAndPostRequest(this, newConnection(url, params, connectionType, true));
    }

    /**
     * Seconds from the retry settings: the first wait, then the wait between later tries.
     */
    static long retryIntervalMillis(int retryCount) {
        if (retryCount == 0) {
            return AppGlobal.getRetryGetDataConfig(BuildInType.Retry_GetDataFailRetryInterval, 1) * 1000L;
        }
        return AppGlobal.getRetryGetDataConfig(BuildInType.Retry_RetryGetDataFailRetryInterval, 2) * 1000L;
    }

    /**
     * The app and device headers that every API post carries, for the web pages as well.
     */
    public static Map<String, String> mapForWebView() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("OSType", "Android");
        if (ETUrlConnection.sAppVersion != null) {
            map.put("AppVersion", ETUrlConnection.sAppVersion);
            map.put("AppBuildVersion", String.valueOf(ETUrlConnection.sAppBuildVersion));
        }
        if (ETUrlConnection.sAppPackageName != null) {
            map.put("AppBundle", ETUrlConnection.sAppPackageName);
        }
        if (ETUrlConnection.sDeviceVendorID != null) {
            map.put("VendorID", ETUrlConnection.sDeviceVendorID);
        }
        if (ETUrlConnection.sDeviceOSVersion != null) {
            map.put("OSVersion", ETUrlConnection.sDeviceOSVersion);
        }
        if (ETUrlConnection.sDeviceMedel != null) {
            map.put("DeviceModel", ETUrlConnection.sDeviceMedel);
        }
        return map;
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
    }

    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
    }
}
