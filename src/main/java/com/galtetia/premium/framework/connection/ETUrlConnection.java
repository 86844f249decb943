/*
 * Runs one request on a worker thread and reports back on the main thread. run clears the previous
 * outcome and checks connectivity. exchange builds the headers and body, posts them, and sorts the
 * reply into a JSON object or a ConnectionErrorType. didMessageFinished then calls the listener or
 * resends the same object. The static app and device fields, set elsewhere, feed the headers
 * through ConnectionBase.mapForWebView. Because a resend reuses this object, its fields carry over
 * between attempts.
 */
package com.galtetia.premium.framework.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.galtetia.premium.framework.connection.authorization.TokenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * An HTTP POST of keyPairValues to url: a form post, or multipart/form-data when a value is a
 * File or a Bitmap. A JSON object reply reaches the listener's didConnectionFinished whatever its
 * status (connectionResponseCode holds it); anything else fails with a ConnectionErrorType. The
 * listener is called on the main thread.
 */
public class ETUrlConnection extends ETConnection {
    /**
     * Milliseconds, so 15 s to connect and 30 s for each read; running out of either becomes a
     * SocketTimeoutException and so TimeOut.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Shared by every request; mapForWebView leaves out any that are null, and sends
     * sAppBuildVersion only when sAppVersion is set.
     */
    public static String sAppVersion;
    public static int sAppBuildVersion;
    public static String sAppPackageName;
    public static String sDeviceVendorID;
    public static String sDeviceOSVersion;
    public static String sDeviceMedel;
    public static String sAndroidID;
    /**
     * When null, the connectivity check in run is skipped and the post is always tried.
     */
    public static Context sContext;

    public int connectionType;
    public ConnectionErrorType connectionErrorType;
    public ETKeyValuePairList keyPairValues;
    public String url;
    public boolean withAuth;
    /**
     * Filled from the selected token by ConnectionThread only when withAuth is set; null sends no
     * Authorization header.
     */
    public String authorization;
    /**
     * Stays 0 for posts made without retry; retryCount counts the resends already made and
     * survives each run.
     */
    public int maxRetryCount;
    public int retryCount;

    private ETConnectionListener mListener;
    private JSONObject mJSONObject;
    /**
     * Never reset in run, so each connection object refreshes its token at most once.
     */
    private boolean mTokenRefreshed;

    public ETUrlConnection(ETConnectionListener listener) {
        mListener = listener;
    }

