/*
 * Shows one paged list of conversations and keeps it current. ChatRequest answers through the
 * delegate callbacks, which fill mDataset, the list the adapter draws. mRequestingPage lets only
 * one list request run at a time and tells each answer whether to replace the list or append to
 * it. The first page is reloaded on creation, on each showing, on a swipe, on a chat push, on a
 * changed preference and after a first message. Results from the conversation screen go out
 * through OnUpdateMemberListSetListener and come back through UpdateChatMember.
 */
package com.galtetia.premium;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtetia.premium.content.Chat;
import com.galtetia.premium.content.ChatRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.fcm.MyFcmListenerService;
import com.galtetia.premium.framework.notification.NotificationCenter;

import java.util.ArrayList;

/**
 * One list of conversations in the chat tab: "3" the members one has exchanged messages with,
 * "4" the matched members. A row opens the conversation; the result of that screen updates the
 * row (through ChatSelectFragment, in both lists). A long press deletes the conversation. A
 * reported member's row leaves both lists at once.
 */
public class ChatFragment extends BaseFragment implements ChatRequest.Delegate, NotificationCenter.Notifiable {
    /**
     * onActivityResult forwards only results that carry this request code.
     */
    public static final int kRequestCode_chatDetail = 1001;

    private View view;
    /**
     * Kept when the arguments hold no "type"; it picks the rows the server sends and how the
     * adapter shows them.
     */
    private String mType = ChatRequest.ChatListingType_SendReceived;

    /**
     * The adapter gets this same list, so every change is followed by a notify call. A null
     * element at the end is the load-more footer, so searches skip nulls.
     */
    private ArrayList<Member> mDataset = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    private ChatMemberAdapter mChatMemberAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ChatRequest mChatRequest;

    /**
     * Page being requested: 0 none, 1 the first page (replaces the list), more a following page.
     */
    private int mRequestingPage = 0;
    /**
     * Set when a first-page load is asked for while one is running. reloadIfAsked consumes it
     * after that request succeeds or fails.
     */
    private boolean mReloadWhenAnswered = false;
    /**
     * Lets onCreateView register the push listener when willBeDisplayed ran before the view
     * existed.
     */
    private boolean mIsDisplayed = false;

    /**
     * Key and position of the row last tapped, recorded at tap time and handed on when the
     * conversation screen returns.
     */
    private String mSelectedMemberKey = "";
    private int mSelectedPosition = -1;
    /**
     * The member whose deletion is pending. It is cleared by the finish callback or by an error on
     * that request.
     */
    private Member mRemovingMember;

    private OnUpdateMemberListSetListener mOnUpdateMemberListSetListener;
    private GCMListener gcmListener;

    /**
     * Implemented by whoever hosts the lists. It receives the raw activity result plus the member
     * key and the position recorded at tap time.
     */
    public interface OnUpdateMemberListSetListener {
        void onUpdateMemberListSet(int requestCode, int resultCode, Intent data, String memberNo, int position);
    }

    /**
     * The type goes into the arguments so onCreate can read it again when the fragment is
     * recreated.
     */
    public static ChatFragment newInstance(String type) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnUpdateMemberListSetListener(OnUpdateMemberListSetListener listener) {
        mOnUpdateMemberListSetListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("type")) {
            mType = getArguments().getString("type");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        initMemberList(view);
        // MEMBER_REPORT notifications arrive in onNotification, which removes the reported
        // member's rows.
        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.MEMBER_REPORT, this);

