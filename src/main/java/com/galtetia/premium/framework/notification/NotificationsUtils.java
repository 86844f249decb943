package com.galtetia.premium.framework.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Keeps the texts of the pushes that arrived since the user was last in the app, so the push
 * notification can list them all and the launcher badge can count them. Resuming any activity
 * ends that stack: the next push starts a new one.
 */
public class NotificationsUtils {
    private static final String PREFS_NAME = "NotificationsUtils";
    private static final String KEY_MESSAGES = "Messages";

    /** Set when an activity resumes: the stored messages have been seen. */
    private static boolean sMessagesSeen = false;

    public static synchronized void onActivityResume() {
        sMessagesSeen = true;
    }

    /**
     * Adds a push text and returns every unseen one, oldest first.
     */
    public static synchronized ArrayList<String> addMessage(Context context, String message) {
        SharedPreferences preferences = getPreferences(context);
        ArrayList<String> messages = new ArrayList<String>();
        if (!sMessagesSeen) {
            try {
                JSONArray stored = new JSONArray(preferences.getString(KEY_MESSAGES, "[]"));
                for (int i = 0; i < stored.length(); i++) {
                    messages.add(stored.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sMessagesSeen = false;
        messages.add(message);
        preferences.edit().putString(KEY_MESSAGES, new JSONArray(messages).toString()).apply();
        return messages;
    }

    /**
     * Forgets the stored pushes and removes the app's notifications (on logout).
     */
    public static synchronized void clearSharedPreferences(Context context) {
        getPreferences(context).edit().clear().apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