    /**
     * The exchange itself, run on a worker thread by ConnectionThread.
     */
    void run() {
        // A retry runs this same object again, so the last attempt's error, status and reply must
        // not leak into this one.
        connectionErrorType = null;
        connectionResponseCode = 0;
        mJSONObject = null;
        if (sContext != null && !Connectivity.isNetworkConnected(sContext)) {
            connectionErrorType = ConnectionErrorType.NoNetwork;
        } else {
            try {
                exchange();
            } catch (SocketTimeoutException e) {
                connectionErrorType = ConnectionErrorType.TimeOut;
            } catch (ConnectException | UnknownHostException e) {
                connectionErrorType = ConnectionErrorType.NoNetwork;
            } catch (IOException e) {
                connectionErrorType = ConnectionErrorType.ErrorResponse;
            }
        }
        // Every outcome, failures included, reaches didMessageFinished on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                didMessageFinished();
            }
        });
    }

    private void exchange() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        for (Map.Entry<String, String> header : ConnectionBase.mapForWebView().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        byte[] body;
        if (hasUpload()) {
            // A fresh boundary from the clock for each attempt.
            String boundary = "----ETBoundary" + System.currentTimeMillis();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            body = multipartBody(boundary);
        } else {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            body = formBody().getBytes("UTF-8");
        }
        // The length is the exact byte count, so the body streams without chunked encoding.
        connection.setFixedLengthStreamingMode(body.length);
        String text;
        try {
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            connectionResponseCode = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which may be null; that gives
            // an empty text.
            InputStream in = connectionResponseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            text = in == null ? "" : new String(readAll(in), "UTF-8").trim();
        } finally {
            connection.disconnect();
        }
        // A 401 is never parsed. Any other status with a JSON object body succeeds, even a 500.
        // Otherwise a 2xx such as 200 with "OK" gives JSONParseError, and 404 with HTML or any 401
        // gives ErrorResponse.
        try {
            if (connectionResponseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                mJSONObject = new JSONObject(text);
                return;
            }
        } catch (JSONException e) {
            // handled below
        }
        boolean success = connectionResponseCode >= 200 && connectionResponseCode < 300;
        connectionErrorType = success ? ConnectionErrorType.JSONParseError : ConnectionErrorType.ErrorResponse;
    }

    private boolean hasUpload() {
        if (keyPairValues != null) {
            for (ETKeyValuePair pair : keyPairValues) {
                // One File or Bitmap anywhere in the list switches the whole post to multipart.
                if (pair.value instanceof File || pair.value instanceof Bitmap) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(Object value) {
        // A nested list is sent as its JSON text; anything else is sent through String.valueOf.
        return value instanceof ETKeyValuePairList ? ((ETKeyValuePairList) value).toJSONString() : String.valueOf(value);
    }

    private String formBody() throws IOException {
        StringBuilder builder = new StringBuilder();
        if (keyPairValues != null) {
            for (ETKeyValuePair pair : keyPairValues) {
                // Null values are skipped, so a=x y, b=null, c=5 gives "a=x+y&c=5".
                if (pair.value == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(pair.key, "UTF-8")).append('=').append(URLEncoder.encode(text(pair.value), "UTF-8"));
            }
        }
        return builder.toString();
    }

    private byte[] multipartBody(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reached only when hasUpload found a value, so keyPairValues is not null here.
        for (ETKeyValuePair pair : keyPairValues) {
            if (pair.value == null) {
                continue;
            }
            out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            if (pair.value instanceof File || pair.value instanceof Bitmap) {
                byte[] data;
                String fileName;
                if (pair.value instanceof File) {
                    fileName = ((File) pair.value).getName();
                    FileInputStream in = new FileInputStream((File) pair.value);
                    data = readAll(in);
                } else {
                    // A Bitmap is compressed to JPEG at quality 90 and named after its key, e.g.
                    // key photo gives photo.jpg.
                    fileName = pair.key + ".jpg";
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    ((Bitmap) pair.value).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                    data = jpeg.toByteArray();
                }
                out.write(("Content-Disposition: form-data; name=\"" + pair.key + "\"; filename=\"" + fileName + "\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                out.write(data);
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + pair.key + "\"\r\n\r\n" + text(pair.value)).getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary carries the trailing "--" that ends the body.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Completes the connection on the main thread. A 401 on an authorized post refreshes the token
     * once and sends again; a transport or server failure is sent again while retries remain.
     */
    public void didMessageFinished() {
        // With no listener, the outcome is dropped.
        if (mListener == null) {
            return;
        }
        if (connectionErrorType == null) {
            mListener.didConnectionFinished(this, mJSONObject);
            return;
        }
        // Token refresh and retry happen only for authorized posts made through a ConnectionBase;
        // all others fail at once.
        if (mListener instanceof ConnectionBase && withAuth) {
            final ConnectionBase request = (ConnectionBase) mListener;
            // A second 401 falls through. Because 401 is neither 0 nor 500 or above, it is not
            // retried, so it fails.
            if (connectionResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED && !mTokenRefreshed && TokenHelper.Selected_TokenInfo != null) {
                mTokenRefreshed = true;
                // The stored expiry is zeroed before the same connection goes back through
                // checkTokenAndPostRequest.
                TokenHelper.Selected_TokenInfo.mAccessToken_expires = "0";
                TokenHelper.sharedHelper().checkTokenAndPostRequest(request, this);
                return;
            }
            // For example, a 503 or a timeout qualifies, but a 404 or a JSONParseError does not.
            boolean transportFailure = connectionErrorType == ConnectionErrorType.NoNetwork
                    || connectionErrorType == ConnectionErrorType.TimeOut
                    || (connectionErrorType == ConnectionErrorType.ErrorResponse && (connectionResponseCode == 0 || connectionResponseCode >= 500));
            if (transportFailure && retryCount < maxRetryCount) {
                // The first resend waits the first interval (default 1 s, so 1000 ms), and later
                // ones wait the second (default 2 s). With maxRetryCount 2 there are three tries
                // before didConnectionFailed.
                long delay = ConnectionBase.retryIntervalMillis(retryCount);
                // Counted before the wait, so a reply arriving during the delay cannot schedule
                // one resend too many.
                ++retryCount;
                final ETUrlConnection connection = this;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each resend goes through the token check again rather than straight to a
                        // new thread.
                        TokenHelper.sharedHelper().checkTokenAndPostRequest(request, connection);
                    }
                }, delay);
                return;
            }
        }
        mListener.didConnectionFailed(this, connectionErrorType);
    }
}
