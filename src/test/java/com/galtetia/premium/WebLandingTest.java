/*
 * Starts the app in web mode and checks the web landing that follows. landing() sets the server's
 * register page before each start, and that value picks which buttons and slides the landing
 * shows. AppDriver.texts lists a screen's shown texts in order, so each layout is compared as one
 * list. The register buttons load the site's register page in the web main screen, compared with
 * its query removed. Other tests cover the slides and system bars, the two-press Back, and a
 * maintenance alert raised by the landing itself.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galtetia.stub.AppDriver;
import com.galtetia.webapp.LandingActivity;
import com.galtetia.webapp.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The web landing from the app's start in web mode: the layout the server's register page picks,
 * the slides, the landing's own status alert and Back.
 */
public class WebLandingTest extends AppTestBase {

    @Test
    public void theServersRegisterPageChoosesTheLandingAndItsRegisterButtonOpensTheSitesRegisterPage() {
        LandingActivity full = landing("Full");
        String facebook = full.getString(R.string.login_with_facebook), login = full.getString(R.string.LandingActivity_Login),
                signUp = full.getString(R.string.LandingActivity_SignUp), slide1 = full.getString(R.string.LandingActivity_Page_Title_1);
        // Full layout: login, first slide title, Facebook and sign-up, in that order.
        assertEquals(Arrays.asList(login, slide1, facebook, signUp), AppDriver.texts(full));
        assertOpensTheSitesRegisterPage(full, R.id.register_button);

        LandingActivity simple = landing("Simple");
        assertEquals(Arrays.asList(facebook, login, signUp), AppDriver.texts(simple));
        assertOpensTheSitesRegisterPage(simple, R.id.btnSignup);

        // Facebook only: no register button, and the site's register link closes the site's window.
        LandingActivity fbOnlyFull = landing("FBOnlyFull");
        // The Facebook-only full layout drops the sign-up button.
        assertEquals(Arrays.asList(login, slide1, facebook), AppDriver.texts(fbOnlyFull));
        shadowOf(fbOnlyFull).clickMenuItem(R.id.action_login);
        MainActivity main = driver.waitForActivity(MainActivity.class);
        WebView web = (WebView) main.findViewById(R.id.mainWebView);
        // The web client does not take over the register URL, and loading it closes the web main
        // screen.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/Account/Register"));
        assertTrue(main.isFinishing());

        assertEquals(Arrays.asList(facebook), AppDriver.texts(landing("FBOnlySimple")));
    }

    @Test
    public void theSlidesTurnWithTheirTextsATapDimsTheBarsAndBackLeavesOnTheSecondPress() {
        LandingActivity landing = landing("Full");
        ViewPager pager = (ViewPager) landing.findViewById(R.id.pager);
        // The Full layout's pager holds four slides.
        assertEquals(4, pager.getAdapter().getCount());
        // Waits until page 0's image is drawn with the expected middle pixel; slideColour gives 0
        // while no bitmap is shown.
        assertTrue(driver.waitFor(() -> slideColour(landing, 0) == 0xFFEC407A));
        pager.setCurrentItem(2);
        assertTrue(driver.waitFor(() -> slideColour(landing, 2) == 0xFF26A69A));
        assertTrue(AppDriver.texts(landing).contains(landing.getString(R.string.LandingActivity_Page_Title_3)));

        // The bars start in low-profile mode, and each tap on a slide switches between low profile
        // and visible.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, pager.getSystemUiVisibility());
        slide(landing, 2).performClick();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, pager.getSystemUiVisibility());
        slide(landing, 2).performClick();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, pager.getSystemUiVisibility());

        // The first Back only shows the close toast and starts nothing; the second starts the home
        // screen.
        landing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(landing.getString(R.string.LandingActivity_CloseApp), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(landing).getNextStartedActivity());
        landing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(landing).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void maintenanceSetAfterTheSplashPassedIsAlertedOnTheLanding() {
        // Maintenance is switched on only after GetRegisterPage was asked for, so the splash has
        // passed and the landing's own check must raise the alert.
        server.appMode = "webview";
        startApp();
        assertTrue(driver.waitFor(() -> server.calls.contains("/api/General/GetRegisterPage")));
        server.maintenance = true;
        server.statusMessage = "Back at noon";
        LandingActivity landing = driver.waitForActivity(LandingActivity.class);
        assertTrue(driver.waitFor(() -> dialogShows("Back at noon")));
        Dialog alert = ShadowDialog.getLatestDialog();
        // The landing's alert has only a confirm button, hides the neutral one and cannot be
        // cancelled.
        assertEquals(landing.getString(R.string.LandingActivity_Confirm), ((Button) alert.findViewById(android.R.id.button1)).getText().toString());
        assertEquals(View.GONE, alert.findViewById(android.R.id.button3).getVisibility());
        assertFalse(shadowOf(alert).isCancelable());
    }

    // ===== helpers =====

    /** Web mode from the app's start, the server's register page set as given. */
    private LandingActivity landing(String registerPage) {
        server.appMode = "webview";
        server.registerPage = registerPage;
        return startAppUntil(LandingActivity.class);
    }

    private void assertOpensTheSitesRegisterPage(LandingActivity landing, int button) {
        landing.findViewById(button).performClick();
        MainActivity main = driver.waitForActivity(MainActivity.class);
        Uri loaded = Uri.parse(shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        // The query is cleared before comparing, so any parameters on the loaded URL are ignored.
        assertEquals(server.baseUrl() + "/Account/Register", loaded.buildUpon().clearQuery().build().toString());
    }

    private static ImageView slide(LandingActivity landing, int page) {
        for (Fragment fragment : landing.getSupportFragmentManager().getFragments()) {
            // Every fragment is treated as a PageDetailFragment; null is returned when no fragment
            // exists yet for the page.
            if (((PageDetailFragment) fragment).mPageNumber == page) {
                return (ImageView) fragment.getView().findViewById(R.id.imageView);
            }
        }
        return null;
    }

    /** The colour in the middle of the slide's image, 0 while none is shown. */
    private static int slideColour(LandingActivity landing, int page) {
        ImageView slide = slide(landing, page);
        if (slide == null || !(slide.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap image = ((BitmapDrawable) slide.getDrawable()).getBitmap();
        // Reads the middle pixel, e.g. (50, 50) for a 100 by 100 bitmap.
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }
}
