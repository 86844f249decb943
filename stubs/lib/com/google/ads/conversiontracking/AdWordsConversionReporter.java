// Stand-in for the AdWords conversion tracking SDK (com.google.ads.conversiontracking), which no
// registry serves: only the member the app calls. A reported conversion goes to the Android log.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
    private static final String TAG = "AdWordsConversion";

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.d(TAG, "conversion " + conversionId + "/" + label + " value " + value + (isRepeatable ? " (repeatable)" : ""));
    }
}
