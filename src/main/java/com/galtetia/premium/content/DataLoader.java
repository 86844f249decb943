package com.galtetia.premium.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galtetia.premium.MyApplication;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shared cache and loader of the paged listings, one DataObject per key: members (active or hot),
 * browse records, blog posts (all members, one's own, one member's) and blog like notices. A
 * screen asks for the next page of its key and hears through DataLoaderDelegate when it has
 * arrived (didDataLoadFininsh), when it failed (didDataLoadFail) or when the shown data has grown
 * old and should be loaded again (didDataLoadRefresh). Only delegates added between a screen's
 * willBeDisplayed and willBeHidden hear, so every delegate checks the key it is told.
 * The list/grid choice of the member listings is kept here too (updateListingType).
 */
public class DataLoader implements MemberRequest.Delegate, NoticeRequest.Delegate, BlogRequest.Delegate {

    public interface DataLoaderDelegate {
        void didDataLoadFininsh(String key);
        void didDataLoadFail(String key);
        void didDataLoadRefresh(String key);
    }

    private static final String kType_MemberListing_ActiveMember = "kType_MemberListing_ActiveMember";
    private static final String kType_MemberListing_Hotmember = "kType_MemberListing_Hotmember";
    private static final String kType_MemberListing_BrowseRecord = "kType_MemberListing_BrowseRecord";
    private static final String kType_BlogListing_AllMember = "kType_BlogListing_AllMember";
    private static final String kType_BlogListing_MySelf = "kType_BlogListing_MySelf";
    private static final String kType_BlogListing_Notice = "kType_BlogListing_Notice";
    private static final String kType_BlogListing_Member = "kType_BlogListing_Member_";

    /**
     * The member listing types posted to Member/Listing for the active and hot keys.
     */
    private static final String MemberListType_Active = "ActiveMember";
    private static final String MemberListType_Hot = "HotMember";

    private static DataLoader sDataLoader = null;

    /**
     * The list (0) or grid (1) layout the member chose in this session; -1 while none is chosen,
     * when the listingViewType of each reply decides.
     */
    private static int sListingType = -1;

    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private HashMap<String, DataObject> mDataDict = new HashMap<String, DataObject>();
    private HashMap<String, DataObject> mOldDataDict = new HashMap<String, DataObject>();
    private HashMap<String, Runnable> mRefreshRunnables = new HashMap<String, Runnable>();
    /**
     * Each page (and each retry of it) is asked for with its own request object, so a reply finds
     * its key here. A cleared key drops its entries, and a late reply to them is then ignored.
     */
    private HashMap<ConnectionBase, String> mRequestKeys = new HashMap<ConnectionBase, String>();
    private ArrayList<DataLoaderDelegate> mDelegates = new ArrayList<DataLoaderDelegate>();
    private MemberRequest mListingTypeRequest;

    /**
     * Process-wide loader; the application context is kept, whichever context asks first.
     */
    public static DataLoader SharedLoader(Context context) {
        if (sDataLoader == null) {
            sDataLoader = new DataLoader(context != null ? context.getApplicationContext() : MyApplication.getApplication());
        }
        return sDataLoader;
    }

    private DataLoader(Context context) {
        mContext = context;
        mListingTypeRequest = new MemberRequest(context);
        mListingTypeRequest.mDelegate = this;
    }

    //----------------------------------------
    // keys and listing type
    //----------------------------------------
    public static String getBlogMemberListingKeyWithMemberPkey(String memberKey) {
        return kType_BlogListing_Member + memberKey;
    }

    public static int getListingType(DataObject dataObject) {
        return getListingType(dataObject != null ? dataObject.mListingType : null);
    }

    /**
     * 1 (grid) for a listingViewType of "1", else 0 (list); a choice made in this session through
     * updateListingType wins over it.
     */
    public static int getListingType(String listingViewType) {
        if (sListingType != -1) {
            return sListingType;
        }
        return (listingViewType != null && listingViewType.trim().equals("1")) ? 1 : 0;
    }

    public static void clearListingType() {
        sListingType = -1;
    }

    /**
     * Keeps the member's choice for every listing and stores it on the server, which hands it back
     * as listingViewType in later listings.
     */
    public void updateListingType(int type) {
        sListingType = type;
        mListingTypeRequest.updateListingType(String.valueOf(type));
    }

