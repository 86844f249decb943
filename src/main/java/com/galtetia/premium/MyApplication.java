/*
 * Acts as the process-wide Android Application: it creates the request objects and sets itself as
 * their delegate, fills ETUrlConnection's static device and app fields, and registers itself for
 * activity lifecycle callbacks. Those callbacks keep mCurrentActivity and mIsForeground up to
 * date, and they turn resume and save-state events into app-level resumed and paused steps. Server
 * replies arrive through the delegate methods and are shown on mCurrentActivity, so each UI reply
 * does nothing while that field is null. The email-confirmation popup and its resend flow share
 * the pw and newEmail fields across the show, success and error callbacks.
 */
package com.galtetia.premium;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.common.primitives.Booleans;
import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.AppExceptionLogHelper;
import com.galtetia.premium.content.BadgeReloadHelper;
import com.galtetia.premium.content.BuildInType;
import com.galtetia.premium.content.DeviceRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.GeneralRequest;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.MemberRequest;
import com.galtetia.premium.content.UserBCChat;
import com.galtetia.premium.content.UserBCChatRequest;
import com.galtetia.premium.content.WebPromptHelper;
import com.galtetia.premium.content.YesNoHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePair;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.facebook.FacebookSDKHelper;
import com.galtetia.premium.framework.gcm.PlayServiceHelper;
import com.galtetia.premium.framework.gcm.shortcutbadger.ShortcutBadger;
import com.galtetia.premium.framework.notification.NotificationsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication
        implements Application.ActivityLifecycleCallbacks,
        DeviceRequest.Delegate,
        GeneralRequest.GeneralRequestDelegate,
        AccountRequest.Delegate,
        MemberRequest.UpdateMemberDetailDelegate,
        MemberRequest.Delegate,
        UserBCChatRequest.Delegate,
        GeneralRequest.GeneralRequestAppStyleDelegate
{
    /**
     * Created lazily by getDefaultTracker and then reused for the life of the process.
     */
    private Tracker mTracker;
    /**
     * Synchronized so that two threads calling this at the same time cannot each build a tracker.
     * Only the first call creates the tracker from R.xml.global_tracker and turns on
     * advertising-id collection; later calls return the same instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    /**
     * The activity most recently resumed. It is cleared only when that same activity is destroyed.
     * Delegate callbacks use it as the window for popups and dialogs, and as the context that
     * starts activities.
     */
    public Activity mCurrentActivity;
    public boolean mIsForeground;
    public DeviceRequest mDeviceRequest;
    /**
     * Stays false until the first didApplicationOnResumed finishes, so the web-or-native check
     * there is skipped on the first resume after launch.
     */
    public boolean mIsAppLoaded = false;
    private AccountRequest mAccountRequest;
    private MemberRequest mMemberRequest;
    private GeneralRequest mGeneralRequest;
    /**
     * A second MemberRequest that reports through mUpdateDelegate, separate from mMemberRequest,
     * which reports through mDelegate.
     */
    private MemberRequest  mUpdateMemberRequest;
    private static MyApplication sMyApplication;

    private static Calendar nextUpdateLoginDetailsTime; // For update login details request
    /**
     * 60 * 20 evaluates to 1200.
     */
    public static int RefreshInterval_UpdateLoginDetails = 60 * 20; // The refresh interval

    private UserBCChatRequest mUserBCChatRequest;

    /**
     * Casts the application context, so it relies on this class being the app's Application class.
     */
    public static MyApplication getApplication(Context context) {
        return (MyApplication) context.getApplicationContext();
    }

    /**
     * Returns the instance stored in onCreate; before onCreate has run this is null.
     */
    public static MyApplication getApplication() {
        return sMyApplication;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Registered first so that every activity lifecycle event after application start reaches
        // this object.
        this.registerActivityLifecycleCallbacks(this);

        // Each request gets this object as its delegate, so every reply listed in the implements
        // clause comes back to the methods below.
        mDeviceRequest = new DeviceRequest(this);
        mDeviceRequest.mDelegate = this;
        mGeneralRequest = new GeneralRequest(this);
        mGeneralRequest.mDelegate = this;
        mGeneralRequest.mAppStyleDelegate = this;
        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;
        mMemberRequest = new MemberRequest(this);
        mMemberRequest.mDelegate = this;
        // mUpdateMemberRequest only sets mUpdateDelegate, so the language update sent from the
        // popup reports through the UpdateMemberDetail callbacks.
        mUpdateMemberRequest = new MemberRequest(this);
        mUpdateMemberRequest.mUpdateDelegate = this;
        mUserBCChatRequest = new UserBCChatRequest(this);
        mUserBCChatRequest.mDelegate = this;

        mIsAppLoaded = false;

        // Set after the requests are built, so getApplication() with no arguments returns a fully
        // set-up instance.
        sMyApplication = this;

        AppPixel.LogInstall(this);

        // Global Connection parameters
        ETUrlConnection.sAppVersion = DeviceInfo.getVersionName(this);
        // These static fields are filled once per process from the device and the package, before
        // any activity can start a connection.
        ETUrlConnection.sAppBuildVersion = DeviceInfo.getVersionCode(this);
        ETUrlConnection.sAppPackageName = this.getPackageName();
        ETUrlConnection.sDeviceVendorID = DeviceInfo.getVentorID();
        ETUrlConnection.sDeviceOSVersion = DeviceInfo.getDeviceOSVersion();
        ETUrlConnection.sDeviceMedel = DeviceInfo.getDeviceName();
        // ANDROID_ID is read from the secure settings through the content resolver.
        ETUrlConnection.sAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ETUrlConnection.sContext = this;

        //-----------------------------//
        // load local exception log
        AppExceptionLogHelper.SharedHelper().setContext(this);
        // The context must be set before loading, because the helper reads the stored log through
        // it.
        AppExceptionLogHelper.SharedHelper().loadAppExceptionLog();

    }

    public boolean isForeground()
    {
         return this.mIsForeground;
    }

    /**
     * Masks screenLayout down to its size bits and compares them with LARGE, so both large and
     * xlarge screens count as tablets; small and normal screens do not.
     */
    public boolean isTablet() {
        return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Waits for a push registration id. While the stored id is null or the text "Null" in any
     * case, it posts itself again one second later on a Handler bound to the calling thread's
     * Looper. It keeps doing so until an id appears, and then sends that id once.
     */
    public void doUpdateDeviceToken()
    {
        final String gsm_registrationID = PlayServiceHelper.loadGCMRegistrationID(this.getApplicationContext());

        if (gsm_registrationID == null
                || gsm_registrationID.equalsIgnoreCase("Null")) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    doUpdateDeviceToken();
                }
            }, 1000);

        } else {
            // The id is loaded again here rather than taken from the checked local, so the value
            // sent is whatever is stored at the time of the call.
            mDeviceRequest.UpdateDeviceToken(PlayServiceHelper.loadGCMRegistrationID(getApplicationContext()),
                    getApplicationContext());
        }
    }

    /**
     * Runs on first launch and whenever the app comes back to the front, as decided in
     * onActivityResumed. It refreshes localization and tells Facebook the app is active, and on
     * every resume after the first it may ask the server whether to use the web app or the native
     * app.
     */
    public void didApplicationOnResumed(Activity activity) {

        LocalizationHelper.updateLocalized(activity);

        FacebookSDKHelper.activateApp(this.getApplicationContext());

        SharedPreferences sharedPreferences = this.getSharedPreferences("2Date", MODE_PRIVATE);
        boolean isUseWebApp = sharedPreferences.getBoolean("IsUseWebApp", false);

        // 檢查Blocked
        if(mIsAppLoaded == true)
        {
            // The server is asked only when no start-block-use time is stored; its reply arrives
            // in didRequestUseWebViewOrNativeFinished.
            if(AppGlobal.getSharedAppStatus(this, AppGlobal.AppStatus_StartBlockUseTime).isEmpty())
            {
                mGeneralRequest.requestUseWebViewOrNative(PlayServiceHelper.loadGCMRegistrationID(this));
            }

        }

        // Set after the check, so the very first resume never sends the request.
        mIsAppLoaded = true;

    }

    /**
     * Called from onActivitySaveInstanceState only for the current activity, so it marks the whole
     * app going to the background, not a switch between its screens.
     */
    public void didApplicationOnPaused(Activity activity)
    {
        // Raises the static stop flag on BadgeReloadHelper before the remaining background work.
        BadgeReloadHelper.sStopReloadBadge = true;

        //  Yes No List
        YesNoHelper.getSharedHelper(this).sendYesNoListImmediately();

        FacebookSDKHelper.disactivateApp(this.getApplicationContext());

        // Pairs with updateLoginDataActive in didRequestUseWebViewOrNativeFinished.
        AccountHelper.SharedHelper(this).updateLoginDataInActive();

    }

    /**
     * Marks the notification prompt as shown, once, when the ShowOnNext flag is set and a member
     * with a non-empty mPkey is logged in. No view is displayed here; only the Shown flag in the
     * "2Date" preferences is written.
     */
    private void showNotificationSettingPopUp() {
        // Set one time show: true
        String sharePrefFile = "2Date";
        SharedPreferences sharedPreferences = this.getSharedPreferences(sharePrefFile, MODE_PRIVATE);
        Boolean settingPopUpShown = sharedPreferences.getBoolean("ReceiveNotificationPromptViewShown", false);
        Boolean settingPopUpShowOnNext = sharedPreferences.getBoolean("ReceiveNotificationPromptViewShowOnNext", false);

        if (settingPopUpShown == false && settingPopUpShowOnNext == true) {
            // A null member or an empty mPkey leaves the flag unset, so the same check runs again
            // on a later call.
            if (AppGlobal.mMember() != null && AppGlobal.mMember().mPkey.length() > 0) {
                // Set Value
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("ReceiveNotificationPromptViewShown", true);
                editor.commit();
            }
        }
    }

    /**
     * Reports root when any of three checks passes, tried in order with the cheapest first: the
     * build tags contain test-keys, the Superuser apk exists, or one of the which su commands
     * exits with status 0.
     */
    public static boolean isDeviceRooted(){
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        try {
            // An exception while checking the file is ignored, and the command checks still run.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }

        // Short-circuits, so the later commands run only when the earlier ones fail.
        return canExecuteCommand("/system/xbin/which su") || canExecuteCommand("/system/bin/which su") || canExecuteCommand("which su");
    }

    /**
     * True when the command runs and exits with status 0. Its output is never read.
     */
    private static boolean canExecuteCommand(String command){
        boolean executedSuccessfully;
        Process process = null;
        try {
            // exec throws when the binary is missing; the catch then counts that as not executed.
            process = Runtime.getRuntime().exec(command);
            // waitFor blocks the calling thread until the process ends.
            executedSuccessfully = process.waitFor() == 0;
        } catch (Exception e) {
            executedSuccessfully = false;
        } finally {
            // Destroying the process in finally frees it on both the success and the exception
            // paths.
            if (process != null) {
                process.destroy();
            }
        }

        return executedSuccessfully;
    }

    /**
     * When a different activity resumes after the first one, only the current-activity pointer and
     * the foreground flag change. The app-level resume runs only when there was no current
     * activity, or when the same activity returns from the background.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        NotificationsUtils.onActivityResume();

        WebPromptHelper.setActivityContext(activity);

        AccountHelper.SharedHelper(this).setPushViewActivity(activity);

        // Check if application opened first time or application coming from background
        if(mCurrentActivity == null || mCurrentActivity == activity)
        {
            // For example, with A current: A resumes again, so this runs. B opens over A, so this
            // is skipped and B becomes current. A is destroyed while current, so the pointer is
            // null and the next resume runs this.
            this.didApplicationOnResumed(activity);
        }

        // Assigned after the comparison above, since that comparison needs the previous value.
        mCurrentActivity = activity;
        mIsForeground = true;

        //  Clear Badge
        try {
            // Badger failures are only printed, so a launcher without badge support does not stop
            // the resume.
            ShortcutBadger.setBadge(this.getApplicationContext(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Used as the app-level pause signal. Because mCurrentActivity already points to a newer
     * activity when an older one saves its state, only the current activity's save-state marks the
     * app as going to the background.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        if(mCurrentActivity == activity) {
            this.didApplicationOnPaused(activity);
            mIsForeground = false;
        }

    }

    /**
     * Clears the pointer only if the destroyed activity is still current, so destroying a screen
     * further back does not drop the front one.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    /**
     * Passes the server's approval status and block reason to GeneralHelper using the current
     * window's context. With no current activity the reply is dropped.
     */
    public void didRequestAppStatus(GeneralRequest request, int approvalStatus, String blockReason, JSONObject featureFlag)
    {
        if(this.mCurrentActivity != null) {
            Context context = this.mCurrentActivity.getWindow().getContext();
            // 檢查Blocked
            GeneralHelper.isPassAppStatusChecking(context, approvalStatus, blockReason);
        }
    }

    //======================================================================
    // DeviceRequest Delegate
    @Override
    public void didDeviceRequest_UpdateDeviceTokenFinished(DeviceRequest deviceRequest, String memberPkey) {

    }

    @Override
    public void didDeviceRequest_Error(DeviceRequest deviceRequest, int connectionType, String error, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {

    }

    //======================================================================
    // AccountRequest Delegate
    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member memberInfo, String errorMessage, boolean showDailyPromote) {
        // The daily-promote request goes through mMemberRequest, whose delegate is this object.
        if (showDailyPromote) {
            mMemberRequest.showDailyPromote();
        }

        // 刷新Profile
        if (AppGlobal.mMember() != null) {
            // Only the member already held in AppGlobal is refreshed and saved; when no member is
            // held, memberInfo is discarded.
            AppGlobal.mMember().setProfileInfo(memberInfo, 1);

            // 存下登入資訊
            Member.SaveProfile(this.getApplicationContext(), AppGlobal.mMember());
        }
    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_SignUpFinished(String userDisplayName) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String email, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {

    }

    /**
     * Holds the address read from the popup when Resend is tapped. It is cleared when the resend
     * succeeds with a token and on error type 7.
     */
    private String newEmail = "";

    /**
     * Always shows the server message and always dismisses the email popup. A member must be
     * present in AppGlobal when the token is non-empty, since that branch writes to it without a
     * null check.
     */
    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message,  TokenInfo tokenInfo)
    {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        // Only a non-empty access token counts as success; in that case the member's email becomes
        // the address captured on tap, and the token is stored in both AppGlobal and TokenHelper.
        if(tokenInfo != null && !tokenInfo.mAccessToken.isEmpty())
        {
            // new
            AppGlobal.mMember().mEmail = newEmail;

            AppGlobal.mMember().mTokenInfo = tokenInfo;
            // SaveSelectedToken runs after Selected_TokenInfo is assigned, so the stored token is
            // the new one.
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(getApplicationContext());

            // 存下登入資訊
            Member.SaveProfile(this.getApplicationContext(), AppGlobal.mMember());

            // reset
            newEmail = "";
        }

        // hide View
        GeneralHelper.dismissPopupView(pw);
    }

    /**
     * The re-login check needs a current activity and is skipped without one. A forced re-login ends the handling. Error
     * type 7 turns the resend button back on so the user can try again, and clears the typed
     * email.
     */
    public void didAccountRequest_Error(AccountRequest request, int errorType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int errorToken) {
        // Invalid token
        if (mCurrentActivity != null && GeneralHelper.isForceReLogin(mCurrentActivity.getWindow().getContext(), connectionErrorType)) {
            // The error handling stops here once the helper reports a forced re-login.
            return;
        }

        // Resend email error
        if (errorType == 7) {
            // show view
            if(pw != null && pw.isShowing()) {
                // The popup is checked as still showing first, because it may already have been
                // closed by the user.
                Button btn = (Button) pw.getContentView().findViewById(R.id.btnResend);
                btn.setEnabled(true);
            }

            //reset
            newEmail = "";
        }
    }

    @Override
    public void didMemberRequest_UpdateMemberDetailFinished() {

    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int errorType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int errorToken) {

    }

    @Override
    public void didMemberRequest_GetMemberListFinished(MemberRequest memberRequest, ArrayList<Member> memberList, String pageName, String memberListTitle, boolean showForMessage, String totalResult, String totalPages, String pageNO) {

    }

    @Override
    public void didMemberRequest_UpdateListingTypeFinished(MemberRequest memberRequest) {

    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member memberInfo, int errorCode) {

    }

    @Override
    public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String message) {

    }

    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int count) {

    }

    /**
     * The single email-confirmation popup, shared by the show, resend-success and error paths. A
     * new one replaces the old one only after the old one is dismissed.
     */
    private PopupWindow pw;

    /**
     * Picks the UI from showPopUpType: 9 shows the full-photo dialog, 2, 3 and 4 call
     * GeneralHelper reminders, 5 builds the email popup here, 6 asks for broadcast-chat content,
     * and 8 opens the language chooser. Type 0 and any other value show nothing.
     */
    @Override
    public void didMemberRequest_ShowDailyPromoteFinished(JSONObject object) {
        //  prevent show popup if popup disable
        if(GeneralHelper.isDisablePromptView || this.mCurrentActivity == null) return;

        int showPopUpType = 0;
        // A missing key reads as 0, which shows nothing.
        showPopUpType = object.optInt("showPopUpType",0);
        JSONArray jsonArray;
        ArrayList<Member> memberList = new ArrayList<>();

        // fullphoto msg popup dialog
        if (showPopUpType == 9) {
            // Handled before memberDatas is parsed, since this branch does not use the member
            // list.
            GeneralHelper.showFullPhotoDialogActivity(this.mCurrentActivity, object);
            return;
        }

        // If getJSONArray or getJSONObject throws, the error is printed and the list keeps only
        // the members added before the failure. For example, with three entries and a bad second
        // one, the list holds one member.
        try {
            //  show pop_up_detail
            jsonArray = object.getJSONArray("memberDatas");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Member memberDetail = new Member(jsonObject);
                memberList.add(memberDetail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (showPopUpType == 0) {
            // No popup

        } else if (showPopUpType == 2)  {
            // Show ESC reminder
            Context context = this.mCurrentActivity.getWindow().getContext();
            // Only this branch receives the parsed member list.
            GeneralHelper.showPendingChatMsgReminderPopUp(context, this.mCurrentActivity.getWindow().getDecorView(), memberList);

        } else if (showPopUpType == 3)  {
            // Upload
            Context context = this.mCurrentActivity.getWindow().getContext();
            GeneralHelper.showUploadPhotoReminderPopUp(context, this.mCurrentActivity.getWindow().getDecorView());

        } else if (showPopUpType == 4)  {
            // Fill in profile reminder
            Context context = this.mCurrentActivity.getWindow().getContext();
            GeneralHelper.showFillinProfileReminderPopUp(context, this.mCurrentActivity.getWindow().getDecorView());

        }else if (showPopUpType == 5)  {
            // Email confirm Reminder
            // prevent multiple tap
            if(pw != null && pw.isShowing()) {
                // Closes a popup that is still showing from an earlier reply, so only one email
                // popup is ever on screen.
                GeneralHelper.dismissPopupView(pw);
            }

            String serviceString = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(serviceString);
            // Inflated with the application context's inflater and no parent, so the layout's root
            // params are ignored and the window size is set below.
            View popupView = layoutInflater.inflate(R.layout.email_confirm_reminder_popup, null, false);

            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;

            // Full-screen and focusable, so the window takes key and touch input, which the
            // back-key listener below needs.
            pw = new PopupWindow(popupView, width, height, true);

            //  UI
            pw.showAtLocation(this.mCurrentActivity.getWindow().getDecorView() , Gravity.CENTER, 0, 0);

            // Registered with GeneralHelper, which the success path and the close handlers also go
            // through when they dismiss it.
            GeneralHelper.addPopupView(pw);

            //get Email
            TextView mEmail = (TextView) popupView.findViewById(R.id.txtEmail);
            // Reads AppGlobal.mMember() without a null check, so a member must be loaded before
            // type 5 arrives.
            mEmail.setText(AppGlobal.mMember().mEmail);

            Button btn = (Button) popupView.findViewById(R.id.btnResend);
            btn.setFocusable(true);
            // A tap disables the button and sends the address shown in txtEmail. The button stays
            // disabled until the success callback dismisses the popup or error type 7 enables it
            // again.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // disable resend button
                    Button btn = (Button) pw.getContentView().findViewById(R.id.btnResend);
                    btn.setEnabled(false);

                    // The address is saved in newEmail because the success callback needs it after
                    // the request completes.
                    newEmail = ((TextView) pw.getContentView().findViewById(R.id.txtEmail)).getText().toString();

                    mAccountRequest.doResendEmailConfirmation(newEmail);
                }
            });

            ImageButton openAppButton = (ImageButton) popupView.findViewById(R.id.btnClose);
            openAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GeneralHelper.dismissPopupView(pw);
                }
            });

            // A tap on the dimmed background outside the content closes the popup.
            LinearLayout openAppButtonClear = (LinearLayout) popupView.findViewById(R.id.popup_bg);
            openAppButtonClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // close
                    GeneralHelper.dismissPopupView(pw);
                }
            });

            LinearLayout popup_parent = (LinearLayout) popupView.findViewById(R.id.popup_parent);
            // setOnClickListener makes the view clickable even when given a null listener, so taps
            // on the content are consumed there and do not reach the background's close listener.
            popup_parent.setOnClickListener(null);

            String deleteFAQ = this.getResources().getString(R.string.email_confirm_popup_qa);
            String deletePromptSpan = this.getResources().getString(R.string.email_confirm_popup_qa_push);
            // The link text must appear inside the FAQ string; otherwise indexOf returns -1 and
            // setSpan throws.
            final int start = deleteFAQ.indexOf(deletePromptSpan);
            SpannableString SS = new SpannableString(deleteFAQ);

            // Opens the email-confirmation FAQ answer on the current activity, and does nothing if
            // no activity is current at tap time.
            ClickableSpan clickableSpanLeft = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    if(mCurrentActivity != null) {
                        Intent intent = new Intent(mCurrentActivity, FAQAnsActivity.class);
                        intent.putExtra("question", AppGlobal.getEmailConfirmFAQ("question", "Question"));
                        intent.putExtra("questionKey", AppGlobal.getEmailConfirmFAQ("questionKey", "7"));
                        mCurrentActivity.startActivity(intent);
                    }
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                }
            };
            // The clickable, color and underline spans all cover the same range, so the link text
            // is shown in the accent color and underlined.
            SS.setSpan(clickableSpanLeft, start, start + deletePromptSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), start, start + deletePromptSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SS.setSpan(new UnderlineSpan(), start, start + deletePromptSpan.length(), 0);

            TextView deleteQuestionView =  popupView.findViewById(R.id.tvConfirmQA);
            deleteQuestionView.setText(SS);
            // LinkMovementMethod is needed for the ClickableSpan to receive taps.
            deleteQuestionView.setMovementMethod(LinkMovementMethod.getInstance());

            // view listen back key
            pw.getContentView().setFocusableInTouchMode(true);
            // Focus in touch mode lets the content view receive key events, which a popup content
            // view does not get otherwise.
            pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        GeneralHelper.dismissPopupView(pw);
                    }
                    // Returning true for every key consumes all key events while the popup has
                    // focus, not just the back key.
                    return true;
                }
            });

        } else if (showPopUpType == 6) {
            // User Broadcast Chat Reminder
            mUserBCChatRequest.fillContentPopUp(String.valueOf(2));
            // The popup is shown later from didUserBCChatRequest_FillContentPopUpFinished; the "2"
            // passed here matches the comeFrom extra sent there.
            return;
        } else if (showPopUpType == 8) { // 自動設定會員語言
            // Language labels and keys come from the built-in field selection. The cast requires
            // that entry to hold an ETKeyValuePairList.
            ETKeyValuePairList languageKeyValueList = (ETKeyValuePairList) AppGlobal.mBuildInType.mFieldSelection.get("language").value;

            // Language List Array
            String[] languages = new String[languageKeyValueList.size()];
            String[] languageKeys = new String[languageKeyValueList.size()];
            // Builds two parallel arrays: labels shown in the dialog and keys sent to the server,
            // sharing each index.
            for (int i = 0; i < languageKeyValueList.size(); i++) {
                languages[i] = ((ETKeyValuePair) languageKeyValueList.get(i)).value.toString();
                languageKeys[i] = ((ETKeyValuePair) languageKeyValueList.get(i)).key.toString();
            }

            // Create AlertDialog for choosing language
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.mCurrentActivity.getWindow().getContext(), R.style.Theme_AppCompat_Light_Dialog);
            // Not cancelable, so the dialog closes only through its buttons.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(getResources().getString(R.string.fill_in_language_popup_title));

            // Check State
            final boolean[] is_checked = new boolean[languageKeyValueList.size()];
            // Pre-checks only when the first member has a language that is not blank and not the
            // text "null". With an empty member list, every box starts unchecked.
            if (memberList.size() > 0 && memberList.get(0).mLanguage != null && !memberList.get(0).mLanguage.trim().isEmpty() && !memberList.get(0).mLanguage.trim().equals("null"))
            {
                // Pattern.quote is needed because a bare "|" is regex alternation and would split
                // between every character. For example, "en|ja" becomes ["en", "ja"].
                String[] splitArray = memberList.get(0).mLanguage.trim().split(Pattern.quote("|"));
                for (int i = 0; i < languageKeys.length; i++) {
                    if (Arrays.asList(splitArray).contains(languageKeys[i])) {
                        is_checked[i] = true;
                    }
                }
            }

            // The dialog writes each toggle into is_checked before calling this listener, so the
            // array already holds the new state here and in the confirm handler.
            dialogBuilder.setMultiChoiceItems(languages, is_checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // -1 is DialogInterface.BUTTON_POSITIVE, so the Save button is enabled only
                    // while at least one language is checked.
                    if (!Booleans.contains(is_checked, true)) {
                        // If not checked any value, disable confirm button
                        ((AlertDialog)dialog).getButton(-1).setEnabled(false);
                    }
                    else {
                        ((AlertDialog)dialog).getButton(-1).setEnabled(true);
                    }
                }
            });

            // Confirm button
            dialogBuilder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String language = "";
                    for (int i = 0; i < is_checked.length; i++) {
                        if (is_checked[i]==true) {
                            // Joins the checked keys with "|" and no leading separator; with keys
                            // a, b and c and only the first and third checked, the result is
                            // "a|c".
                            language += (language.isEmpty() ? "" : "|") + languageKeys[i];
                        }
                    }
                    mUpdateMemberRequest.updateMemberLanguageInPopup(language);
                }
            });

            // Init Dialog
            AlertDialog fillinLanguagePopup = dialogBuilder.create();

            // Show Dialog
            fillinLanguagePopup.show();
            // Disabling the button has to wait until after show(), because getButton returns null
            // before the dialog is shown.
            GeneralHelper.addPopupView(fillinLanguagePopup);

            // Disable confirm button if nothing is checked
            if (!Booleans.contains(is_checked, true)) {
                fillinLanguagePopup.getButton(-1).setEnabled(false);
            }

        }

    }

    /**
     * Does nothing without a current activity. Any error that does not force a re-login is ignored.
     */
    @Override
    public void didMemberRequest_Error(MemberRequest memberRequest, int errorType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int errorToken) {
        // Invalid token
        if (this.mCurrentActivity != null && GeneralHelper.isForceReLogin(this.mCurrentActivity.getWindow().getContext(), connectionErrorType)) {
            // This error path only checks for a forced re-login; every other error type is
            // ignored.
            return;
        }
    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat userBCChat) {

    }

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat userBCChat) {

    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String message) {

    }

    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat userBCChat, boolean keepLatestDetail, boolean canShow) {
        // Starts the broadcast-chat screen only when the server says it can be shown, prompts are
        // not disabled, and an activity is current to start it from.
        if(canShow && !GeneralHelper.isDisablePromptView && mCurrentActivity != null) {
            Intent intent = new Intent(this, UserBCChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // MyApplication從後面起Activity要加這行
            intent.putExtra("comeFrom", String.valueOf(2)); // set the notification to popup
            intent.putExtra("notShowSelectMessage", String.valueOf(keepLatestDetail)); // passing keepLatestDetail
            // A null field or the text "null" from the server is sent as an empty string.
            intent.putExtra("customMessage", userBCChat != null && userBCChat.mCustomMessage != null && !userBCChat.mCustomMessage.equals("null") ? userBCChat.mCustomMessage : "");
            intent.putExtra("templateKey", userBCChat != null && userBCChat.mTemplateKey != null && !userBCChat.mTemplateKey.equals("null") ? userBCChat.mTemplateKey : "");
            // Unlike the fields above, a missing approval status is sent as the text "null", not
            // as an empty string.
            intent.putExtra("approvalStatus", userBCChat != null && userBCChat.mApprovalStatus != null ? userBCChat.mApprovalStatus : "null");
            intent.putExtra("autoSelectFirstMsg", userBCChat != null ? userBCChat.mAutoSelectFirstMsg : false);
            // Started from the current activity with an intent built on the application context.
            mCurrentActivity.startActivity(intent);
        }
        return;
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int errorType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int errorToken) {
        // Invalid token
        if (this.mCurrentActivity != null && GeneralHelper.isForceReLogin(this.mCurrentActivity.getWindow().getContext(), connectionErrorType)) {
            // Any error that does not force a re-login is ignored, and nothing runs without a
            // current activity.
            return;
        }
    }

    //======================================================================
    // GeneralRequest Delegate

    //未使用
    public void didRequestGetRegisterPageFinished(GeneralRequest request, boolean loadWorkPage, boolean loadIntroPage)
    {

    }

    //未使用
    public void didRequestAppDomain(GeneralRequest request, String webApp, String domain, String signalRDomain)
    {

    }

    //未使用
    public void didRequestAppType(GeneralRequest request, BuildInType buildInType) throws JSONException
    {

    }

    //未使用
    public void didRequestAppCulture(GeneralRequest request, String culture)
    {

    }

    public void didRequestUpdateDeviceToken(GeneralRequest request, int genDeviceTokenTime)
    {

    }

    public void didGeneralRequest_Error(GeneralRequest request, int errorType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int errorToken)
    {

    }

    /**
     * Compares the server's choice with the stored IsUseWebApp flag. A change with a current
     * activity stores the new flag and switches screens: native restarts at SplashActivity and
     * finishes the current activity, while web starts the web app's MainActivity. When the choice
     * is native and was not switched, the login data is marked active and doReopen runs.
     */
    public void didRequestUseWebViewOrNativeFinished(GeneralRequest request, boolean isUseWebApp) {
        // 處理是否使用Web
        SharedPreferences sharedPreferences = this.getSharedPreferences("2Date", Context.MODE_PRIVATE);
        boolean isUseWebApp_Previous = sharedPreferences.getBoolean("IsUseWebApp", false);
        // With no current activity, a change is not stored, so the same switch is tried again on
        // the next reply.
        if(isUseWebApp_Previous != isUseWebApp && mCurrentActivity != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IsUseWebApp", isUseWebApp);
            editor.commit();

            // The return skips the login refresh below, since SplashActivity starts the native app
            // afresh.
            if(!isUseWebApp) {
                Intent intent = new Intent(this, SplashActivity.class) ;
                mCurrentActivity.startActivity(intent);
                mCurrentActivity.finish();
                return;
            }
            else {
                // The current activity is not finished on this path. Because isUseWebApp is true,
                // the block below is also skipped.
                Intent intent = new Intent(this, com.galtetia.webapp.MainActivity.class) ;
                mCurrentActivity.startActivity(intent);
            }
        }

        if(!isUseWebApp)
        {
            // Pairs with updateLoginDataInActive in didApplicationOnPaused.
            AccountHelper.SharedHelper(this).updateLoginDataActive();
            AccountHelper.SharedHelper(this).doReopen();
        }
    }

    public void didGeneralRequestAppStyle_Error(GeneralRequest request, int errorType, String errorMessage, ETConnection.ConnectionErrorType connectionErrorType, int errorToken){

    }

}
