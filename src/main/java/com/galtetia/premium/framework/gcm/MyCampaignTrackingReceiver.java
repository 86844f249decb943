package com.galtetia.premium.framework.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Receives the store's INSTALL_REFERRER broadcast and keeps its "referrer" (the campaign the app
 * was installed from, e.g. "utm_source=a&utm_medium=b&utm_campaign=c"). App events sent through
 * sendCampaignTrackingEvent carry that campaign.
 */
public class MyCampaignTrackingReceiver extends BroadcastReceiver {
    private static final String PREFS_NAME = "MyCampaignTrackingReceiver";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!TextUtils.isEmpty(referrer)) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).apply();
        }
    }

    /**
     * The stored install referrer, or null when none was received.
     */
    public static String getReferrerString(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REFERRER, null);
    }

    /**
     * Logs the event to analytics with the install campaign's source, medium and name.
     */
    public static void sendCampaignTrackingEvent(Context context, String event) {
        Bundle params = new Bundle();
        String referrer = getReferrerString(context);
        if (referrer != null) {
            Uri campaign = Uri.parse("?" + referrer);
            putIfSet(params, FirebaseAnalytics.Param.SOURCE, campaign.getQueryParameter("utm_source"));
            putIfSet(params, FirebaseAnalytics.Param.MEDIUM, campaign.getQueryParameter("utm_medium"));
            putIfSet(params, FirebaseAnalytics.Param.CAMPAIGN, campaign.getQueryParameter("utm_campaign"));
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    private static void putIfSet(Bundle params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.putString(key, value);
        }
    }
}
