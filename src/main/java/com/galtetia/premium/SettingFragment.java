/*
 * Shows and edits a member's account, notification and display-language settings, filling each row
 * from AppGlobal.mMember() and the built-in selection lists, and sends every change to the server
 * before committing it to the member profile. Switches and interval rows update the screen first,
 * record the change in flight in a pending marker (updatingObjID, a receive*Interval field or
 * strDisplayLang), and let the request's finished or error callback either save the new value or
 * restore the previous label kept in the ori* fields. Interval and language choices come back from
 * TypeSelectionActivity through onActivityResult. A successful language change applies the locale,
 * clears DataLoader state and restarts the launch activity. The payment, chat and language rows
 * are shown or hidden by the results of their own requests, issued while the view is built.
 */
package com.galtetia.premium;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.crash.FirebaseCrash;
import com.galtetia.premium.content.DataLoader;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.MemberRequest;
import com.galtetia.premium.content.Payment;
import com.galtetia.premium.content.PaymentRequest;
import com.galtetia.premium.content.UserBCChatRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePair;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Acts as the delegate for every request object it creates, so all server results for this screen
 * arrive in the did* methods below, which read and clear the pending markers set by the listeners.
 */
public class SettingFragment extends BaseFragment implements MemberRequest.UpdateMemberDetailDelegate, MemberRequest.UpdateDisplayLangDelegate, PaymentRequest.GetListDelegate, UserBCChatRequest.CheckHasRightDelegate {

