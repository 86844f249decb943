/*
 * Tests the connection framework through the app's own request classes, against the stub server or
 * a throwaway local HttpServer. The general and log delegates write their callbacks into the
 * fields status, message, error and httpCode. Each test sends a request built by generalRequest,
 * logRequest or WebViewRequest, waits with driver.waitFor until one of those fields is set, then
 * asserts on it. signedIn installs a token issued by the stub so authorized posts can be sent.
 * notJson points AppGlobal.Server_Api at a local server that answers every post with a non-JSON
 * body and counts the hits.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtetia.premium.content.BuildInType;
import com.galtetia.premium.content.GeneralRequest;
import com.galtetia.premium.content.NotificationAccessLogRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.content.webView.request.WebViewRequest;
import com.galtetia.premium.framework.connection.ETConnection.ConnectionErrorType;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.stub.Account;
import com.galtetia.stub.GeneralApi;
import com.galtetia.stub.PhotoApi;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The connection framework, through the app's own request classes. */
public class ConnectionTest extends AppTestBase {
    /**
     * The Robolectric application, passed to every request and to the token store.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A boxed Integer, so null means no reply has come yet; the waits poll for it to become
     * non-null.
     */
    private Integer status;
    private String message;
    private ConnectionErrorType error;
    private int httpCode;

    /**
     * Only the status and error callbacks record anything; the others are left empty.
     */
    private final GeneralRequest.GeneralRequestDelegate general = new GeneralRequest.GeneralRequestDelegate() {
        public void didRequestAppCulture(GeneralRequest request, String culture) { }
        public void didRequestUpdateDeviceToken(GeneralRequest request, int result) { }
        public void didRequestAppStatus(GeneralRequest request, int s, String msg, JSONObject resultDict) {
            status = s;
            message = msg;
        }
        public void didRequestAppType(GeneralRequest request, BuildInType buildInType) { }
        public void didGeneralRequest_Error(GeneralRequest request, int type, String msg, ConnectionErrorType e, int code) {
            error = e;
            httpCode = code;
        }
        public void didRequestAppDomain(GeneralRequest request, String api, String app, String apple) { }
    };

    private final NotificationAccessLogRequest.Delegate log = new NotificationAccessLogRequest.Delegate() {
        public void didNotificationAccessLogRequest_AddFinished(String msg) {
            // The success callback carries no status, so 1 marks that it ran.
            status = 1;
        }
        public void didNotificationAccessLogRequest_Error(NotificationAccessLogRequest r, int type, String msg, int redirect, int popUp, ConnectionErrorType e) {
            error = e;
        }
    };

    private GeneralRequest generalRequest() {
        GeneralRequest request = new GeneralRequest(context);
        request.mDelegate = general;
        return request;
    }

    private NotificationAccessLogRequest logRequest() {
        NotificationAccessLogRequest request = new NotificationAccessLogRequest(context);
        request.mDelegate = log;
        return request;
    }

    /**
     * Creates Amy, sets up TokenHelper with the login URL, then selects a token that the stub
     * issues directly for her account.
     */
    private Account signedIn() throws Exception {
        Account account = member("amy@example.com", "secret1", "Amy", "female");
        TokenHelper.sharedHelper().init(context, AppGlobal.Server_Api + "/api/Login");
        TokenHelper.Selected_TokenInfo = new TokenInfo(server.accounts.issueToken(account));
        return account;
    }

    /** A local server that answers every post with the given status and a body that is not JSON. */
    private HttpServer notJson(int code, AtomicInteger hits) throws Exception {
        // Port 0 on loopback gives a free port; the server is started before Server_Api is pointed
        // at it.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = "<html>busy</html>".getBytes();
            // Sends the given status with the body's exact length, whatever the code is.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        AppGlobal.Server_Api = "http://127.0.0.1:" + other.getAddress().getPort();
        return other;
    }

    @Test
    public void aPlainPostReachesItsDelegateWithTheReply() {
        // The stub is set to report maintenance with a message, and the app-status reply must
        // reach didRequestAppStatus.
        server.maintenance = true;
        server.statusMessage = "Back at noon";
        generalRequest().requestAppStatus("5.14", "com.galtetia.premium");
        driver.waitFor(() -> status != null);
        assertEquals(GeneralRequest.App_Status_Maintenance, (int) status);
        assertEquals("Back at noon", message);
    }

