/*
 * Starts the app from its splash screen against the stub server and checks where each kind of
 * start leads. Flags set on the server or its APIs before startApp choose the branch: web or
 * native mode, maintenance, update level, a block, an announcement photo. The driver records the
 * activities it opens, and server.calls records the API paths asked for, so tests check both the
 * screen reached and requests never made. A push's notification intent and a deep link are
 * relaunched through the splash, and backgroundAndBack plays the system's lifecycle calls to test
 * a return to the foreground.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.fcm.MyFcmListenerService;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.GeneralApi;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    @Test
    public void nativeModeReachesTheLanding() {
        assertNotNull(startAppUntil(LandingActivity.class));
    }

    @Test
    public void aSavedTokenReachesTheMainScreen() throws Exception {
        assertNotNull(startLoggedIn(member("amy@example.com", "secret1", "Amy", "female")));
    }

    @Test
    public void webModeReachesTheWebLanding() {
        // In "webview" mode the start leads to the landing of the webapp package instead of the
        // native one.
        server.appMode = "webview";
        assertNotNull(startAppUntil(com.galtetia.webapp.LandingActivity.class));
    }

    @Test
    public void maintenanceStopsTheStart() {
        server.maintenance = true;
        SplashActivity splash = startApp();
        String message = splash.getString(R.string.Alert_Message_Maintenance);
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(message)));
        assertTrue(AppDriver.dialogTexts().contains(splash.getString(R.string.Close)));
        // The condition never holds, so this is a fixed 1.5 s pause, after which the splash is
        // still current and GetAppURL was never asked for.
        driver.waitFor(() -> false, 1500);
        assertTrue(driver.current instanceof SplashActivity);
        assertFalse(server.calls.contains("/api/General/GetAppURL"));
    }

    @Test
    public void optionalUpdateSkipGoesOn() {
        // Update level "2" shows the server's message with a skip (negative) button, and skipping
        // lets the start reach the landing.
        server.forceUpdate = "2";
        server.statusMessage = "Version 9 is out";
        startApp();
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains("Version 9 is out")));
        statusAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(driver.waitForActivity(LandingActivity.class));
    }

    @Test
    public void forceUpdateOnlyLeadsToTheStore() {
        // Level "1" hides the negative button; the positive one opens the store page for this
        // package, and the alert stays up over the splash.
        server.forceUpdate = "1";
        server.statusMessage = "Please update";
        SplashActivity splash = startApp();
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains("Please update")));
        AlertDialog alert = statusAlert();
        assertFalse(alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + splash.getPackageName()), store.getData());
        assertTrue(alert.isShowing());
        driver.waitFor(() -> false, 1000);
        assertTrue(driver.current instanceof SplashActivity);
    }

    /**
     * A blocked member's start stops at the busy alert; the next start within the reconnect
     * interval stops at once without asking the server; after it, the start goes on.
     */
    @Test
    public void aBlockLastsTheReconnectInterval() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        GeneralApi general = server.api(GeneralApi.class);
        general.blocked = true;
        // The wait below adds 5100 ms to the saved block time, just past an interval of 5 seconds.
        general.reConnectInterval = 5;
        saveToken(amy);
        SplashActivity splash = startApp();
        String busy = splash.getString(R.string.DataLoader_Retry_Busy);
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(busy)));
        assertFalse(driver.opened.stream().anyMatch(a -> a instanceof DemoActivity));

        // Close quits the process (System.exit): the next start is a new process
        GeneralHelper.isAppStatusAlertShown = false;
        ShadowDialog.getLatestDialog().dismiss();
        // The call count before the second start; an equal count afterwards shows the blocked
        // start made no request.
        int calls = server.calls.size();
        startApp();
        assertTrue(AppDriver.dialogTexts().contains(busy));
        driver.waitFor(() -> false, 1000);
        assertEquals(calls, server.calls.size());

        general.blocked = false;
        // The block start time is kept in the app's shared status as milliseconds in a string.
        long blockedAt = Long.parseLong(AppGlobal.getSharedAppStatus(splash, AppGlobal.AppStatus_StartBlockUseTime));
        // Sleeps until 5.1 s after the block began; Math.max keeps the sleep at zero if that time
        // has already passed.
        Thread.sleep(Math.max(0, blockedAt + 5100 - System.currentTimeMillis()));
        // The alert flag and the shown dialog are cleared again so the third start can run as a
        // new one.
        GeneralHelper.isAppStatusAlertShown = false;
        ShadowDialog.getLatestDialog().dismiss();
        startApp();
        assertNotNull(driver.waitForActivity(DemoActivity.class));
    }

    /** The announcement photo opens before the start goes on; closing it lets the start continue. */
    @Test
    public void announcementPhotoThenTheStartGoesOn() throws Exception {
        // The stub keeps the photo bytes and hands back their path; the photo screen gets the base
        // URL, a slash and that path.
        server.announcementImage = server.accounts.storePhoto(new byte[] {1, 2, 3});
        server.announcementLink = "https://example.com/news";
        SplashActivity splash = startApp();
        FullPhotoDialogActivity photo = driver.waitForActivity(FullPhotoDialogActivity.class);
        assertNotNull(photo);
        assertEquals(server.baseUrl() + "/" + server.announcementImage, photo.getIntent().getStringExtra("photo"));
        // While the photo is open the start has not yet asked for GetAppURL.
        assertFalse(server.calls.contains("/api/General/GetAppURL"));

        // the splash pauses under the photo and resumes when it closes (the driver does, as the system)
        driver.waitFor(() -> false, 300);
        photo.findViewById(R.id.ivClose).performClick();
        assertTrue(photo.isFinishing());
        assertNotNull(driver.waitForActivity(LandingActivity.class));
        assertTrue(server.calls.contains("/api/General/GetAppURL"));
    }

    @Test
    public void anAnnouncementPhotoWithNoLinkIsPassedOver() {
        // An image with no link set is skipped, and the start goes straight on to the landing.
        server.announcementImage = server.accounts.storePhoto(new byte[] {1, 2, 3});
        assertNotNull(startAppUntil(LandingActivity.class));
    }

    /** A chat push's notification opens the app on the chat tab and the open is logged. */
    @Test
    public void aChatPushOpensTheChatTabAndIsLogged() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        saveToken(amy);
        // The push service is created and handed a chat message directly, which posts a
        // notification.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("app").addData("type", "Chat").addData("message", "Ben: hi").build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent saved in the first notification's content intent is what a tap would launch.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();

        driver.launch(SplashActivity.class, tap);
        DemoActivity demo = driver.waitForActivity(DemoActivity.class);
        assertNotNull(demo);
        assertTrue(driver.waitFor(() -> DemoActivity.bottomNavigation.getCurrentItem() == DemoActivity.Function_Type_Chat));
        GeneralApi general = server.api(GeneralApi.class);
        // Opening from the notification sends one log entry, with the push type and the member's
        // pkey.
        assertTrue(driver.waitFor(() -> general.notificationLog.size() == 1));
        JSONObject log = general.notificationLog.get(0);
        assertEquals("Chat", log.getString("notificationType"));
        assertEquals(amy.pkey, log.getString("pkey"));
    }

    @Test
    public void aDeepLinkOpensItsTab() throws Exception {
        saveToken(member("amy@example.com", "secret1", "Amy", "F"));
        // The last path segment of the deep link, Blog here, picks the tab opened on the main
        // screen.
        driver.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("twodate://app/link/Blog")));
        assertNotNull(driver.waitForActivity(DemoActivity.class));
        assertTrue(driver.waitFor(() -> DemoActivity.bottomNavigation.getCurrentItem() == DemoActivity.Function_Type_Blog));
    }

    /**
     * Back in the foreground, the app asks again for web or native: native reopens the session,
     * web opens the web app.
     */
    @Test
    public void returningToTheForegroundFollowsTheAppMode() throws Exception {
        DemoActivity demo = startLoggedIn(member("amy@example.com", "secret1", "Amy", "F"));
        backgroundAndBack(demo);
        // In native mode the return asks the server to reopen the session.
        assertTrue(driver.waitFor(() -> server.calls.contains("/api/General/ReOpen")));

        // Switched to web mode before the second return, the app opens the web main screen and
        // saves IsUseWebApp as true.
        server.appMode = "webview";
        backgroundAndBack(demo);
        assertNotNull(driver.waitForActivity(com.galtetia.webapp.MainActivity.class));
        assertTrue(demo.getSharedPreferences("2Date", 0).getBoolean("IsUseWebApp", false));
    }

    /**
     * The latest dialog must be an androidx AlertDialog so its buttons can be fetched by role.
     */
    private static AlertDialog statusAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        return (AlertDialog) dialog;
    }

    /** The lifecycle calls the system makes (the driver opens activities but runs no others). */
    private static Instrumentation system() {
        return InstrumentationRegistry.getInstrumentation();
    }

    /**
     * Plays pause, save state and stop, then after 300 ms restart, start and resume, in the order
     * the system uses for leaving and coming back.
     */
    private void backgroundAndBack(Activity activity) {
        system().callActivityOnPause(activity);
        system().callActivityOnSaveInstanceState(activity, new Bundle());
        system().callActivityOnStop(activity);
        driver.waitFor(() -> false, 300);
        system().callActivityOnRestart(activity);
        system().callActivityOnStart(activity);
        system().callActivityOnResume(activity);
    }
}