    /**
     * Request codes passed to startActivityForResult by BtnListener and matched in
     * onActivityResult; each value must stay distinct so a result reaches the right case.
     */
    public static final int CHANGE_EMAIL_REQUEST = 1;
    public static final int CHANGE_CHAT_NOTIFICATION_REQUEST = 2;
    public static final int CHANGE_OTHER_NOTIFICATION_REQUEST = 3;
    public static final int CHANGE_BROWSERECORD_NOTIFICATION_REQUEST = 4;
    public static final int CHANGE_YNNotification_NOTIFICATION_REQUEST = 5;
    public static final int CHANGE_BlogLike_NOTIFICATION_REQUEST = 6;
    public static final int CHANGE_Display_Lang_REQUEST = 7;
    /**
     * Captured in initSettingList and used by the success callback to open SharedPreferences.
     */
    private Activity mActivity;
    private TextView tvEmail, tvChatNotification, tvOtherNotification, tvBrowseNotifyInterval, tvYNNotifyInterval, tvBlogLikeNotifyInterval, tvChat;
    private SwitchCompat scAlertVibrate, scAlertSound, scSubscribeEDM, scAccStatus;
    /**
     * Two MemberRequest instances carry separate delegate fields: mMemberRequest reports
     * member-detail updates, and mMemberDisplayLangRequest reports the language right check and
     * language changes.
     */
    private MemberRequest mMemberRequest, mMemberDisplayLangRequest;
    private PaymentRequest mPaymentRequest;
    private UserBCChatRequest mUserBCChatRequest;
    /**
     * Root view from onCreateView; the callbacks look up rows through it long after setup, so it
     * must stay set for the fragment's lifetime.
     */
    private View view, dividerPayment;
    private LinearLayout userBCChatLinearLayout, paymentLinearLayout;
    private MaterialCardView mcvRemoveAcc;
    /**
     * View id of the switch whose update is in flight, or -1 when none is. While it is set,
     * toggles of any other switch are undone at once, so at most one switch update runs at a time.
     */
    private int updatingObjID = -1;
    /**
     * Label text shown before a pending change; the error callback writes it back into the row,
     * and the success callback replaces it with the newly shown label. Stays empty if no list
     * entry matched at setup.
     */
    private String oriEmailNotifyInterval = "";
    private String oriOtherNotifyInterval = "";
    private String oriBrowseNotifyInterval = "";
    private String oriYNNotifyInterval = "";
    private String oriBlogLikeNotifyInterval = "";
    private String oriDisplayLang = "";
    /**
     * -999 means no update pending for that interval; any larger value is the key sent to the
     * server, which the success callback copies into the member. A key of -999 or below would read
     * as idle.
     */
    private int receiveEmailNotifyInterval = -999;
    private int receiveNotifyMsgInterval = -999;
    private int receiveBrowseNotifyInterval = -999;
    private int receiveYNNotifyInterval = -999;
    private int receiveBlogLikeNotifyInterval = -999;
    /**
     * Key of a pending language change; while non-empty, back and home do not close the screen and
     * further language picks are refused.
     */
    private String strDisplayLang = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Lets this fragment receive onOptionsItemSelected, where the home button is handled.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned
        // view. It is stored in the field before initSettingList, which also wires every listener.
        view = inflater.inflate(R.layout.fragment_setting_list,
                container, false);
        initSettingList(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Home finishes the host activity only when no language change is pending;
                // otherwise the press is consumed and ignored until the restart happens.
                if (strDisplayLang.isEmpty()) {
                    getActivity().finish();
                }

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private void initSettingList(View view) {


        // Request objects are built first so the calls at the end of this method have their
        // delegates set.
        mMemberRequest = new MemberRequest(getContext()); //delegate to Setting
        mMemberRequest.mUpdateDelegate = this;

        mMemberDisplayLangRequest = new MemberRequest(getContext()); //delegate to Setting
        mMemberDisplayLangRequest.mUpdateDisplayLangDelegate = this;

        mPaymentRequest = new PaymentRequest(getContext());
        mPaymentRequest.mGetListDelegate = this;

        mUserBCChatRequest = new UserBCChatRequest(getContext());
        mUserBCChatRequest.mCheckHasRightDelegate = this;

        mActivity = getActivity();
        // Row containers used only as click targets; the payment and chat rows are kept in fields
        // because their visibility changes later.
        LinearLayout lLEmail, lLPassword,
                lLChatNotification, lLOtherNotification, lLBrowseNotifyInterval, lLYNNotifyInterval, lLBlogLikeNotifyInterval;
        lLEmail = (LinearLayout) view.findViewById(R.id.llEmail);
        lLPassword = (LinearLayout) view.findViewById(R.id.llPassword);
        lLChatNotification = (LinearLayout) view.findViewById(R.id.llChatNotification);
        lLOtherNotification = (LinearLayout) view.findViewById(R.id.llOtherNotification);
        lLBrowseNotifyInterval = (LinearLayout) view.findViewById(R.id.llBrowseNotifyInterval);
        lLYNNotifyInterval = (LinearLayout) view.findViewById(R.id.llYNNotifyInterval);
        lLBlogLikeNotifyInterval = (LinearLayout) view.findViewById(R.id.llBlogLikeNotifyInterval);
        userBCChatLinearLayout = (LinearLayout) view.findViewById(R.id.llUserBCChat);
        paymentLinearLayout = (LinearLayout) view.findViewById(R.id.llPayment);

        tvEmail = (TextView) view.findViewById(R.id.tvEmail);

        tvChatNotification = (TextView) view.findViewById(R.id.tvChatNotification);
        tvOtherNotification = (TextView) view.findViewById(R.id.tvOtherNotification);
        tvBrowseNotifyInterval = (TextView) view.findViewById(R.id.tvBrowseNotifyInterval);
        tvYNNotifyInterval = (TextView) view.findViewById(R.id.tvYNNotifyInterval);
        tvBlogLikeNotifyInterval = (TextView) view.findViewById(R.id.tvBlogLikeNotifyInterval);
        tvChat = (TextView) view.findViewById(R.id.tvChat);

        scAlertVibrate = (SwitchCompat) view.findViewById(R.id.scAlertVibrate);
        scAlertSound = (SwitchCompat) view.findViewById(R.id.scAlertSound);
        scSubscribeEDM = (SwitchCompat) view.findViewById(R.id.scSubscribeEDM);
        scAccStatus = (SwitchCompat) view.findViewById(R.id.scAccStatus);

        dividerPayment = view.findViewById(R.id.dividerPayment);
        mcvRemoveAcc = view.findViewById(R.id.mcvRemoveAcc);



        // The three requests run after every view above is found, since their callbacks use
        // paymentLinearLayout, dividerPayment, tvChat and the language row.
        mPaymentRequest.getList();

        mUserBCChatRequest.checkHasRight();

        mMemberDisplayLangRequest.checkCanChangeLanguage();

        try {
            // Loads the built-in types from shared storage when they are not in memory; if they
            // are still null, the labels keep their layout text and the ori* fields stay empty.
            if (AppGlobal.mBuildInType == null) {

                AppGlobal.mBuildInType = AppGlobal.getSharedBuildInType(getContext());
            }

            if(AppGlobal.mBuildInType != null) {

                // One list serves all five interval rows. Each entry's key is compared with a
                // member interval turned into a string; for example, if
                // mReceiveEmailNotifyInterval is 30 and an entry has key "30", that entry's value
                // becomes the tvChatNotification label and the saved original. Rows with no
                // matching key keep their layout text.
                ETKeyValuePairList appnotifymsginterval = (ETKeyValuePairList) AppGlobal.mBuildInType.mFieldSelection.get("appnotifymsginterval").value;
                for(int i = 0; i < appnotifymsginterval.size(); i++){
                    if(appnotifymsginterval.get(i).key.toString().equals(String.valueOf(AppGlobal.mMember().mReceiveEmailNotifyInterval))){
                        tvChatNotification.setText(appnotifymsginterval.get(i).value.toString());
                        oriEmailNotifyInterval = appnotifymsginterval.get(i).value.toString();
                    }

                    if(appnotifymsginterval.get(i).key.toString().equals(String.valueOf(AppGlobal.mMember().mReceiveNotifyMsgInterval) )){
                        tvOtherNotification.setText(appnotifymsginterval.get(i).value.toString());
                        oriOtherNotifyInterval = appnotifymsginterval.get(i).value.toString();

                    }

                    if(appnotifymsginterval.get(i).key.toString().equals(String.valueOf(AppGlobal.mMember().mReceiveBrowseNotifyInterval) )){
                        tvBrowseNotifyInterval.setText(appnotifymsginterval.get(i).value.toString());
                        oriBrowseNotifyInterval = appnotifymsginterval.get(i).value.toString();


                    }

                    if(appnotifymsginterval.get(i).key.toString().equals(String.valueOf(AppGlobal.mMember().mReceiveYNNotifyInterval) )){
                        tvYNNotifyInterval.setText(appnotifymsginterval.get(i).value.toString());
                        oriYNNotifyInterval = appnotifymsginterval.get(i).value.toString();


                    }

                    if(appnotifymsginterval.get(i).key.toString().equals(String.valueOf(AppGlobal.mMember().mReceiveBlogLikeNotifyInterval) )){
                        tvBlogLikeNotifyInterval.setText(appnotifymsginterval.get(i).value.toString());
                        oriBlogLikeNotifyInterval = appnotifymsginterval.get(i).value.toString();
                    }
                }

                // Same lookup for the language label; a null member culture matches nothing and
                // leaves tvDisplayLang as laid out.
                ETKeyValuePairList displayCulture = (ETKeyValuePairList) AppGlobal.mBuildInType.mFieldSelection.get("displayCulture").value;
                for(int i = 0; i < displayCulture.size(); i++){
                    if(AppGlobal.mMember().mDisplayCulture != null) {
                        if (displayCulture.get(i).key.toString().equals(String.valueOf(AppGlobal.mMember().mDisplayCulture))) {
                            ((TextView) view.findViewById(R.id.tvDisplayLang)).setText(displayCulture.get(i).value.toString());
                            oriDisplayLang = displayCulture.get(i).value.toString();
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // A JSONException from the lookups is only printed, so the email label, switches and
            // listeners below are still set up.
            e.printStackTrace();
        }


        //base on member existing value to set the default value of switch
        tvEmail.setText(AppGlobal.mMember().mEmail);



        // Null values fall back to vibrate and sound on, EDM and account status off. The switches
        // are set before their listener is attached, so these calls send no update requests.
        scAlertVibrate.setChecked(AppGlobal.mMember().mEnableNotificationVibrate != null ? AppGlobal.mMember().mEnableNotificationVibrate : true);
        scAlertSound.setChecked(AppGlobal.mMember().mEnableNotificationSound != null ? AppGlobal.mMember().mEnableNotificationSound : true);
        scSubscribeEDM.setChecked(AppGlobal.mMember().mSubscribeEDM != null ? AppGlobal.mMember().mSubscribeEDM : false);
        scAccStatus.setChecked(AppGlobal.mMember().mAccActive != null ? AppGlobal.mMember().mAccActive : false);


        //regist btn event by using class object (listener)
        BtnListener btnListener = new BtnListener();
        // One BtnListener instance serves every row and branches on the clicked view's id; the
        // language row gets its listener only from
        // didMemberRequest_CheckCanChangeLanguageFinished.
        lLEmail.setOnClickListener(btnListener);
        lLPassword.setOnClickListener(btnListener);
        lLChatNotification.setOnClickListener(btnListener);
        lLOtherNotification.setOnClickListener(btnListener);
        lLYNNotifyInterval.setOnClickListener(btnListener);
        lLBrowseNotifyInterval.setOnClickListener(btnListener);
        lLBlogLikeNotifyInterval.setOnClickListener(btnListener);
        userBCChatLinearLayout.setOnClickListener(btnListener);
        paymentLinearLayout.setOnClickListener(btnListener);
        mcvRemoveAcc.setOnClickListener(btnListener);

        // Attached only after the initial states are set, so only user toggles and later rollbacks
        // reach the listener.
        SwitchCompatListener switchCompatListener = new SwitchCompatListener();
        scAlertVibrate.setOnCheckedChangeListener(switchCompatListener);
        scAlertSound.setOnCheckedChangeListener(switchCompatListener);
        scSubscribeEDM.setOnCheckedChangeListener(switchCompatListener);
        scAccStatus.setOnCheckedChangeListener(switchCompatListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused to receive key events. The back key follows
        // the same rule as home: it finishes only when no language change is pending, and is
        // consumed either way.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {

                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    if(strDisplayLang.isEmpty()) {
                        getActivity().finish();
                    }
                    return true;
                }
                // Keys other than back are left to normal handling.
                return false;
            }
        } );
    }

    //listener for update member detail after switch btn change
    @Override
    public void didMemberRequest_UpdateMemberDetailFinished() {

        // The pending change is found by checking markers in a fixed order: switch first, then the
        // email, other, browse, YN and blog-like intervals. Only the first match is committed, and
        // its marker is reset so the next change can start.
        if (updatingObjID > -1) {
            // Records the attach state and whether either activity reference is null before
            // mActivity is used.
            FirebaseCrash.log("Checking Null (isAdded):"+isAdded());
            FirebaseCrash.log("Checking Null (getActivity):"+ (getActivity() == null));
            FirebaseCrash.log("Checking Null (mActivity):"+ (mActivity == null));
            // Only the vibrate and sound switches are also mirrored into this preferences file;
            // EDM and account status are kept only in the member profile.
            SharedPreferences prefs = mActivity.getSharedPreferences("2Date", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();


            //based on btn id to set value to the attribute for member
            SwitchCompat switchCompat = view.findViewById(updatingObjID);
            switch (updatingObjID) {
                case (R.id.scAlertVibrate):
                    AppGlobal.mMember().mEnableNotificationVibrate = switchCompat.isChecked();
                    editor.putBoolean("EnableNotificationVibrate", AppGlobal.mMember().mEnableNotificationVibrate);
                    editor.apply();

                    break;
                case (R.id.scAlertSound):
                    AppGlobal.mMember().mEnableNotificationSound = switchCompat.isChecked();
                    editor.putBoolean("EnableNotificationSound", AppGlobal.mMember().mEnableNotificationSound);
                    editor.apply();

                    break;
                case (R.id.scSubscribeEDM):
                    AppGlobal.mMember().mSubscribeEDM = switchCompat.isChecked();
                    break;
                case (R.id.scAccStatus):
                    AppGlobal.mMember().mAccActive = switchCompat.isChecked();
                    break;
            }

            // Persists the whole member object after the in-memory field changes.
            Member.SaveProfile(getContext(), AppGlobal.mMember());

            // Re-enables the switch, which was made unclickable when its request was sent, and
            // clears the marker so later toggles send requests again.
            switchCompat.setClickable(true);
            updatingObjID = -1;
        } else if (receiveEmailNotifyInterval > -999) {
            // Commits the key that was sent and copies the current label into the original, so a
            // later failed change rolls back to this choice rather than the one shown at setup.
            AppGlobal.mMember().mReceiveEmailNotifyInterval = receiveEmailNotifyInterval;
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            oriEmailNotifyInterval = String.valueOf(((TextView) view.findViewById(R.id.tvChatNotification)).getText());
            receiveEmailNotifyInterval = -999;
        } else if (receiveNotifyMsgInterval > -999) {
            AppGlobal.mMember().mReceiveNotifyMsgInterval = receiveNotifyMsgInterval;
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            oriOtherNotifyInterval = String.valueOf(((TextView) view.findViewById(R.id.tvOtherNotification)).getText());
            receiveNotifyMsgInterval = -999;
        } else if (receiveBrowseNotifyInterval > -999) {
            AppGlobal.mMember().mReceiveBrowseNotifyInterval = receiveBrowseNotifyInterval;
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            oriBrowseNotifyInterval = String.valueOf(((TextView) view.findViewById(R.id.tvBrowseNotifyInterval)).getText());
            receiveBrowseNotifyInterval = -999;
        }else if (receiveYNNotifyInterval > -999) {
            AppGlobal.mMember().mReceiveYNNotifyInterval = receiveYNNotifyInterval;
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            oriYNNotifyInterval = String.valueOf(((TextView) view.findViewById(R.id.tvYNNotifyInterval)).getText());
            receiveYNNotifyInterval = -999;
        }else if (receiveBlogLikeNotifyInterval > -999) {
            AppGlobal.mMember().mReceiveBlogLikeNotifyInterval = receiveBlogLikeNotifyInterval;
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            oriBlogLikeNotifyInterval = String.valueOf(((TextView) view.findViewById(R.id.tvBlogLikeNotifyInterval)).getText());
            receiveBlogLikeNotifyInterval = -999;
        }
    }

    @Override
    public void didMemberRequest_ChangeDisplayCultureFinished() {
        // Acts only when a language change is pending. The key "zh-CHS" is passed to the locale
        // helper as "zh-CN"; every other key is passed unchanged, and the member always stores the
        // key as selected.
        if (!strDisplayLang.isEmpty()) {
            LocalizationHelper.setLocalization(getContext(), strDisplayLang.equals("zh-CHS") ? "zh-CN": strDisplayLang);
            AppGlobal.mMember().mDisplayCulture = strDisplayLang;
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            oriDisplayLang = String.valueOf(((TextView) view.findViewById(R.id.tvDisplayLang)).getText());
            // The pending key is cleared before restarting, so back and home work again if the
            // screen survives. DataLoader's listing type, data and delegates are cleared so
            // content loads again after the restart.
            strDisplayLang = "";
            DataLoader.clearListingType();
            DataLoader.SharedLoader(getContext()).clearAllData();
            DataLoader.SharedLoader(getContext()).clearAllDelegate();

            // Starts this package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, so the
            // activities above it are cleared and the app reopens in the new language.
            Intent i = getActivity().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getActivity().getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public void didMemberRequest_CheckCanChangeLanguageFinished(boolean hasRight) {
        // Without the right, the language row and its divider are hidden; with it they are shown
        // and the row becomes clickable, since its click listener is attached only here.
        if (!hasRight) {
            view.findViewById(R.id.dividerDisplayLang).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.llDisplayLang)).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.dividerDisplayLang).setVisibility(View.VISIBLE);
            ((LinearLayout) view.findViewById(R.id.llDisplayLang)).setVisibility(View.VISIBLE);
            BtnListener btnListener = new BtnListener();
            ((LinearLayout) view.findViewById(R.id.llDisplayLang)).setOnClickListener(btnListener);
        }
    }

    @Override
    public void didMemberRequest_UpdateDisplayLang_Error(MemberRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        // A failure of request type 12 hides the language row and checks for forced re-login
        // without an alert, leaving any pending language untouched. Any other type restores the
        // language label from oriDisplayLang, clears the pending key and shows an alert unless a
        // re-login was forced.
        if (requestType == 12) {
            view.findViewById(R.id.dividerDisplayLang).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.llDisplayLang)).setVisibility(View.GONE);
            GeneralHelper.isForceReLogin(getContext(), errorType);
            return;
        } else {
            if (!strDisplayLang.isEmpty()) {
                ((TextView) view.findViewById(R.id.tvDisplayLang)).setText(oriDisplayLang);
                strDisplayLang = "";
            }

            if (!GeneralHelper.isForceReLogin(getContext(), errorType)) {
                AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, request, requestType, connectionResponseCode), null);
            }
        }
    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        // Rolls back in the same order the success callback commits. Flipping the switch back
        // fires SwitchCompatListener while updatingObjID still holds this switch's id, so the
        // listener neither sends a request nor undoes the flip; the marker is cleared only
        // afterwards.
        if (updatingObjID > -1) {
            SwitchCompat switchCompat = view.findViewById(updatingObjID);
            switchCompat.setChecked(!switchCompat.isChecked());
            switchCompat.setClickable(true);
            updatingObjID = -1;
        } else if (receiveEmailNotifyInterval > -999) {
            ((TextView) view.findViewById(R.id.tvChatNotification)).setText(oriEmailNotifyInterval);
            receiveEmailNotifyInterval = -999;
        } else if (receiveNotifyMsgInterval > -999) {
            ((TextView) view.findViewById(R.id.tvOtherNotification)).setText(oriOtherNotifyInterval);
            receiveNotifyMsgInterval = -999;
        } else if (receiveBrowseNotifyInterval > -999) {
            ((TextView) view.findViewById(R.id.tvBrowseNotifyInterval)).setText(oriBrowseNotifyInterval);
            receiveBrowseNotifyInterval = -999;
        }else if (receiveYNNotifyInterval > -999) {
            ((TextView) view.findViewById(R.id.tvYNNotifyInterval)).setText(oriYNNotifyInterval);
            receiveYNNotifyInterval = -999;
        }else if (receiveBlogLikeNotifyInterval > -999) {
            ((TextView) view.findViewById(R.id.tvBlogLikeNotifyInterval)).setText(oriBlogLikeNotifyInterval);
            receiveBlogLikeNotifyInterval = -999;
        }

        // The error alert is shown after any rollback, even when no marker was pending, unless the
        // helper reports a forced re-login.
        if (!GeneralHelper.isForceReLogin(getContext(), errorType)) {
            AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, request, requestType, connectionResponseCode), null);
        }
    }

    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> paymentList, boolean hasMoreData, boolean isCache, String message) {
        // The payment row and divider are shown only when at least one payment came back; a null
        // or empty list hides them.
        if (paymentList != null && paymentList.size() != 0) {
            paymentLinearLayout.setVisibility(View.VISIBLE);
            dividerPayment.setVisibility(View.VISIBLE);
        } else {
            paymentLinearLayout.setVisibility(View.GONE);
            dividerPayment.setVisibility(View.GONE);
        }
    }

    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> paymentList, int pageIndex, int pageSize, int totalRecordCount, String toC, boolean isWeb, boolean enableApplePay, String errorMessage, String recurrency) {

    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String returnUrl) {

    }

    @Override
    public void didPaymentRequest_Error(final PaymentRequest request, final int requestType, final String message, final ETConnection.ConnectionErrorType errorType, final int connectionResponseCode) {
        // If the fragment is detached but still hosted, the same call is reposted every second
        // until isAdded() is true. Once it has no host, the error is dropped.
        if (!isAdded()) {
            if (getActivity() == null) {
                return;
            }
            // retry once the fragment is attached
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    didPaymentRequest_Error(request, requestType, message, errorType, connectionResponseCode);
                }

            }, 1000);
            return;
        }
        // Once attached, a payment error hides the payment row and only checks for forced
        // re-login; no alert is shown.
        paymentLinearLayout.setVisibility(View.GONE);
        dividerPayment.setVisibility(View.GONE);
        GeneralHelper.isForceReLogin(getContext(), errorType);
    }

    @Override
    public void didUserBCChatRequest_CheckHasRightFinished(boolean hasRight) {
        // The chat label and row are always toggled together.
        if (!hasRight) {
            tvChat.setVisibility(View.GONE);
            userBCChatLinearLayout.setVisibility(View.GONE);
        } else {
            tvChat.setVisibility(View.VISIBLE);
            userBCChatLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        // A chat-right error hides the chat section the same way as a missing right, and shows no
        // alert.
        tvChat.setVisibility(View.GONE);
        userBCChatLinearLayout.setVisibility(View.GONE);
        GeneralHelper.isForceReLogin(getContext(), errorType);
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. Returns
     * null when the chain ends at a context that is not a wrapper before any Activity is found.
     */
    private Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }


    /**
     * Makes two passes over the clicked id: the first picks the activity to open, the second picks
     * the request code and the extras that activity reads.
     */
    class BtnListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent;
            //based oin btn id to redirect to the respective pref_intent
            if (v.getId() == R.id.llEmail) {
                intent = new Intent(v.getContext(), ChangeEmailActivity.class);
            } else if (v.getId() == R.id.llPassword) {
                intent = new Intent(v.getContext(), ChangePasswordActivity.class);
            } else if (v.getId() == R.id.llPayment) {
                intent = new Intent(v.getContext(), PaymentRecordListActivity.class);
            } else if (v.getId() == R.id.llUserBCChat) {
                intent = new Intent(v.getContext(), UserBCChatActivity.class);
            } else if (v.getId() == R.id.mcvRemoveAcc) {
                intent = new Intent(v.getContext(), RemoveAccActivity.class);
            } else {
                // The five interval rows and the language row all fall through to the selection
                // screen.
                intent = new Intent(v.getContext(), TypeSelectionActivity.class);
            }

            // Stays 0 for the password, payment, chat and remove-account rows, which are started
            // without waiting for a result.
            int requestCode = 0;
            if (v.getId() == R.id.llEmail) {
                requestCode = CHANGE_EMAIL_REQUEST;
            } else if (v.getId() == R.id.llChatNotification) {
                requestCode = CHANGE_CHAT_NOTIFICATION_REQUEST;
                // typeName names the list in mFieldSelection to choose from, typeKey is the
                // current choice and typeTitle is the screen heading; the chosen key and label
                // come back as typeKey and typeVal.
                intent.putExtra("typeName", "appnotifymsginterval");
                // The chat notification row passes the email interval, matching the member field
                // whose label was put in tvChatNotification at setup.
                intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mReceiveEmailNotifyInterval));
                intent.putExtra("typeTitle", getResources().getString(R.string.pref_chat_notification));
            }else if (v.getId() == R.id.llOtherNotification) {
                requestCode = CHANGE_OTHER_NOTIFICATION_REQUEST;
                intent.putExtra("typeName", "appnotifymsginterval");
                intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mReceiveNotifyMsgInterval));
                intent.putExtra("typeTitle", getResources().getString(R.string.pref_other_notification));
            }else if (v.getId() == R.id.llBrowseNotifyInterval) {
                requestCode = CHANGE_BROWSERECORD_NOTIFICATION_REQUEST;
                intent.putExtra("typeName", "appnotifymsginterval");
                intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mReceiveBrowseNotifyInterval));
                intent.putExtra("typeTitle", getResources().getString(R.string.pref_browse_record_notification));
            }else if (v.getId() == R.id.llYNNotifyInterval) {
                requestCode = CHANGE_YNNotification_NOTIFICATION_REQUEST;
                intent.putExtra("typeName", "appnotifymsginterval");
                intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mReceiveYNNotifyInterval));
                intent.putExtra("typeTitle", getResources().getString(R.string.pref_yn_notification));
            } else if (v.getId() == R.id.llBlogLikeNotifyInterval) {
                requestCode = CHANGE_BlogLike_NOTIFICATION_REQUEST;
                intent.putExtra("typeName", "appnotifymsginterval");
                intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mReceiveBlogLikeNotifyInterval));
                intent.putExtra("typeTitle", getResources().getString(R.string.pref_bloglike_notification));
            } else if (v.getId() == R.id.llDisplayLang) {
                requestCode = CHANGE_Display_Lang_REQUEST;
                intent.putExtra("typeName", "displayCulture");
                // A null culture is sent as an empty key rather than the string "null".
                intent.putExtra("typeKey", AppGlobal.mMember().mDisplayCulture == null ? "" : String.valueOf(AppGlobal.mMember().mDisplayCulture));
                intent.putExtra("typeTitle", getResources().getString(R.string.pref_display_lang));
            } else if (v.getId() == R.id.llUserBCChat) {
                // The chat screen gets "-1" as its comeFrom extra.
                intent.putExtra("comeFrom", String.valueOf(-1));
            }


            //password, payment, chat and remove account screens return no result
            if (v.getId() != R.id.llPassword && v.getId() != R.id.llPayment && v.getId() != R.id.llUserBCChat && v.getId() != R.id.mcvRemoveAcc) {
                // Only rows that have a request code are started for a result, so their choices
                // reach onActivityResult.
                startActivityForResult(intent, requestCode);
            } else {
                startActivity(intent);
            }

        }
    }

    /**
     * Sends one switch change at a time. With nothing pending, a toggle records the switch id,
     * makes the switch unclickable and sends its field name with the new state; while another
     * switch's update is pending, the toggle is undone at once.
     */
    class SwitchCompatListener implements CompoundButton.OnCheckedChangeListener {


        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            //record on going btn id


            if (updatingObjID == -1) {
                switch (buttonView.getId()) {

                    case R.id.scAccStatus:
                        // Turning the account off asks for confirmation first; turning it on sends
                        // the update right away.
                        if (!buttonView.isChecked()){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog);
                            alertDialogBuilder.setTitle(R.string.Setting_Close_Account_TItle);
                            alertDialogBuilder.setMessage(R.string.Setting_Close_Account_Message);
                            // The confirm action sits on the negative button; it sends the update
                            // with the switch's state read at click time.
                            alertDialogBuilder.setNegativeButton(R.string.Setting_Close_Account_Confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updatingObjID = buttonView.getId();
                                    buttonView.setClickable(false);
                                    mMemberRequest.updateMemberDetail("accActive", String.valueOf(buttonView.isChecked()));  //call update member detail request

                                }
                            });
                            alertDialogBuilder.setPositiveButton(R.string.Setting_Close_Account_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling turns the switch back on while nothing is
                                    // pending, so this listener runs again, takes the checked
                                    // branch and sends accActive true.
                                    scAccStatus.setChecked(true);
                                }
                            });

                            alertDialogBuilder.show();
                        }else {
                            updatingObjID = buttonView.getId();
                            buttonView.setClickable(false);
                            mMemberRequest.updateMemberDetail("accActive", String.valueOf(buttonView.isChecked()));  //call update member detail request

                        }
                        break;
                    // The vibrate, sound and EDM switches send their update without confirmation;
                    // the field name sent is the server-side name for each setting.
                    case R.id.scAlertVibrate:
                        updatingObjID = buttonView.getId();
                        buttonView.setClickable(false);
                        mMemberRequest.updateMemberDetail("enableNotificationVibrate", String.valueOf(buttonView.isChecked()));  //call update member detail request
                        break;
                    case R.id.scAlertSound:
                        updatingObjID = buttonView.getId();
                        buttonView.setClickable(false);
                        mMemberRequest.updateMemberDetail("enableNotificationSound", String.valueOf(buttonView.isChecked()));  //call update member detail request

                        break;
                    case R.id.scSubscribeEDM:
                        updatingObjID = buttonView.getId();
                        buttonView.setClickable(false);
                        mMemberRequest.updateMemberDetail("subscribeEDM", String.valueOf(buttonView.isChecked()));  //call update member detail request

                        break;

                }
            } else {
                // A repeated callback for the switch already in flight is ignored; only other
                // switches are reverted.
                if (updatingObjID != buttonView.getId()) {
                    buttonView.setChecked(!buttonView.isChecked());
                }
            }
        }
    }

    /**
     * Handles only RESULT_OK. showAlertExclamation starts true and each case clears it, except
     * when a valid choice arrives while another change of the same kind is pending; then the
     * choice is dropped, the label is left as it was and a try-later alert is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        getActivity(view);

        if (resultCode == Activity.RESULT_OK) {
            boolean showAlertExclamation = true;
            switch (requestCode) {
                case CHANGE_EMAIL_REQUEST:
                    tvEmail.setText(AppGlobal.mMember().mEmail);
                    showAlertExclamation = false;
                    // The email label is refreshed from the member object, and a "message" extra,
                    // if present, is shown in its own dialog.
                    if(data.hasExtra("message")){

                        AlertDialog alert = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                                .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                                .setMessage(data.getStringExtra("message"))
                                .setPositiveButton(getContext().getResources().getString(R.string.Confirm), null)
                                .show();
                    }

                    break;
                case CHANGE_CHAT_NOTIFICATION_REQUEST:
                    // Both extras must be present and non-empty; otherwise the result is ignored
                    // with no alert.
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") && !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        // Any pending interval, not only this one, blocks a new interval update,
                        // because the callbacks commit only the first pending marker they find.
                        if (receiveEmailNotifyInterval > -999 || receiveNotifyMsgInterval > -999 || receiveBrowseNotifyInterval > -999 || receiveYNNotifyInterval > -999 || receiveBlogLikeNotifyInterval > -999) {
                            // another interval update is still pending
                        } else {
                            showAlertExclamation = false;
                            tvChatNotification.setText(data.getStringExtra("typeVal"));
                            // The label is set first, then the marker. For example, a typeKey of
                            // "60" sets receiveEmailNotifyInterval to 60, and success later writes
                            // 60 into mReceiveEmailNotifyInterval. A non-numeric key makes
                            // Integer.parseInt throw NumberFormatException.
                            receiveEmailNotifyInterval = Integer.parseInt(data.getStringExtra("typeKey"));
                            mMemberRequest.updateMemberDetail("receiveEmailNotifyInterval", data.getStringExtra("typeKey"));
                        }
                    } else {
                        showAlertExclamation = false;
                    }
                    break;
                case CHANGE_OTHER_NOTIFICATION_REQUEST:
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") && !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        if (receiveEmailNotifyInterval > -999 || receiveNotifyMsgInterval > -999 || receiveBrowseNotifyInterval > -999 || receiveYNNotifyInterval > -999 || receiveBlogLikeNotifyInterval > -999) {
                            // another interval update is still pending
                        } else {
                            showAlertExclamation = false;
                            tvOtherNotification.setText(data.getStringExtra("typeVal"));
                            receiveNotifyMsgInterval = Integer.parseInt(data.getStringExtra("typeKey"));
                            mMemberRequest.updateMemberDetail("receiveNotifyMsgInterval", data.getStringExtra("typeKey"));
                        }
                    } else {
                        showAlertExclamation = false;
                    }
                    break;
                case CHANGE_BROWSERECORD_NOTIFICATION_REQUEST:
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") && !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        if (receiveEmailNotifyInterval > -999 || receiveNotifyMsgInterval > -999 || receiveBrowseNotifyInterval > -999 || receiveYNNotifyInterval > -999 || receiveBlogLikeNotifyInterval > -999) {
                            // another interval update is still pending
                        } else {
                            showAlertExclamation = false;
                            tvBrowseNotifyInterval.setText(data.getStringExtra("typeVal"));
                            receiveBrowseNotifyInterval = Integer.parseInt(data.getStringExtra("typeKey"));
                            mMemberRequest.updateMemberDetail("receiveBrowseNotifyInterval", data.getStringExtra("typeKey"));
                        }
                    } else {
                        showAlertExclamation = false;
                    }
                    break;
                case CHANGE_YNNotification_NOTIFICATION_REQUEST:
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") && !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        if (receiveEmailNotifyInterval > -999 || receiveNotifyMsgInterval > -999 || receiveBrowseNotifyInterval > -999 || receiveYNNotifyInterval > -999 || receiveBlogLikeNotifyInterval > -999) {
                            // another interval update is still pending
                        } else {
                            showAlertExclamation = false;
                            tvYNNotifyInterval.setText(data.getStringExtra("typeVal"));
                            receiveYNNotifyInterval = Integer.parseInt(data.getStringExtra("typeKey"));
                            mMemberRequest.updateMemberDetail("receiveYNNotifyInterval", data.getStringExtra("typeKey"));
                        }
                    } else {
                        showAlertExclamation = false;
                    }
                    break;

                case CHANGE_BlogLike_NOTIFICATION_REQUEST:
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") && !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        if (receiveEmailNotifyInterval > -999 || receiveNotifyMsgInterval > -999 || receiveBrowseNotifyInterval > -999 || receiveYNNotifyInterval > -999 || receiveBlogLikeNotifyInterval > -999) {
                            // another interval update is still pending
                        } else {
                            showAlertExclamation = false;
                            tvBlogLikeNotifyInterval.setText(data.getStringExtra("typeVal"));
                            receiveBlogLikeNotifyInterval = Integer.parseInt(data.getStringExtra("typeKey"));
                            mMemberRequest.updateMemberDetail("receiveBlogLikeNotifyInterval", data.getStringExtra("typeKey"));
                        }
                    } else {
                        showAlertExclamation = false;
                    }
                    break;

                case CHANGE_Display_Lang_REQUEST:
                    // A language result is refused while another language change is pending.
                    if (data.hasExtra("typeVal") && data.hasExtra("typeKey") && !data.getStringExtra("typeVal").isEmpty() && !data.getStringExtra("typeKey").isEmpty()) {
                        if (strDisplayLang.isEmpty()) {
                            showAlertExclamation = false;
                            // Choosing the current culture again sends nothing and shows no alert;
                            // a different key updates the label, marks the change pending and
                            // sends it.
                            if (!data.getStringExtra("typeKey").equals(AppGlobal.mMember().mDisplayCulture)) {
                                ((TextView) view.findViewById(R.id.tvDisplayLang)).setText(data.getStringExtra("typeVal"));
                                strDisplayLang = data.getStringExtra("typeKey");
                                mMemberDisplayLangRequest.updateDisplayCulture(data.getStringExtra("typeKey"));
                            }
                        }
                    } else {
                        showAlertExclamation = false;
                    }
                    break;

                default:
                    // Unknown request codes show no alert.
                    showAlertExclamation = false;
                    break;
            }

            // Reached only when a valid choice was dropped because an update of the same kind was
            // still pending.
            if (showAlertExclamation) {
                AlertDialog alert = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                        .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                        .setMessage(getResources().getString(R.string.Connection_Fail_Message_TryLater))
                        .setPositiveButton(getResources().getString(R.string.Confirm), null)
                        .show();
            }
        }
    }
}
