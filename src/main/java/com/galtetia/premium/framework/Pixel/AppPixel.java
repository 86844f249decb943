/*
 * Static helpers that send each app event to several analytics back ends. These are the Google
 * Analytics tracker reached through the application, Firebase Analytics, the campaign tracking
 * receiver, the Facebook app events logger and an AdWords conversion report. LogFacebookEvent
 * stores a flag for every event name it logs in the "FacebookAppEventsLogger" preferences. That
 * flag lets events marked once be sent to Facebook at most once per app data.
 */
package com.galtetia.premium.framework.Pixel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galtetia.premium.MyApplication;
import com.galtetia.premium.framework.gcm.MyCampaignTrackingReceiver;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class AppPixel {
    public static void setScreenName(Context context, String screenName) {
        // [START shared_tracker]
        // Obtain the shared Tracker instance.
        MyApplication application = MyApplication.getApplication(context);
        // The screen name set on the tracker stays in place for later hits, and the screen view
        // sent here carries it.
        application.getDefaultTracker().setScreenName(screenName);
        application.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        // [END shared_tracker]
    }

    public static void LogInstall(Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // A custom-named event logged to Firebase each time this is called; only the Facebook
        // event below is deduplicated.
        mFirebaseAnalytics.logEvent("first_open", new Bundle());

        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "OpenApp");

        // once is true, so repeated LogInstall calls skip Facebook after the first but still reach
        // Firebase and the campaign receiver.
        LogFacebookEvent(context, "OpenApp", true);
    }

    public static void LogSignUp(Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, new Bundle());

        // Reports a conversion with value "0.00"; the final true marks it as repeatable.
        AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(), "YOUR_CONVERSION_ID",
                "YOUR_CONVERSION_LABEL", "0.00", true);

        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "SignUp");
        LogFacebookEvent(context, "SignUp", false);
        // All three Facebook events use once false, so they are sent on every sign-up call.
        LogFacebookEvent(context, AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, false);
        LogFacebookEvent(context, AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, false);
    }

    public static void LogGooglePlayPurchase(Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("GooglePlay_purchase", new Bundle());

        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "GooglePlay_purchase");
        LogFacebookEvent(context, "GooglePlay_purchase", false);

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        // Logs a purchase with a fixed amount of 1.0 in the currency of the
        // Locale.TRADITIONAL_CHINESE country; the method takes no price.
        logger.logPurchase(BigDecimal.valueOf(1.0), Currency.getInstance(Locale.TRADITIONAL_CHINESE));
    }

    /**
     * The flag is written for every event that is sent, even with once false. So a later once-true
     * call with the same name is skipped.
     */
    public static void LogFacebookEvent(Context context, String eventName, Boolean once) {
        SharedPreferences pref = context.getSharedPreferences("FacebookAppEventsLogger", 0);
        if (once && pref.getBoolean(eventName, false)) {
            return;
        }

        // Initialises the SDK before a logger is created, so this helper works even if nothing
        // initialised it earlier.
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(eventName);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(eventName, true);
        editor.apply();
    }
}
