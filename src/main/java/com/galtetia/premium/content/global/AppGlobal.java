/*
 * Holds app-wide static state and helpers. It keeps the server and contact defaults, the cached
 * logged-in Member, and the server-supplied BuildInType configuration. Typed getters read that
 * configuration and fall back to caller defaults or built-in constants while it is absent. The
 * member profile, configuration, app-status keys and a deferred deep link are persisted in one
 * private SharedPreferences file, through a lazily created preference handle and a single shared
 * editor. The class also tears down a session on logout, queues alert dialogs until an activity is
 * available, builds error text from numeric class codes, handles press-twice-to-exit and reports
 * the device's GMT offset.
 */
package com.galtetia.premium.content.global;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galtetia.premium.AboutUsActivity;
import com.galtetia.premium.BlogActivity;
import com.galtetia.premium.BlogAdapter;
import com.galtetia.premium.BlogAddActivity;
import com.galtetia.premium.BlogFragment;
import com.galtetia.premium.BlogLikeMemberListActivity;
import com.galtetia.premium.BlogLikeMemberListFragment;
import com.galtetia.premium.BookMarkListActivity;
import com.galtetia.premium.BookMarkListFragment;
import com.galtetia.premium.CalendarActivity;
import com.galtetia.premium.ChangeEmailActivity;
import com.galtetia.premium.ChangePasswordActivity;
import com.galtetia.premium.ChatDetailActivity;
import com.galtetia.premium.ChatDetailAdapter;
import com.galtetia.premium.ChatDetailFragment;
import com.galtetia.premium.CropPhotoActivity;
import com.galtetia.premium.DeepLinkHelper;
import com.galtetia.premium.DemoActivity;
import com.galtetia.premium.DemoAdapter;
import com.galtetia.premium.DemoAdapter2;
import com.galtetia.premium.DemoFragment;
import com.galtetia.premium.DemoViewPagerAdapter;
import com.galtetia.premium.EditContactInfoActivity;
import com.galtetia.premium.ProfileTextEditActivity;
import com.galtetia.premium.FAQActivity;
import com.galtetia.premium.FAQAnsActivity;
import com.galtetia.premium.ForgotPasswordActivity;
import com.galtetia.premium.LandingActivity;
import com.galtetia.premium.LoginActivity;
import com.galtetia.premium.LoverCriteriaActivity;
import com.galtetia.premium.MainActivity;
import com.galtetia.premium.MemberPhotoAdapter;
import com.galtetia.premium.MemberPhotoFragment;
import com.galtetia.premium.MemberProfileActivity;
import com.galtetia.premium.MyApplication;
import com.galtetia.premium.NoticeAdapter;
import com.galtetia.premium.NoticeFragment;
import com.galtetia.premium.PageDetailFragment;
import com.galtetia.premium.PaymentAdapter;
import com.galtetia.premium.PaymentPlanActivity;
import com.galtetia.premium.PaymentPlanAdapter;
import com.galtetia.premium.PaymentRecordListActivity;
import com.galtetia.premium.ProfileTextEditActivity;
import com.galtetia.premium.R;
import com.galtetia.premium.SettingActivity;
import com.galtetia.premium.SettingFragment;
import com.galtetia.premium.SignupActivity;
import com.galtetia.premium.SplashActivity;
import com.galtetia.premium.TermsActivity;
import com.galtetia.premium.TermsFragment;
import com.galtetia.premium.TypeAdapter;
import com.galtetia.premium.TypeSelectionActivity;
import com.galtetia.premium.UploadPhotoActivity;
import com.galtetia.premium.UserBCChatActivity;
import com.galtetia.premium.UserBCChatMsgEditActivity;
import com.galtetia.premium.UserCommentActivity;
import com.galtetia.premium.YesNoActivity;
import com.galtetia.premium.YesNoFragment;
import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.BadgeReloadHelper;
import com.galtetia.premium.content.BlogLikeRequest;
import com.galtetia.premium.content.BlogRequest;
import com.galtetia.premium.content.BookMarkRequest;
import com.galtetia.premium.content.BuildInType;
import com.galtetia.premium.content.ChatDetailStorageHelper;
import com.galtetia.premium.content.ChatRequest;
import com.galtetia.premium.content.ContactInfoRequest;
import com.galtetia.premium.content.DataLoader;
import com.galtetia.premium.content.DeviceRequest;
import com.galtetia.premium.content.EDMRequest;
import com.galtetia.premium.content.FAQRequest;
import com.galtetia.premium.content.FacebookLoginHelper;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.GeneralRequest;
import com.galtetia.premium.content.GroupedApiRequest;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.MemberHelper;
import com.galtetia.premium.content.MemberRequest;
import com.galtetia.premium.content.NoticeRequest;
import com.galtetia.premium.content.PaymentRequest;
import com.galtetia.premium.content.PhotoRequest;
import com.galtetia.premium.content.ReportUserRequest;
import com.galtetia.premium.content.UnreadCountRequest;
import com.galtetia.premium.content.UserBCChatRequest;
import com.galtetia.premium.content.UserCommentRequest;
import com.galtetia.premium.content.WebPromptHelper;
import com.galtetia.premium.content.WebPromptRequest;
import com.galtetia.premium.content.YesNoHelper;
import com.galtetia.premium.content.YesNoRequest;
import com.galtetia.premium.content.webView.request.TestRequest;
import com.galtetia.premium.content.webView.request.WebViewRequest;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.facebook.FacebookSDKHelper;
import com.galtetia.premium.framework.notification.NotificationsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGlobal {
    public static String Server_Api = "https://api.service.example";
    public static String Server_App = "https://www.service.example";

    public static String Admin_Email_HK = "support@mail.service.example";
    public static String Admin_Email_TW = "support@mail.service.example";
    public static String Support_Email_HK = "support@mail.service.example";
    public static String Support_Email_TW = "support@mail.service.example";
    public static String Marketing_Email = "marketing@mail.service.example";
    public static String AdminPhotoForMale = "/images/AdminPhotoForMale.png";
    public static String AdminPhotoForFemale = "/images/AdminPhotoForFemale.png";
    public static String AppStatus_ReConnectInterval = "Reconnect_Interval";
    public static String AppStatus_StartBlockUseTime = "Block_Time";
    public static String TimerInterval_Type = "listingPage";

    /**
     * Created on first use by whichever getter runs first. Setters that call edit() on it rely on
     * a getter having run earlier in the same call. The single editor below is reused by every
     * writer, and each write ends with a synchronous commit().
     */
    private static SharedPreferences _mySharedPreference;
    private static SharedPreferences.Editor _myEditor;

    /**
     * Cache behind mMember(). LoadMemberProfile replaces it with the copy read from storage.
     */
    public static Member sMember;
    /**
     * Comma-separated list of product identifiers, kept as one string.
     */
    public static String mSkuList = "com.galtetia.premium.vip.1mth_sub_v2,com.galtetia.premium.vip.3mth_sub_v2,com.galtetia.premium.vip.6mth_sub,com.galtetia.premium.vip.12mth_sub";

    public static boolean isLogouted = false;
    /**
     * Server configuration read by every config getter. While it is null, each getter returns its
     * default, so it must be filled, for example by checkBuildInType, before server values take
     * effect.
     */
    public static BuildInType mBuildInType;
    /**
     * Shared by closeApp and showConfirmAlertCloasApp. When true, the next closeApp call leaves
     * the app instead of warning.
     */
    public static boolean doubleBackToExitPressedOnce = false;

    /**
     * Tracks dialogs shown by showAlert so dismissAllGlobalDialog can close them all. Each dialog
     * removes itself here when dismissed, under a lock on the list.
     */
    private static ArrayList<Dialog> sDialogArray = new ArrayList<Dialog>();

    public static boolean isChatNotificationReceived;
    public static boolean isReloadCurrentPage;

    public static boolean isMemberLogged;

    /**
     * Lazily loads the profile through Member.loadProfile on first access, then keeps returning
     * the cached object until sMember is reassigned.
     */
    public static Member mMember() {
        MyApplication myApplication = MyApplication.getApplication();
        if (sMember == null) {
            sMember = Member.loadProfile(myApplication);
        }
        return sMember;
    }

    /**
     * Looks the key up in the timer map and parses the entry's value text as an int. For example,
     * an entry "listingPage" with value "30" gives 30, and a missing map, key or empty value gives
     * defaultValue. Non-numeric text makes Integer.valueOf throw NumberFormatException instead of
     * falling back.
     */
    public static int getTimerInterval(String key, int defaultValue) {
        if (mBuildInType == null || mBuildInType.mTimerInterval == null
                || mBuildInType.mTimerInterval.get(key) == null || String.valueOf(mBuildInType.mTimerInterval.get(key).value).isEmpty())
            return defaultValue;
        else
            return Integer.valueOf(String.valueOf(mBuildInType.mTimerInterval.get(key).value));
    }

    /**
     * Same null, missing and empty fallback as getTimerInterval, applied to the retry settings
     * map.
     */
    public static int getRetryGetDataConfig(String key, int defaultValue) {
        if (mBuildInType == null || mBuildInType.mRetryData == null
                || mBuildInType.mRetryData.get(key) == null || String.valueOf(mBuildInType.mRetryData.get(key).value).isEmpty())
            return defaultValue;
        else
            return Integer.valueOf(String.valueOf(mBuildInType.mRetryData.get(key).value));
    }

    /**
     * Same fallback rules, applied to the notification alert map.
     */
    public static int getNotificationAlertConfig(String key, int defaultValue) {
        if (mBuildInType == null || mBuildInType.mNotificationAlert == null
                || mBuildInType.mNotificationAlert.get(key) == null || String.valueOf(mBuildInType.mNotificationAlert.get(key).value).isEmpty())
            return defaultValue;
        else
            return Integer.valueOf(String.valueOf(mBuildInType.mNotificationAlert.get(key).value));
    }

    /**
     * Returns the entry's value as text without parsing, so any non-empty value is passed through
     * unchanged.
     */
    public static String getEmailConfirmFAQ(String key, String defaultValue) {
        if (mBuildInType == null || mBuildInType.mEmailConfirmFAQ == null
                || mBuildInType.mEmailConfirmFAQ.get(key) == null || String.valueOf(mBuildInType.mEmailConfirmFAQ.get(key).value).isEmpty())
            return defaultValue;
        else
            return String.valueOf(mBuildInType.mEmailConfirmFAQ.get(key).value);
    }

    /**
     * Same fallback and int parsing as the other numeric getters, applied to the yes/no sending
     * map.
     */
    public static int getSendYesNoConfig(String key, int defaultValue) {
        if (mBuildInType == null || mBuildInType.mSendYesNoConfig == null
                || mBuildInType.mSendYesNoConfig.get(key) == null || String.valueOf(mBuildInType.mSendYesNoConfig.get(key).value).isEmpty())
            return defaultValue;
        else
            return Integer.valueOf(String.valueOf(mBuildInType.mSendYesNoConfig.get(key).value));
    }

    /**
     * Turns the comma-separated preload setting into prefixed type keys. For example, "a,b"
     * becomes ["kType_a", "kType_b"], and a missing or empty setting gives an empty array rather
     * than null.
     */
    public static String[] getPreLoadPage() {
        String[] array;
        if (mBuildInType == null || mBuildInType.mPreloadPage == null
                || mBuildInType.mPreloadPage.isEmpty()) {
            array = new String[0];
        } else {
            // Pattern.quote makes the comma match literally. String.split drops trailing empty
            // pieces, so "a,b," still yields two entries.
            array = mBuildInType.mPreloadPage.split(Pattern.quote(","));
            for (int i = 0; i < array.length; i++) {
                array[i] = "kType_" + array[i];
            }
        }

        return array;
    }

    /**
     * A configured "marketing" address wins; otherwise the built-in marketing constant is
     * returned.
     */
    public static String getMarketingEmail() {
        if (mBuildInType == null || mBuildInType.mContactEmails == null
                || mBuildInType.mContactEmails.get("marketing") == null || String.valueOf(mBuildInType.mContactEmails.get("marketing").value).isEmpty())
            return Marketing_Email;
        else
            return String.valueOf(mBuildInType.mContactEmails.get("marketing").value);
    }

    /**
     * Without a configured "support" address, the fallback depends on the cached member's country.
     * That call may load the profile from storage.
     */
    public static String getSupportEmail() {
        if (mBuildInType == null || mBuildInType.mContactEmails == null
                || mBuildInType.mContactEmails.get("support") == null || String.valueOf(mBuildInType.mContactEmails.get("support").value).isEmpty()) {

            // The country is trimmed and lower-cased before comparing, so " TW " selects the TW
            // address. A null or any other country selects the HK address.
            if (mMember().mCountry != null && mMember().mCountry.trim().toLowerCase().equals("tw"))
                return Support_Email_TW;
            else
                return Support_Email_HK;
        } else {
            return String.valueOf(mBuildInType.mContactEmails.get("support").value);
        }
    }

    /**
     * Same selection as getSupportEmail, using the "admin" entry and the admin constants.
     */
    public static String getAdminEmail() {
        if (mBuildInType == null || mBuildInType.mContactEmails == null
                || mBuildInType.mContactEmails.get("admin") == null || String.valueOf(mBuildInType.mContactEmails.get("admin").value).isEmpty()) {

            if (mMember().mCountry != null && mMember().mCountry.trim().toLowerCase().equals("tw"))
                return Admin_Email_TW;
            else
                return Admin_Email_HK;
        } else {
            return String.valueOf(mBuildInType.mContactEmails.get("admin").value);
        }
    }

    /**
     * Rebuilds a Member from the JSON stored under "MemberProfile". An empty or missing entry
     * returns null. Malformed JSON propagates as JSONException to the caller.
     */
    public static Member getSharedLoginUser(Context context) throws JSONException {
        if (_mySharedPreference == null)
            _mySharedPreference = context.getSharedPreferences("2date", Context.MODE_PRIVATE);

        String _sharedLoginMember = _mySharedPreference.getString("MemberProfile", "");
        if (_sharedLoginMember.isEmpty())
            return null;
        else {
            JSONObject dJsonObj = new JSONObject(_sharedLoginMember);
            Member mMember = new Member(dJsonObj);
            return mMember;
        }
    }

    /**
     * Rebuilds the configuration from the JSON stored under "Build_In_Type". It returns null when
     * nothing is stored, and it does not assign mBuildInType itself.
     */
    public static BuildInType getSharedBuildInType(Context context) throws JSONException {
        if (_mySharedPreference == null)
            _mySharedPreference = context.getSharedPreferences("2date", Context.MODE_PRIVATE);
        String buildInType = _mySharedPreference.getString("Build_In_Type", "");
        if (buildInType.isEmpty())
            return null;
        else {
            JSONObject dJsonObj = new JSONObject(buildInType);
            BuildInType b = new BuildInType(dJsonObj);
            return b;
        }
    }

    /**
     * Stores a string app-status value, skipping the write when the stored value already matches.
     * A missing key reads as "", so storing "" for an absent key writes nothing.
     */
    public static void setSharedAppStatus(Context context, String key, String value) {
        // Calling the getter first also creates _mySharedPreference before edit() is called on it
        // below.
        if (getSharedAppStatus(context, key).equals(value))
            return;
        else {
            if (_myEditor == null) {
                _myEditor = _mySharedPreference.edit();
            }
            _myEditor.putString(key, value);
            _myEditor.commit();
        }
    }

    public static String getSharedAppStatus(Context context, String key) {
        if (_mySharedPreference == null)
            _mySharedPreference = context.getSharedPreferences("2date", Context.MODE_PRIVATE);
        return _mySharedPreference.getString(key, "");
    }

    /**
     * Always writes, unlike setSharedAppStatus. It creates the preference handle and editor
     * itself, so it works as the first call.
     */
    public static void setFacebookDeferredDeepLink(Context context, String value) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("2date", Context.MODE_PRIVATE);
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }

        _myEditor.putString("facebookDeferredDeepLink", value);
        _myEditor.commit();
    }

    /**
     * Returns "" when no deep link has been stored.
     */
    public static String getFacebookDeferredDeepLink(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("2date", Context.MODE_PRIVATE);
        }

        return _mySharedPreference.getString("facebookDeferredDeepLink", "");
    }

    /**
     * Ends the session. The pageObject argument is not read.
     */
    public static void Logout(Object pageObject) {
        MyApplication myApplication = MyApplication.getApplication();

        NotificationsUtils.clearSharedPreferences(myApplication);

        // The logoff request is sent with the refresh token before ClearSavedToken runs below.
        // Reversing that order would leave no token to send. Without a selected token, no server
        // call is made.
        if (TokenHelper.Selected_TokenInfo != null) {
            AccountRequest r = new AccountRequest(myApplication);
            r.doLogoff(TokenHelper.Selected_TokenInfo.mRefreshToken);
        }

        // Clears cached localisation, loaded data and data delegates, saved tokens, the SDK
        // session and the stored profile in sequence.
        LocalizationHelper.clearLocalized(myApplication);
        DataLoader.SharedLoader(myApplication).clearAllData();
        DataLoader.SharedLoader(myApplication).clearAllDelegate();
        TokenHelper.ClearSavedToken(myApplication);
        FacebookSDKHelper.logoutApp(myApplication);
        Member.clearProfile(myApplication);
        // Flag left for other code to detect that a logout happened.
        AppGlobal.isLogouted = true;
    }

    /**
     * Restores a session from storage. It returns true only when a stored member with a usable key
     * and an unexpired saved token both exist, and in that case it attaches the token to the
     * member.
     */
    public static boolean LoadMemberProfile(Context context) throws JSONException {
        sMember = getSharedLoginUser(context);
        // The key is rejected when empty or when it is the literal text "null", as a missing JSON
        // value can be stored that way.
        if (mMember() != null && mMember().mPkey.length() > 0 && !mMember().mPkey.equals("null")) {
            TokenHelper.LoadSelectedToken(context);
            if (TokenHelper.Selected_TokenInfo != null && !TokenHelper.Selected_TokenInfo.isExpire()) {
                mMember().mTokenInfo = TokenHelper.Selected_TokenInfo;
                return true;
            } else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Persists the configuration as JSON unless an equal copy is already stored. Only the stored
     * copy changes; mBuildInType in memory is left as it is.
     */
    public static void setSharedBuildInType(Context context, BuildInType buildInType) throws JSONException {

        // Reading first also guarantees the preference handle exists before the editor is created
        // below. A stored copy that fails to parse throws JSONException out of this method.
        BuildInType sharedBuildIn = getSharedBuildInType(context);
        if (sharedBuildIn != null && sharedBuildIn.equals(buildInType))
            return;
        else {
            if (_myEditor == null) {
                _myEditor = _mySharedPreference.edit();
            }
            _myEditor.putString("Build_In_Type", buildInType.toJSONString());
            _myEditor.commit();
        }
    }

    /**
     * Any value containing "://" is treated as absolute and returned unchanged. Anything else is
     * joined to Server_App with a slash, so "photos/1.jpg" becomes Server_App + "/photos/1.jpg".
     */
    public static String getPhotoUrl(String photoUrl) {
        if (photoUrl.contains("://"))
            return photoUrl;
        else
            return Server_App + "/" + photoUrl;
    }

    /**
     * Returns -1, 0 or 1 comparing dot-separated numeric versions part by part. For "1.2.3"
     * against "1.10", the first parts are equal and 2 < 10 gives -1. A part that is not a number
     * makes Integer.valueOf throw NumberFormatException.
     */
    public int compareVersionNames(String oldVersionName, String newVersionName) {
        int res = 0;

        String[] oldNumbers = oldVersionName.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");

        //To avoid IndexOutOfBounds
        int maxIndex = Math.min(oldNumbers.length, newNumbers.length);

        for (int i = 0; i < maxIndex; i++) {
            int oldVersionPart = Integer.valueOf(oldNumbers[i]);
            int newVersionPart = Integer.valueOf(newNumbers[i]);

            if (oldVersionPart < newVersionPart) {
                res = -1;
                break;
            } else if (oldVersionPart > newVersionPart) {
                res = 1;
                break;
            }
        }

        //If versions are the same so far, but they have different length...
        if (res == 0 && oldNumbers.length != newNumbers.length) {
            // When one version is a prefix of the other, the longer one counts as newer. So "1.2"
            // against "1.2.0" gives -1.
            res = (oldNumbers.length > newNumbers.length) ? 1 : -1;
        }

        return res;
    }

    /**
     * The context argument is not used. showAlert attaches the dialog to the application's current
     * activity, with only a Retry button.
     */
    public static void showAlertRetryOnly(Context context, String message, final DialogInterface.OnClickListener listerner) {
        showAlert(message, false, null, true, listerner, 0);
    }

    /**
     * Shows only a Confirm button, wired to the given listener.
     */
    public static void showAlertConfirmOnly(Context context, String message, final DialogInterface.OnClickListener listerner) {
        showAlert(message, true, listerner, false, null, 0);
    }

    /**
     * Shows both buttons: Retry as the positive button and Confirm as the negative one.
     */
    public static void showAlertConfirmAndRetry(Context context, String message, final DialogInterface.OnClickListener confirmlisterner, final DialogInterface.OnClickListener retrylisterner) {
        showAlert(message, true, confirmlisterner, true, retrylisterner, 0);
    }

    /**
     * Shows a non-cancelable alert on the current activity. When no live activity exists, it
     * re-posts itself every 500 ms with loopCount increased by one. A first call with loopCount 0
     * therefore gets ten delayed attempts, about five seconds, before the call with 10 ends the
     * process. A call with neither button does nothing.
     */
    public static void showAlert(final String message, final boolean showConfirm, final DialogInterface.OnClickListener confirmlisterner, final boolean showRetry, final DialogInterface.OnClickListener retrylisterner, final int loopCount) {
        if (!showConfirm && !showRetry)
            return;
        else if (loopCount >= 10) {
            // Reached only after the retries above run out with no usable activity. The process is
            // terminated rather than dropping the message.
            try {
                System.exit(0);
            } catch (Exception e) {

            }
            return;
        } else if (MyApplication.getApplication() == null
                || MyApplication.getApplication().mCurrentActivity == null
                || MyApplication.getApplication().mCurrentActivity.isFinishing()) {
            // No usable activity yet; try again shortly
            Handler mMessageHandler = new Handler();
            // new Handler() binds to the calling thread's Looper, so showAlert must be called from
            // a thread that has one, such as the main thread.
            mMessageHandler.postDelayed(new Runnable() {
                public void run() {
                    showAlert(message, showConfirm, confirmlisterner, showRetry, retrylisterner, loopCount + 1);
                }
            }, 500);
            return;
        }
        // The activity is looked up again here, after the checks, and is used as both the dialog's
        // context and its resource source.
        Context _context = MyApplication.getApplication().mCurrentActivity;
        AlertDialog.Builder dialog = new AlertDialog.Builder(_context, R.style.Theme_AppCompat_Light_Dialog);
        dialog.setTitle(_context.getResources().getString(R.string.Activity_Msg_Alert_Title));
        dialog.setMessage(message);
        // A null listener is allowed for either button; the button then only dismisses the dialog.
        if (showRetry)
            dialog = dialog.setPositiveButton(_context.getResources().getString(R.string.Retry), retrylisterner);
        if (showConfirm)
            dialog = dialog.setNegativeButton(_context.getResources().getString(R.string.Confirm), confirmlisterner);
        // Not cancelable, so back presses and outside taps do not close it. Only a button or
        // dismissAllGlobalDialog can.
        dialog.setCancelable(false);
        // Removing on dismiss keeps sDialogArray from holding dialogs that are already closed. The
        // list is recreated if it has been nulled.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                if (sDialogArray == null)
                    sDialogArray = new ArrayList<Dialog>();
                synchronized (sDialogArray) {
                    sDialogArray.remove(dialogInterface);
                }
            }
        });
        // show() returns the displayed dialog, which is tracked so dismissAllGlobalDialog can
        // reach it.
        sDialogArray.add(dialog.show());
    }

    /**
     * Dismisses every tracked dialog that is still showing and then empties the list. One dismiss
     * that throws is logged and does not stop the loop.
     */
    public static void dismissAllGlobalDialog() {
        if (sDialogArray == null)
            sDialogArray = new ArrayList<Dialog>();
        synchronized (sDialogArray) {
            for (int i = 0; i < sDialogArray.size(); i++) {
                if (sDialogArray.get(i) != null && sDialogArray.get(i).isShowing())
                    try {
                        sDialogArray.get(i).dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            // Clearing afterwards empties the list even if some dismiss listeners have not yet
            // removed their entries.
            sDialogArray.clear();
        }
    }

    /**
     * Builds the user-facing error text. A DataReturnZero error returns funcType unchanged, with
     * no code suffix. All other errors get a localised message plus a code line built from five
     * numbers.
     */
    public static String showErrorMeesageWithType(Context context, String funcType, ETConnection.ConnectionErrorType connType, Object activityNameToDisplayError, ConnectionBase request, int statusCode, int httpCode) {
        String alertMessage;

        if (connType == ETConnection.ConnectionErrorType.DataReturnZero) {
            alertMessage = funcType;
            return alertMessage;
        }

        // Checks run in order: no network first, then HTTP 401 for an expired token whatever the
        // error type, then JSON, timeout and error-response types, and finally a generic message.
        if (connType == ETConnection.ConnectionErrorType.NoNetwork)
            alertMessage = context.getResources().getString(R.string.NoNetwork_Error);
        else if (httpCode == 401)
            alertMessage = context.getResources().getString(R.string.Expired_Token);
        else if (connType == ETConnection.ConnectionErrorType.JSONParseError)
            alertMessage = context.getResources().getString(R.string.Connection_Fail_JsonError);
        else if (connType == ETConnection.ConnectionErrorType.TimeOut)
            alertMessage = context.getResources().getString(R.string.Connection_Fail_Timeout);
        else if (connType == ETConnection.ConnectionErrorType.ErrorResponse)
            alertMessage = context.getResources().getString(R.string.Connection_Fail_ErrorResponse);
        else
            alertMessage = context.getResources().getString(R.string.Connection_Fail_Message);

        // The suffix is "(Error: connection:page:request:status:http)". For example, a
        // MemberRequest failing in MainActivity with an ErrorResponse, status 0 and HTTP 500 ends
        // with ":33:15:0:500)", after the code ETConnection returns for that error type.
        return alertMessage
                + "\n" + "(Error: " + String.valueOf(ETConnection.getErrorCode(connType)) + ":" + String.valueOf(getActivityErrorCode(activityNameToDisplayError)) + ":" + String.valueOf(getRequestErrorCode(request)) + ":" + statusCode + ":" + httpCode + ")";
    }

    /**
     * Maps the exact runtime class of obj to a fixed number. Subclasses do not match, unlisted
     * classes give -1, and a null obj throws NullPointerException. The numbers appear in error
     * text shown to users, so existing values should stay unchanged.
     */
    public static int getActivityErrorCode(Object obj) {
        int result = -1;
        if (obj.getClass().equals(AboutUsActivity.class))
            result = 1;
        else if (obj.getClass().equals(BlogActivity.class))
            result = 5;
        else if (obj.getClass().equals(BlogAdapter.class))
            result = 6;
        else if (obj.getClass().equals(BlogAddActivity.class))
            result = 7;
        else if (obj.getClass().equals(BlogFragment.class))
            result = 8;
        else if (obj.getClass().equals(BlogLikeMemberListActivity.class))
            result = 9;
        else if (obj.getClass().equals(BlogLikeMemberListFragment.class))
            result = 10;
        else if (obj.getClass().equals(BookMarkListActivity.class))
            result = 11;
        else if (obj.getClass().equals(BookMarkListFragment.class))
            result = 12;
        else if (obj.getClass().equals(CalendarActivity.class))
            result = 13;
        else if (obj.getClass().equals(ChangeEmailActivity.class))
            result = 14;
        else if (obj.getClass().equals(ChangePasswordActivity.class))
            result = 15;
        else if (obj.getClass().equals(ChatDetailActivity.class))
            result = 16;
        else if (obj.getClass().equals(ChatDetailAdapter.class))
            result = 17;
        else if (obj.getClass().equals(ChatDetailFragment.class))
            result = 18;
        else if (obj.getClass().equals(CropPhotoActivity.class))
            result = 19;
        else if (obj.getClass().equals(DeepLinkHelper.class))
            result = 20;
        else if (obj.getClass().equals(DemoActivity.class))
            result = 21;
        else if (obj.getClass().equals(DemoAdapter.class))
            result = 22;
        else if (obj.getClass().equals(DemoAdapter2.class))
            result = 23;
        else if (obj.getClass().equals(DemoFragment.class))
            result = 24;
        else if (obj.getClass().equals(DemoViewPagerAdapter.class))
            result = 25;
        else if (obj.getClass().equals(EditContactInfoActivity.class))
            result = 26;
        else if (obj.getClass().equals(ProfileTextEditActivity.class))
            result = 27;
        else if (obj.getClass().equals(ForgotPasswordActivity.class))
            result = 28;
        else if (obj.getClass().equals(LandingActivity.class))
            result = 30;
        else if (obj.getClass().equals(LoginActivity.class))
            result = 31;
        else if (obj.getClass().equals(LoverCriteriaActivity.class))
            result = 32;
        else if (obj.getClass().equals(MainActivity.class))
            result = 33;
        else if (obj.getClass().equals(MemberPhotoAdapter.class))
            result = 34;
        else if (obj.getClass().equals(MemberPhotoFragment.class))
            result = 35;
        else if (obj.getClass().equals(MemberProfileActivity.class))
            result = 36;
        else if (obj.getClass().equals(NoticeAdapter.class))
            result = 37;
        else if (obj.getClass().equals(NoticeFragment.class))
            result = 38;
        else if (obj.getClass().equals(PageDetailFragment.class))
            result = 39;
        else if (obj.getClass().equals(PaymentAdapter.class))
            result = 41;
        else if (obj.getClass().equals(PaymentPlanActivity.class))
            result = 42;
        else if (obj.getClass().equals(PaymentPlanAdapter.class))
            result = 43;
        else if (obj.getClass().equals(PaymentRecordListActivity.class))
            result = 44;
        else if (obj.getClass().equals(ProfileTextEditActivity.class))
            result = 45;
        else if (obj.getClass().equals(SettingActivity.class))
            result = 46;
        else if (obj.getClass().equals(SettingFragment.class))
            result = 47;
        else if (obj.getClass().equals(SignupActivity.class))
            result = 48;
        else if (obj.getClass().equals(SplashActivity.class))
            result = 49;
        else if (obj.getClass().equals(TermsActivity.class))
            result = 50;
        else if (obj.getClass().equals(TermsFragment.class))
            result = 51;
        else if (obj.getClass().equals(TypeSelectionActivity.class))
            result = 52;
        else if (obj.getClass().equals(TypeAdapter.class))
            result = 53;
        else if (obj.getClass().equals(UploadPhotoActivity.class))
            result = 54;
        else if (obj.getClass().equals(UserBCChatActivity.class))
            result = 55;
        else if (obj.getClass().equals(UserBCChatMsgEditActivity.class))
            result = 56;
        else if (obj.getClass().equals(UserCommentActivity.class))
            result = 57;
        else if (obj.getClass().equals(YesNoActivity.class))
            result = 58;
        else if (obj.getClass().equals(YesNoFragment.class))
            result = 59;
            // === Helper ===
        else if (obj.getClass().equals(AccountHelper.class))
            result = 60;
        else if (obj.getClass().equals(BadgeReloadHelper.class))
            result = 61;
        else if (obj.getClass().equals(ChatDetailStorageHelper.class))
            result = 62;
        else if (obj.getClass().equals(FacebookLoginHelper.class))
            result = 63;
        else if (obj.getClass().equals(GeneralHelper.class))
            result = 64;
        else if (obj.getClass().equals(MemberHelper.class))
            result = 65;
        else if (obj.getClass().equals(WebPromptHelper.class))
            result = 66;
        else if (obj.getClass().equals(YesNoHelper.class))
            result = 67;
        else if (obj.getClass().equals(FAQActivity.class))
            result = 68;
        else if (obj.getClass().equals(FAQAnsActivity.class))
            result = 69;

        // The first matching branch wins, so a class listed twice keeps its earlier number.
        return result;
    }

    /**
     * Same exact-class mapping for connection requests, with -1 for any unlisted type. The request
     * must not be null.
     */
    public static int getRequestErrorCode(ConnectionBase request) {
        int result = -1;
        if (request.getClass().equals(TestRequest.class))
            result = 1;
        else if (request.getClass().equals(WebViewRequest.class))
            result = 2;
        else if (request.getClass().equals(AccountRequest.class))
            result = 3;
        else if (request.getClass().equals(BlogLikeRequest.class))
            result = 5;
        else if (request.getClass().equals(BlogRequest.class))
            result = 6;
        else if (request.getClass().equals(BookMarkRequest.class))
            result = 7;
        else if (request.getClass().equals(ChatRequest.class))
            result = 8;
        else if (request.getClass().equals(ContactInfoRequest.class))
            result = 9;
        else if (request.getClass().equals(DeviceRequest.class))
            result = 10;
        else if (request.getClass().equals(EDMRequest.class))
            result = 11;
        else if (request.getClass().equals(GeneralRequest.class))
            result = 12;
        else if (request.getClass().equals(GroupedApiRequest.class))
            result = 14;
        else if (request.getClass().equals(MemberRequest.class))
            result = 15;
        else if (request.getClass().equals(NoticeRequest.class))
            result = 16;
        else if (request.getClass().equals(PaymentRequest.class))
            result = 18;
        else if (request.getClass().equals(PhotoRequest.class))
            result = 19;
        else if (request.getClass().equals(ReportUserRequest.class))
            result = 20;
        else if (request.getClass().equals(UnreadCountRequest.class))
            result = 21;
        else if (request.getClass().equals(UserBCChatRequest.class))
            result = 22;
        else if (request.getClass().equals(UserCommentRequest.class))
            result = 23;
        else if (request.getClass().equals(WebPromptRequest.class))
            result = 24;
        else if (request.getClass().equals(YesNoRequest.class))
            result = 25;
        else if (request.getClass().equals(FAQRequest.class))
            result = 26;

        return result;
    }

    /**
     * Loads the stored configuration only when none is in memory. A parse failure is swallowed and
     * leaves mBuildInType null, so every config getter keeps returning its defaults.
     */
    public static void checkBuildInType(Context context) {
        if (AppGlobal.mBuildInType == null) {
            try {
                mBuildInType = getSharedBuildInType(context);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Asks before leaving the app. The dialog uses the application's current activity, while the
     * activity argument is the one passed on to closeApp.
     */
    public static void showConfirmAlertCloasApp(final Activity activity) {
        Context _context = MyApplication.getApplication().mCurrentActivity;
        AlertDialog.Builder dialog = new AlertDialog.Builder(_context, R.style.Theme_AppCompat_Light_Dialog);
        dialog.setMessage(R.string.Alert_Message_Close_App_2);
        // Cancel is the positive button with no listener, so it only closes the dialog.
        dialog = dialog.setPositiveButton(_context.getResources().getString(R.string.Cancel), null);
        // Setting the flag before closeApp makes that call leave immediately instead of showing
        // the press-again toast.
        dialog = dialog.setNegativeButton(_context.getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppGlobal.doubleBackToExitPressedOnce = true;
                closeApp(activity);
            }
        });
        // Cancelable, unlike showAlert dialogs, so back or an outside tap dismisses it without
        // leaving.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Implements press-twice-to-exit. The first call shows a toast and arms the flag for two
     * seconds. A second call within that window opens the home screen, which moves the app to the
     * background rather than finishing the activity.
     */
    public static void closeApp(Activity activity) {
        if (doubleBackToExitPressedOnce) {
            Intent a = new Intent();
            a.setAction(Intent.ACTION_MAIN);
            a.addCategory(Intent.CATEGORY_HOME);
            // ACTION_MAIN with CATEGORY_HOME starts the launcher.
            activity.startActivity(a);
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(activity, activity.getResources().getString(R.string.Alert_Message_Close_App), Toast.LENGTH_SHORT).show();
            // Disarms the flag after 2000 ms, so a later press starts the sequence over. This
            // Handler is bound to the calling thread's Looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Returns the current zone's offset from GMT in minutes, including daylight saving. Each part
     * is converted from milliseconds separately, so UTC+8 gives 28800000 / 60000 + 0 = 480, and
     * UTC+5:30 gives 330.
     */
    public static long getGMTOffsetMinute() {
        Calendar cal = new GregorianCalendar();
        return (cal.get(Calendar.ZONE_OFFSET) / 60000) + (cal.get(Calendar.DST_OFFSET) / 60000);
    }

    /**
     * Multiplies by 60, so 8 gives 480. The int product is widened to long only after it is
     * computed.
     */
    public static long getGMTOffsetMinute(int offset) {
        return offset * 60;
    }

    /**
     * Returns the device offset with its sign flipped, as text. UTC+8 gives "-480" and UTC-5 gives
     * "300".
     */
    public static String getGMTOffset() {
        return String.valueOf(getGMTOffsetMinute() * -1);
    }

}
