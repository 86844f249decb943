package com.galtetia.premium.framework.gcm.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the number on the app's launcher icon through the standard badge broadcast that
 * launchers supporting badges listen to. 0 clears it.
 */
public class ShortcutBadger {
    public static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    public static final String INTENT_EXTRA_BADGE_COUNT = "badge_count";
    public static final String INTENT_EXTRA_PACKAGENAME = "badge_count_package_name";
    public static final String INTENT_EXTRA_ACTIVITY_NAME = "badge_count_class_name";

    /**
     * Throws when the app has no launcher activity to put the badge on.
     */
    public static void setBadge(Context context, int badgeCount) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
        if (launcher == null) {
            throw new IllegalStateException("No launcher activity for " + context.getPackageName());
        }
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra(INTENT_EXTRA_BADGE_COUNT, Math.max(badgeCount, 0));
        intent.putExtra(INTENT_EXTRA_PACKAGENAME, launcher.getPackageName());
        intent.putExtra(INTENT_EXTRA_ACTIVITY_NAME, launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
