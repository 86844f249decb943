/*
 * Saves a chosen language tag in the default shared preferences and turns it into a Locale. It
 * applies that Locale to the context's resource configuration and returns a context set to that
 * locale. updateLocalized reapplies the saved tag, and clearLocalized only forgets it without
 * reverting the active configuration. After each change, registered delegates get the new context
 * and CurrentAppLocale records the applied locale. Before any change, CurrentAppLocale holds the
 * process default captured when the class first loads.
 */
package com.galtetia.premium.framework.Localization;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class LocalizationHelper {
    /**
     * Created lazily by every delegate method, so no setup call is needed. It holds strong
     * references until removeDelegate is called.
     */
    private static ArrayList<Delegate> sDelegates;
    private static Locale sAppDefaultLocal;
    /**
     * Filled during class loading by calling getCurrentAppLocale, which also caches the default
     * locale at that moment.
     */
    public static Locale CurrentAppLocale = getCurrentAppLocale();

    private static final String PrefKey_SavedLocale = "PrefKey_SavedLocale";
    private static final String PrefKey_DefaultLocale = "PrefKey_DefaultLocale";

    public interface Delegate {
        void didLocaleContextUpdate(Context context);
    }

    /* Delegate */

    private static void initHelper() {
        sDelegates = new ArrayList<>();
    }

    public static void addDelegate(Delegate delegate) {
        if (sDelegates == null) {
            initHelper();
        }
        sDelegates.add(delegate);
    }

    public static void removeDelegate(Delegate delegate) {
        if (sDelegates == null) {
            initHelper();
        }
        sDelegates.remove(delegate);
    }

    private static void callBackDelegate(Context context) {
        if (sDelegates == null) {
            initHelper();
        }


        // Iterates the live list, so a delegate must not add or remove delegates from inside its
        // callback.
        for (Delegate d : sDelegates) {
            d.didLocaleContextUpdate(context);
        }
    }

    /* Static Functions */

    public static Locale getCurrentAppLocale() {
        // Caches the default locale only once and never updates it. It keeps returning the startup
        // locale after setLocalization; use CurrentAppLocale for the applied one.
        if (sAppDefaultLocal == null) {
            sAppDefaultLocal = Locale.getDefault();
        }

        return sAppDefaultLocal;
    }

    public static Context setLocalization(Context context, String language) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PrefKey_SavedLocale, language);
        editor.apply();

        // "zh-TW" splits into language "zh" and country "TW"; "en" gives Locale("en"). Parts after
        // the second one are ignored.
        String[] splitLanugage = language.split("-");
        if (splitLanugage.length > 1) {
            return setLocalization(context, new Locale(splitLanugage[0], splitLanugage[1]));
        }
        else {
            return setLocalization(context, new Locale(splitLanugage[0]));
        }
    }

    public static void updateLocalized(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.contains(PrefKey_SavedLocale)) {
            // The "" default can't be reached because contains was checked first.
            setLocalization(context, pref.getString(PrefKey_SavedLocale, ""));
        }
    }

    /**
     * Leaves the current resources, returned contexts and CurrentAppLocale unchanged; only a later
     * updateLocalized is affected.
     */
    public static void clearLocalized(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.contains(PrefKey_SavedLocale)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(PrefKey_SavedLocale);
            editor.apply();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Context setLocalization(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        // Only API 25 and above also replace the process-wide default LocaleList; API 24 itself
        // takes the middle branch.
        if (Build.VERSION.SDK_INT > 24) {
            configuration.setLocale(locale);

            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);

            configuration.setLocales(localeList);

            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        }
        else if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        }
        else {
            // Below API 17, the same context is returned, and the locale only takes effect through
            // updateConfiguration below.
            configuration.locale = locale;
        }

        // Also changes the existing Resources in place, so contexts already created see the new
        // locale. A failure is only logged.
        try {
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        catch (Exception e) {
            Log.v("Error", "Update configuration immediately fail");
        }

        // Delegates run before CurrentAppLocale is assigned, so reading it inside a callback still
        // gives the previous locale.
        callBackDelegate(context);
        CurrentAppLocale = locale;
        return context;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static ContextWrapper getDefaultContextWrapper(Context context) {
        return new ContextWrapper(context);
    }
}
