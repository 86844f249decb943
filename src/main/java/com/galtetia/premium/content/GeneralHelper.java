/*
 * Static helpers that show and track the app's full-screen reminder popups, show the app-status
 * alert and a few dialogs, and handle forced re-login. Each popup method inflates a layout into a
 * focusable full-screen PopupWindow and registers it with addPopupView. Its close button,
 * background tap, back key and action button then go through dismissPopupView, so mPopUpWindows
 * holds the windows still open and dismissAllPopUp can close them together. canUseApp and
 * isPassAppStatusChecking share isAppStatusAlertShown and the skip deadline in
 * forceUpdateIgroneTime, and the skip button reports back through the single listener set by
 * setListener. All state is static and shared by every caller.
 */
package com.galtetia.premium.content;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crash.FirebaseCrash;
import com.squareup.picasso.Picasso;
import com.galtetia.premium.DemoActivity;
import com.galtetia.premium.FullPhotoDialogActivity;
import com.galtetia.premium.MemberProfileActivity;
import com.galtetia.premium.MyApplication;
import com.galtetia.premium.PaymentPlanActivity;
import com.galtetia.premium.R;
import com.galtetia.premium.SplashActivity;
import com.galtetia.premium.UploadPhotoActivity;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;

import java.util.ArrayList;
import java.util.Calendar;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralHelper {

    /**
     * Single receiver told when the skip button of the status alert is pressed; setListener
     * replaces any earlier one.
     */
    private static AppStatusAlertListener appStatusAlertListener;
    /**
     * Set true right after the status alert is shown so isPassAppStatusChecking does not stack a
     * second alert; in this class only the skip button clears it again.
     */
    public static boolean isAppStatusAlertShown = false;
    /**
     * Length in seconds of the skip window for status type 2; 86400 seconds is 24 hours.
     */
    private static final int Force_Update_Igrone_Second = 86400;
    /**
     * Time after which the type 2 alert may show again; null until the skip button is first
     * pressed.
     */
    private static Calendar forceUpdateIgroneTime = null;

    /**
     * While true, most reminder popups return without showing; showChatRecommendPopUp and the
     * dialogs do not check it, and dismissAllPopUp resets it to false.
     */
    public static boolean isDisablePromptView = false;
    /**
     * Open popup windows, created lazily by addPopupView; null until the first popup is added.
     */
    public static ArrayList<PopupWindow> mPopUpWindows;
    public static ArrayList<AlertDialog> mAlertDialogs;

    /**
     * Cleared when the receive-message dialog is dismissed; this class never sets it true.
     */
    public static boolean isReceiveChineseMsgPopUpShown = false;

    /**
     * Converts dp to pixels with the screen density, rounding half up by adding 0.5 before the int
     * cast truncates; density 1.5 and 3 dp give 4.5 + 0.5 = 5 px, and density 2.0 and 10 dp give
     * 20.5, truncated to 20.
     */
    public static int convertDp2Px(Context context, double dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    /**
     * Overload without web auto-login, so only the error type can force a logout.
     */
    public static boolean isForceReLogin(Context applicationContext, ETConnection.ConnectionErrorType errorType) {
        return isForceReLogin(applicationContext, errorType, false);
    }
    /**
     * Returns true after showing a long toast asking to log in again and logging the account out,
     * when isWebAutoLogin is set or the error is TokenMissing or TokenRefreshError; a null or any
     * other error type returns false with no side effects.
     */
    public static boolean isForceReLogin(Context applicationContext, ETConnection.ConnectionErrorType errorType, boolean isWebAutoLogin) {
        boolean isForceLogout = false;
        if (isWebAutoLogin || (errorType != null && (errorType == ETConnection.ConnectionErrorType.TokenMissing || errorType == ETConnection.ConnectionErrorType.TokenRefreshError))) {
            isForceLogout = true;
            Toast.makeText(applicationContext, applicationContext.getResources().getString(R.string.Connection_Fail_Message_ReLogin), Toast.LENGTH_LONG).show();
            AccountHelper.SharedHelper(applicationContext).doLogout();
        }
        return isForceLogout;
    }

    /**
     * Skips entirely while isDisablePromptView is set.
     */
    public static void showUploadPhotoReminderPopUp(Context context, View rootLayout) {
        if (isDisablePromptView) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.upload_photo_reminder_popup, null, false);
        // The final true makes the window focusable, which it needs to receive the back key
        // handled below.
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Without a root view, the inflated layout itself becomes the anchor passed to
        // showAtLocation.
        if(rootLayout == null) {
            rootLayout = layout;
        }
        pw.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        // Registered so dismissAllPopUp can close it later.
        addPopupView(pw);

        Button btnUploadPhoto = (Button) layout.findViewById(R.id.btnUploadPhoto);
        btnUploadPhoto.setFocusable(true);
        btnUploadPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), UploadPhotoActivity.class);
                // NEW_TASK lets the start go through even when the view's context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
                dismissPopupView(pw);
            }
        });
        ((ImageButton) layout.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopupView(pw);
            }
        });
        ((LinearLayout) layout.findViewById(R.id.popup_bg)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopupView(pw);
            }
        });
        ((LinearLayout) layout.findViewById(R.id.popup_parent)).setOnClickListener(null);

        // The content view must be focusable in touch mode to get key events at all.
        pw.getContentView().setFocusableInTouchMode(true);
        pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopupView(pw);
                }
                // Returning true consumes every key, not only back, so other keys do nothing while
                // the popup is open.
                return true;
            }
        });
    }

    /**
     * Shows nothing when matchCount is zero or negative, and unlike the other reminders it does
     * not check isDisablePromptView.
     */
    public static void showChatRecommendPopUp(Context context, View rootLayout, int matchCount) {
        if (matchCount > 0) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.chat_recommend_popup, null, false);
            final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            // Breadcrumb lines sent along with any later Firebase crash report.
            FirebaseCrash.log("Checking Null (layout):" + (layout == null));
            FirebaseCrash.log("Checking Null (pw):" + (pw == null));
            if (rootLayout == null) {
                rootLayout = layout;
            }
            pw.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            // After registration, the count text picks its noun from the signed-in member's
            // gender: one that trims and lowercases to "female" gets boys or he, anything else,
            // null included, gets girls or she, and the plural is used when matchCount is over 1;
            // a count of 3 with gender " Female " uses boys.
            addPopupView(pw);

            ((TextView) layout.findViewById(R.id.tvMatchedNum)).setText(context.getResources().getString(R.string.chat_recommend_popup_content2, String.valueOf(matchCount), (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) ? (matchCount > 1 ? context.getResources().getString(R.string.boys) : context.getResources().getString(R.string.he)) : (matchCount > 1 ? context.getResources().getString(R.string.girls) : context.getResources().getString(R.string.she))));

            Button btnChat = (Button) layout.findViewById(R.id.btnChat);
            btnChat.setFocusable(true);
            btnChat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissPopupView(pw);
                    // navigate user to chat screen
                    DemoActivity.chat_fragment_pos = 1;
                    DemoActivity.bottomNavigation.setCurrentItem(2);
                    Intent intent = new Intent(v.getContext(), DemoActivity.class);
                    // CLEAR_TOP with SINGLE_TOP closes activities above an existing DemoActivity
                    // and hands it the intent instead of creating a new instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    v.getContext().startActivity(intent);
                }
            });
            ((ImageButton) layout.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissPopupView(pw);
                }
            });
            ((LinearLayout) layout.findViewById(R.id.popup_bg)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissPopupView(pw);
                }
            });
            ((LinearLayout) layout.findViewById(R.id.popup_parent)).setOnClickListener(null);

            pw.getContentView().setFocusableInTouchMode(true);
            pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismissPopupView(pw);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * chatFriendList must not be null; an empty list leaves the four photo slots as the layout
     * defines them.
     */
    public static void showPendingChatMsgReminderPopUp(Context context, View rootLayout, ArrayList<Member> chatFriendList) {
        if (isDisablePromptView) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.pending_chat_message_reminder_popup, null, false);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        if(rootLayout == null) {
            rootLayout = layout;
        }
        pw.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        addPopupView(pw);

        TextView tvContent = ((TextView) layout.findViewById(R.id.tvContent));
        // The pronoun is he for a member whose gender trims and lowercases to "female", and she
        // otherwise, including a null gender.
        tvContent.setText(context.getResources().getString(R.string.pending_msg_popup_content1, (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) ? context.getResources().getString(R.string.he) : context.getResources().getString(R.string.she)));

        // Only the first four friends are shown, one per fixed ImageView; the break at index 3
        // ends the loop, so a list of six fills slots 1 to 4 and ignores the rest.
        for (int i = 0; i < chatFriendList.size(); i++) {
            if (i == 0) {
                // Each photo is cropped to a circle, shows the empty circle image while loading or
                // on error, and is tagged with the context so Picasso requests can be paused or
                // cancelled by that tag.
                Picasso.with(context)
                        .load(AppGlobal.getPhotoUrl(chatFriendList.get(i).mPhoto))
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.empty_circle_photo)
                        .error(R.drawable.empty_circle_photo)
                        .tag(context)
                        .into(((ImageView) layout.findViewById(R.id.ivUserProfilePic1)));
                ((ImageView) layout.findViewById(R.id.ivUserProfilePic1)).setVisibility(View.VISIBLE);
            } else if (i == 1) {
                Picasso.with(context)
                        .load(AppGlobal.getPhotoUrl(chatFriendList.get(i).mPhoto))
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.empty_circle_photo)
                        .error(R.drawable.empty_circle_photo)
                        .tag(context)
                        .into(((ImageView) layout.findViewById(R.id.ivUserProfilePic2)));
                ((ImageView) layout.findViewById(R.id.ivUserProfilePic2)).setVisibility(View.VISIBLE);
            } else if (i == 2) {
                Picasso.with(context)
                        .load(AppGlobal.getPhotoUrl(chatFriendList.get(i).mPhoto))
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.empty_circle_photo)
                        .error(R.drawable.empty_circle_photo)
                        .tag(context)
                        .into(((ImageView) layout.findViewById(R.id.ivUserProfilePic3)));
                ((ImageView) layout.findViewById(R.id.ivUserProfilePic3)).setVisibility(View.VISIBLE);
            } else if (i == 3) {
                Picasso.with(context)
                        .load(AppGlobal.getPhotoUrl(chatFriendList.get(i).mPhoto))
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.empty_circle_photo)
                        .error(R.drawable.empty_circle_photo)
                        .tag(context)
                        .into(((ImageView) layout.findViewById(R.id.ivUserProfilePic4)));
                ((ImageView) layout.findViewById(R.id.ivUserProfilePic4)).setVisibility(View.VISIBLE);
                break;
            }
        }

        Button btnBecomeVIP = (Button) layout.findViewById(R.id.btnBecomeVIP);
        btnBecomeVIP.setFocusable(true);
        btnBecomeVIP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the payment plans, then closes the popup and drops it from tracking.
                Intent intent = new Intent(v.getContext(), PaymentPlanActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
                dismissPopupView(pw);
            }
        });
        ((ImageButton) layout.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopupView(pw);
            }
        });
        ((LinearLayout) layout.findViewById(R.id.popup_bg)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopupView(pw);
            }
        });
        ((LinearLayout) layout.findViewById(R.id.popup_parent)).setOnClickListener(null);

        pw.getContentView().setFocusableInTouchMode(true);
        pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopupView(pw);
                }
                return true;
            }
        });
    }

    /**
     * Same popup pattern as the upload reminder, with a button that opens the member's own profile
     * for editing.
     */
    public static void showFillinProfileReminderPopUp(Context context, View rootLayout) {
        if (isDisablePromptView) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.fill_in_profile_reminder_popup, null, false);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        if(rootLayout == null) {
            rootLayout = layout;
        }
        pw.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        addPopupView(pw);

        Button btnEnterInformation = (Button) layout.findViewById(R.id.btnEnterInformation);
        btnEnterInformation.setFocusable(true);
        btnEnterInformation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // enter MemberProfileActivity edit mode
                MemberProfileActivity.setTempMemberData(AppGlobal.mMember());

                Intent intent = new Intent(v.getContext(), MemberProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("userKey", AppGlobal.mMember().mPkey);
                intent.putExtra("randomKey", AppGlobal.mMember().mRandomKey);

                v.getContext().startActivity(intent);
                dismissPopupView(pw);
            }
        });
        ((ImageButton) layout.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopupView(pw);
            }
        });
        ((LinearLayout) layout.findViewById(R.id.popup_bg)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopupView(pw);
            }
        });
        ((LinearLayout) layout.findViewById(R.id.popup_parent)).setOnClickListener(null);

        pw.getContentView().setFocusableInTouchMode(true);
        pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopupView(pw);
                }
                return true;
            }
        });
    }

    /**
     * Shows one photo full screen with no close or action button, so only popup_bg taps or the
     * back key close it.
     */
    public static void showPhotoPopUp(Context context, View rootLayout, String photoName) {
        if (isDisablePromptView) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.photo_popup, null, false);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        if(rootLayout == null) {
            rootLayout = layout;
        }
        pw.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        addPopupView(pw);

        // Resolves the photo name through AppGlobal.getPhotoUrl and shows the empty photo drawable
        // while loading and on failure.
        Picasso.with(context)
                .load(AppGlobal.getPhotoUrl(photoName))
                .placeholder(R.drawable.empty_photo)
                .error(R.drawable.empty_photo)
                .tag(context)
                .into(((ImageView) layout.findViewById(R.id.ivImage)));

        ((LinearLayout) layout.findViewById(R.id.popup_bg)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissPopupView(pw);
            }
        });
        pw.getContentView().setFocusableInTouchMode(true);
        pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopupView(pw);
                }
                return true;
            }
        });
    }

    /**
     * Back presses and outside taps are ignored, so the user must answer yes or no. Each answer
     * sends the preference through a new ChatRequest, with the delegate attached when one is
     * given, and then dismisses.
     */
    public static void showReceiveChineseMsgDialog(final Context context, final ChatRequest.Delegate delegate) {
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.popup_receive_chinese_message);

        Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
        btnNo.setFocusable(true);
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatRequest request = new ChatRequest(context);
                if (delegate != null) {
                    request.mDelegate = delegate;
                }

                request.updateChineseReceivePreference(false);
                dialog.dismiss();
            }
        });

        Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
        btnYes.setFocusable(true);
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatRequest request = new ChatRequest(context);
                if (delegate != null) {
                    request.mDelegate = delegate;
                }

                request.updateChineseReceivePreference(true);
                dialog.dismiss();
            }
        });

        // Any dismissal resets the shown flag so the dialog can be offered again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isReceiveChineseMsgPopUpShown = false;
            }
        });

        dialog.show();
    }

    public static void showFullPhotoDialogActivity(Activity activity, JSONObject json) {

        // Does nothing when the activity is null, finishing or destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Missing keys fall back to empty strings.
        String photo = json.optString("image", "");
        String forceUpdate = json.optString("forceUpdate", "");
        ArrayList<String> links = new ArrayList<String>();

        // A missing or non-array linkUrls throws JSONException, which is caught and leaves links
        // empty, so nothing is launched; if one entry fails to read, the loop stops and the links
        // read so far are kept.
        try {
            JSONArray linkUrls = json.getJSONArray("linkUrls");
            for (int i = 0; i < linkUrls.length(); i++) {
                links.add(linkUrls.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Launches only with a non-empty image and at least one link; {"image":"a","linkUrls":[]}
        // starts nothing.
        if (photo != null && photo.length() > 0 && links.size() > 0) {
            Intent intent = new Intent(activity, FullPhotoDialogActivity.class);
            intent.putExtra("photo", photo);
            intent.putExtra("links", links);

            // forceUpdate is sent only when non-empty, so otherwise the extra is absent rather
            // than empty.
            if(!TextUtils.isEmpty(forceUpdate)) {
                intent.putExtra("forceUpdate", forceUpdate);
            }

            activity.startActivity(intent);
        }
    }

    /**
     * Keeps one static listener; passing null stops notification.
     */
    public static void setListener(AppStatusAlertListener listener) {
        appStatusAlertListener = listener;
    }

    public interface AppStatusAlertListener {
        void didAppStatusAlertCancel();
    }

    /**
     * An empty stored start time means no block; otherwise the block is checked and either shows
     * the status alert of type 5 and returns false, or is cleared.
     */
    public static boolean canUseApp(Context context) {

        if (!AppGlobal.getSharedAppStatus(context, AppGlobal.AppStatus_StartBlockUseTime).isEmpty()) {

            // Both stored values must be numeric strings when non-empty, or Long.parseLong and
            // Integer.parseInt throw NumberFormatException.
            String reConnectInterval = AppGlobal.getSharedAppStatus(context, AppGlobal.AppStatus_ReConnectInterval);

            // Seconds from now until the stored start time in milliseconds, truncated toward zero
            // and negative once the start is past. The block holds while this stays above minus
            // the reconnect interval: a start 30 s ago with an interval of 60 gives -30 > -60 and
            // blocks, while 61 s ago gives -61 and ends it. An empty interval counts as 0, so the
            // block holds only while the start is at least a full second ahead.
            long blockTimeInterval = (Long.parseLong(AppGlobal.getSharedAppStatus(context, AppGlobal.AppStatus_StartBlockUseTime)) - System.currentTimeMillis()) / 1000;
            if (blockTimeInterval > -Integer.parseInt(reConnectInterval.isEmpty() ? "0" : reConnectInterval)) {
                // still inside the block interval: show the busy dialog
                isPassAppStatusChecking(context, 5, "");
                return false;
            }

            // Clearing the start time makes later calls skip the check until a new block is
            // stored.
            AppGlobal.setSharedAppStatus(context, AppGlobal.AppStatus_StartBlockUseTime, "");
        }

        return true;
    }

    /**
     * Returns true when the app may go on: for type 0, or for type 2 while the skip window is
     * open. Otherwise it returns false, either because an alert is already up or after showing a
     * non-cancelable alert whose text and buttons depend on statusType.
     */
    public static boolean isPassAppStatusChecking(final Context context, int statusType, String statusMsg) {

        if (statusType == 0) {
            return true;
        }

        if (isAppStatusAlertShown) {
            //already show don't need show
            return false;
        }

        // Prefers the activity MyApplication records as current; if that is null, the passed
        // context must be an Activity or the cast throws.
        final Activity mActivity = MyApplication.getApplication().mCurrentActivity == null ? (Activity)context : MyApplication.getApplication().mCurrentActivity;

        // Checked after isAppStatusAlertShown, so an open alert still yields false even inside the
        // skip window.
        if (statusType == 2 && forceUpdateIgroneTime != null && forceUpdateIgroneTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
            // update prompt was skipped recently
            return true;
        }

        String btnPositive = context.getResources().getString(R.string.Confirm);
        String btnNegative = context.getResources().getString(R.string.Skip);

        // Types 1 and 2 get the upgrade button; 3 and 5 get Close plus a default message when
        // statusMsg is empty; any other type keeps Confirm and statusMsg as given.
        if (statusType == 1 || statusType == 2) {
            btnPositive = context.getResources().getString(R.string.upgradeImmediately);
        } else if (statusType == 3) {
            btnPositive = context.getResources().getString(R.string.Close);

            if (statusMsg == null || statusMsg.length() == 0) {
                statusMsg = mActivity.getResources().getString(R.string.Alert_Message_Maintenance);
            }
        } else if (statusType == 5) {
            btnPositive = context.getResources().getString(R.string.Close);

            if (statusMsg == null || statusMsg.length() == 0) {
                statusMsg = context.getResources().getString(R.string.DataLoader_Retry_Busy);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle("2Date")
                .setMessage(statusMsg)
                .setCancelable(false);

        // The null listener only creates the button. The real handler is attached in onShow,
        // because a listener set through the builder dismisses the dialog after the click, while
        // one set on the button itself keeps the alert open.
        builder.setPositiveButton(btnPositive, null);

        // Only type 2 gets a skip button. It is the one path in this class that clears
        // isAppStatusAlertShown. It also opens the Force_Update_Igrone_Second window, during which
        // type 2 returns true, and then notifies the listener.
        if (statusType == 2) {
            builder.setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isAppStatusAlertShown = false;

                    // suppress the update prompt for a while
                    forceUpdateIgroneTime = Calendar.getInstance();
                    forceUpdateIgroneTime.add(Calendar.SECOND, Force_Update_Igrone_Second);

                    if (appStatusAlertListener != null) {
                        appStatusAlertListener.didAppStatusAlertCancel();
                    }
                }
            });
        }

        builder.setIcon(R.mipmap.ic_launcher);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, which is why this
                // runs in onShow.
                Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Types 1 and 2 open the market details page for this app's package; every
                        // other type takes the quit branch.
                        if (statusType == 1 || statusType == 2) {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=" + mActivity.getPackageName()));
                            mActivity.startActivity(goToMarket);
                        } else {
                            // quit app force
                            System.exit(1);
                            Intent intent = new Intent(mActivity, SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("isQuitApp", "true");
                            mActivity.startActivity(intent);
                        }
                    }
                });
            }
        });

        // The flag is set after show and, for types other than 2, nothing here resets it, so later
        // calls return false without a new alert.
        dialog.show();
        isAppStatusAlertShown = true;

        return false;
    }

    /**
     * Adds the window once, ignoring repeats, and creates the list on first use.
     */
    public static void addPopupView(PopupWindow pw) {
        if(mPopUpWindows == null) {
            mPopUpWindows = new ArrayList<>();
        }
        if (!mPopUpWindows.contains(pw)) {
            mPopUpWindows.add(pw);
        }
    }

    /**
     * Same once-only tracking for alert dialogs, in mAlertDialogs.
     */
    public static void addPopupView(AlertDialog dialog) {
        if(mAlertDialogs == null) {
            mAlertDialogs = new ArrayList<>();
        }
        if (!mAlertDialogs.contains(dialog)) {
            mAlertDialogs.add(dialog);
        }
    }

    /**
     * Removes the window from tracking, then dismisses it; a window that was never tracked is
     * still dismissed.
     */
    public static void dismissPopupView(PopupWindow pw) {
        if(mPopUpWindows != null && mPopUpWindows.contains(pw)) {
            mPopUpWindows.remove(pw);
        }
        pw.dismiss();
    }

    /**
     * Only drops the dialog from mAlertDialogs; it does not call dismiss on it.
     */
    public static void dismissPopupView(AlertDialog dialog) {
        if(mAlertDialogs != null && mAlertDialogs.contains(dialog)) {
            mAlertDialogs.remove(dialog);
        }
    }

    /**
     * Also re-enables prompts by clearing isDisablePromptView, then dismisses every tracked window
     * and dialog and empties both lists.
     */
    public static void dismissAllPopUp() {
        isDisablePromptView = false;

        if(mPopUpWindows != null) {
            // dismiss is called directly, not through dismissPopupView, so the list is not changed
            // during the loop; it is cleared afterwards.
            for(PopupWindow pw : mPopUpWindows) {
                pw.dismiss();
            }
            mPopUpWindows.clear();
        }
        if(mAlertDialogs != null) {
            for(AlertDialog ad : mAlertDialogs) {
                ad.dismiss();
            }
            mAlertDialogs.clear();
        }
    }

}
