package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.stub.Account;
import com.galtetia.stub.PhotoApi;
import com.galtetia.webapp.LandingActivity;
import com.galtetia.webapp.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Web mode from the app's start: the web landing, the site's login page in the main WebView, the
 * login captured from the site's cookies, and a photo upload the site asks for. The site itself is
 * not rebuilt: the WebView loads nothing here, so its client is handed what a page would do.
 */
@Config(shadows = WebModeTest.LoadedWebView.class)
public class WebModeTest extends AppTestBase {

    @Test
    public void theLandingsLoginOpensTheSitesLoginPageWithTheAppsParameters() {
        MainActivity main = openSiteLogin();
        WebView web = (WebView) main.findViewById(R.id.mainWebView);
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "/Account/Login", loaded.buildUpon().clearQuery().build().toString());
        assertTrue(loaded.getQueryParameter("AppTime").matches("\\d+"));
        assertEquals(BuildConfig.VERSION_NAME, loaded.getQueryParameter("AppVersion"));
        assertEquals("GooglePlay", loaded.getQueryParameter("AppOS"));
        assertEquals(ConnectionBase.mapForWebView(), shadowOf(web).getLastAdditionalHttpHeaders());
    }

    @Test
    public void aPageThatSetsTheTokenCookiesLogsTheAppIn() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        MainActivity main = openSiteLogin();
        JSONObject token = logInOnTheSite(main, amy);

        assertEquals(token.getString("access_token"), TokenHelper.Selected_TokenInfo.mAccessToken);
        TokenHelper.Selected_TokenInfo = null;
        TokenHelper.LoadSelectedToken(main);
        TokenInfo saved = TokenHelper.Selected_TokenInfo;
        assertEquals(token.getString("access_token"), saved.mAccessToken);
        assertEquals(token.getString("refresh_token"), saved.mRefreshToken);
        assertEquals(token.getString("expires_in"), saved.mAccessToken_expires);

        // The site's log-off link drops it again.
        WebView web = (WebView) main.findViewById(R.id.mainWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/Account/LogOff");
        TokenHelper.LoadSelectedToken(main);
        assertNull(TokenHelper.Selected_TokenInfo);
    }

    @Test
    public void thePhotoUploadUrlUploadsAPickedImage() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        MainActivity main = openSiteLogin();
        WebView web = (WebView) main.findViewById(R.id.mainWebView);
        // Before the site has logged the app in there is no token to upload with.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "photoupload://4.4"));
        assertEquals(main.getString(R.string.MainActivity_ConnectionNoTokenError), ShadowToast.getTextOfLatestToast());
        logInOnTheSite(main, amy);

        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        }
        PickedImages.path = image.getAbsolutePath();
        Robolectric.setupContentProvider(PickedImages.class, "media");

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "photoupload://4.4"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        assertTrue(driver.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/Photo?")));
        assertEquals(1, server.api(PhotoApi.class).photoDatas(amy, true).length());
    }

    @Test
    public void aFacebookTokenWhoseEmailIsTakenLinksThatMemberWithItsPassword() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        server.appMode = "webview";
        LandingActivity landing = startAppUntil(LandingActivity.class);
        landing.findViewById(R.id.login_button).performClick();
        AccountTest.facebookAnswers(driver, landing, "fb-token-3");

        assertTrue(driver.waitFor(() -> AccountTest.dialogShows(landing.getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message))));
        AccountTest.answerPrompt(driver, "amy@example.com");
        assertTrue(driver.waitFor(() -> AccountTest.dialogShows(landing.getString(R.string.LandingActivity_FacebookReg_EmailExist_Message))));
        AccountTest.clickDialogButton(driver, android.R.id.button1);
        AccountTest.answerPrompt(driver, "wrong");
        assertTrue(driver.waitFor(() -> AccountTest.dialogShows(landing.getString(R.string.LandingActivity_FacebookReg_Invalid_Password_Message))));
        AccountTest.clickDialogButton(driver, android.R.id.button1);
        AccountTest.answerPrompt(driver, "secret1");

        MainActivity main = driver.waitForActivity(MainActivity.class);
        Uri loaded = Uri.parse(shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        assertEquals("/Account/AutoLogin", loaded.getPath());
        assertEquals(amy.pkey, loaded.getQueryParameter("userKey"));
        assertEquals("false", loaded.getQueryParameter("Reg"));
        assertSame(amy, server.accounts.byAuthorization("Bearer " + loaded.getQueryParameter("token")));
    }

    @Test
    public void aDeepLinkOpensItsPageOnTheSite() {
        server.appMode = "webview";
        driver.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("twodate://app/link/Chat?showType=1")));
        MainActivity main = driver.waitForActivity(MainActivity.class);
        Uri loaded = Uri.parse(shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "/Chat", loaded.buildUpon().clearQuery().build().toString());
        assertEquals("1", loaded.getQueryParameter("showType"));
    }

    // ===== helpers =====

    private MainActivity openSiteLogin() {
        server.appMode = "webview";
        LandingActivity landing = startAppUntil(LandingActivity.class);
        assertSame(LandingActivity.class, landing.getClass());
        shadowOf(landing).clickMenuItem(R.id.action_login);
        return driver.waitForActivity(MainActivity.class);
    }

    /** The site's login page, once signed in, sets the member's token in its cookies. */
    private JSONObject logInOnTheSite(MainActivity main, Account account) throws Exception {
        JSONObject token = server.accounts.issueToken(account);
        CookieManager cookies = CookieManager.getInstance();
        String site = server.baseUrl();
        cookies.setCookie(site, "userKey=" + account.pkey);
        cookies.setCookie(site, "AT=" + token.getString("access_token"));
        cookies.setCookie(site, "RT=" + token.getString("refresh_token"));
        cookies.setCookie(site, "EI=" + token.getString("expires_in"));
        assertNull(TokenHelper.Selected_TokenInfo);
        WebView web = (WebView) main.findViewById(R.id.mainWebView);
        shadowOf(web).getWebViewClient().onPageFinished(web, site + "/Member/Listing");
        driver.step();
        assertNotNull(TokenHelper.Selected_TokenInfo);
        return token;
    }

    /** A WebView whose page has loaded completely (Robolectric's answers 0 progress). */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** The media store, as far as the gallery's answer goes: the picked image's file path. */
    public static class PickedImages extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