    //----------------------------------------
    // delegates
    //----------------------------------------
    public void addDelegate(DataLoaderDelegate delegate) {
        if (delegate != null && !mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void removeDelegate(DataLoaderDelegate delegate) {
        mDelegates.remove(delegate);
    }

    public void clearAllDelegate() {
        mDelegates.clear();
    }

    //----------------------------------------
    // cached data
    //----------------------------------------
    /**
     * Never null: an unknown key gets an empty DataObject, which the next request fills.
     */
    public DataObject getDataWithKey(String key) {
        DataObject dataObject = mDataDict.get(key);
        if (dataObject == null) {
            dataObject = new DataObject();
            mDataDict.put(key, dataObject);
        }
        return dataObject;
    }

    /**
     * The key starts again from its first page; a request still out for it is forgotten.
     */
    public void clearDataWithKey(String key) {
        DataObject oldData = mDataDict.get(key);
        DataObject dataObject = new DataObject();
        if (oldData != null) {
            dataObject.mIsUsing = oldData.mIsUsing;
        }
        mDataDict.put(key, dataObject);
        forgetRequests(key);
        cancelRefresh(key);
    }

    public void clearAllData() {
        mDataDict.clear();
        mOldDataDict.clear();
        mRequestKeys.clear();
        for (Runnable runnable : mRefreshRunnables.values()) {
            mHandler.removeCallbacks(runnable);
        }
        mRefreshRunnables.clear();
    }

    /**
     * Data loaded longer ago than the server's refreshListingData interval is dropped, so the
     * screen about to show it loads it again.
     */
    public void checkAndClearExpriedData(String key) {
        DataObject dataObject = mDataDict.get(key);
        if (dataObject != null && !dataObject.mIsRequesting
                && dataObject.isExpireWithInterval(AppGlobal.getTimerInterval(BuildInType.TimerInterval_RefreshListingData, 300))) {
            clearDataWithKey(key);
        }
    }

    /**
     * A pull to refresh is taken unless a page of the key is on its way, or the data was loaded
     * less than the server's refreshListingDataManually interval ago.
     */
    public boolean canRefresh(String key) {
        DataObject dataObject = mDataDict.get(key);
        if (dataObject == null || !dataObject.mIsLoaded) {
            return dataObject == null || !dataObject.mIsRequesting;
        }
        if (dataObject.mIsRequesting) {
            return false;
        }
        return dataObject.isExpireWithInterval(AppGlobal.getTimerInterval(BuildInType.TimerInterval_RefreshListingDataManually, 3));
    }

    /**
     * Keeps the key's current data aside before a refresh clears it: when the refresh fails, the
     * kept data is put back and shown again.
     */
    public void keepOldDataForErrorUse(String key) {
        DataObject dataObject = mDataDict.get(key);
        if (dataObject != null && dataObject.mIsLoaded) {
            mOldDataDict.put(key, dataObject);
        }
    }

    //----------------------------------------
    // requests
    //----------------------------------------
    public void requestMemberListingWithKey(String key) {
        requestNextPage(key);
    }

    public void requestBlogMemberListingWithKey(String key) {
        requestNextPage(key);
    }

    public void requestNoticeMemberListingWithKey(String key) {
        requestNextPage(key);
    }

    /**
     * Asks for the page after the last one loaded; nothing is sent while a page of the key is on
     * its way or once the last page is in.
     */
    private void requestNextPage(String key) {
        DataObject dataObject = getDataWithKey(key);
        if (dataObject.mIsRequesting || dataObject.mIsLastPage) {
            return;
        }
        dataObject.mIsRequesting = true;
        dataObject.mRetryCount = 0;
        sendRequest(key, dataObject);
    }

    private void sendRequest(String key, DataObject dataObject) {
        // The first page is asked for with empty paging fields; later pages carry the first
        // page's firstShowTime and their 1-based number.
        String page = dataObject.mCurrentPage == 0 ? "" : String.valueOf(dataObject.mCurrentPage + 1);
        String firstShowTime = dataObject.mCurrentPage == 0 ? "" : dataObject.mFirstShowTime;

        if (key.equals(kType_MemberListing_ActiveMember) || key.equals(kType_MemberListing_Hotmember)) {
            MemberRequest request = new MemberRequest(mContext);
            request.mDelegate = this;
            mRequestKeys.put(request, key);
            request.getMemberList(key.equals(kType_MemberListing_ActiveMember) ? MemberListType_Active : MemberListType_Hot);
        } else if (key.equals(kType_MemberListing_BrowseRecord)) {
            MemberRequest request = new MemberRequest(mContext);
            request.mDelegate = this;
            mRequestKeys.put(request, key);
            request.getBrowseRecordList(firstShowTime, page);
        } else if (key.equals(kType_BlogListing_Notice)) {
            NoticeRequest request = new NoticeRequest(mContext);
            request.mDelegate = this;
            mRequestKeys.put(request, key);
            request.getList(firstShowTime, page);
        } else {
            // Blog listings: every member's posts, one's own, or one member's by random key.
            String randomKey = "";
            if (key.equals(kType_BlogListing_MySelf)) {
                randomKey = AppGlobal.mMember() != null ? AppGlobal.mMember().mRandomKey : "";
            } else if (key.startsWith(kType_BlogListing_Member)) {
                randomKey = key.substring(kType_BlogListing_Member.length());
            }
            BlogRequest request = new BlogRequest(mContext);
            request.mDelegate = this;
            mRequestKeys.put(request, key);
            request.getList(randomKey, firstShowTime, page);
        }
    }

    private void forgetRequests(String key) {
        Iterator<Map.Entry<ConnectionBase, String>> iterator = mRequestKeys.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().equals(key)) {
                iterator.remove();
            }
        }
    }

