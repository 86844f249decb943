/*
 * Runs the app's startup chain. It first waits briefly for a push registration ID. It then asks
 * the server, in turn, for app status, API domain, culture, auto-login, register-page settings and
 * whether to use the web app, with each request's delegate callback issuing the next request. The
 * last callback routes to the web or native main screen, a deep link, auto-login or a landing
 * page, and each of those routes except the deep-link one finishes this activity. The three
 * request objects are built in onCreate with this activity as their delegate, so every callback
 * relies on them being present. Failures show a retry-only alert that re-issues a request, and a
 * full-photo dialog can pause the chain until its close notification arrives.
 */
package com.galtetia.premium;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.facebook.applinks.AppLinkData;
import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.content.Blog;
import com.galtetia.premium.content.BuildInType;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.GeneralRequest;
import com.galtetia.premium.content.GroupedApiRequest;
import com.galtetia.premium.content.InstallReferrerHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.NotificationAccessLogRequest;
import com.galtetia.premium.content.Photo;
import com.galtetia.premium.content.WebPromptHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.gcm.PlayServiceHelper;
import com.galtetia.premium.framework.notification.NotificationCenter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every delegate that the three request objects and the helpers call back into,
 * including empty bodies for results the startup chain does not use.
 */
public class SplashActivity extends Activity implements AccountHelper.AccountHelperDelegate, GeneralRequest.GeneralRequestAppStyleDelegate, GroupedApiRequest.Delegate, NotificationAccessLogRequest.Delegate, GeneralRequest.GeneralRequestDelegate, GeneralHelper.AppStatusAlertListener, NotificationCenter.Notifiable {

    /**
     * Filled by didRequestGetRegisterPageFinished and copied into the landing intents by
     * openLandingPage. Both stay false if the register-page step has not answered yet.
     */
    public static boolean sIsSimple = false;
    public static boolean sIsFbOnly = false;

    /**
     * Milliseconds spent so far waiting for a registration ID, raised by 250 per retry. It is
     * never reset, so once it reaches 5000 later calls skip the wait.
     */
    private float mGetGCMCount = 0F;
    private NotificationAccessLogRequest mNotificationAccessLogRequest;
    private GroupedApiRequest mGroupedApiRequest;
    private GeneralRequest mGeneralRequest;
    private Intent mIntent;

