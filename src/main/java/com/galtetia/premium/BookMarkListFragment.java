/*
 * Shows the members returned by BookMarkRequest in a RecyclerView that pages as the user scrolls,
 * refreshes on pull, and switches between a row list and a three-column grid. Results arrive in
 * didBookMarkRequest_GetListFinished, which merges them into members, applies the listing type
 * sent with the response, and builds DemoAdapter2 or refreshes it. For each later page, the scroll
 * listener appends a null placeholder row and asks for the next page. A like goes through
 * YesNoHelper, and the YesNoRequest, UserBCChatRequest and helper callbacks then restyle the like
 * button and may open chat, a blind-chat screen or a popup. NotificationCenter messages remove
 * members, and isRefreshing plus the like position and view are state shared across these
 * callbacks.
 */
package com.galtetia.premium;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtetia.premium.content.BookMarkRequest;
import com.galtetia.premium.content.DataLoader;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.PicassoHelper;
import com.galtetia.premium.content.UserBCChat;
import com.galtetia.premium.content.UserBCChatRequest;
import com.galtetia.premium.content.YesNoHelper;
import com.galtetia.premium.content.YesNoRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.notification.NotificationCenter;

import java.util.ArrayList;

/**
 * Serves as the delegate for three request types and for the shared YesNoHelper, and as a
 * NotificationCenter observer, so network results and app-wide events all come back into this one
 * fragment.
 */
public class BookMarkListFragment extends BaseFragment implements BookMarkRequest.Delegate, YesNoRequest.Delegate, UserBCChatRequest.Delegate, YesNoHelper.YesNoHelperDelegate, NotificationCenter.Notifiable {
    private View view;

    // recycler view
    private RecyclerView recyclerView;
    /**
     * Replaced, not reused, whenever the layout switches, so code that needs the current manager
     * reads it from here or from the RecyclerView.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Drives paging and image preloading, and also carries the paging cursor (firstShowTime,
     * isLastPage) that each list response writes back into it.
     */
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    // 0 = row list, 1 = grid
    private int listType = 0;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the rows the adapter is built from; while a next page is loading its last entry is a
     * null placeholder, so every reader here skips null entries.
     */
    private ArrayList<Member> members = new ArrayList<>();
    private DemoAdapter2 adapter2;
    private Menu mMenu;
    /**
     * Set only by refreshContent and cleared when a list response or a list error ends the
     * refresh; while true, onLoadMore does nothing and the next list response replaces members
     * instead of appending.
     */
    private boolean isRefreshing = false;

    // request
    private BookMarkRequest mBookMarkRequest;
    private YesNoRequest mYesNoRequest;
    private UserBCChatRequest mUserBCChatRequest;

    // like
    private int imageButtonLikePos = -1;
    private View imageButtonLikeView = null;

