package com.galtetia.premium.framework.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The device's push registration ID (the Firebase Cloud Messaging token). initHelper asks
 * Firebase for it; the token it hands out, or a new one from MyFcmListenerService.onNewToken, is
 * kept in preferences. Until one has arrived loadGCMRegistrationID returns null, and the app goes
 * on without it.
 */
public class PlayServiceHelper {
    private static final String TAG = "PlayServiceHelper";
    private static final String PREFS_NAME = "PlayServiceHelper";
    private static final String PROPERTY_REG_ID = "registration_id";

    public static void initHelper(Activity activity) {
        final Context context = activity.getApplicationContext();
        try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context);
            }
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        storeRegistrationID(context, task.getResult());
                    } else {
                        Log.w(TAG, "no push token", task.getException());
                    }
                }
            });
        } catch (Exception e) {
            // Firebase is not set up (or has no Google Play services): there is no token
            Log.w(TAG, "push token unavailable", e);
        }
    }

    /**
     * The stored push token, or null while there is none.
     */
    public static String loadGCMRegistrationID(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, null);
    }

    public static void storeRegistrationID(Context context, String registrationID) {
        if (TextUtils.isEmpty(registrationID)) {
            return;
        }
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationID).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