    @Test
    public void anAuthorizedPostCarriesTheSelectedTokenAndNoTokenSendsNothing() throws Exception {
        // With no token selected, the log request fails with TokenMissing, and the server's
        // notification log stays empty.
        logRequest().Add("Chat");
        driver.waitFor(() -> error != null);
        assertEquals(ConnectionErrorType.TokenMissing, error);
        assertTrue(server.api(GeneralApi.class).notificationLog.isEmpty());

        Account account = signedIn();
        // Cleared so the next wait sees only the second request's outcome.
        error = null;
        logRequest().Add("Chat");
        driver.waitFor(() -> status != null || error != null);
        assertEquals(1, (int) status);
        // The log entry holds the pkey of the account the token was issued for.
        assertEquals(account.pkey, server.api(GeneralApi.class).notificationLog.get(0).getString("pkey"));
    }

    @Test
    public void aTokenAnswered401IsRefreshedAndThePostSentAgain() throws Exception {
        Account account = signedIn();
        String expired = TokenHelper.Selected_TokenInfo.mAccessToken;
        // The server now answers the old token with 401; the framework must refresh it, resend the
        // post, and save the new token under "Default".
        server.accounts.expireAccessTokens(account);
        logRequest().Add("Chat");
        driver.waitFor(() -> status != null || error != null);
        assertEquals(1, (int) status);
        assertNotEquals(expired, TokenHelper.Selected_TokenInfo.mAccessToken);
        assertEquals(TokenHelper.Selected_TokenInfo.mAccessToken, TokenInfo.LoadToken(context, "Default").mAccessToken);
    }

    @Test
    public void aBitmapGoesUpAsAMultipartFile() throws Exception {
        Account account = signedIn();
        WebViewRequest request = new WebViewRequest(new WebViewRequest.WebViewRequestDelegate() {
            public void didRequestFacebookLogin(WebViewRequest r, int s, boolean isRegister, TokenInfo info, String msg) { }
            public void didRequestUpdateDeviceToken(WebViewRequest r, int s) { }
            public void didRequestAppStatus(WebViewRequest r, int s, String msg) { }
            public void didUploadPhoto(WebViewRequest r, int s, String msg) {
                status = s;
            }
            public void didTokenError(boolean missingToken) { }
        });
        // A 40 by 30 bitmap is enough to check that the upload arrives and is stored as a single
        // photo.
        request.doUploadPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "register_photo", 0, context.getPackageName());
        driver.waitFor(() -> status != null);
        assertEquals(WebViewRequest.Upload_Phtoto_Success, (int) status);
        assertEquals(1, server.api(PhotoApi.class).photoDatas(account, true).length());
    }

    @Test
    public void aReplyThatIsNotJsonFailsAndOnlyAuthorizedPostsRetryAServerError() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // A 200 reply whose body is HTML fails with JSONParseError.
        HttpServer other = notJson(200, hits);
        generalRequest().requestAppStatus("5.14", "com.galtetia.premium");
        driver.waitFor(() -> error != null);
        assertEquals(ConnectionErrorType.JSONParseError, error);
        other.stop(0);

        // A plain post answered with 503 fails with ErrorResponse and code 503 after a single hit,
        // so it is not retried.
        other = notJson(503, hits);
        hits.set(0);
        error = null;
        generalRequest().requestAppStatus("5.14", "com.galtetia.premium");
        driver.waitFor(() -> error != null);
        assertEquals(ConnectionErrorType.ErrorResponse, error);
        assertEquals(503, httpCode);
        assertEquals(1, hits.get());

        // An authorized post to the same 503 server gets three hits before it reports
        // ErrorResponse.
        signedIn();
        hits.set(0);
        error = null;
        logRequest().Add("Chat");
        driver.waitFor(() -> error != null);
        assertEquals(ConnectionErrorType.ErrorResponse, error);
        assertEquals(3, hits.get());
        other.stop(0);
    }

    @Test
    public void aServerThatIsNotThereIsNoNetwork() {
        // With the stub server stopped, the connection is refused and the request reports
        // NoNetwork.
        server.stop();
        generalRequest().requestAppStatus("5.14", "com.galtetia.premium");
        driver.waitFor(() -> error != null);
        assertEquals(ConnectionErrorType.NoNetwork, error);
    }
}