    // chat recommend
    private boolean showChatRecommendPopup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers this fragment for toolbar callbacks so onCreateOptionsMenu runs and mMenu gets
        // set.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters from the shared YesNoHelper, undoing the addDelegate in onCreateView, so the
        // helper stops calling into a fragment whose view is gone.
        YesNoHelper.getSharedHelper(this.getContext()).removeDelegate(this);
    }

    /**
     * Shows the activity's bottom navigation again each time this fragment resumes.
     */
    public void onResume() {
        // Always call the superclass method first
        super.onResume();

        // restore bottom navigation
        DemoActivity.showOrHideBottomNavigation(true);
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static BookMarkListFragment newInstance(int sectionNumber) {
        // Stores the section number under "index" in the arguments bundle.
        BookMarkListFragment fragment = new BookMarkListFragment();
        Bundle args = new Bundle();
        args.putInt("index", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the view, then starts the first fetch via initBookMarkList before registering for
        // helper and notification callbacks.
        view = inflater.inflate(R.layout.fragment_demo_list, container, false);

        initBookMarkList(view);

        YesNoHelper.getSharedHelper(this.getContext()).addDelegate(this);

        // Both IDs are handled the same way in onNotification: the member whose key is in the
        // notification info is removed from the list.
        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.MEMBER_REPORT, this);
        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.REMOVE_BOOKMARK, this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All three toolbar items start hidden; the list-type toggle is shown later, once a
        // response or removal leaves at least one member.
        inflater.inflate(R.menu.menu_member_list_toolbar, menu);
        mMenu = menu;

        mMenu.findItem(R.id.action_list_type).setVisible(false);
        mMenu.findItem(R.id.action_filter).setVisible(false);
        mMenu.findItem(R.id.action_list_category).setVisible(false);

        super.onCreateOptionsMenu(mMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Flips 0 to 1 or 1 to 0, applies it, and saves the choice through DataLoader; it does
            // nothing until the first response has built the adapter.
            case R.id.action_list_type:
                if (members != null && adapter2 != null) {
                    int type = listType == 0 ? 1 : 0;
                    setListingType(type);
                    DataLoader.SharedLoader(this.getContext()).updateListingType(type);
                }

                return true;
            case R.id.action_filter:
                Toast.makeText(this.getContext(), "Set Filter", Toast.LENGTH_SHORT).show();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns at once if the type is unchanged, so calling it with each response costs nothing
     * when the layout already matches.
     */
    public void setListingType(int type) {
        if (type == listType) return;

        MenuItem menuItem = null;
        if (mMenu != null)
            menuItem = mMenu.findItem(R.id.action_list_type);

        listType = type;

        if (listType == 1) {
            setGirdLayout();

            // getResources needs an attached fragment, so the icon is only swapped while isAdded
            // is true.
            if (menuItem != null && isAdded()) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_view_row);
                if (drawable != null) {
                    // mutate gives this drawable its own state, so the white tint does not spread
                    // to other uses of the same resource.
                    drawable.mutate();
                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                menuItem.setIcon(drawable);
            }
        }
        else {
            setNormalLayout();
            if (menuItem != null)
                menuItem.setIcon(R.drawable.ic_view_comfy_white_24dp);
        }

        if (adapter2 != null) {
            adapter2.listType = listType;
            // Setting the adapter again makes the RecyclerView drop its current view holders and
            // build new ones for the new listType.
            recyclerView.setAdapter(adapter2);
        }
    }

    /**
     * Shows the full-screen progress layout, starts with a linear layout, wires all three requests
     * to this fragment, adds the paging listener, sends the first list request, and sets up pull
     * to refresh.
     */
    private void initBookMarkList(View view) {
        (view.findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);

        recyclerView = view.findViewById(R.id.fragment_demo_recycler_view);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        this.mBookMarkRequest = new BookMarkRequest(getContext());
        mBookMarkRequest.mDelegate = this;

        mYesNoRequest = new YesNoRequest(getContext());
        mYesNoRequest.mDelegate = this;

        mUserBCChatRequest = new UserBCChatRequest(getContext());
        mUserBCChatRequest.mDelegate = this;

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(this.getContext()) {
            @Override
            public void onLoadMore(int currentPage, String firstShowTime) {

                // A refresh response will clear the list anyway, so paging is skipped until it
                // arrives.
                if (isRefreshing) return;

                // The null entry is the loading row; dismissLoadMoreProgressBar removes it before
                // the page's members are added.
                members.add(null);
                adapter2.notifyItemInserted(members.size() - 1);

                // Sends the cursor from the last response together with the page number as a
                // string.
                mBookMarkRequest.getBookMarkList(firstShowTime, Integer.toString(currentPage));
            }

            @Override
            public void onPreloadLoadMore(int startVisibleIndex, int endVisibleIndex, int preloadStartIndex, int preloadEndIndex) {
                // Cancels earlier preloads, then queues photos for the visible range and the
                // preload range, both inclusive; indexes at or past the list size and null
                // placeholders are skipped.
                PicassoHelper.cancelPreloadImage(getContext());

                if (members == null) return;

                for (int i = startVisibleIndex; i <= endVisibleIndex; i++)
                    if (i < members.size() && members.get(i) != null) {
                        String url = AppGlobal.getPhotoUrl(members.get(i).mPhoto);
                        if (getContext() != null)
                            PicassoHelper.preloadImage(getContext(), url);
                    }

                for (int i = preloadStartIndex; i <= preloadEndIndex; i++)
                    if (i < members.size() && members.get(i) != null) {
                        String url = AppGlobal.getPhotoUrl(members.get(i).mPhoto);
                        if (getContext() != null)
                            PicassoHelper.preloadImage(getContext(), url);
                    }

            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);
        // The first request takes no cursor or page; its response creates the adapter.
        this.mBookMarkRequest.getBookMarkList();


        //Swipe Refresh Layout: pull to refresh
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light
        );

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
    }

    /**
     * Nulls the delegate of the old request before building a new one, so that object no longer
     * calls back into this fragment and only the new request's result drives the refresh.
     */
    private void refreshContent() {

        isRefreshing = true;

        mBookMarkRequest.mDelegate = null;

        mBookMarkRequest = new BookMarkRequest(getContext());
        mBookMarkRequest.mDelegate = this;

        mBookMarkRequest.getBookMarkList();
    }

    /**
     * Removes the trailing null placeholder, if there is one. Example: 21 entries with null at
     * index 20 become 20 entries, and notifyItemRemoved(20) is sent, since members.size() after
     * removal is the old last index.
     */
    private void dismissLoadMoreProgressBar() {
        if (members != null && adapter2 != null) {
            if (members.size() > 0 && members.get(members.size() - 1) == null) {
                members.remove(members.size() - 1);
                adapter2.notifyItemRemoved(members.size());
            }
        }
    }

    // BookMarkRequest.Delegate
    public void didBookMarkRequest_GetListFinished(BookMarkRequest t, ArrayList<Member> _users, String firstShowTime, boolean isLastPage, String listingType) {
        // Saves the paging cursor and the last-page flag in the scroll listener for its next
        // onLoadMore.
        if (mRecyclerViewScrollListener != null) {
            mRecyclerViewScrollListener.firstShowTime = firstShowTime;
            mRecyclerViewScrollListener.isLastPage = isLastPage;
        }

        // On a refresh, old rows are dropped, the list scrolls to the top and paging is reset; the
        // cast also holds in grid mode because GridLayoutManager extends LinearLayoutManager.
        if (isRefreshing) {
            members.clear();

            LinearLayoutManager ln = (LinearLayoutManager) recyclerView.getLayoutManager();
            ln.scrollToPositionWithOffset(0, 0);

            if (mRecyclerViewScrollListener != null)
                mRecyclerViewScrollListener.setReset();
        }

        // dismiss load more progress bar
        dismissLoadMoreProgressBar();

        // Added after the placeholder is gone, so the new page follows the existing rows.
        members.addAll(_users);

        // Applies the listing type sent with this response; on the first response adapter2 is
        // still null, so only the layout manager and icon change here.
        setListingType(DataLoader.getListingType(listingType));

        // The adapter and its listeners are created once, on the first response; later responses
        // only notify it that the data changed.
        if (adapter2 == null) {
            adapter2 = new DemoAdapter2(getContext(), members);
            adapter2.listType = listType;
            adapter2.setOnItemClickListener(new DemoAdapter2.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Passes the Member object through MemberProfileActivity's static holder, and
                    // its key, random key and position as intent extras.
                    MemberProfileActivity.setTempMemberData(adapter2.mDataset.get(position));

                    Intent intent = new Intent(view.getContext(), MemberProfileActivity.class);
                    intent.putExtra("userKey", adapter2.mDataset.get(position).mPkey);
                    intent.putExtra("randomKey", adapter2.mDataset.get(position).mRandomKey);
                    intent.putExtra("position", position);
                    view.getContext().startActivity(intent);
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            });

            adapter2.setDelegateListener(new DemoAdapter2.Delegate() {
                @Override
                public void setEmptyViewContent(View textView, View msgView) {
                    // Picks the empty-list text by the current user's gender: "female" in any case
                    // gets empty_bookmark_msg_male, and any other or null gender gets
                    // empty_bookmark_msg_female.
                    if (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.toLowerCase().equals("female")) {
                        TextView _textView = (TextView) textView;
                        _textView.setText(getResources().getString(R.string.empty_bookmark_msg_male));
                    } else {
                        TextView _textView = (TextView) textView;
                        _textView.setText(getResources().getString(R.string.empty_bookmark_msg_female));
                    }
                }


                @Override
                public void setHideViewContent(DemoAdapter2.HideViewHolder holder) {

                }


                @Override
                public void onImageButtonLikeClick(View view, int position) {
                    // Saved so that didYesNoRequest_ClickYesNoFinished and didYesNoRequest_Error
                    // can restyle this button and find its member.
                    imageButtonLikeView = view;
                    imageButtonLikePos = position;

                    YesNoHelper.getSharedHelper(getContext()).addYesNo(adapter2.mDataset.get(position), true, false);
                }

            });

            recyclerView.setAdapter(adapter2);
        }
        else {

            adapter2.notifyDataSetChanged();
        }

        // Tells the scroll listener the page request is done.
        if (mRecyclerViewScrollListener != null)
            mRecyclerViewScrollListener.setLoaded();

        if (isRefreshing) {
            isRefreshing = false;
            swipeRefreshLayout.setRefreshing(false);
        }

        // The list-type toggle is offered only when there are rows to lay out.
        if (members.size() > 0) {
            mMenu.findItem(R.id.action_list_type).setVisible(true);
        }
        else {
            mMenu.findItem(R.id.action_list_type).setVisible(false);
        }

        (view.findViewById(R.id.progress_layout)).setVisibility(View.GONE);

        // Preloads photos for indexes 13 through 13 plus preloadImageSize, and, because the second
        // range is 0 to 0, for index 0 as well. Example: with preloadImageSize 5, members 13–18
        // and 0 are queued, skipping any index past the list.
        if (mRecyclerViewScrollListener != null)
            mRecyclerViewScrollListener.onPreloadLoadMore(13, 13 + mRecyclerViewScrollListener.preloadImageSize, 0, 0);
    }

    public void didBookMarkRequest_Error(final BookMarkRequest t, final int requestType, final String message, final ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        // Until the fragment is attached, the same call is re-posted every 1000 ms. It keeps
        // retrying only while the fragment still belongs to an activity.
        if (!isAdded()) {
            if (getActivity() == null) return;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    didBookMarkRequest_Error(t, requestType, message, errorType, connectionResponseCode);
                }
            }, 1000);
            return;
        }


        // re-enable load more
        if (requestType == 1) {
            if (!mRecyclerViewScrollListener.isNothingLoaded()) {
                if (isRefreshing) {
                    isRefreshing = false;
                    swipeRefreshLayout.setRefreshing(false);
                }

                (view.findViewById(R.id.progress_layout)).setVisibility(View.GONE);
            }

            dismissLoadMoreProgressBar();
            if (mRecyclerViewScrollListener != null)
                mRecyclerViewScrollListener.setLoaded(false);
        }

        // When a forced re-login is in progress, no error dialog is shown.
        if (GeneralHelper.isForceReLogin(getContext(), errorType))
            return;

        String errMsg = AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, t, requestType, connectionResponseCode);
        AppGlobal.showAlertConfirmOnly(getContext(), errMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retries the list fetch on OK only if nothing has loaded yet and the failed
                // request was type 1.
                if (!mRecyclerViewScrollListener.isNothingLoaded()) return;

                if (requestType == 1)
                    mBookMarkRequest.getBookMarkList();
            }
        });
    }

    // YesNoRequest.Delegate
    public void didYesNoRequest_CheckYesNoRight(int resut, int subCode, String message) {
    }

    /**
     * Only acts when a like is pending. A yes restyles the button with toggle_off and opens chat
     * with the member's details. Otherwise the member is marked liked, and type 6 starts
     * blind-chat setup while type 7 asks for unread counts to show the recommendation popup.
     */
    public void didYesNoRequest_ClickYesNoFinished(boolean isYes, int yesNoType) {
        if (imageButtonLikePos > -1 && imageButtonLikeView != null) {

            if (isYes) {
                ((ImageButton) imageButtonLikeView).setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_off));
                GradientDrawable sd = (GradientDrawable) ((ImageButton) imageButtonLikeView).getBackground();
                sd.setStroke(GeneralHelper.convertDp2Px(getContext(), 3.0), ContextCompat.getColor(getContext(), R.color.toggle_off));
                ((ImageButton) imageButtonLikeView).setEnabled(true);

                // Open chat page
                Intent intent = new Intent(getContext(), ChatDetailActivity.class);
                intent.putExtra("fromYesNo", true);
                intent.putExtra("memberKey", adapter2.mDataset.get(imageButtonLikePos).mPkey);
                intent.putExtra("memberPhoto", adapter2.mDataset.get(imageButtonLikePos).mPhoto);
                intent.putExtra("memberName", adapter2.mDataset.get(imageButtonLikePos).mName);
                intent.putExtra("memberAge", adapter2.mDataset.get(imageButtonLikePos).mAge);
                intent.putExtra("randomKey", adapter2.mDataset.get(imageButtonLikePos).mRandomKey);
                startActivity(intent);
            }
            else {
                adapter2.mDataset.get(imageButtonLikePos).mIsLiked = true;

                if (yesNoType == 6) {
                    // request custom blind chat
                    mUserBCChatRequest.fillContentPopUp(String.valueOf(0));
                }
                else if (yesNoType == 7) {
                    // The flag makes the next unread-count result show the popup;
                    // didYesNoRequest_UnreadCountFinished clears it.
                    showChatRecommendPopup = true;
                    mYesNoRequest.getUnreadCount();
                }
            }

            // Clears the pending like so a later callback cannot restyle a recycled view.
            imageButtonLikeView = null;
            imageButtonLikePos = -1;
        }
    }

    /**
     * First restores the pending button to toggle_off and enables it. Then, unless a re-login is
     * forced, request type 2 with sub code 3 shows the upload-photo reminder, and any other error
     * shows an alert that refetches the list on OK if nothing has loaded.
     */
    public void didYesNoRequest_Error(YesNoRequest t, int requestType, String message, int resultCode, int subCode, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        if (imageButtonLikePos > -1 && imageButtonLikeView != null) {
            ((ImageButton) imageButtonLikeView).setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_off));
            GradientDrawable sd = (GradientDrawable) ((ImageButton) imageButtonLikeView).getBackground();
            sd.setStroke(GeneralHelper.convertDp2Px(getContext(), 3.0), ContextCompat.getColor(getContext(), R.color.toggle_off));
            ((ImageButton) imageButtonLikeView).setEnabled(true);

            imageButtonLikeView = null;
            imageButtonLikePos = -1;
        }

        if (GeneralHelper.isForceReLogin(getContext(), errorType))
            return;

        if (requestType == 2 && subCode == 3)
            GeneralHelper.showUploadPhotoReminderPopUp(this.getContext(), null);
        else {
            AppGlobal.showAlertConfirmOnly(this.getContext(), AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, t, requestType, connectionResponseCode), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!mRecyclerViewScrollListener.isNothingLoaded()) return;

                    mBookMarkRequest.getBookMarkList();
                }
            });
        }
    }

    public void didYesNoRequest_GetListFinished(YesNoRequest ynRequest, ArrayList<Member> memberList) {
    }

    public void didYesNoRequest_ClickYesNoListFinished(boolean succeeded, int resultType) {
    }

    /**
     * Shows the popup once per request made at type 7, with count plus newIWantYou: for example 2
     * and 3 give 5.
     */
    public void didYesNoRequest_UnreadCountFinished(int count, int unreadCount, int newIWantYou, int totalFreeNoReLike) {
        if (showChatRecommendPopup) {
            showChatRecommendPopup = false;
            GeneralHelper.showChatRecommendPopUp(this.getContext(), null, count + newIWantYou);
        }
    }



    // UserBCChatRequest.Delegate
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat data) {
    }

    /**
     * Opens the blind-chat screen only when showPopUp is set. A null field or the literal text
     * "null" becomes "" for the message and template key. The approval status falls back to the
     * text "null", and autoSelectFirstMsg is false when data is null.
     */
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat data, boolean notShowSelectMessage, boolean showPopUp) {
        if (showPopUp) {
            Intent intent = new Intent(getContext(), UserBCChatActivity.class);
            intent.putExtra("comeFrom", String.valueOf(0));
            intent.putExtra("notShowSelectMessage", String.valueOf(notShowSelectMessage));
            intent.putExtra("customMessage", (data == null || data.mCustomMessage == null || data.mCustomMessage.equals("null")) ? "" : data.mCustomMessage);
            intent.putExtra("templateKey", (data == null || data.mTemplateKey == null || data.mTemplateKey.equals("null")) ? "" : data.mTemplateKey);
            intent.putExtra("approvalStatus", (data == null || data.mApprovalStatus == null) ? "null" : data.mApprovalStatus);
            intent.putExtra("autoSelectFirstMsg", (data != null && data.mAutoSelectFirstMsg));
            startActivity(intent);
        }
    }

    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat data) {
    }

    public void didUserBCChatRequest_UpdateDetailFinished(String customMessageStatus) {
    }

    /**
     * Skips the alert when a re-login is forced; otherwise shows the error with no follow-up
     * action.
     */
    public void didUserBCChatRequest_Error(UserBCChatRequest t, final int requestType, String message, final ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        if (GeneralHelper.isForceReLogin(getContext(), errorType))
            return;

        String errMsg = AppGlobal.showErrorMeesageWithType(getContext(), message, errorType, this, t, requestType, connectionResponseCode);
        AppGlobal.showAlertConfirmOnly(getContext(), errMsg, null);
    }


    // YesNoHelper.YesNoHelperDelegate
    public void YesNoHelperAddYesNo(String memberKey) {
    }

    /**
     * On failure, a member found in the list gets mIsLiked set. Buttons are only restyled in row
     * mode, because the holder is cast to ListViewHolder; a null holder, from a missing key or an
     * off-screen row, ends the call.
     */
    public void YesNoHelperAddYesNoFinished(Boolean success, String memberKey) {
        int position = getPositionWithPkey(memberKey);
        if (!success && position != -1)
            members.get(position).mIsLiked = true;

        if (listType == 1) return;

        DemoAdapter2.ListViewHolder holder = (DemoAdapter2.ListViewHolder) getViewHolderWithPosition(position);

        if (holder == null) return;

        ImageButton button = holder.mImageButtonLike;
        if (success) {
            button.setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_off));
            GradientDrawable sd = (GradientDrawable) button.getBackground();
            sd.setStroke(GeneralHelper.convertDp2Px(getContext(), 3.0), ContextCompat.getColor(getContext(), R.color.toggle_off));
            button.setEnabled(true);
        }
    }

    /**
     * Restores the like button to toggle_off and enables it, in row mode only, when its row is on
     * screen.
     */
    public void YesNoHelperAddYesNoFail(String memberKey) {
        if (listType == 1) return;

        int position = getPositionWithPkey(memberKey);
        DemoAdapter2.ListViewHolder holder = (DemoAdapter2.ListViewHolder) getViewHolderWithPosition(position);

        if (holder == null) return;

        ImageButton button = holder.mImageButtonLike;

        button.setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_off));
        GradientDrawable sd = (GradientDrawable) button.getBackground();
        sd.setStroke(GeneralHelper.convertDp2Px(getContext(), 3.0), ContextCompat.getColor(getContext(), R.color.toggle_off));
        button.setEnabled(true);
    }

    /**
     * Matches keys ignoring case and skips the null placeholder; returns -1 when no member has the
     * key, or when members is null.
     */
    public int getPositionWithPkey(String pkey) {
        if (members == null) return -1;
        int index = -1;

        for (Member member : members)
            // skip the load-more placeholder
            if (member != null && member.mPkey.equalsIgnoreCase(pkey)) {
                index = members.indexOf(member);
                break;
            }

        return index;
    }

    /**
     * Returns null for -1, and findViewHolderForAdapterPosition also returns null when that row is
     * not laid out.
     */
    public RecyclerView.ViewHolder getViewHolderWithPosition(int position) {
        if (position == -1) return null;

        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    /**
     * Three columns normally, but one when the list is empty. The null placeholder spans the full
     * row: with 3 columns, 7 members and a trailing null, positions 0–6 take 1 span and position 7
     * takes 3.
     */
    public void setGirdLayout() {
        layoutManager = new GridLayoutManager(getActivity(), 3);

        if (members == null || members.size() == 0) {
            layoutManager = new GridLayoutManager(getActivity(), 1);
        }

        ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (members == null || members.size() == 0 || members.get(position) == null) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Swaps in a new vertical linear manager for row mode.
     */
    public void setNormalLayout() {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Takes the member key from the notification info, removes the first member with that key
     * ignoring case, refreshes the adapter, and hides the list-type toggle if no members remain.
     */
    public void onNotification(NotificationCenter.Notification notification) {
        if (notification.getId() == NotificationCenter.NotificationID.MEMBER_REPORT || notification.getId() == NotificationCenter.NotificationID.REMOVE_BOOKMARK) {
            String memberKey = (String) notification.getInfo();
            for (int i = 0; i < members.size(); i++) {
                Member _member = members.get(i);
                if (_member != null && _member.mPkey.equalsIgnoreCase(memberKey)) {
                    members.remove(_member);
                    adapter2.notifyDataSetChanged();

                    if (members.size() > 0) {
                        mMenu.findItem(R.id.action_list_type).setVisible(true);
                    } else {
                        mMenu.findItem(R.id.action_list_type).setVisible(false);
                    }
                    break;
                }
            }
        }
    }
}
