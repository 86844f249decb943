// Stand-in for play-services-analytics' Tracker (com.google.android.gms.analytics.Tracker); see
// GoogleAnalytics. Keeps the screen name and logs each hit with it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private final String mConfig;
    private final Map<String, String> mParams = new HashMap<String, String>();

    Tracker(String config) {
        mConfig = config;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mParams.put("&aip", enabled ? "0" : "1");
    }

    /** Kept for every later hit, as the real tracker does. */
    public void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<String, String>(mParams);
        params.putAll(hit);
        Log.d(TAG, mConfig + " " + params);
    }
}
