package com.galtetia.premium.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galtetia.premium.MyApplication;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;

import java.util.ArrayList;

/**
 * Keeps the unread counts the main screen's badges show: new Yes/No answers, chat messages,
 * browse records and blog like notices. getAllUnreadCount asks the server for all four through the
 * request classes' unread-count calls and then again every AppGlobal.TimerInterval_Type interval
 * (shorter on the chat tab) while a delegate listens; setReloadNow asks at once, after something
 * was read. Each count that arrives is reported through didBadgeReloaded with its BadgeType, and a
 * count that grew through the matching didReceiveNew... first. Nothing is asked while
 * sStopReloadBadge is set (app in the background, server status being checked) or no one is
 * logged in.
 */
public class BadgeReloadHelper implements MemberRequest.BrowseRecordUnreadCountDelegate
        , ChatRequest.UnreadCountDelegate
        , NoticeRequest.UnreadCountDelegate
        , YesNoRequest.Delegate {

    public interface BadgeReloadHelperDelegate {
        void didReceiveNewYESNO();
        void didReceiveNewMessage();
        void didReceiveNewBlogNotice();
        void didReceiveNewBrowseRecord();
        void didBadgeReloaded(int resultCode);
    }

    /**
     * The count a didBadgeReloaded call is about.
     */
    public static final int BadgeType_YesNo = 0;
    public static final int BadgeType_Chat = 1;
    public static final int BadgeType_BlogNotice = 2;
    public static final int BadgeType_BrowseRecord = 3;

    public static boolean sStopReloadBadge = false;

    private static BadgeReloadHelper sBadgeReloadHelper = null;

    public int mYesNoUnreadCount = 0;
    public int mChatUnreadCount = 0;
    public int mBlogNoticeUnreadCount = 0;
    public int mBrowseUnreadCount = 0;

    private ArrayList<BadgeReloadHelperDelegate> mDelegates = new ArrayList<BadgeReloadHelperDelegate>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mReloadRunnable = new Runnable() {
        @Override
        public void run() {
            getAllUnreadCount();
        }
    };

    private YesNoRequest mYesNoRequest;
    private ChatRequest mChatRequest;
    private MemberRequest mMemberRequest;
    private NoticeRequest mNoticeRequest;

    /**
     * Process-wide helper; the application context is kept, whichever context asks first.
     */
    public static BadgeReloadHelper SharedHelper(Context context) {
        if (sBadgeReloadHelper == null) {
            sBadgeReloadHelper = new BadgeReloadHelper(context != null ? context.getApplicationContext() : MyApplication.getApplication());
        }
        return sBadgeReloadHelper;
    }

    private BadgeReloadHelper(Context context) {
        mYesNoRequest = new YesNoRequest(context);
        mYesNoRequest.mDelegate = this;
        mChatRequest = new ChatRequest(context);
        mChatRequest.mUnreadDelegate = this;
        mMemberRequest = new MemberRequest(context);
        mMemberRequest.mUnreadDelegate = this;
        mNoticeRequest = new NoticeRequest(context);
        mNoticeRequest.mUnreadDelegate = this;
    }

    public void addDelegate(BadgeReloadHelperDelegate delegate) {
        if (delegate != null && !mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void removeDelegate(BadgeReloadHelperDelegate delegate) {
        mDelegates.remove(delegate);
    }

    /**
     * Asks for every count now and schedules the next time; the schedule stops once no delegate
     * listens (the next onResume starts it again).
     */
    public void getAllUnreadCount() {
        mHandler.removeCallbacks(mReloadRunnable);

        if (!sStopReloadBadge && TokenHelper.Selected_TokenInfo != null) {
            mYesNoRequest.getUnreadCount();
            mChatRequest.getUnreadCount();
            mMemberRequest.getBrowseRecordUnreadCount();
            mNoticeRequest.getUnreadCount();
        }

        if (!mDelegates.isEmpty()) {
            mHandler.postDelayed(mReloadRunnable, AppGlobal.getTimerInterval(AppGlobal.TimerInterval_Type, 60) * 1000L);
        }
    }

    public void setReloadNow() {
        getAllUnreadCount();
    }

    private void updateCount(int badgeType, int count) {
        int oldCount;
        switch (badgeType) {
            case BadgeType_YesNo:
                oldCount = mYesNoUnreadCount;
                mYesNoUnreadCount = count;
                break;
            case BadgeType_Chat:
                oldCount = mChatUnreadCount;
                mChatUnreadCount = count;
                break;
            case BadgeType_BlogNotice:
                oldCount = mBlogNoticeUnreadCount;
                mBlogNoticeUnreadCount = count;
                break;
            default:
                oldCount = mBrowseUnreadCount;
                mBrowseUnreadCount = count;
                break;
        }

        for (BadgeReloadHelperDelegate delegate : new ArrayList<BadgeReloadHelperDelegate>(mDelegates)) {
            if (count > oldCount) {
                switch (badgeType) {
                    case BadgeType_YesNo:
                        delegate.didReceiveNewYESNO();
                        break;
                    case BadgeType_Chat:
                        delegate.didReceiveNewMessage();
                        break;
                    case BadgeType_BlogNotice:
                        delegate.didReceiveNewBlogNotice();
                        break;
                    default:
                        delegate.didReceiveNewBrowseRecord();
                        break;
                }
            }
            delegate.didBadgeReloaded(badgeType);
        }
    }

    //----------------------------------------
    // counts
    //----------------------------------------
    /**
     * The Yes/No badge counts the unread answers (the second value of the reply).
     */
    @Override
    public void didYesNoRequest_UnreadCountFinished(int chatCount, int unreadReplyCount, int chatRecommendationFeatureCount, int isShow) {
        updateCount(BadgeType_YesNo, unreadReplyCount);
    }

    @Override
    public void didChatRequest_UnreadCountFinished(int totalUnreadCount) {
        updateCount(BadgeType_Chat, totalUnreadCount);
    }

    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int totalUnreadCount) {
        updateCount(BadgeType_BrowseRecord, totalUnreadCount);
    }

    @Override
    public void didNoticeRequest_UnreadCountFinished(int unreadCount) {
        updateCount(BadgeType_BlogNotice, unreadCount);
    }

    //----------------------------------------
    // errors: a badge keeps its last count until the next reload
    //----------------------------------------
    @Override
    public void didMemberRequest_Error(MemberRequest request, int action, String message, ETConnection.ConnectionErrorType type, int responseCode) {
    }

    @Override
    public void didChatRequest_Error(ChatRequest chatRequest, ETConnection connection, int connectionType, String error, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
    }

    @Override
    public void didNoticeRequest_Error(NoticeRequest request, int action, String message, ETConnection.ConnectionErrorType type, int responseCode) {
    }

    @Override
    public void didYesNoRequest_Error(YesNoRequest request, int requestType, String message, int commandCode, int popupType, ETConnection.ConnectionErrorType errorType, int responseCode) {
    }

    //----------------------------------------
    // YesNoRequest replies this helper does not ask for
    //----------------------------------------
    @Override
    public void didYesNoRequest_ClickYesNoFinished(boolean isMatched, int commandCode) {
    }

    @Override
    public void didYesNoRequest_GetListFinished(YesNoRequest request, ArrayList<Member> members) {
    }

    @Override
    public void didYesNoRequest_ClickYesNoListFinished(boolean isMatched, int commandCode) {
    }

    @Override
    public void didYesNoRequest_CheckYesNoRight(int numAlreadyClickToday, int maxDailyLimitClickForNonVIP, String becomeVIPToUseUnlimitedYesNo) {
    }
}