    /**
     * Set on the first onResume, so a later resume of the same instance does not start the chain a
     * second time.
     */
    private boolean isCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);
        InstallReferrerHelper.requestInstallReferrer(this.getApplicationContext());
        //Initialize Helper
        PlayServiceHelper.initHelper(this);
        WebPromptHelper.SharedHelper(this);
        // The login URL is built from Server_Api as it stands now. didRequestAppDomain replaces
        // Server_Api later and rebuilds this URL from it.
        TokenHelper.sharedHelper().init(this.getApplicationContext(), AppGlobal.Server_Api + "/api/Login");
        // The request objects and their delegates must exist before the chain's first request goes
        // out from onResume or the notification log call below.
        mGeneralRequest = new GeneralRequest(this);
        mGeneralRequest.mAppStyleDelegate = this;
        mGeneralRequest.mDelegate = this;

        mGroupedApiRequest = new GroupedApiRequest(this);
        mGroupedApiRequest.mDelegate = this;

        mNotificationAccessLogRequest = new NotificationAccessLogRequest(this);
        mNotificationAccessLogRequest.mDelegate = this;


        // A non-empty type means the launch came from a tapped notification. That type is logged
        // before the startup chain runs.
        String type = getNotificationType();
        if (!type.isEmpty()) {
            // Loads the saved token before the access-log request for this notification is added.
            TokenHelper.LoadSelectedToken(this);
            mNotificationAccessLogRequest.Add(type);
            // Only chat notifications set this global flag. The other types are just logged.
            if (type.equals("Chat")) {
                AppGlobal.isChatNotificationReceived = true;
            }
        }
        // Asks the Facebook SDK for a deferred app link. The handler stores its target URI and
        // then refreshes the device token.
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        try {
                            if (appLinkData != null) {
                                String deep_link = appLinkData.getTargetUri().toString();
                                if (!TextUtils.isEmpty(deep_link)) {
                                    Log.d("Deep Link", deep_link);
                                    AppGlobal.setFacebookDeferredDeepLink(SplashActivity.this, deep_link);
                                    // The token update is posted to the UI thread instead of
                                    // running on the thread that invoked the handler.
                                    SplashActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyApplication.getApplication(SplashActivity.this).doUpdateDeviceToken();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                }
        );
    }

    /**
     * Extras are checked in a fixed order and the first match wins. For example, an intent with
     * both isChatNotification and isBlogLikeNotification reports "Chat". The empty string means no
     * known extra was found.
     */
    private String getNotificationType() {
        if (getIntent().hasExtra("isChatNotification"))
            return "Chat";
        if (getIntent().hasExtra("isBlogLikeNotification"))
            return "BlogLike";
        if (getIntent().hasExtra("isBrowseNotification"))
            return "BrowseRecord";
        if (getIntent().hasExtra("isUploadNotification"))
            return "UploadPhoto";
        if (getIntent().hasExtra("isYesNoNotification"))
            return "YesNo";
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "SplashScreen");
        // Added on every resume. onPause removes it after a short delay.
        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.CLOSE_FULL_PHOTO_DIALOG, this);

        if (!this.isCreated) {
            this.isCreated = true;
            // The extra is trimmed and lower-cased before the comparison, so " TRUE " also ends
            // the process.
            if (getIntent().hasExtra("isQuitApp") && getIntent().getStringExtra("isQuitApp").trim().toLowerCase().equals("true")) {
                System.exit(0);
            } else if (GeneralHelper.canUseApp(this)) {
                StartAppWithGCMToken();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final SplashActivity activity = this;
        Handler handler = new Handler();
        // The observer stays registered for 100 ms after pausing. It is added again on the next
        // onResume.
        handler.postDelayed(() -> NotificationCenter.singleton().removeObserver(activity), 100);
    }

    /**
     * Polls for a registration ID every 250 ms. When one is found, or after the wait limit, it
     * sends the app-status request that begins the server chain.
     */
    public void StartAppWithGCMToken() {
        String registrationID = PlayServiceHelper.loadGCMRegistrationID(this);
        if ("Null".equalsIgnoreCase(registrationID) || registrationID == null) {
            // Worked example: the counter goes 0, 250, and so on up to 4750, giving 20 retries. At
            // 5000 the else branch requests app status without an ID, roughly 5 seconds after the
            // first try.
            if ((mGetGCMCount < 5000F)) {
                mGetGCMCount = mGetGCMCount + 250F;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartAppWithGCMToken();
                    }
                }, 250);
            } else {
                mGeneralRequest.requestAppStatus(DeviceInfo.getVersionName(SplashActivity.this), getPackageName());
            }
        } else {
            mGeneralRequest.requestAppStatus(DeviceInfo.getVersionName(SplashActivity.this), getPackageName());
        }
    }

    /**
     * Clears the logged-out flag and any global dialogs before leaving. Both branches pass the
     * same two extras and finish this activity.
     */
    public void openLandingPage(boolean webApp) {
        AppGlobal.isLogouted = false;
        AppGlobal.dismissAllGlobalDialog();
        if (webApp) {
            Intent intent = new Intent(this, com.galtetia.webapp.LandingActivity.class);
            intent.putExtra("isSimple", sIsSimple);
            intent.putExtra("isFbOnly", sIsFbOnly);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, LandingActivity.class);
            intent.putExtra("isSimple", sIsSimple);
            intent.putExtra("isFbOnly", sIsFbOnly);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void didLoginSuccess(AccountHelper accountHelper) {

    }

    @Override
    public void didLoginFailure(AccountHelper accountHelper) {
        // A failed auto-login falls back to the native landing page.
        openLandingPage(false);
    }

    @Override
    public void didRequestUseWebViewOrNativeFinished(GeneralRequest instance, boolean usewebApp) {
        // Saved with commit, which writes synchronously, so the choice is already stored before
        // the activity is replaced.
        SharedPreferences.Editor editor = getSharedPreferences("2Date", 0).edit();
        editor.putBoolean("IsUseWebApp", usewebApp);
        editor.commit();
        mIntent = getIntent();
        if (usewebApp) {
            // A VIEW intent with a URI is forwarded to the web MainActivity with that same URI.
            if (mIntent != null &&
                    Intent.ACTION_VIEW.equalsIgnoreCase(mIntent.getAction())
                    && mIntent.getData() != null) {
                AppGlobal.dismissAllGlobalDialog();
                Intent intent = new Intent(this, com.galtetia.webapp.MainActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(mIntent.getData());
                startActivity(intent);
                finish();
            } else if (mIntent != null && mIntent.hasExtra("isChatNotification")) {
                // A chat notification's tap opens the site's chat page.
                AppGlobal.dismissAllGlobalDialog();
                Intent intent = new Intent(this, com.galtetia.webapp.MainActivity.class);
                intent.putExtra("isChatNotification", "true");
                startActivity(intent);
                finish();
            } else {
                openLandingPage(true);
            }
        } else {
            // In native mode, DeepLinkHelper gets the URI first. If it reports the link as
            // handled, auto-login is skipped.
            if (mIntent != null && Intent.ACTION_VIEW.equalsIgnoreCase(mIntent.getAction())) {
                Uri data = mIntent.getData();
                if (data != null) {
                    boolean isDeepLink = DeepLinkHelper.SharedHelper(this).deepLinkCome(this, data.toString());
                    if (isDeepLink) {
                        return;
                    }
                }
            }

            // If doAutoLogin returns false, the landing page opens at once. Otherwise routing
            // waits for the AccountHelper delegate, where only didLoginFailure has code.
            TokenHelper.LoadSelectedToken(this);
            AccountHelper.SharedHelper(this).setDelegate(this, this);
            if (!AccountHelper.SharedHelper(this).doAutoLogin()) {
                openLandingPage(false);
            }
        }
    }

    @Override
    public void didRequestAppType(GeneralRequest instance, BuildInType appType) throws JSONException {

    }

    @Override
    public void didRequestGetRegisterPageFinished(GeneralRequest instance, boolean isSimple, boolean isFacebook) {
        // Stored both in preferences and in the static fields that openLandingPage reads.
        SharedPreferences.Editor editor = getSharedPreferences("2Date", 0).edit();
        editor.putBoolean("isFbOnly", isFacebook);
        editor.putBoolean("isSimple", isSimple);
        editor.commit();
        sIsFbOnly = isFacebook;
        sIsSimple = isSimple;
        // Next and last server step of the chain.
        mGeneralRequest.requestUseWebViewOrNative(PlayServiceHelper.loadGCMRegistrationID(this.getApplicationContext()));
    }

    @Override
    public void didRequestUpdateDeviceToken(GeneralRequest instance, int responseCount) {

    }

    /**
     * Shows the retry alert after 250 ms. The retry re-issues the request that the request type
     * points to.
     */
    @Override
    public void didGeneralRequestAppStyle_Error(GeneralRequest instance, int requestType, String from, ETConnection.ConnectionErrorType errorType, int responseCode) {
        final SplashActivity instanceVKey = this;
        final String message = from;
        final GeneralRequest requestVKey = instance;
        final int requestTypeVKey = requestType;
        final int responseCodeVKey = responseCode;
        final Handler hanlder = new Handler();
        hanlder.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppGlobal.showAlertRetryOnly(SplashActivity.this, AppGlobal.showErrorMeesageWithType(instanceVKey, message, errorType, this, requestVKey, requestTypeVKey, responseCodeVKey), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Type 6 repeats the web/native request, 7 the register page, and 5 the
                        // culture request. Any other type restarts the chain from app status.
                        if (requestTypeVKey == 6) {
                            mGeneralRequest.requestUseWebViewOrNative(PlayServiceHelper.loadGCMRegistrationID(getApplicationContext()));
                        } else if (requestTypeVKey == 7) {
                            mGeneralRequest.requestGetRegisterPage(PlayServiceHelper.loadGCMRegistrationID(getApplicationContext()));
                        } else if (requestTypeVKey == 5) {
                            mGeneralRequest.requestAppCulture(SplashActivity.this, LocalizationHelper.getCurrentAppLocale().toString());
                        } else {
                            mGeneralRequest.requestAppStatus(DeviceInfo.getVersionName(SplashActivity.this), getPackageName());
                        }
                    }
                });
            }
        }, 250);
    }

    @Override
    public void didRequestAppStatus(GeneralRequest generalRequest, int code, String message, JSONObject data) {
        // A response with an image and its links shows the full-photo dialog first. The chain
        // resumes at requestGetAppDomain from onNotification when that dialog closes.
        String imgUrl = data.optString("image", "");
        // The normal path runs when the image is empty or linkUrls is absent or empty. For
        // example, an image with an empty linkUrls array still goes this way.
        if (TextUtils.isEmpty(imgUrl) || data.optJSONArray("linkUrls") == null || data.optJSONArray("linkUrls").length() == 0) {
            // The listener is set before the status check so that cancelling its alert reaches
            // didAppStatusAlertCancel.
            GeneralHelper.setListener(this);
            if (GeneralHelper.isPassAppStatusChecking(this, code, message)) {
                mGeneralRequest.requestGetAppDomain();
            }
        } else {
            GeneralHelper.showFullPhotoDialogActivity(this, data);
        }
    }

    @Override
    public void didRequestAppCulture(GeneralRequest generalRequest, String locale) {
        // Applies the locale the server returned before the auto-login check.
        LocalizationHelper.setLocalization(this, locale);
        // The grouped auto-login check answers in didGroupedApiRequestCheckAutoLogin.
        mGroupedApiRequest.doCheckAutoLogin(PlayServiceHelper.loadGCMRegistrationID(getApplicationContext()), getApplication());
    }

    @Override
    public void didRequestAppDomain(GeneralRequest generalRequest, String serverApi, String serverApp, String signInWithAppleWebUrl) {
        // Every later request uses these server values. This ordering is why culture is requested
        // only after the domain arrives.
        AppGlobal.Server_Api = serverApi;
        AppGlobal.Server_App = serverApp;
        // Rebuilds the login URL from the server value just received.
        TokenHelper.sharedHelper().init(this.getApplicationContext(), AppGlobal.Server_Api + "/api/Login");

        SharedPreferences.Editor editor = this.getSharedPreferences("2Date", 0).edit();
        editor.putString("signInWithAppleUrl", signInWithAppleWebUrl);
        editor.apply();

        // The culture answer leads on to didRequestAppCulture.
        mGeneralRequest.requestAppCulture(this, LocalizationHelper.getCurrentAppLocale().toString());
    }

    @Override
    public void didGeneralRequest_Error(GeneralRequest instance, int requestType, String from, ETConnection.ConnectionErrorType errorType, int responseCode) {
        final SplashActivity instanceVKey = this;
        final String message = from;
        final GeneralRequest requestVKey = instance;
        final int requestTypeVKey = requestType;
        final int responseCodeVKey = responseCode;
        final Handler hanlder = new Handler();
        hanlder.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unlike the app-style error handler, this one ignores the request type.
                AppGlobal.showAlertRetryOnly(SplashActivity.this, AppGlobal.showErrorMeesageWithType(instanceVKey, message, errorType, this, requestVKey, requestTypeVKey, responseCodeVKey), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Every retry here restarts the chain from the app-status request.
                        mGeneralRequest.requestAppStatus(DeviceInfo.getVersionName(SplashActivity.this), getPackageName());

                    }
                });
            }
        }, 250);
    }

    @Override
    public void didGroupedApiRequestAfterLoginFinished(boolean success, String message, JSONObject result) {

    }

    @Override
    public void didGroupedApiRequestCheckAutoLogin(String member_uid, TokenInfo tokenInfo) {
        // The returned token is adopted only when the user has not logged out and no token is
        // selected yet, so an existing selection is kept.
        if (!AppGlobal.isLogouted) {
            if (TokenHelper.Selected_TokenInfo == null && tokenInfo != null) {
                TokenHelper.Selected_TokenInfo = tokenInfo;
                TokenHelper.SaveSelectedToken(getApplicationContext());
            }
        }
        // The chain moves on to the register page whether or not a token was adopted.
        mGeneralRequest.requestGetRegisterPage(PlayServiceHelper.loadGCMRegistrationID(this.getApplicationContext()));
    }

    @Override
    public void didGroupedApiRequestReopenFinished(boolean success, String message, JSONObject data) {

    }

    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String message, Member newMemberProfile, Member newSettingsProfile, Blog latestBlog, ArrayList<Photo> photos) {

    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest instance, int requestType, String from, ETConnection.ConnectionErrorType errorType, int responseCode) {
        final SplashActivity instanceVKey = this;
        final String message = from;
        final GroupedApiRequest requestVKey = instance;
        final int requestTypeVKey = requestType;
        final int responseCodeVKey = responseCode;
        // Shown at once, without the 250 ms delay of the other error handlers.
        AppGlobal.showAlertRetryOnly(this, AppGlobal.showErrorMeesageWithType(instanceVKey, message, errorType, this, requestVKey, requestTypeVKey, responseCodeVKey), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The retry restarts the whole chain. With mGetGCMCount already at its limit, this
                // goes straight to the app-status request.
                StartAppWithGCMToken();
            }
        });
    }

    @Override
    public void didNotificationAccessLogRequest_AddFinished(String notificationType) {

    }

    @Override
    public void didNotificationAccessLogRequest_Error(NotificationAccessLogRequest instance, int requestType, String from, int statusCode, int responseCode, ETConnection.ConnectionErrorType errorType) {

    }

    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        // Disable back button
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Keys other than back keep their default handling.
        return super.onKeyDown(pKeyCode, pEvent);
    }

    @Override
    public void didAppStatusAlertCancel() {
        // Cancelling the app-status alert skips the domain and culture steps and jumps to the
        // auto-login check.
        mGroupedApiRequest.doCheckAutoLogin(PlayServiceHelper.loadGCMRegistrationID(getApplicationContext()), getApplication());
    }

    @Override
    public void onNotification(NotificationCenter.Notification notification) {
        if (notification.getId() == NotificationCenter.NotificationID.CLOSE_FULL_PHOTO_DIALOG) {
            // Resumes the chain that didRequestAppStatus paused for the full-photo dialog.
            mGeneralRequest.requestGetAppDomain();
        }

    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Forces the font scale to 1 so the system font-size setting does not change text size
        // here. For example, a scale of 1.3 becomes 1 before resources are returned.
        if (configuration.fontScale != 1) {
            configuration.fontScale = 1;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
}
