// Stand-in for Google (Universal) Analytics of play-services-analytics
// (com.google.android.gms.analytics.GoogleAnalytics): the only served release (8.4.0) fails at run
// time beside Firebase. Only the members the app calls; hits go to the Android log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    /** A tracker configured by an XML resource (res/xml) holding ga_trackingId. */
    public Tracker newTracker(int configResId) {
        return new Tracker(mContext.getResources().getResourceEntryName(configResId));
    }
}
