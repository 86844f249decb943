/*
 * Shows a paged, pull-to-refresh list of Notice items whose data is cached in the shared
 * DataLoader under mDataKey, copying that cache into mDataset for display. willBeDisplayed
 * registers the fragment as a loader delegate, then either shows cached data or starts a request,
 * and didDataLoadFininsh later copies the cache into the list through showMemberData. Scrolling
 * near the end appends a null placeholder row and asks for the next page, while a swipe or a
 * loader refresh clears the cached key and reloads. After each display, unread notices are
 * reported once through NoticeRequest, and a MEMBER_REPORT notification removes that user's rows.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtetia.premium.content.BadgeReloadHelper;
import com.galtetia.premium.content.DataLoader;
import com.galtetia.premium.content.DataObject;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Notice;
import com.galtetia.premium.content.NoticeRequest;
import com.galtetia.premium.content.PicassoHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.notification.NotificationCenter;

import java.util.ArrayList;

public class NoticeFragment extends BaseFragment
        implements NoticeRequest.Delegate, DataLoader.DataLoaderDelegate, NotificationCenter.Notifiable {

    private View view;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;

    /**
     * Passed to NoticeAdapter, then cleared and refilled in place by showMemberData; a null
     * element at the end is the load-more placeholder row added in onLoadMore.
     */
    private ArrayList<Notice> mDataset = new ArrayList<>();
    private NoticeAdapter mNoticeAdapter;
    /**
     * Cache key in DataLoader for this list; every loader call in the fragment goes through it,
     * and onLoadMore passes the same literal.
     */
    private String mDataKey = "kType_BlogListing_Notice";

    /**
     * Loader entry for mDataKey, fetched again in willBeDisplayed and showMemberData; it is null
     * until one of them has run, and onLoadMore reads its flags.
     */
    private DataObject mDataDict;
    private NoticeRequest mNoticeRequest;

    /**
     * Saves sectionNumber under "index" in the arguments bundle, which the framework keeps when it
     * re-creates the fragment.
     */
    public static NoticeFragment newInstance(int sectionNumber) {
        NoticeFragment fragment = new NoticeFragment();
        Bundle args = new Bundle();
        args.putInt("index", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // willBeDisplayed keeps retrying until this field is set, so it must be assigned before
        // any data is shown.
        view = inflater.inflate(R.layout.fragment_demo_list, container, false);

        initNoticeList(view);
        // Registering for MEMBER_REPORT lets onNotification drop the rows of a reported user.
        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.MEMBER_REPORT, this);

        return view;
    }

    /**
     * init RecyclerView
     */
    private void initNoticeList(View v) {
        // The full-screen spinner stays up until showMemberData hides it once data arrives.
        v.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_demo_recycler_view);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The request object is kept across view re-creation, so it is built only once; its
        // delegate is this fragment, which receives the unread-flag and error callbacks.
        if (mNoticeRequest == null) {
            mNoticeRequest = new NoticeRequest(getContext());
            mNoticeRequest.mDelegate = this;
        }

        // onLoadMore returns early while a page is already in flight, so only one request runs at
        // a time; otherwise it appends a null placeholder row and asks the loader for the next
        // page, and dismissLoadMoreProgressBar later removes that row.
        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String mPkey) {
                if (mDataDict.mIsRequesting) {
                    return;
                }
                mDataset.add(null);
                mNoticeAdapter.notifyItemInserted(mDataset.size() - 1);

                DataLoader.SharedLoader(getContext()).requestNoticeMemberListingWithKey("kType_BlogListing_Notice");
            }

            @Override
            public void onPreloadLoadMore(int startLiftPosition, int endLiftPosition, int startRightPosition, int endRightPosition) {
                // Earlier preloads are cancelled, then photo URLs for both inclusive ranges are
                // preloaded; indexes past the list end, null placeholder rows and a null context
                // are skipped.
                PicassoHelper.cancelPreloadImage(getContext());
                if (mDataset == null) {
                    return;
                }
                for (int i = startLiftPosition; i <= endLiftPosition; i++) {
                    if (i < mDataset.size() && mDataset.get(i) != null) {
                        String url = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                        if (getContext() != null)
                            PicassoHelper.preloadImage(getContext(),  url);
                    }
                }

                for (int i = startRightPosition; i <= endRightPosition; i++) {
                    if (i < mDataset.size() && mDataset.get(i) != null) {
                        String url = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                        if (getContext() != null)
                            PicassoHelper.preloadImage(getContext(),  url);
                    }
                }

            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh runs only when the loader allows it for this key, and
                // keepOldDataForErrorUse is called before refresh() clears the data; otherwise the
                // spinner is stopped at once.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mDataKey = "kType_BlogListing_Notice";
    }

    @Override
    public void willBeDisplayed() {
        super.willBeDisplayed();
        // If this runs before onCreateView has set view, it posts itself again every 100 ms until
        // the view exists.
        if (view == null){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
            return;
        }
        // Registering as a delegate routes didDataLoadFininsh and didDataLoadRefresh to this
        // fragment; willBeHidden and onDestroyView remove it again.
        DataLoader.SharedLoader(getContext()).addDelegate(NoticeFragment.this);
        DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);

        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        // A request already in flight keeps the spinner and waits for the callback, loaded data or
        // a final page is shown at once, and otherwise the spinner shows and the first request
        // starts.
        if (mDataDict.mIsRequesting) {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        } else if (mDataDict.mIsLoaded || mDataDict.mIsLastPage){
            view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
            showMemberData();
        } else {
            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(getContext()).requestNoticeMemberListingWithKey(mDataKey);
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        // A hidden fragment stops getting loader callbacks; willBeDisplayed registers it again.
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }
    @Override
    public void onDestroyView () {
        super.onDestroyView();
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void refresh() {
        // Clears the cached entry for mDataKey before requesting it again; the results come back
        // through didDataLoadFininsh.
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestNoticeMemberListingWithKey(mDataKey);
    }

    private void dismissLoadMoreProgressBar() {
        // Removes the trailing null row only if one is there, so calling it with no load-more
        // pending does nothing; notifyItemRemoved gets the old last index, which equals the new
        // size: a size of 21 with a null at index 20 becomes 20, and position 20 is removed.
        if (mDataset != null && mNoticeAdapter != null && mDataset.size() > 0 && mDataset.get(mDataset.size() - 1) == null) {
            mDataset.remove(mDataset.size() - 1);
            mNoticeAdapter.notifyItemRemoved(mDataset.size());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Notice Data processing methods
    ///////////////////////////////////////////////////////////////////////////
    public void updateUnreadFlag() {
        // Collects notices that are unread and not yet reported, and marks each as sent before the
        // request so later calls skip it; two such notices give [{'pkey':'a'},{'pkey':'b'}], and
        // no request is made when none qualify.
        if (mDataset != null && mDataset.size() > 0) {
            String reportList = "";
            for (Notice notice : mDataset){
                if (!notice.mIsRead && !notice.mIsUnreadRecordSent) {
                    if (reportList.length() > 0) {
                        reportList += ",";
                    }
                    notice.mIsUnreadRecordSent = true;
                    reportList += "{'pkey':'" + notice.mPkey + "'}";
                }
            }
            if (reportList.length() > 0) {
                reportList = "[" + reportList + "]";
                mNoticeRequest.updateReadFlag(reportList);
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // Request Delegate
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void didNoticeRequest_GetListFinished(NoticeRequest request, ArrayList<Notice> members, String nextKey, boolean isLastPage) {
    }

    @Override
    public void didNoticeRequest_UpdateUnreadFinished(String pkeyList) {
        // Once the read flags are accepted, the badge helper is told to reload.
        BadgeReloadHelper.SharedHelper(getContext()).setReloadNow();
    }

    @Override
    public void didNoticeRequest_Error(NoticeRequest request, int errorCode, String message, ETConnection.ConnectionErrorType errorType, int subErrorCode) {
        // Forced re-login cases and error code 2 show no alert here.
        if (GeneralHelper.isForceReLogin(getContext(), errorType)
                || errorCode == 2) {
            return;
        }
        // The helper returns the text to display, which is then shown in a confirm-only alert.
        message = AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, request, errorCode, subErrorCode);
        AppGlobal.showAlertConfirmOnly(getContext(), message, null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Notice DataLoader Delegate
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void didDataLoadFininsh(String key) {
        showMemberData();

        if (mRecyclerViewScrollListener != null) {
            // After the data is shown, images are preloaded from position 13 through 13 +
            // preloadImageSize, and the second range 0 to 0 covers only position 0.
            mRecyclerViewScrollListener.onPreloadLoadMore(13, 13 + RecyclerViewScrollListener.preloadImageSize, 0, 0);
        }
    }

    @Override
    public void didDataLoadFail(String key) {

    }

    @Override
    public void didDataLoadRefresh(String key) {
        // Ignored while the fragment is not attached, because getActivity and getResources need
        // it; only a matching key shows the loading message and triggers a full refresh.
        if (!isAdded())
            return;
        if (key.equalsIgnoreCase(mDataKey)) {
            // The view changes go through runOnUiThread, while refresh() runs on the calling
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView)NoticeFragment.this.view.findViewById(R.id.tvLoadingMsg)).setText(getResources().getString(R.string.receiving_chat));
                    NoticeFragment.this.view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                }
            });
            refresh();
        }
    }



    public void showMemberData() {
        // Reads the loader entry again and copies its listing into mDataset, syncing firstShowTime
        // and isLastPage into the scroll listener; on page 1 the list also jumps back to the top.
        mDataDict =  DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;

        mDataset.clear();
        mDataset.addAll(mDataDict.mListingData);
        if (mDataDict.mCurrentPage == 1) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }

        // A trailing null copied in from the listing is removed here, before updateUnreadFlag
        // reads fields of every element.
        dismissLoadMoreProgressBar();
        updateUnreadFlag();

        // The adapter and its click handler are created only once; later calls just report a full
        // data change.
        if (mNoticeAdapter == null) {
            mNoticeAdapter = new NoticeAdapter(getContext(), mDataset);
            mNoticeAdapter.setOnItemClickListener(new NoticeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // Tapping a notice opens the profile of the user it came from and passes that
                    // user's keys and the position; taps on the signed-in member's own notices do
                    // nothing.
                    if (!mNoticeAdapter.mDataset.get(position).mUserPKey.equalsIgnoreCase(AppGlobal.mMember().mPkey)) {
                        MemberProfileActivity.setTempMemberData(mNoticeAdapter.mDataset.get(position));
                        Intent intent = new Intent(v.getContext(), MemberProfileActivity.class);
                        intent.putExtra("userKey", mNoticeAdapter.mDataset.get(position).mUserPKey);
                        intent.putExtra("randomKey", mNoticeAdapter.mDataset.get(position).mRandomKey);
                        intent.putExtra("position", position);
                        v.getContext().startActivity(intent);
                    }
                }
                @Override
                public void onItemLongClick(View view, int position) {
                }
            });
            recyclerView.setAdapter(mNoticeAdapter);
        } else {
            mNoticeAdapter.notifyDataSetChanged();
        }

        if (mRecyclerViewScrollListener != null) {
            // The scroll listener is marked loaded, and then both the swipe spinner and the
            // full-screen progress are cleared.
            mRecyclerViewScrollListener.setLoaded();
        }
        swipeRefreshLayout.setRefreshing(false);
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    @Override
    public void onNotification(NotificationCenter.Notification notification) {
        if (notification.getId() == NotificationCenter.NotificationID.MEMBER_REPORT) {
            String pkey = (String) notification.getInfo();
            // Removes every row whose user key matches the reported pkey; i-- revisits the index
            // the next row shifts into, so adjacent matches are all removed, and null placeholders
            // are skipped.
            for (int i = 0 ; i < mDataset.size(); i++) {
                Notice tempNotice = mDataset.get(i);
                if (tempNotice != null && tempNotice.mUserPKey.equalsIgnoreCase(pkey)) {
                    mDataset.remove(tempNotice);
                    mNoticeAdapter.notifyDataSetChanged();
                    i--;
                }
            }
        }
    }
}
