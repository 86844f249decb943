/*
 * Fetches the app's install-referrer details from the Play Install Referrer service, caches them
 * in a private SharedPreferences file, and attaches the cached values to outgoing request
 * parameter lists. requestInstallReferrer writes the cache only on a successful fetch and is
 * throttled by canRequestInstallReferrer to once every three days after a save. addValue only
 * reads the cache, so requests sent before the first successful fetch carry the defaults: an empty
 * string, 0, 0 and false.
 */
package com.galtetia.premium.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;

import java.util.Calendar;

public class InstallReferrerHelper {

    /**
     * Name of the preferences file that every getter and the fetch callback share. Changing it
     * orphans values already stored.
     */
    private static final String SharedPreferencesName = "AppInstallReferrer";

    private static final String Flag_IsLoaded = "Flag_IsLoaded";
    private static final String Flag_SaveDate = "Flag_SaveDate";
    private static final String Flag_InstallReferrer = "Flag_InstallReferrer";
    private static final String Flag_ReferrerClickTimestampSeconds = "Flag_ReferrerClickTimestampSeconds";
    private static final String Flag_InstallBeginTimestampSeconds = "Flag_InstallBeginTimestampSeconds";
    private static final String Flag_GooglePlayInstantParam = "Flag_GooglePlayInstantParam";


    /**
     * MODE_PRIVATE keeps the file to this app. Each call looks the file up again instead of
     * holding a reference.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
    }

    private static boolean isLoadedInstallerReferrer(Context context) {
        return InstallReferrerHelper.getSharedPreferences(context).getBoolean(Flag_IsLoaded, false);
    }

    /**
     * Milliseconds since the epoch of the last successful save, or 0 if none has happened.
     */
    private static Long getSaveDate(Context context) {
        return InstallReferrerHelper.getSharedPreferences(context).getLong(Flag_SaveDate, 0L);
    }

    public static String getInstallerReferrerString(Context context) {
        return InstallReferrerHelper.getSharedPreferences(context).getString(Flag_InstallReferrer, "");
    }

    public static Long getReferrerClickTimestampSeconds(Context context) {
        return InstallReferrerHelper.getSharedPreferences(context).getLong(Flag_ReferrerClickTimestampSeconds, 0L);
    }

    public static Long getInstallBeginTimestampSeconds(Context context) {
        return InstallReferrerHelper.getSharedPreferences(context).getLong(Flag_InstallBeginTimestampSeconds, 0L);
    }

    public static Boolean getGooglePlayInstantParam(Context context) {
        return InstallReferrerHelper.getSharedPreferences(context).getBoolean(Flag_GooglePlayInstantParam, false);
    }

    /**
     * Adds four fields and returns the same list for chaining. A null list is returned as null
     * with nothing added, and any exception while reading is logged so the request still goes out.
     */
    public static ETKeyValuePairList addValue(Context context, ETKeyValuePairList keyValuePairList) {
        try {

            if (keyValuePairList != null) {
                keyValuePairList.add("referrerv2", InstallReferrerHelper.getInstallerReferrerString(context));
                // The Long values are sent as decimal text, so a missing value becomes "0".
                keyValuePairList.add("ReferrerClickTimestampSeconds", InstallReferrerHelper.getReferrerClickTimestampSeconds(context).toString());
                keyValuePairList.add("InstallBeginTimestampSeconds", InstallReferrerHelper.getInstallBeginTimestampSeconds(context).toString());
                keyValuePairList.add("GooglePlayInstantParam", InstallReferrerHelper.getGooglePlayInstantParam(context));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return keyValuePairList;
    }

    // 是否可再使用 InstallReferrer
    private static boolean canRequestInstallReferrer(Context context) {
        // Defaults to allowed, so a first run, or any exception while reading the date, permits a
        // fetch.
        boolean result = true;

        try {

            if (isLoadedInstallerReferrer(context)) {
                // 3天後可重新要求一次
                Calendar targetCalendar = Calendar.getInstance();
                targetCalendar.setTimeInMillis(InstallReferrerHelper.getSaveDate(context));
                // The wait is counted in calendar days from the save time. A save at 09:00 on day
                // 1 allows a new fetch only after 09:00 on day 4.
                targetCalendar.add(Calendar.DATE, 3);

                Calendar nowCalendar = Calendar.getInstance();

                result = nowCalendar.after(targetCalendar);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Runs asynchronously: this method returns at once and the cache is updated later in the
     * listener.
     */
    public static void requestInstallReferrer(final Context context) {
        if (!canRequestInstallReferrer(context)) {
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only an OK response stores anything. Any other code leaves the flags untouched,
                // so the next call will try again.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            SharedPreferences.Editor editor = InstallReferrerHelper.getSharedPreferences(context).edit();
                            editor.putBoolean(Flag_IsLoaded, true);
                            // Stamping the save time here is what starts the three-day wait
                            // checked above.
                            editor.putLong(Flag_SaveDate, Calendar.getInstance().getTimeInMillis());
                            editor.putString(Flag_InstallReferrer, response.getInstallReferrer());
                            editor.putLong(Flag_ReferrerClickTimestampSeconds, response.getReferrerClickTimestampSeconds());
                            editor.putLong(Flag_InstallBeginTimestampSeconds, response.getInstallBeginTimestampSeconds());
                            editor.putBoolean(Flag_GooglePlayInstantParam, response.getGooglePlayInstantParam());
                            // apply writes in the background, so values read right after this may
                            // briefly be the old ones.
                            editor.apply();

                            break;

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                }
                // The connection is closed after every setup result, whether it succeeded, failed
                // or threw.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
