package com.galtetia.premium.framework.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * The app's calls into the Facebook SDK (app id and client token come from the manifest). Each
 * call initialises the SDK first when nothing has yet.
 */
public class FacebookSDKHelper {

    public static void sdkInitialize(Context context) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
    }

    /**
     * Drops the Facebook session, so the next login asks again.
     */
    public static void logoutApp(Context context) {
        sdkInitialize(context);
        LoginManager.getInstance().logOut();
    }

    /**
     * Starts the Facebook login with the given read permissions. The result reaches callback
     * only through the returned CallbackManager, which the caller must keep and feed from
     * onActivityResult.
     */
    public static CallbackManager loginApp(Activity activity, List<String> permissions, FacebookCallback<LoginResult> callback) {
        sdkInitialize(activity);
        CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        return callbackManager;
    }

    /**
     * The app came to the foreground: app events count a new active session.
     */
    public static void activateApp(Context context) {
        sdkInitialize(context);
        AppEventsLogger.activateApp((Application) context.getApplicationContext());
    }

    /**
     * The app left the foreground: the app events logged so far are sent.
     */
    public static void disactivateApp(Context context) {
        sdkInitialize(context);
        AppEventsLogger.newLogger(context).flush();
    }
}
