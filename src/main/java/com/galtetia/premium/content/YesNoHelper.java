/*
 * Singleton that sends the user's yes/no choices on members to the server through YesNoRequest,
 * once a right check allows it. Choices flagged fromYesNo are batched and sent together after a
 * count or time threshold; all others go one at a time through a queue whose head is the request
 * in flight. Server callbacks drop finished items, update today's yes count, notify the registered
 * delegates and call sendNext to continue. They may also open the chat, broadcast chat or
 * recommendation screens through the activity given to setCurrentActivity. addYesNo queues nothing
 * until the right check answers, and retries every second until then.
 */
package com.galtetia.premium.content;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.galtetia.premium.ChatDetailActivity;
import com.galtetia.premium.PaymentPlanActivity;
import com.galtetia.premium.R;
import com.galtetia.premium.UserBCChatActivity;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.Connectivity;
import com.galtetia.premium.framework.connection.ETConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class YesNoHelper implements YesNoRequest.Delegate, UserBCChatRequest.Delegate {
    private Context mContext;
    /**
     * Set by setCurrentActivity; callbacks use it to start activities and show dialogs, so it must
     * be set before any click is sent.
     */
    private Context mActivity;

    private ArrayList<YesNoHelperDelegate> mDelegates;
    /**
     * The single queue; its head stays in the list while its request is in flight and is removed
     * only when the server answers. Its flags are held in mYesNoQueue and mFromQueue, keyed by the
     * same Member objects.
     */
    private ArrayList<Member> mMemberQueue;
    private Map<Member, Boolean> mYesNoQueue;
    private Map<Member, Boolean> mFromQueue;
    /**
     * The waiting batch; sendYesNoListImmediately moves it into
     * mSentMemberListQueue/mSentYesNoListQueue, which are cleared when the server answers.
     */
    private ArrayList<Member> mMemberListQueue;
    private Map<Member, Boolean> mYesNoListQueue;
    private ArrayList<Member> mSentMemberListQueue;
    private Map<Member, Boolean> mSentYesNoListQueue;

    /**
     * Allow at most one single request and one batch request in flight at a time.
     */
    private boolean mIsQueueRequesting;
    private boolean mIsListQueueRequesting;
    private static YesNoHelper sYesNoHelper;

    private YesNoRequest mYesNoRequest;
    private UserBCChatRequest mUserBCChatRequest;
    private Handler mHandle;
    /**
     * Pkeys of every member accepted by addYesNo; entries are only ever added in this class.
     */
    public ArrayList<String> mAddedMembers;

    public final static int kCheckRightStatus_Requesting = 0;
    public final static int kCheckRightStatus_Granted = 1;
    public final static int kCheckRightStatus_Decline = 2;

    private boolean mIsRightRequesting;
    private boolean mIsCheckedRight;
    private boolean mIsUserHasRight;

    private String mRightMessage;
    private int mNumAlreadyClickToday;
    /**
     * -1 means no daily limit in getRightStatus.
     */
    private int mMaxDailyLimitClickForNonVIP;
    private String mBecomeVIPToUseUnlimitedYesNo;
    /**
     * Keeps at most one delayed batch send pending.
     */
    private boolean mHasScheduleSendYesNo = false;

    /**
     * When the first item entered the empty waiting batch; 0 means no batch is waiting.
     */
    private long mSendYesNoDate = 0;

    /**
     * Armed by command code 7 so the next unread count reply shows the recommendation popup once.
     */
    private boolean mShowChatRecommendPopup;

    /**
     * The first caller's context is kept for the app's lifetime; contexts passed later are
     * ignored.
     */
    public static YesNoHelper getSharedHelper(Context context) {
        if (sYesNoHelper == null) {
            sYesNoHelper = new YesNoHelper(context);
        }
        return sYesNoHelper;
    }

    public YesNoHelper(Context context) {
        mContext = context;
        mYesNoRequest = new YesNoRequest(mContext);
        mYesNoRequest.mDelegate = this;

        mUserBCChatRequest = new UserBCChatRequest(mContext);
        mUserBCChatRequest.mDelegate = this;

        mDelegates = new ArrayList<>();
        mMemberQueue = new ArrayList<>();
        mAddedMembers = new ArrayList<>();
        mYesNoQueue = new HashMap<>();
        mFromQueue = new HashMap<>();
        mMemberListQueue = new ArrayList<>();
        mYesNoListQueue = new HashMap<>();
        mSentMemberListQueue = new ArrayList<>();
        mSentYesNoListQueue = new HashMap<>();
        // A Handler bound to the creating thread's looper, used for the one-second retry in
        // addYesNo.
        mHandle=new Handler();
    }

    public void addDelegate(YesNoHelperDelegate delegate) {
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void removeDelegate(YesNoHelperDelegate delegate) {
        if (mDelegates.contains(delegate)) {
            mDelegates.remove(delegate);
        }
    }

    public void setCurrentActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Includes the single queue's in-flight head but not a batch already sent, since that batch
     * has left mMemberListQueue.
     */
    public ArrayList<String> getAddedMemberPkeys() {
        ArrayList<String> memberPkeys = new ArrayList<>();
        for (Member member : mMemberQueue) {
            memberPkeys.add(member.mPkey);
        }
        for (Member member : mMemberListQueue) {
            memberPkeys.add(member.mPkey);
        }
        return memberPkeys;
    }

    /**
     * The single queue goes first when it is idle; otherwise the batch is considered. When both
     * queues are empty, a badge reload is requested instead.
     */
    private void sendNext() {
        if (!mIsQueueRequesting && mMemberQueue.size() > 0) {
            mIsQueueRequesting = true;
            Member member = mMemberQueue.get(0);

            Boolean isYes = false;
            Boolean fromYesNo = false;
            // Missing flags default to false, i.e. "no" and not from the yes/no flow.
            if (mYesNoQueue.containsKey(member) && mYesNoQueue.get(member) != null) {
                isYes = mYesNoQueue.get(member);
            }
            if (mFromQueue.containsKey(member) && mFromQueue.get(member) != null) {
                fromYesNo = mFromQueue.get(member);
            }
            mYesNoRequest.ClickYesNo(isYes, member.mPkey, fromYesNo);

        } else if (!mIsListQueueRequesting && mMemberListQueue.size() > 0) {
            // Seconds from now back to the first queued time, so the value turns more negative as
            // time passes. With both limits at 5: 3 items queued 3 s ago gives -3 > -5, so the
            // batch waits; at 6 s it is -6, so it sends now.
            long diff = (mSendYesNoDate - System.currentTimeMillis()) / 1000;
            if(mMemberListQueue.size() < AppGlobal.getSendYesNoConfig("yesNoMaxInQueue", 5) && diff > -AppGlobal.getSendYesNoConfig("yesNoSendInterval", 5)) {
                scheduleSendYesNoList();
            } else {
                sendYesNoListImmediately();
            }

        } else if (mMemberQueue.size() == 0 && mMemberListQueue.size() == 0) {
            BadgeReloadHelper.SharedHelper(mContext).setReloadNow();
        }
    }

    /**
     * Joins pkeys and flags in the same order; members A (yes) and B (no) give "A,B" and
     * "true,false". The items are moved to the sent maps so getClickedYesCount keeps counting them
     * until the server answers.
     */
    public void sendYesNoListImmediately() {
        if (mMemberListQueue.size() > 0) {
            mIsListQueueRequesting = true;

            String isYesString = "";
            String pkeyString = "";
            for (int i = 0; i < mMemberListQueue.size(); i++) {
                pkeyString = pkeyString + (pkeyString == "" ? "" : ",") + mMemberListQueue.get(i).mPkey;
                // Every member in mMemberListQueue has a flag, because addYesNo always puts both
                // together.
                isYesString = isYesString + (isYesString == "" ? "" : ",") + mYesNoListQueue.get(mMemberListQueue.get(i)).toString();
                mSentMemberListQueue.add(mMemberListQueue.get(i));
                mSentYesNoListQueue.put(mMemberListQueue.get(i), mYesNoListQueue.get(mMemberListQueue.get(i)));
            }
            mMemberListQueue.clear();
            mYesNoListQueue.clear();
            // Resets the timer so the next item starts a new interval.
            mSendYesNoDate = 0;

            mYesNoRequest.ClickYesNoList(isYesString, pkeyString);
        }
    }

    /**
     * A full batch is handed to sendNext at once; otherwise one timer of the configured interval
     * (default 5 s) is armed.
     */
    private void scheduleSendYesNoList() {
        if(mMemberListQueue.size()>= AppGlobal.getSendYesNoConfig("yesNoMaxInQueue", 5)){
            sendNext();
        } else if (!mHasScheduleSendYesNo) {
            mHasScheduleSendYesNo = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before sendNext, so sendNext can schedule again if the
                    // batch is still below its limits.
                    mHasScheduleSendYesNo = false;
                    sendNext();
                }
            }, AppGlobal.getSendYesNoConfig("yesNoSendInterval", 5)* 1000);
        }
    }

    public void addYesNo(Member member, Boolean isYes, Boolean fromYesNo) {
        int rightStatus = getRightStatus();
        if (rightStatus == kCheckRightStatus_Granted) {
            mAddedMembers.add(member.mPkey);
            // fromYesNo is unboxed here, so it must not be null; true selects the batch path.
            if (fromYesNo == true) {
                mMemberListQueue.add(member);
                mYesNoListQueue.put(member, isYes);
                // Only the first item of a batch sets the time, so the interval runs from the
                // oldest pending choice.
                if (mSendYesNoDate == 0) {
                    mSendYesNoDate = System.currentTimeMillis();
                }

                scheduleSendYesNoList();
            } else {
                mMemberQueue.add(member);
                mYesNoQueue.put(member, isYes);
                mFromQueue.put(member, fromYesNo);

                sendNext();
            }
        } else if (rightStatus == kCheckRightStatus_Decline) {
            // Delegates hear of the failure before the explanation or the no-network alert is
            // shown.
            for (YesNoHelperDelegate delegate : mDelegates) {
                delegate.YesNoHelperAddYesNoFail(member.mPkey);
            }
            if(Connectivity.isNetworkConnected(mContext)){
                showNoRightMessage();
            } else {
                AppGlobal.showAlertConfirmOnly(mContext, mContext.getResources().getString(R.string.NoNetwork_Error), null);
            }

        } else {
            // The status is still unknown, so a check is started and the same call is repeated
            // after 1 s. Each retry calls checkYesNoRight again until an answer arrives.
            checkYesNoRight();

            // retry once the right check has had time to complete
            mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addYesNo(member, isYes, fromYesNo);
                }
            }, 1000);
        }
    }

    public void clearAllYesNo() {
        mMemberQueue.clear();
        mYesNoQueue.clear();
    }

    public void checkYesNoRight() {
        // No check is sent while either kind of click request is in flight; addYesNo's retry tries
        // again later.
        if (!mIsQueueRequesting && !mIsListQueueRequesting) {
            mIsRightRequesting = true;
            mYesNoRequest.requestCheckYesNoRight();
        }
    }

    /**
     * Example: with a limit of 20, 18 yes clicks counted by the server and 2 yes clicks pending,
     * 20 is not below 20, so the result is Decline. A limit of -1 always grants.
     */
    public int getRightStatus() {
        if (mIsCheckedRight) {
            if (mIsUserHasRight) {
                if (mMaxDailyLimitClickForNonVIP == -1 || getClickedYesCount() < mMaxDailyLimitClickForNonVIP) {
                    return kCheckRightStatus_Granted;
                }
            }

            // Also the result after a failed check, where mIsUserHasRight is false.
            return kCheckRightStatus_Decline;
        }

        return kCheckRightStatus_Requesting;
    }

    /**
     * Counts pending yes clicks in both waiting queues and in the batch in flight; a batch the
     * server has taken is in mNumAlreadyClickToday.
     */
    private int getClickedYesCount() {
        int clickedCount = 0;

        for (Map.Entry<Member, Boolean> item : mYesNoQueue.entrySet()) {
            if (item.getValue() == true) {
                clickedCount++;
            }
        }
        for (Map.Entry<Member, Boolean> item : mYesNoListQueue.entrySet()) {
            if (item.getValue() == true) {
                clickedCount++;
            }
        }
        for (Map.Entry<Member, Boolean> item : mSentYesNoListQueue.entrySet()) {
            if (item.getValue() == true) {
                clickedCount++;
            }
        }

        return mNumAlreadyClickToday + clickedCount;
    }

    /**
     * Needs mRightMessage to be non-null, as set by resetRightInfo or by either right-check
     * callback.
     */
    public void showNoRightMessage() {
        // A message about no uploaded photo, matched in three spellings, opens the upload reminder
        // instead of an alert.
        if (mRightMessage.contains("未有上載相片") || mRightMessage.contains("未有上载相片") || mRightMessage.toLowerCase().contains("no upload photo")) {
            showPopUpWithType(mActivity, 3);
            return;
        }

        String nocRightMessage = mRightMessage;

        // A non-empty VIP text from a successful check replaces the right message.
        if (mBecomeVIPToUseUnlimitedYesNo != null && mBecomeVIPToUseUnlimitedYesNo.length() > 0) {
            nocRightMessage = mBecomeVIPToUseUnlimitedYesNo;
        }

        // An upgrade or VIP mention (English matched case-insensitively) marks the message as
        // offering VIP.
        boolean shouldVIP = nocRightMessage.contains("升級") || nocRightMessage.contains("升级") || nocRightMessage.toLowerCase().contains("upgrade") || nocRightMessage.toLowerCase().contains("vip") ? true : false;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(mContext.getResources().getString(R.string.YESNO_Check_Right_Alert_Title));
        builder.setMessage(nocRightMessage);

        // The VIP button appears only when the limit is reached and the text offers VIP. After a
        // failed check both values are -1, so with no pending yes clicks -1 >= -1 holds.
        if(getClickedYesCount() >= mMaxDailyLimitClickForNonVIP && shouldVIP) {
            builder.setNegativeButton(R.string.YESNO_Check_Right_Alert_Cancel, null);
            builder.setPositiveButton(R.string.YESNO_Check_Right_Alert_VIP, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mActivity, PaymentPlanActivity.class);
                    mActivity.startActivity(intent);
                }
            });

        } else {
            builder.setNegativeButton(R.string.YESNO_Check_Right_Alert_Confirm, null);
        }
        builder.show();
    }

    /**
     * Only type 3 has a popup; other types show nothing.
     */
    public void showPopUpWithType(Context context, int popupType) {
        // 3: reminder to upload a photo
        if(popupType == 3) {
            GeneralHelper.showUploadPhotoReminderPopUp(context, null);
        }
    }

    /**
     * Makes the next getRightStatus return Requesting, so addYesNo checks again.
     */
    public void resetRightInfo() {
        mRightMessage = "";
        mNumAlreadyClickToday = 0;
        mMaxDailyLimitClickForNonVIP = 0;
        mBecomeVIPToUseUnlimitedYesNo = "";
        mIsCheckedRight = false;
        mIsUserHasRight = false;
        mIsRightRequesting = false;
    }

    @Override
    public void didYesNoRequest_UnreadCountFinished(int chatCount, int unreadReplyCount, int chatRecommendationFeatureCount, int isShow) {
        // Shows chatCount plus chatRecommendationFeatureCount, only once per code 7 result.
        if (mShowChatRecommendPopup) {
            mShowChatRecommendPopup = false;

            GeneralHelper.showChatRecommendPopUp(mActivity, null, chatCount + chatRecommendationFeatureCount);
        }
    }

    @Override
    public void didYesNoRequest_ClickYesNoFinished(boolean isMatched, int commandCode) {
        // Relies on the head still being the member that was sent; heads are removed only here and
        // in the type 2 error path.
        Member member = mMemberQueue.get(0);

        if (isMatched) {
            Intent intent = new Intent(mActivity, ChatDetailActivity.class);
            intent.putExtra("fromYesNo", true);
            intent.putExtra("memberKey", member.mPkey);
            intent.putExtra("memberPhoto", member.mPhoto);
            intent.putExtra("memberName", member.mName);
            intent.putExtra("memberAge", member.mAge);
            intent.putExtra("randomKey",member.mRandomKey);
            mActivity.startActivity(intent);
        } else {
            // A "yes" without a match marks the member as liked.
            if (Boolean.TRUE.equals(mYesNoQueue.get(member))) {
                member.mIsLiked = true;
            }

            // Code 6 fetches broadcast chat popup content; code 7 fetches unread counts so the
            // recommendation popup can be shown.
            if (commandCode == 6) {
                mUserBCChatRequest.fillContentPopUp(String.valueOf(0));
            } else if (commandCode == 7) {
                mShowChatRecommendPopup = true;
                mYesNoRequest.getUnreadCount();
            }
        }

        for (YesNoHelper.YesNoHelperDelegate delegate : mDelegates) {
            delegate.YesNoHelperAddYesNoFinished(isMatched, member.mPkey);
        }
        // Counted before removal so the yes stays in getClickedYesCount's total throughout.
        if (Boolean.TRUE.equals(mYesNoQueue.get(member))) {
            mNumAlreadyClickToday++;
        }
        mYesNoQueue.remove(member);
        mMemberQueue.remove(0);
        // Cleared before sendNext so the next head can be sent.
        mIsQueueRequesting = false;

        sendNext();
    }

    @Override
    public void didYesNoRequest_GetListFinished(YesNoRequest request, ArrayList<Member> members) {

    }

    @Override
    public void didYesNoRequest_ClickYesNoListFinished(boolean isMatched, int commandCode) {
        if (commandCode == 6) {
            mUserBCChatRequest.fillContentPopUp(String.valueOf(0));
        } else if (commandCode == 7) {
            mShowChatRecommendPopup = true;
            mYesNoRequest.getUnreadCount();
        }

        // The batch's yes clicks now count among today's, as on the server.
        for (Boolean isYes : mSentYesNoListQueue.values()) {
            if (isYes) {
                mNumAlreadyClickToday++;
            }
        }
        mSentMemberListQueue.clear();
        mSentYesNoListQueue.clear();
        mIsListQueueRequesting = false;

        sendNext();
    }

    @Override
    public void didYesNoRequest_CheckYesNoRight(int numAlreadyClickToday, int maxDailyLimitClickForNonVIP, String becomeVIPToUseUnlimitedYesNo) {
        mIsRightRequesting = false;
        // A successful check always grants the right; the daily limit is then enforced by
        // getRightStatus.
        mIsCheckedRight = true;
        mIsUserHasRight = true;
        mNumAlreadyClickToday = numAlreadyClickToday;
        mMaxDailyLimitClickForNonVIP = maxDailyLimitClickForNonVIP;
        mBecomeVIPToUseUnlimitedYesNo = becomeVIPToUseUnlimitedYesNo;
        mRightMessage = "";
    }

    @Override
    public void didYesNoRequest_Error(YesNoRequest request, int requestType, String message, int commandCode, int popupType, ETConnection.ConnectionErrorType errorType, int responseCode) {
        // Type 5 is the right check: it now declines, with the server message kept for
        // showNoRightMessage and both counts set to -1.
        if (requestType == 5) {
            mIsRightRequesting = false;
            mIsCheckedRight = true;
            mIsUserHasRight = false;
            mNumAlreadyClickToday = -1;
            mMaxDailyLimitClickForNonVIP = -1;
            mRightMessage = message;
            mBecomeVIPToUseUnlimitedYesNo = "";
        } else if (requestType == 2) {
            mIsQueueRequesting = false;

            Member member = mMemberQueue.get(0);
            for (YesNoHelper.YesNoHelperDelegate delegate : mDelegates) {
                delegate.YesNoHelperAddYesNoFail(member.mPkey);
            }

            mYesNoQueue.remove(member);
            mMemberQueue.remove(0);
            mIsQueueRequesting = false;

            sendNext();

            if (!GeneralHelper.isForceReLogin(mActivity, errorType)) {
                if(popupType != 0) {
                    showPopUpWithType(mActivity, popupType);
                } else {
                    AppGlobal.showAlertConfirmOnly(mContext, AppGlobal.showErrorMeesageWithType(mContext, message, errorType, this, request, requestType, responseCode), null);
                }
            }

        } else if (requestType == 6) {
            mSentMemberListQueue.clear();
            mSentYesNoListQueue.clear();
            mIsListQueueRequesting = false;

            sendNext();

            if (!GeneralHelper.isForceReLogin(mActivity, errorType)) {
                if(popupType != 0) {
                    showPopUpWithType(mActivity, popupType);
                } else {
                    AppGlobal.showAlertConfirmOnly(mContext, AppGlobal.showErrorMeesageWithType(mContext, message, errorType, this, request, requestType, responseCode), null);
                }
            }
        }
    }

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat uBCChat) {

    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat uBCChat) {

    }

    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat uBCChat, boolean notShowSelectMessage, boolean shouldShow) {
        // Opens the broadcast chat screen; a missing value or the text "null" becomes "" for
        // message and template key.
        if (shouldShow) {
            Intent intent = new Intent(mActivity, UserBCChatActivity.class);
            intent.putExtra("comeFrom", String.valueOf(0));
            intent.putExtra("notShowSelectMessage", String.valueOf(notShowSelectMessage));
            intent.putExtra("customMessage", uBCChat != null && uBCChat.mCustomMessage != null && !uBCChat.mCustomMessage.equals("null") ? uBCChat.mCustomMessage : "");
            intent.putExtra("templateKey", uBCChat != null && uBCChat.mTemplateKey != null && !uBCChat.mTemplateKey.equals("null") ? uBCChat.mTemplateKey : "");
            intent.putExtra("approvalStatus", uBCChat != null && uBCChat.mApprovalStatus != null ? uBCChat.mApprovalStatus : "null");
            intent.putExtra("autoSelectFirstMsg", uBCChat != null ? uBCChat.mAutoSelectFirstMsg : false);

            mActivity.startActivity(intent);
        }
    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String newDetail) {

    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        // No alert is shown when isForceReLogin returns true.
        if (!GeneralHelper.isForceReLogin(mActivity, errorType))
            AppGlobal.showAlertConfirmOnly(mContext, AppGlobal.showErrorMeesageWithType(mContext, message, errorType, this, request, requestType, responseCode), null);
    }

    public interface YesNoHelperDelegate {
        public void YesNoHelperAddYesNo(String memberKey);

        public void YesNoHelperAddYesNoFail(String memberKey);

        public void YesNoHelperAddYesNoFinished(Boolean isMatched, String memberKey);
    }
}
