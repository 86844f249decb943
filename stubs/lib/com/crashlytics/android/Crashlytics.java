// Stand-in for the Fabric Crashlytics SDK (com.crashlytics.android.Crashlytics), which no registry
// serves: only the member the app calls. A logged exception goes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
