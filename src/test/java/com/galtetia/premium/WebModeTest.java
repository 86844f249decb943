/*
 * Tests that drive the app in web mode under Robolectric. Each test sets server.appMode to
 * "webview", starts the app until LandingActivity and reaches MainActivity. Because its WebView
 * loads nothing, the tests call that WebView's client directly, through open, onPageFinished and
 * onReceivedError, to act as a page would. A login is played by writing token cookies with
 * CookieManager and firing onPageFinished, which fills the static TokenHelper.Selected_TokenInfo,
 * so that static must be null before each login. LoadedWebView records postUrl calls and reports
 * full progress, and PickedImages answers the gallery's media query with a file path.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.fcm.MyFcmListenerService;
import com.galtetia.stub.Account;
import com.galtetia.stub.PaymentApi;
import com.galtetia.stub.PhotoApi;
import com.galtetia.webapp.LandingActivity;
import com.galtetia.webapp.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Web mode from the app's start: the web landing, the site's pages in the main WebView, the login
 * captured from the site's cookies, and what the site asks of the app (uploads, purchases, the
 * landing, log-off). The site itself is not rebuilt: the WebView loads nothing here, so its client
 * is handed what a page would open.
 */
@Config(shadows = WebModeTest.LoadedWebView.class)
public class WebModeTest extends AppTestBase {