        // The first page is asked for as soon as the list exists; later showings reload it.
        view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        loadFirstPage();
        // willBeDisplayed before the view existed set mIsDisplayed but skipped registration, so
        // registration happens here.
        if (mIsDisplayed) {
            registerGCMListener();
        }
        return view;
    }

    private void initMemberList(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_demo_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // A fresh ChatRequest is made each time the view is created; its answers come back to this
        // fragment's delegate methods.
        mChatRequest = new ChatRequest(getContext());
        mChatRequest.mDelegate = this;

        mChatMemberAdapter = new ChatMemberAdapter(getContext(), mDataset, mType);
        mChatMemberAdapter.setDelegateListener(new ChatMemberAdapter.Delegate() {
            @Override
            public void onItemClick(View ivAvatar, int position) {
                // Rejects stale positions and the null footer row.
                if (position < 0 || position >= mDataset.size() || mDataset.get(position) == null) {
                    return;
                }
                Member member = mDataset.get(position);
                // Remembered for onActivityResult, which falls back to this key when the result
                // carries none.
                mSelectedMemberKey = member.mPkey;
                mSelectedPosition = position;

                Intent intent = new Intent(getActivity(), ChatDetailActivity.class);
                intent.putExtra("memberKey", member.mPkey);
                intent.putExtra("memberPhoto", member.mPhoto);
                intent.putExtra("memberName", member.mName);
                intent.putExtra("memberAge", member.mAge);
                intent.putExtra("randomKey", member.mRandomKey);
                startActivityForResult(intent, kRequestCode_chatDetail);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (position < 0 || position >= mDataset.size() || mDataset.get(position) == null) {
                    return;
                }
                // Final so the dialog's click listener can capture the member as it was at the
                // long press.
                final Member member = mDataset.get(position);
                new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog).setTitle(getResources().getString(R.string.remove_all_msg_title))
                        .setMessage(getResources().getString(R.string.remove_all_msg_content))
                        .setPositiveButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Recorded before the request so the finish callback can find the
                                // row again by key.
                                mRemovingMember = member;
                                mChatRequest.removeConversation(member.mPkey);
                            }
                        }).setNegativeButton(getResources().getString(R.string.Cancel), null).show();
            }

            @Override
            public void setEmptyViewContent(View view) {
                ((TextView) view).setText(mType.equals(ChatRequest.ChatListingType_Matched) ? R.string.chat_list_matched_empty : R.string.chat_list_empty);
            }
        });
        recyclerView.setAdapter(mChatMemberAdapter);

        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int page, String firstShowTime) {
                // Any request in flight, whether a first page (1) or a later page, blocks another
                // load-more.
                if (mRequestingPage != 0) {
                    return;
                }
                // Recorded so the answer appends to the list instead of replacing it.
                mRequestingPage = page;
                // A null row is the load-more footer.
                mDataset.add(null);
                mChatMemberAdapter.notifyItemInserted(mDataset.size() - 1);
                // A missing firstShowTime is sent as "", like the first page.
                mChatRequest.getChatList(mType, firstShowTime == null ? "" : firstShowTime, String.valueOf(page));
            }

            @Override
            public void onPreloadLoadMore(int cacheStartPos, int cacheEndPos, int cacheStartPos1, int cacheEndPos1) {
            }
        };
        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.sl);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * Asks for page 1 with empty firstShowTime and page. The answer replaces the whole list.
     */
    private void loadFirstPage() {
        // Nothing exists to load into before initMemberList has run.
        if (mChatRequest == null) {
            return;
        }
        // A first-page request in flight may have been answered before what asks for this one
        // (a new message, a changed preference): the list is read again once it has answered.
        if (mRequestingPage == 1) {
            mReloadWhenAnswered = true;
            return;
        }
        // Dropped because the first page replaces the list anyway.
        dismissLoadMoreProgressBar();
        mRequestingPage = 1;
        // The scroll listener's state is reset before asking; firstShowTime is set again when the
        // answer arrives.
        mRecyclerViewScrollListener.setReset();
        mChatRequest.getChatList(mType, "", "");
    }

    @Override
    public void willBeDisplayed() {
        super.willBeDisplayed();
        mIsDisplayed = true;
        // Before onCreateView there is nothing to reload; the list loads when it is created.
        if (view != null) {
            registerGCMListener();
            loadFirstPage();
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        mIsDisplayed = false;
        // No push reloads while the list is hidden.
        removeGCMListener();
    }

    @Override
    public void refresh() {
        // Does nothing before onCreateView or after onDestroyView, when view is null.
        if (view != null) {
            loadFirstPage();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeGCMListener();
        // With view null, refresh and willBeDisplayed do nothing until the view is created again.
        view = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatRequest != null) {
            // Answers that arrive after destruction then no longer reach this fragment's
            // callbacks.
            mChatRequest.mDelegate = null;
        }
    }

    public void registerGCMListener() {
        // One instance is reused so removeListener is handed the same object that was added.
        if (gcmListener == null) {
            gcmListener = new GCMListener();
        }
        MyFcmListenerService.addListener(gcmListener);
    }

    public void removeGCMListener() {
        if (gcmListener != null) {
            MyFcmListenerService.removeListener(gcmListener);
        }
    }

    class GCMListener implements MyFcmListenerService.PlayServiceGCMReceiverListener {
        @Override
        public void didPlayServiceReceiverReceiveMessage(Bundle bundle) {
            // A chat push reloads the list on the main thread.
            if (bundle != null && bundle.containsKey("isChatNotification") && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == kRequestCode_chatDetail && mOnUpdateMemberListSetListener != null) {
            // Uses the key remembered at the tap when the result has no data, as after a back
            // press.
            String memberKey = mSelectedMemberKey;
            if (data != null && data.hasExtra("memberKey")) {
                memberKey = data.getStringExtra("memberKey");
            }
            // The position is passed on as recorded, even if the list was reloaded meanwhile.
            mOnUpdateMemberListSetListener.onUpdateMemberListSet(requestCode, resultCode, data, memberKey, mSelectedPosition);
        }
    }

    /**
     * The conversation with receiverNo was left: its messages are read now and a new match is no
     * longer new, and the result tells its latest message or that it was deleted. Called on both
     * lists of the chat tab.
     */
    public void UpdateChatMember(int requestCode, int resultCode, Intent data, String receiverNo, int newMsgNum) {
        // Linear search by key, skipping the footer. The position stays -1 when this list lacks
        // the member.
        int position = -1;
        for (int i = 0; i < mDataset.size(); i++) {
            if (mDataset.get(i) != null && receiverNo.equals(mDataset.get(i).mPkey)) {
                position = i;
                break;
            }
        }

        if (position > -1) {
            // The new-match flag is cleared whatever the result, even a cancelled one.
            mDataset.get(position).mIsbothLikeUnread = false;
        }
        // An action is read only from RESULT_OK with data; otherwise it is "", and only the unread
        // count is cleared.
        String action = (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("action")) ? data.getStringExtra("action") : "";

        if (action.equals("RemoveConversation")) {
            if (position > -1) {
                removeRow(position);
            }
            return;
        }

        if (position > -1) {
            Member member = mDataset.get(position);
            // Opening the conversation read its messages, whatever the action.
            member.unreadEmailNum = 0;
            if (action.equals("UpdateMemberListLatestMsg")) {
                // Missing extras become "" so the row never shows null.
                member.latestMessage = data.getStringExtra("latestMessage") == null ? "" : data.getStringExtra("latestMessage");
                member.msgDateTimeText = data.getStringExtra("msgDateTimeText") == null ? "" : data.getStringExtra("msgDateTimeText");
                member.messageType = Chat.ChatMessageType_Text;
            }
            if (mChatMemberAdapter != null) {
                mChatMemberAdapter.notifyItemChanged(position);
            }
        } else if (action.equals("UpdateMemberListLatestMsg") && data.getBooleanExtra("isSentMsg", false)) {
            // A first message to a member not in this list yet: the list is reloaded to show them.
            refresh();
        }
    }

    /**
     * In the matched list the row stays but is emptied; in any other list it is removed.
     */
    private void removeRow(int position) {
        // In the matched list the member stays, without a message.
        if (mType.equals(ChatRequest.ChatListingType_Matched)) {
            mDataset.get(position).latestMessage = "";
            mDataset.get(position).messageType = Chat.ChatMessageType_Text;
            mDataset.get(position).unreadEmailNum = 0;
            if (mChatMemberAdapter != null) {
                mChatMemberAdapter.notifyItemChanged(position);
            }
            return;
        }
        mDataset.remove(position);
        if (mChatMemberAdapter != null) {
            mChatMemberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNotification(NotificationCenter.Notification notification) {
        if (notification.getId() == NotificationCenter.NotificationID.MEMBER_REPORT) {
            // The notification's info is the reported member's key.
            String pkey = (String) notification.getInfo();
            // Walks backwards so a removal doesn't shift the indexes still to be checked. Every
            // matching row goes, with the key compared ignoring case.
            for (int i = mDataset.size() - 1; i >= 0; i--) {
                if (mDataset.get(i) != null && pkey.equalsIgnoreCase(mDataset.get(i).mPkey)) {
                    mDataset.remove(i);
                }
            }
            if (mChatMemberAdapter != null) {
                mChatMemberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The footer can only be the last element, so only that element is checked.
     */
    private void dismissLoadMoreProgressBar() {
        if (mDataset.size() > 0 && mDataset.get(mDataset.size() - 1) == null) {
            mDataset.remove(mDataset.size() - 1);
            if (mChatMemberAdapter != null) {
                mChatMemberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ends any list request. After this, load-more and loadFirstPage can ask again.
     */
    private void finishLoading() {
        mRequestingPage = 0;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (view != null) {
            view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ChatRequest.Delegate
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void didChatRequest_GetMemberListFinished(ChatRequest chatRequest, ArrayList<Member> memberList, String firstShowTime, boolean isLastPage, boolean showReceiveChineseMessageBox, String message) {
        // Read before finishLoading resets it. Page 0 or 1 replaces the list; page 2 or more is
        // appended, e.g. ten more rows after the first twenty.
        int page = mRequestingPage;
        finishLoading();

        dismissLoadMoreProgressBar();
        if (page <= 1) {
            mDataset.clear();
            // A replaced list starts again at the top.
            layoutManager.scrollToPosition(0);
        }
        mDataset.addAll(memberList);
        mChatMemberAdapter.notifyDataSetChanged();

        if (page <= 1) {
            // Only the first page sets firstShowTime; later page requests send it back unchanged.
            mRecyclerViewScrollListener.firstShowTime = firstShowTime;
        }
        mRecyclerViewScrollListener.isLastPage = isLastPage;
        mRecyclerViewScrollListener.setLoaded();

        // The flag is a static in GeneralHelper, so both lists share it. It is set before showing,
        // so at most one of the two lists shows the dialog.
        if (showReceiveChineseMessageBox && !GeneralHelper.isReceiveChineseMsgPopUpShown && getContext() != null) {
            GeneralHelper.isReceiveChineseMsgPopUpShown = true;
            GeneralHelper.showReceiveChineseMsgDialog(getContext(), this);
        }
        // A reload asked for during this request runs now that the request has finished.
        reloadIfAsked();
    }

    /**
     * The flag is cleared first; loadFirstPage then sees mRequestingPage at 0 and sends the
     * request instead of setting the flag again.
     */
    private void reloadIfAsked() {
        if (mReloadWhenAnswered) {
            mReloadWhenAnswered = false;
            loadFirstPage();
        }
    }

    @Override
    public void didChatRequest_RemoveConversationFinished(String message) {
        // Null when no deletion is pending or its request failed.
        if (mRemovingMember != null) {
            // Found again by key, as a reload may have replaced the row since.
            for (int i = 0; i < mDataset.size(); i++) {
                if (mDataset.get(i) != null && mRemovingMember.mPkey.equals(mDataset.get(i).mPkey)) {
                    removeRow(i);
                    break;
                }
            }
            mRemovingMember = null;
        }
    }

    @Override
    public void didChatRequest_UpdateChineseReceivePreference(boolean option) {
        // The answer changes which messages the server gives, so both lists of the tab are read
        // again (the question is asked by whichever list loads first).
        if (getFragmentManager() == null) {
            refresh();
            return;
        }
        // The loop reaches this fragment as well, so it also reloads itself.
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof ChatFragment) {
                ((ChatFragment) fragment).refresh();
            }
        }
    }

    @Override
    public void didChatRequest_Error(ChatRequest chatRequest, ETConnection connection, int connectionType, String error, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        // A failed list request gets the same cleanup as a finished one, without changing the
        // data.
        if (connectionType == ChatRequest.ChatRequestType_GetMemberList) {
            finishLoading();
            dismissLoadMoreProgressBar();
            if (mRecyclerViewScrollListener != null) {
                // The same page may be asked for again.
                mRecyclerViewScrollListener.setLoaded(false);
            }
            reloadIfAsked();
        }
        // The pending deletion is forgotten and the row stays.
        if (connectionType == ChatRequest.ChatRequestType_RemoveConversation) {
            mRemovingMember = null;
        }
        // No alert when detached, or when isForceReLogin returns true for this error.
        if (getContext() == null || GeneralHelper.isForceReLogin(getContext(), errorType)) {
            return;
        }
        // The text shown is the string returned by showErrorMeesageWithType, not the raw error.
        error = AppGlobal.showErrorMeesageWithType(getContext(), error, errorType, this, chatRequest, connectionType, connectionResponseCode);
        AppGlobal.showAlertConfirmOnly(getContext(), error, null);
    }

    /**
     * This list sends only getChatList and removeConversation; the remaining callbacks do nothing
     * here.
     */
    @Override
    public void didChatRequest_GetDetailConversationFinished(ArrayList<Chat> chatList, boolean isLastPage, String tips, boolean canUseBlock, boolean isBlocked, boolean showReceiveChineseMessageBox, boolean showVIPAlert) {
    }

    @Override
    public void didChatRequest_AddMsgFinished(boolean showVIPAlert, boolean cannotSentExcessMax, String pkey) {
    }

    @Override
    public void didChatRequest_UnreadCountFinished(int totalUnreadCount) {
    }

    @Override
    public void didChatRequest_GetPreviousConversationFinished(ArrayList<Chat> chatList, boolean isLastPage) {
    }
}