    //----------------------------------------
    // replies
    //----------------------------------------
    /**
     * Adds a page to its key's data.
     */
    private DataObject addPage(String key, ArrayList list, String firstShowTime, boolean lastPage) {
        DataObject dataObject = getDataWithKey(key);
        dataObject.mIsRequesting = false;
        dataObject.mRetryCount = 0;
        if (list != null) {
            dataObject.mListingData.addAll(list);
        }
        dataObject.mCurrentPage++;
        dataObject.mFirstShowTime = firstShowTime != null ? firstShowTime : "";
        dataObject.mIsLastPage = lastPage;
        dataObject.mIsLoaded = true;
        dataObject.mReloadTime = System.currentTimeMillis();
        if (dataObject.mFirstLoadDate < 0) {
            dataObject.mFirstLoadDate = dataObject.mReloadTime;
        }
        mOldDataDict.remove(key);
        return dataObject;
    }

    private void didLoad(String key, DataObject dataObject) {
        scheduleRefresh(key, dataObject);
        for (DataLoaderDelegate delegate : new ArrayList<DataLoaderDelegate>(mDelegates)) {
            delegate.didDataLoadFininsh(key);
        }
    }

    /**
     * A failed transport is tried again as the server's retry settings say (the listings are
     * posted without the connection's own retry). When it still fails, or the server refused, the
     * data kept by keepOldDataForErrorUse comes back and is shown again; the error is shown to
     * the member.
     */
    private void didFail(final ConnectionBase request, final String key, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        final DataObject dataObject = getDataWithKey(key);

        if (GeneralHelper.isForceReLogin(mContext, errorType)) {
            dataObject.mIsRequesting = false;
            return;
        }

        if (errorType != ETConnection.ConnectionErrorType.DataReturnZero
                && dataObject.mRetryCount < AppGlobal.getRetryGetDataConfig(BuildInType.Retry_MaxRetryCount, 2)) {
            long delay = AppGlobal.getRetryGetDataConfig(dataObject.mRetryCount == 0 ? BuildInType.Retry_GetDataFailRetryInterval : BuildInType.Retry_RetryGetDataFailRetryInterval, dataObject.mRetryCount == 0 ? 1 : 2) * 1000L;
            dataObject.mRetryCount++;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only while the key still holds this data and waits for the page.
                    if (mDataDict.get(key) == dataObject && dataObject.mIsRequesting) {
                        sendRequest(key, dataObject);
                    }
                }
            }, delay);
            return;
        }

        dataObject.mIsRequesting = false;
        dataObject.mRetryCount = 0;

        AppGlobal.showAlertConfirmOnly(mContext, AppGlobal.showErrorMeesageWithType(mContext, message, errorType, this, request, requestType, responseCode), null);

        DataObject oldData = mOldDataDict.remove(key);
        if (oldData != null) {
            oldData.mIsRequesting = false;
            oldData.mIsUsing = dataObject.mIsUsing;
            mDataDict.put(key, oldData);
            didLoad(key, oldData);
        } else {
            for (DataLoaderDelegate delegate : new ArrayList<DataLoaderDelegate>(mDelegates)) {
                delegate.didDataLoadFail(key);
            }
        }
    }

    /**
     * Once the data is older than the server's refreshListingData interval, the screens showing
     * it are told to load it again.
     */
    private void scheduleRefresh(final String key, final DataObject dataObject) {
        cancelRefresh(key);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mRefreshRunnables.remove(key);
                if (mDataDict.get(key) == dataObject && !dataObject.mIsRequesting) {
                    for (DataLoaderDelegate delegate : new ArrayList<DataLoaderDelegate>(mDelegates)) {
                        delegate.didDataLoadRefresh(key);
                    }
                }
            }
        };
        mRefreshRunnables.put(key, runnable);
        mHandler.postDelayed(runnable, AppGlobal.getTimerInterval(BuildInType.TimerInterval_RefreshListingData, 300) * 1000L);
    }

    private void cancelRefresh(String key) {
        Runnable runnable = mRefreshRunnables.remove(key);
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    //----------------------------------------
    // MemberRequest.Delegate
    //----------------------------------------
    @Override
    public void didMemberRequest_GetMemberListFinished(MemberRequest request, ArrayList<Member> list, String firstShowTime, String total, boolean lastpage, String message, String result, String viewType) {
        String key = mRequestKeys.remove(request);
        if (key == null) {
            return;
        }
        DataObject dataObject = addPage(key, list, firstShowTime, lastpage);
        dataObject.mTotal = total;
        dataObject.mMessage = message;
        dataObject.mBrowseRecordResultCode = result;
        dataObject.mListingType = viewType;
        didLoad(key, dataObject);
    }

    @Override
    public void didMemberRequest_Error(MemberRequest request, int action, String message, ETConnection.ConnectionErrorType type, int responseCode) {
        // Only listing pages are looked after; a failed listing type update changes nothing shown.
        String key = mRequestKeys.remove(request);
        if (key != null) {
            didFail(request, key, action, message, type, responseCode);
        }
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int resultType) {
    }

    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int totalUnreadCount) {
    }

    @Override
    public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String message) {
    }

    @Override
    public void didMemberRequest_ShowDailyPromoteFinished(JSONObject resultDict) {
    }

    @Override
    public void didMemberRequest_UpdateListingTypeFinished(MemberRequest request) {
    }

    //----------------------------------------
    // NoticeRequest.Delegate
    //----------------------------------------
    @Override
    public void didNoticeRequest_GetListFinished(NoticeRequest request, ArrayList<Notice> list, String firstShowTime, boolean lastpage) {
        String key = mRequestKeys.remove(request);
        if (key == null) {
            return;
        }
        didLoad(key, addPage(key, list, firstShowTime, lastpage));
    }

    @Override
    public void didNoticeRequest_UpdateUnreadFinished(String message) {
    }

    @Override
    public void didNoticeRequest_Error(NoticeRequest request, int action, String message, ETConnection.ConnectionErrorType type, int responseCode) {
        String key = mRequestKeys.remove(request);
        if (key != null) {
            didFail(request, key, action, message, type, responseCode);
        }
    }

    //----------------------------------------
    // BlogRequest.Delegate
    //----------------------------------------
    @Override
    public void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> list, String firstShowTime, boolean lastPage) {
        String key = mRequestKeys.remove(request);
        if (key == null) {
            return;
        }
        didLoad(key, addPage(key, list, firstShowTime, lastPage));
    }

    @Override
    public void didBlogRequest_Error(BlogRequest request, int requestType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode) {
        String key = mRequestKeys.remove(request);
        if (key != null) {
            didFail(request, key, requestType, message, errorType, responseCode);
        }
    }

    @Override
    public void didBlogRequest_AddBlogFinished(String message) {
    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog blog) {
    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String message) {
    }
}
