// Stand-in for the retired firebase-crash library (com.google.firebase.crash.FirebaseCrash), which
// no registry serves: only the member the app calls. A crash-report log line goes to the Android log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
