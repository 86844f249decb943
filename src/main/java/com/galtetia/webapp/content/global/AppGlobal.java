/*
 * Static helpers that report app events to Firebase Analytics, to MyCampaignTrackingReceiver and
 * to the Facebook SDK, plus the base server addresses the request classes build their endpoints
 * from. Each Log method logs a Firebase event first, then the same event name through the campaign
 * receiver and LogFacebookEvent. LogFacebookEvent keeps a per-key flag in private
 * SharedPreferences, so events logged with limit set reach Facebook only once per saved
 * preferences.
 */
package com.galtetia.webapp.content.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galtetia.premium.framework.gcm.MyCampaignTrackingReceiver;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class AppGlobal
{
    /**
     * Read at request time and joined with endpoint paths, so changing it sends every later API
     * call to another host.
     */
    public static String Server_Api = "https://api.datingapp.example";

    /**
     * Base for web pages; WebViewRequest builds the auto-login address from it.
     */
    public static String Server_App = "https://www.datingapp.example";

    private static SharedPreferences _mySharedPreference;
    private static SharedPreferences.Editor _myEditor;



    //----------    Firebase    ----------//

    public static void LogInstall(Context context){
        // [START install event]
        // Grab an instance of FirebaseAnalytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        // Log event
        mFirebaseAnalytics.logEvent("first_open", params);
        // [END install event]
        
        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "OpenApp");
        // "OpenApp" is limited, so repeated calls still log to Firebase each time but to Facebook
        // only once.
        LogFacebookEvent(context, "OpenApp", true);
    }

    public static void LogSignUp(Context context){
        // [START Sign up event]
        // Grab an instance of FirebaseAnalytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        // Log event
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
        // [END signup event]

        AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(),
                "YOUR_ADWORDS_CONVERSION_ID",
                "YOUR_ADWORDS_CONVERSION_LABEL",
                "0.00",
                true);

        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "SignUp");
        LogFacebookEvent(context, "SignUp", true);
    }
    
    public static void LogPurchase(Context context){
        // [START googleplay order event]
        // Grab an instance of FirebaseAnalytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        // Log event
        mFirebaseAnalytics.logEvent("GooglePlay_purchase", params);
        // [END googleplay order event]

        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "GooglePlay_purchase");
        // Not limited, so every purchase is logged; the key is still marked as logged in the
        // preferences.
        LogFacebookEvent(context, "GooglePlay_purchase", false);

        //Facebook SDK
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        // A separate Facebook purchase entry with a fixed value of 1.0, logged in addition to the
        // custom event above.
        logger.logPurchase(BigDecimal.valueOf(1.0), Currency.getInstance(Locale.TRADITIONAL_CHINESE));
    }




    // When limit is set, the event is only logged once; the key is always marked as logged
    public static void LogFacebookEvent(Context context, String eventkey, Boolean limit){
        SharedPreferences myLog = context.getSharedPreferences("FacebookAppEventsLogger", Context.MODE_PRIVATE);

        // limit is a boxed Boolean, so passing null would throw when it is unboxed here.
        if (limit && myLog.getBoolean(eventkey, false)) {
            return;
        }

        // The SDK is initialized on each logged call, just before a logger is created.
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(eventkey);
        SharedPreferences.Editor logEditor = myLog.edit();
        logEditor.putBoolean(eventkey, true);
        // commit writes synchronously; the flag is set even for unlimited calls, so a later
        // limited call with the same key is skipped.
        logEditor.commit();
    }
}