    @Test
    public void theLandingsLoginOpensTheSitesLoginPageWithTheAppsParameters() {
        MainActivity main = openSiteLogin();
        WebView web = web(main);
        // Clearing the query leaves scheme, host and path, so the login URL is compared apart from
        // the app parameters added to it.
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "/Account/Login", loaded.buildUpon().clearQuery().build().toString());
        // AppTime changes with every run, so only its form, digits only, is checked.
        assertTrue(loaded.getQueryParameter("AppTime").matches("\\d+"));
        assertEquals(BuildConfig.VERSION_NAME, loaded.getQueryParameter("AppVersion"));
        assertEquals("GooglePlay", loaded.getQueryParameter("AppOS"));
        // The headers passed with the load must be exactly those ConnectionBase builds for the
        // WebView.
        assertEquals(ConnectionBase.mapForWebView(), shadowOf(web).getLastAdditionalHttpHeaders());
    }

    @Test
    public void aPageThatSetsTheTokenCookiesLogsTheAppIn() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        MainActivity main = openSiteLogin();
        JSONObject token = logInOnTheSite(main, amy);

        // logInOnTheSite has already filled the in-memory token from the cookies.
        assertEquals(token.getString("access_token"), TokenHelper.Selected_TokenInfo.mAccessToken);
        // Clearing the static and loading again proves the token was stored, not only held in
        // memory.
        TokenHelper.Selected_TokenInfo = null;
        TokenHelper.LoadSelectedToken(main);
        TokenInfo saved = TokenHelper.Selected_TokenInfo;
        assertEquals(token.getString("access_token"), saved.mAccessToken);
        assertEquals(token.getString("refresh_token"), saved.mRefreshToken);
        assertEquals(token.getString("expires_in"), saved.mAccessToken_expires);

        // The site's log-off link drops it again.
        open(main, server.baseUrl() + "/Account/LogOff");
        // After the LogOff URL goes through the client, loading finds no stored token, so the
        // logoff removed it.
        TokenHelper.LoadSelectedToken(main);
        assertNull(TokenHelper.Selected_TokenInfo);
    }

    @Test
    public void thePhotoUploadUrlUploadsAPickedImage() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        MainActivity main = openSiteLogin();
        // Before the site has logged the app in there is no token to upload with.
        assertTrue(open(main, "photoupload://4.4"));
        assertEquals(main.getString(R.string.MainActivity_ConnectionNoTokenError), ShadowToast.getTextOfLatestToast());
        logInOnTheSite(main, amy);

        // A small file in the cache dir gives the upload real bytes to send.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        }
        // The path must be set before the provider is queried; the provider reads this static
        // field on every query.
        PickedImages.path = image.getAbsolutePath();
        Robolectric.setupContentProvider(PickedImages.class, "media");

        assertTrue(open(main, "photoupload://4.4"));
        // Item 1 of the upload chooser is the gallery; takePhoto uses item 0 for the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The picker's answer is a content URI, which the app resolves to the file path through
        // PickedImages.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // After a successful upload the WebView is sent to the site's /Photo page.
        assertTrue(driver.waitFor(() -> loaded(main).startsWith(server.baseUrl() + "/Photo?")));
        assertEquals(1, server.api(PhotoApi.class).photoDatas(amy, true).length());
    }

    @Test
    public void aFacebookTokenWhoseEmailIsTakenLinksThatMemberWithItsPassword() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        // Puts the app in web mode, so the landing leads into the site rather than the native
        // screens.
        server.appMode = "webview";
        LandingActivity landing = startAppUntil(LandingActivity.class);
        landing.findViewById(R.id.login_button).performClick();
        facebookAnswers(landing, "fb-token-3");

        // The Facebook answer carries no email, so the app asks for one. Here it is given an
        // address that already has a member.
        assertTrue(driver.waitFor(() -> dialogShows(landing.getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message))));
        answerPrompt("amy@example.com");
        assertTrue(driver.waitFor(() -> dialogShows(landing.getString(R.string.LandingActivity_FacebookReg_EmailExist_Message))));
        // android.R.id.button1 is the dialog's positive button; it accepts linking and brings up
        // the password prompt.
        clickDialogButton(android.R.id.button1);
        answerPrompt("wrong");
        // A wrong password gives its own message, and the prompt can be answered again.
        assertTrue(driver.waitFor(() -> dialogShows(landing.getString(R.string.LandingActivity_FacebookReg_Invalid_Password_Message))));
        clickDialogButton(android.R.id.button1);
        answerPrompt("secret1");

        MainActivity main = driver.waitForActivity(MainActivity.class);
        Uri loaded = Uri.parse(loaded(main));
        // An existing member is linked, so the AutoLogin GET carries Reg=false, amy's key and a
        // token the server accepts as hers.
        assertEquals("/Account/AutoLogin", loaded.getPath());
        assertEquals(amy.pkey, loaded.getQueryParameter("userKey"));
        assertEquals("false", loaded.getQueryParameter("Reg"));
        assertSame(amy, server.accounts.byAuthorization("Bearer " + loaded.getQueryParameter("token")));
    }

    @Test
    public void theSitesFacebookLinkSignsInThroughTheAppAndPostsTheAutoLogin() throws Exception {
        MainActivity main = openSiteLogin();
        // The site's Facebook OAuth link is taken over by the app instead of being loaded in the
        // WebView.
        assertTrue(open(main, "https://m.facebook.com/dialog/oauth"));
        facebookAnswers(main, "fb-token-4");
        assertTrue(driver.waitFor(() -> dialogShows(main.getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message))));
        answerPrompt("bo@example.com");

        LoadedWebView web = (LoadedWebView) shadowOf(web(main));
        // postUrl is recorded by LoadedWebView, so the wait ends once the app has posted the
        // AutoLogin form.
        assertTrue(driver.waitFor(() -> web.postedUrl != null));
        assertEquals(server.baseUrl() + "/Account/AutoLogin", web.postedUrl);
        // Prefixing "?" lets Uri.parse read the posted form body as a query string.
        Uri posted = Uri.parse("?" + new String(web.postedData));
        // This address had no member, so the Facebook flow created bo's account.
        Account bo = server.accounts.byEmail("bo@example.com");
        assertEquals(bo.pkey, posted.getQueryParameter("userKey"));
        // Reg=true marks a newly registered member, unlike the linked case above.
        assertEquals("true", posted.getQueryParameter("Reg"));
        assertSame(bo, server.accounts.byAuthorization("Bearer " + posted.getQueryParameter("token")));
    }

    @Test
    public void aDeepLinkOpensItsPageOnTheSite() {
        server.appMode = "webview";
        driver.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("twodate://app/link/Chat?showType=1")));
        MainActivity main = driver.waitForActivity(MainActivity.class);
        Uri loaded = Uri.parse(loaded(main));
        assertEquals(server.baseUrl() + "/Chat", loaded.buildUpon().clearQuery().build().toString());
        assertEquals("1", loaded.getQueryParameter("showType"));
    }

    @Test
    public void aLandingUrlGoesBackToTheWebLandingTheServerChose() {
        server.appMode = "webview";
        // The server names the landing to use, and the test expects the landing reached through
        // /Landing to follow it.
        server.registerPage = "Simple";
        LandingActivity first = startAppUntil(LandingActivity.class);
        first.findViewById(R.id.btnNormalLogin).performClick();
        MainActivity main = driver.waitForActivity(MainActivity.class);
        open(main, server.baseUrl() + "/Landing");
        LandingActivity landing = driver.waitForActivity(LandingActivity.class);
        // A new LandingActivity instance is started; the first one is not brought back.
        assertNotSame(first, landing);
        assertNotNull(landing.findViewById(R.id.btnNormalLogin));
    }

    @Test
    public void theLoginCapturedFromTheSiteTakesTheMembersCultureOnce() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        // The member's displayCulture is what the app should switch to after the captured login.
        amy.fields.put("displayCulture", "zh-TW");
        MainActivity main = openSiteLogin();
        logInOnTheSite(main, amy);
        // zh-TW maps to Locale.TAIWAN.
        assertTrue(driver.waitFor(() -> Locale.TAIWAN.equals(LocalizationHelper.CurrentAppLocale)));
        // Counts the culture requests so far, so that a later page finish can be checked against
        // this count.
        int asked = Collections.frequency(server.calls, "/api/General/GetCulture");
        shadowOf(web(main)).getWebViewClient().onPageFinished(web(main), server.baseUrl() + "/Chat");
        // The condition never holds, so this only lets the short timeout pass for any late
        // requests to arrive.
        driver.waitFor(() -> false, 300);
        // A second page finish asks for the culture no more, so the culture is taken only once per
        // login.
        assertEquals(asked, Collections.frequency(server.calls, "/api/General/GetCulture"));
    }

    @Test
    public void googlePurchaseAndRestoreFromThePageEndUnpaidOnTheWindowInFront() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        server.appMode = "webview";
        shadowOf(startAppUntil(LandingActivity.class)).clickMenuItem(R.id.action_login);
        MainActivity main = driver.waitForActivity(MainActivity.class);
        // The product id is the last path segment of the purchase URL.
        String purchase = server.baseUrl() + "/Payment/GooglePurchase/com.galtetia.premium.vip.3mth_sub_v2";
        // With no login there is nobody to buy for: the site is sent to log off.
        assertTrue(open(main, purchase));
        assertEquals(main.getString(R.string.MainActivity_ConnectionNoTokenError), ShadowToast.getTextOfLatestToast());
        assertTrue(loaded(main).startsWith(server.baseUrl() + "/Account/LogOff?"));
        assertNull(ShadowDialog.getLatestDialog());

        // A member's profile opens in a window of its own; Back closes it.
        assertTrue(open(main, server.baseUrl() + "/Member/userProfileEncrypt?id=" + amy.pkey + "&open=true"));
        assertTrue(driver.waitFor(() -> driver.current != main));
        MainActivity profile = (MainActivity) driver.current;
        back(profile);
        assertTrue(profile.isFinishing());
        // Closing the profile window must leave main as the window in front.
        assertReturnsTo(main, profile);

        logInOnTheSite(main, amy);
        assertTrue(open(main, purchase));
        // The expected text is the status resource plus an error code on its own line.
        assertTrue(driver.waitFor(() -> dialogShows(main.getString(R.string.status_PurchaseDisconnected) + "\n(Error: 1018)")));
        // owner unwraps the dialog's context, proving the dialog belongs to main and not to the
        // closed profile window.
        assertSame(main, owner(ShadowDialog.getLatestDialog()));
        clickDialogButton(android.R.id.button1);
        // Dismissing the dialog must also hide the dim overlay shown during the purchase.
        assertEquals(View.GONE, main.findViewById(R.id.layoutDimView).getVisibility());

        assertTrue(open(main, server.baseUrl() + "/Payment/GoogleRestore/com.galtetia.premium.vip.3mth_sub_v2"));
        // Nothing was bought, so the restore finds no item, amy stays non-VIP and no payment is
        // recorded.
        assertTrue(driver.waitFor(() -> dialogShows(main.getString(R.string.status_RestoreNoPurchasedItem))));
        assertFalse(amy.isVip());
        assertTrue(server.api(PaymentApi.class).payments.isEmpty());
    }

    @Test
    public void aPageThatFailsToLoadShowsTheRetryPage() throws Exception {
        MainActivity main = openSiteLogin();
        WebView web = web(main);
        // Simulates a DNS failure on a site page, which the client answers with its own retry
        // page.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", server.baseUrl() + "/Chat");
        // The retry page is loaded as data with a base URL, not by loadUrl.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(main.getString(R.string.MainActivity_ConnectionFail_Message)));
        assertTrue(page.contains("<a href='" + server.baseUrl() + "'>" + main.getString(R.string.MainActivity_ConnectionFail_Retry) + "</a>"));
        // The WebView finds file:///android_res/drawable/ images through the package's R class.
        assertTrue(page.contains("file:///android_res/drawable/logo_webapp.png"));
        // Reflection checks that the drawable named in the page's file URL exists in this
        // package's R class.
        assertNotNull(Class.forName(main.getPackageName() + ".R$drawable").getField("logo_webapp"));

        // The retry link points at the bare base URL, and opening it reloads the site with the app
        // parameters, AppTime first.
        assertTrue(open(main, server.baseUrl()));
        assertTrue(loaded(main).startsWith(server.baseUrl() + "?AppTime="));
    }

    @Test
    public void backGoesThroughTheHistoryButNotBackToTheLoginPage() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        MainActivity main = openSiteLogin();
        ShadowWebView web = shadowOf(web(main));
        String login = server.baseUrl() + "/Account/Login", listing = server.baseUrl() + "/Member/Listing";
        // History is Login, Listing, Chat, with Chat current.
        web.pushEntryToHistory(login);
        web.pushEntryToHistory(listing);
        web.pushEntryToHistory(server.baseUrl() + "/Chat");
        // Two Back presses step Chat to Listing to Login, which is two goBack calls.
        back(main);
        back(main);
        assertEquals(2, web.getGoBackInvocations());
        assertEquals(login, web(main).copyBackForwardList().getCurrentItem().getUrl());

        // Once logged in, Back from the first page after the login page leaves the app, on a second press.
        web.pushEntryToHistory(listing);
        logInOnTheSite(main, amy);
        // Back does not go back to Login: the goBack count stays at 2 and a close-app toast
        // appears instead.
        back(main);
        assertEquals(2, web.getGoBackInvocations());
        assertEquals(main.getString(R.string.LandingActivity_CloseApp), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The second press within the close-app prompt starts the home screen.
        back(main);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aPushRefreshesTheSitesStatusBarUntilLogOff() throws Exception {
        MainActivity main = openSiteLogin();
        // A chat push with the site open makes the WebView run RefreshStatusBar(true).
        push();
        assertEquals("javascript:RefreshStatusBar(true)", loaded(main));

        open(main, server.baseUrl() + "/Account/LogOff");
        String logOff = loaded(main);
        // After LogOff a push loads nothing new, so the last loaded URL is still the logoff one.
        push();
        assertEquals(logOff, loaded(main));
    }

    @Test
    public void aChatNotificationsTapOpensTheSitesChatPage() {
        server.appMode = "webview";
        // A push with no app window open leaves a notification behind.
        push();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Launching SplashActivity with the notification's saved intent plays a tap on it.
        driver.launch(SplashActivity.class, shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent());
        MainActivity main = driver.waitForActivity(MainActivity.class);
        assertNotNull(main);
        assertTrue(loaded(main).startsWith(server.baseUrl() + "/Chat?showType=3"));
    }

    @Test
    public void theLikeAndRegisterPagesUploadACameraPhotoAndGoOn() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        MainActivity main = openSiteLogin();
        logInOnTheSite(main, amy);

        // The like-and-chat upload sends the site to Member/Listing and shows its message dialog.
        takePhoto(main, "likeandchat_photoUpload://4.4");
        assertTrue(driver.waitFor(() -> loaded(main).startsWith(server.baseUrl() + "/Member/Listing?")));
        assertTrue(dialogShows(main.getString(R.string.MainActivity_PhotoUpload_likeandchat_photo_Message)));
        assertEquals(1, server.api(PhotoApi.class).photoDatas(amy, true).length());

        // The register upload goes on to the profile editor, with Reg=true first in the query.
        takePhoto(main, "register_photoUpload://4.4");
        assertTrue(driver.waitFor(() -> loaded(main).startsWith(server.baseUrl() + "/Manage/Edit?Reg=true&")));
        assertEquals(2, server.api(PhotoApi.class).photoDatas(amy, true).length());
    }

    // ===== helpers =====

    private static WebView web(MainActivity main) {
        return (WebView) main.findViewById(R.id.mainWebView);
    }

    /** A page opens the URL: the WebView hands it to the app's client first. */
    private static boolean open(MainActivity main, String url) {
        // true means the app's client took the URL itself; false would let the WebView load it.
        return shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main), url);
    }

    private static Context owner(Dialog dialog) {
        // A dialog's context can be a wrapper, such as a themed one, around the Activity that owns
        // it.
        Context context = dialog.getContext();
        while (!(context instanceof Activity)) {
            // Assumes the chain reaches an Activity; a context that is neither an Activity nor a
            // ContextWrapper fails this cast.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    private static String loaded(MainActivity main) {
        // The last URL passed to loadUrl, javascript: URLs included.
        return shadowOf(web(main)).getLastLoadedUrl();
    }

    private static void back(MainActivity main) {
        // Only a key-down is sent; the app reacts to it without a matching key-up.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** A chat push arrives through Firebase Messaging. */
    private void push() {
        // The service goes through Robolectric's create before it gets a data message of type
        // "Chat".
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm").addData("type", "Chat").addData("message", "Hi").build());
        // Lets the work posted by the push run before the test checks its effects.
        driver.step();
    }

    /** The page asks for an upload; the camera writes its photo where the app asked it to. */
    private void takePhoto(MainActivity main, String url) throws Exception {
        assertTrue(open(main, url));
        // Item 0 of the upload chooser is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a URI from the app's own FileProvider authority.
        assertEquals(main.getPackageName() + ".fileprovider", photo.getAuthority());
        File dir = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "browser-photos");
        // The file is written where that provider maps the URI, under Pictures/browser-photos with
        // the URI's last segment as its name, as a camera would.
        try (OutputStream out = new FileOutputStream(new File(dir, photo.getLastPathSegment()))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 9, 8, 7, (byte) 0xFF, (byte) 0xD9});
        }
        // The result carries no data; the app reads the photo from the file it named in
        // EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    private MainActivity openSiteLogin() {
        server.appMode = "webview";
        LandingActivity landing = startAppUntil(LandingActivity.class);
        // The exact class is checked, so a subclass of the landing would fail here.
        assertSame(LandingActivity.class, landing.getClass());
        shadowOf(landing).clickMenuItem(R.id.action_login);
        return driver.waitForActivity(MainActivity.class);
    }

    /** The site's login page, once signed in, sets the member's token in its cookies. */
    private JSONObject logInOnTheSite(MainActivity main, Account account) throws Exception {
        JSONObject token = server.accounts.issueToken(account);
        CookieManager cookies = CookieManager.getInstance();
        String site = server.baseUrl();
        // The app reads the member key, access token, refresh token and expiry from these cookie
        // names.
        cookies.setCookie(site, "userKey=" + account.pkey);
        cookies.setCookie(site, "AT=" + token.getString("access_token"));
        cookies.setCookie(site, "RT=" + token.getString("refresh_token"));
        cookies.setCookie(site, "EI=" + token.getString("expires_in"));
        // There must be no token yet, so the non-null check below proves this page finish set it.
        assertNull(TokenHelper.Selected_TokenInfo);
        WebView web = web(main);
        // Finishing a site page is what makes the app read the login cookies.
        shadowOf(web).getWebViewClient().onPageFinished(web, site + "/Member/Listing");
        driver.step();
        assertNotNull(TokenHelper.Selected_TokenInfo);
        return token;
    }

    /** A WebView whose page has loaded completely (Robolectric's answers 0 progress) and which keeps what was posted to it. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Set by postUrl; stays null until the app posts.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Records the post instead of loading it, so tests can read the URL and form body.
            postedUrl = url;
            postedData = postData;
        }

        @Implementation
        protected int getProgress() {
            // Reports the page as fully loaded.
            return 100;
        }
    }

    /** The media store, as far as the gallery's answer goes: the picked image's file path. */
    public static class PickedImages extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; the test sets it before the
         * gallery result is delivered.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // "_data" is the MediaStore column for a file's path. Whatever URI or projection is
            // asked for, the cursor holds one row with that path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The picked item is always reported as a JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored; insert returns null, and delete and update report zero rows.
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
