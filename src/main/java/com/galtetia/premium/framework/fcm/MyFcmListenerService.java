/*
 * Turns each incoming Firebase push into a Bundle of its data, adds a SplashActivity extra chosen
 * from its "type", shows or updates a notification when the push has message text, and hands the
 * Bundle to every registered listener on the main thread. New push tokens are stored, and the
 * device token update is then posted to the main thread. The only shared state is the static
 * listener list, which every reader and writer locks.
 */
package com.galtetia.premium.framework.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galtetia.premium.MyApplication;
import com.galtetia.premium.R;
import com.galtetia.premium.SplashActivity;
import com.galtetia.premium.framework.gcm.PlayServiceHelper;
import com.galtetia.premium.framework.gcm.shortcutbadger.ShortcutBadger;
import com.galtetia.premium.framework.notification.NotificationsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives the app's pushes. Each becomes a notification whose tap opens SplashActivity with the
 * extra its type names (the push's "type" is one of the notification types the app logs: Chat,
 * BlogLike, BrowseRecord, UploadPhoto, YesNo), and is handed to the registered listeners on the
 * main thread, as a Bundle of the push's data plus that extra.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Called on the main thread with the push's data plus its type extra, whether or not a
     * notification was shown.
     */
    public interface PlayServiceGCMReceiverListener {
        void didPlayServiceReceiverReceiveMessage(Bundle data);
    }

    private static final String CHANNEL_ID = "messages";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Static, so it is shared by the service and by whoever registers; every access synchronizes
     * on the list itself.
     */
    private static final List<PlayServiceGCMReceiverListener> sListeners = new ArrayList<PlayServiceGCMReceiverListener>();

    public static void addListener(PlayServiceGCMReceiverListener listener) {
        synchronized (sListeners) {
            // Null and repeated listeners are ignored, so each listener is called at most once per
            // push however often it is added.
            if (listener != null && !sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void removeListener(PlayServiceGCMReceiverListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    /**
     * The SplashActivity extra of a push type, or null for a type the app does not know.
     */
    static String extraForType(String type) {
        if (type == null) {
            return null;
        }
        // Trimming and lowercasing match any spelling, e.g. " BlogLike" becomes "bloglike" and
        // gives "isBlogLikeNotification".
        switch (type.trim().toLowerCase()) {
            case "chat":
                return "isChatNotification";
            case "bloglike":
                return "isBlogLikeNotification";
            case "browserecord":
                return "isBrowseNotification";
            case "uploadphoto":
                return "isUploadNotification";
            case "yesno":
                return "isYesNoNotification";
            default:
                return null;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        final Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        // The extra is put after the data is copied, so it replaces a data entry with the same
        // key.
        String extra = extraForType(data.get("type"));
        if (extra != null) {
            bundle.putString(extra, "true");
        }

        String title = data.get("title");
        String message = data.get("message");
        // Data fields win; the notification payload only fills those that are empty, e.g. data
        // with no "title" takes the payload's title.
        if (remoteMessage.getNotification() != null) {
            if (TextUtils.isEmpty(title)) {
                title = remoteMessage.getNotification().getTitle();
            }
            if (TextUtils.isEmpty(message)) {
                message = remoteMessage.getNotification().getBody();
            }
        }
        // A push with no message text shows nothing, but its Bundle still reaches the listeners
        // below.
        if (!TextUtils.isEmpty(message)) {
            sendNotification(this, title, message, extra);
        }

        // Posted to the main looper so listeners may touch views, since the callback is not
        // assumed to run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<PlayServiceGCMReceiverListener> listeners;
                synchronized (sListeners) {
                    // Iterating a copy lets a listener add or remove itself from its callback, and
                    // no lock is held while listeners run.
                    listeners = new ArrayList<PlayServiceGCMReceiverListener>(sListeners);
                }
                for (PlayServiceGCMReceiverListener listener : listeners) {
                    listener.didPlayServiceReceiverReceiveMessage(bundle);
                }
            }
        });
    }

    /**
     * A new push token is kept and sent to the server.
     */
    @Override
    public void onNewToken(String token) {
        // An empty token is not stored (storeRegistrationID returns early).
        PlayServiceHelper.storeRegistrationID(this, token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MyApplication.getApplication(MyFcmListenerService.this).doUpdateDeviceToken();
            }
        });
    }

    /**
     * One notification lists every push since the user was last in the app; the launcher badge
     * shows how many. Sound and vibration follow the member's notification settings.
     */
    private static void sendNotification(Context context, String title, String message, String extra) {
        // The returned list already ends with this message, e.g. two unseen pushes plus this one
        // gives 3, used for the count and the badge.
        ArrayList<String> messages = NotificationsUtils.addMessage(context, message);

        Intent intent = new Intent(context, SplashActivity.class);
        // NEW_TASK lets a service start an activity; CLEAR_TASK restarts the app from the splash
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extra != null) {
            intent.putExtra(extra, "true");
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap follows the newest push's type.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again leaves the user's channel settings as they are.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // A missing setting counts as true, so sound and vibration stay on until the member turns
        // them off.
        SharedPreferences settings = context.getSharedPreferences("2Date", Context.MODE_PRIVATE);
        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        if (settings.getBoolean("EnableNotificationSound", true)) {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        if (settings.getBoolean("EnableNotificationVibrate", true)) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String line : messages) {
            style.addLine(line);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
                .setContentText(message)
                .setNumber(messages.size())
                .setStyle(style)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The fixed id replaces the earlier notification, so only one lists all stacked messages.
        manager.notify(NOTIFICATION_ID, builder.build());

        // setBadge throws when the app has no launcher activity; catching it keeps the
        // notification already posted.
        try {
            ShortcutBadger.setBadge(context, messages.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
