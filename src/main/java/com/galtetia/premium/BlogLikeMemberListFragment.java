/*
 * Shows the members who liked one blog post, identified by a "blogPkey" extra on the host
 * activity's intent, in a pull-to-refresh RecyclerView. BlogLikeRequest loads page 1 and calls
 * back into didBlogLikeRequest_GetMemberListFinished, which appends to the shared members list and
 * creates or refreshes the adapter. Tapping a row's like button records the row and its view, then
 * asks the shared YesNoHelper to add the like. YesNoRequest, UserBCChatRequest and YesNoHelper
 * callbacks then restyle the button, mark the member liked, or open the chat, greeting or profile
 * screens. The fragment registers with YesNoHelper in onCreateView and unregisters in
 * onDestroyView.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtetia.premium.content.BlogLikeRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.UserBCChat;
import com.galtetia.premium.content.UserBCChatRequest;
import com.galtetia.premium.content.YesNoHelper;
import com.galtetia.premium.content.YesNoRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import java.util.ArrayList;

/**
 * 貼文喜歡列表
 */

public class BlogLikeMemberListFragment extends BaseFragment
        implements BlogLikeRequest.Delegate,
        YesNoRequest.Delegate,
        UserBCChatRequest.Delegate,
        YesNoHelper.YesNoHelperDelegate {
    /**
     * Created in initBlogLikeMemberList with this fragment as its delegate, so both list results
     * and errors come back to the didBlogLikeRequest_ callbacks below.
     */
    private BlogLikeRequest mBlogLikeRequest;
    private View view;
    /**
     * The adapter is built on this very list, so later addAll calls show up after
     * notifyDataSetChanged; getPositionWithPkey also searches it to map a member key to a row.
     */
    private ArrayList<Member> members = new ArrayList<>();
    // 控件
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private DemoAdapter2 adapter2;
    /**
     * Set only by refreshContent; it tells the list callback to clear and scroll to top first, and
     * it is reset after a list result or an error.
     */
    private boolean isRefreshing = false; // 是否正在下拉重新整理
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays 0 in this class; it is copied to the adapter, and both YesNoHelper callbacks return
     * early only when it is 1.
     */
    private int listType = 0;
    /**
     * Set together with imageButtonLikeView when a like button is tapped; -1 and null mean no tap
     * is pending, and the YesNoRequest callbacks act only when both are set.
     */
    private int imageButtonLikePos = -1;
    private View imageButtonLikeView = null;
    /**
     * Raised just before getUnreadCount in the code 7 branch, so only that unread result opens the
     * recommend popup; it is lowered once the popup is shown.
     */
    private boolean showChatRecommendPopup = false;
    private YesNoRequest mYesNoRequest;
    private UserBCChatRequest mUserBCChatRequest;
    /**
     * Stays empty when the host intent carries no "blogPkey" extra, and that empty key is then
     * sent with every list request.
     */
    private String blogPkey = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Options menu participation is turned on, though onCreateOptionsMenu below adds no items
        // of its own.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addDelegate in onCreateView so the shared helper stops calling back into a
        // fragment whose views are gone.
        YesNoHelper.getSharedHelper(getContext()).removeDelegate(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the bottom navigation reappears after returning from the
        // profile, chat or greeting screens.
        DemoActivity.showOrHideBottomNavigation(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_demo_list, container, false);
        // Registered before the first list request is sent, so YesNoHelper results for taps on
        // this list reach the fragment.
        YesNoHelper.getSharedHelper(getContext()).addDelegate(this);
        initBlogLikeMemberList(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Only the superclass menu handling runs; no menu items are inflated here.
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * 初始化
     */
    private void initBlogLikeMemberList(View view) {
        // The spinner stays visible until the first list result or a list error hides it.
        final LinearLayout progress_layout = view.findViewById(R.id.progress_layout);
        progress_layout.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_demo_recycler_view);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The post key comes from the activity's intent rather than from fragment arguments, so
        // the hosting activity must be started with it.
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("blogPkey")) {
            blogPkey = intent.getStringExtra("blogPkey");
        }

        mBlogLikeRequest = new BlogLikeRequest(getContext());
        mBlogLikeRequest.mDelegate = this;

        mYesNoRequest = new YesNoRequest(getContext());
        mYesNoRequest.mDelegate = this;

        mUserBCChatRequest = new UserBCChatRequest(getContext());
        mUserBCChatRequest.mDelegate = this;

        // 取得會員列表資料
        adapter2 = null;
        // The adapter is reset and the list emptied so the first result builds a new adapter over
        // an empty list, even when the view is being recreated.
        members.clear();
        // The initial load asks for page 1, the same request a pull-to-refresh sends; no other
        // page is requested in this class.
        mBlogLikeRequest.getMemberList(1, blogPkey);

        // 下拉重新整理
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white); // 重新整理背景
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light
        );
        // The swipe gesture only triggers refreshContent; the spinner is stopped later by the list
        // or error callback.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
    }
    private void refreshContent() {
        // 進行下拉重新載入
        isRefreshing = true;
        // Because isRefreshing is set first, the result handler clears the old rows instead of
        // appending page 1 a second time.
        mBlogLikeRequest.getMemberList(1, blogPkey);
    }

    // YesNoRequestDelegate: 取未讀
    public void didYesNoRequest_UnreadCountFinished(int unread_old_today, int unread_old_yesterday, int unread_old_day3, int unread_nonold_count) {
        if (showChatRecommendPopup) {
            // The popup count adds the today and day-3 unread values, for example 2 + 1 gives 3;
            // the yesterday and non-old counts are not used.
            showChatRecommendPopup = false;
            // 正妹自己的讚 (喜歡你) code = 7
            GeneralHelper.showChatRecommendPopUp(getContext(), null, unread_old_today+unread_old_day3);
        }
    }

    // YesNoRequestDelegate: 喜歡 or 被喜歡
    public void didYesNoRequest_ClickYesNoFinished(boolean success, int code) {
        // Clearing both fields at the end means a second callback for the same tap does nothing.
        if (imageButtonLikePos > -1 && imageButtonLikeView != null) {
            if (success) {
                ((ImageButton)imageButtonLikeView).setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_off));
                ((GradientDrawable) ((ImageButton)imageButtonLikeView).getBackground()).setStroke(GeneralHelper.convertDp2Px(getContext(), 3), ContextCompat.getColor(getContext(), R.color.toggle_off));
                ((ImageButton)imageButtonLikeView).setEnabled(true);

                // The chat screen gets the liked member's key, photo, name, age and random key,
                // read from the adapter row saved when the button was tapped.
                Intent intent = new Intent(getContext(), ChatDetailActivity.class);
                intent.putExtra("fromYesNo", true);
                intent.putExtra("memberKey", adapter2.mDataset.get(imageButtonLikePos).mPkey);
                intent.putExtra("memberPhoto", adapter2.mDataset.get(imageButtonLikePos).mPhoto);
                intent.putExtra("memberName", adapter2.mDataset.get(imageButtonLikePos).mName);
                intent.putExtra("memberAge", adapter2.mDataset.get(imageButtonLikePos).mAge);
                intent.putExtra("randomKey", adapter2.mDataset.get(imageButtonLikePos).mRandomKey);
                startActivity(intent);
            } else {
                // 被喜歡 (對方喜歌你) or 加喜歡成功
                adapter2.mDataset.get(imageButtonLikePos).mIsLiked = true;
                // The failure branch also marks the member as liked in the data, then code 6 and
                // code 7 lead to different follow-up requests.
                if (code == 6) {
                    // 正妹自己按的喜歡 (點對方喜歡) code=6
                    String comeFrom = String.valueOf(0); // 1.由inbox來 (回覆)  0.由點喜歡來
                    // The result arrives in didUserBCChatRequest_FillContentPopUpFinished, which
                    // may open the greeting screen.
                    mUserBCChatRequest.fillContentPopUp(comeFrom);

                } else if (code == 7) {
                    // 被喜歡 (對方喜歌你) code=7
                    showChatRecommendPopup = true;
                    // The result arrives in didYesNoRequest_UnreadCountFinished, which shows the
                    // popup because the flag was just raised.
                    mYesNoRequest.getUnreadCount();
                }
            }
            // The pending tap is cleared in both branches so a later callback cannot act on a
            // stale row.
            imageButtonLikeView = null;
            imageButtonLikePos = -1;
        }
    }
    public void didYesNoRequest_Error(final YesNoRequest request, int errorCode, String message, int error_write, int requestType, ETConnection.ConnectionErrorType errCTyp, int requestId) {
        // On error the pending button gets the same toggle_off colour, 3 dp stroke and enabled
        // state as on success, then the pending tap is cleared.
        if (imageButtonLikePos > -1 && imageButtonLikeView != null) {
            ((ImageButton)imageButtonLikeView).setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_off));
            ((GradientDrawable) ((ImageButton)imageButtonLikeView).getBackground()).setStroke(GeneralHelper.convertDp2Px(getContext(), 3), ContextCompat.getColor(getContext(), R.color.toggle_off));
            ((ImageButton)imageButtonLikeView).setEnabled(true);
            imageButtonLikeView = null;
            imageButtonLikePos = -1;
        }

        // When a forced re-login applies, no alert or reminder is shown here.
        if (!GeneralHelper.isForceReLogin(getContext(), errCTyp)) {
            // This one error code and request type pair shows the upload-photo reminder; every
            // other error becomes a generic confirm-only alert.
            if (errorCode == 2 && requestType == 3) {
                // Upload Photo reminder
                GeneralHelper.showUploadPhotoReminderPopUp(getContext(), null);
            } else {
                // The text comes from the request's message, the connection error type and the
                // error code; the request and request id are passed along with it.
                String m = AppGlobal.showErrorMeesageWithType(getContext(), message, errCTyp, this, request, errorCode, requestId);
                AppGlobal.showAlertConfirmOnly(getContext(), m, null);
            }
        }
    }

    // UserBCChatRequestDelegate: 填完打招呼彈跳資料
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat usrbc, boolean vip_auto_message, boolean open_chat) {
        // 取得彈跳訊息後 開啟打招呼頁面
        if (open_chat) {
            // Nothing opens when open_chat is false, even if usrbc carries content.
            Intent intent = new Intent(getContext(), UserBCChatActivity.class);
            intent.putExtra("comeFrom", String.valueOf(0));  // 由點喜歌來
            // The flag is passed as the text "true" or "false" rather than as a boolean extra.
            intent.putExtra("notShowSelectMessage", String.valueOf(vip_auto_message));
            String custom_message = "";
            // A null usrbc, a null field or the literal text "null" all give an empty custom
            // message; for example, a value of "null" is sent as "".
            if (usrbc != null && usrbc.mCustomMessage != null && !usrbc.mCustomMessage.equals("null")) {
                custom_message = usrbc.mCustomMessage;
            }
            intent.putExtra("customMessage", custom_message);
            String template_key = "";
            if (usrbc != null && usrbc.mTemplateKey != null && !usrbc.mTemplateKey.equals("null")) {
                template_key = usrbc.mTemplateKey;
            }
            intent.putExtra("templateKey", template_key);
            // Unlike the message and template, this extra defaults to the text "null" and passes a
            // stored "null" through unchanged.
            String approval_status = "null";
            if (usrbc != null && usrbc.mApprovalStatus != null) {
                approval_status = usrbc.mApprovalStatus;
            }
            intent.putExtra("approvalStatus", approval_status);
            // Without usrbc the greeting screen is told not to pick the first template.
            boolean auto_select_first_message = false;
            if (usrbc != null) {
                auto_select_first_message = usrbc.mAutoSelectFirstMsg;  // 自動選取第一個模版
            }
            intent.putExtra("autoSelectFirstMsg", auto_select_first_message);
            startActivity(intent);
        }
    }
    public void didUserBCChatRequest_Error(final UserBCChatRequest request, int errorCode, String message, ETConnection.ConnectionErrorType errCTyp, int requestId) {
        // Like the other error handlers, this skips the alert when a forced re-login applies.
        if (!GeneralHelper.isForceReLogin(getContext(), errCTyp)) {
            String m = AppGlobal.showErrorMeesageWithType(getContext(), message, errCTyp, this, request, errorCode, requestId);
            AppGlobal.showAlertConfirmOnly(getContext(), m, null);
        }
    }

    // 取得會員列表
    @Override
    public void didBlogLikeRequest_GetMemberListFinished(ArrayList<Member> members) {
        // A refresh empties the shared list and jumps to the top; an ordinary load appends to
        // whatever rows are already there.
        if (isRefreshing) {
            // 進行下拉重新載入
            this.members.clear(); // 清空list
            // scroll to top
            LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
            layout.scrollToPositionWithOffset(0, 0);
        }

        // The parameter shadows the field, so this.members is the list the adapter holds.
        this.members.addAll(members);

        if (adapter2 == null) {
            // Only the first result builds the adapter; it gets the shared list and the current
            // listType.
            adapter2 = new DemoAdapter2(getContext(), this.members);
            adapter2.listType = listType;
            adapter2.setOnItemClickListener(new DemoAdapter2.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The full member object is staged on MemberProfileActivity before launch, and
                    // the key, random key and row position go in the intent.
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
                public void setEmptyViewContent(View view, View imgView) {
                    ((TextView)view).setText(getResources().getString(R.string.empty_msg));
                }
                @Override
                public void onImageButtonLikeClick(View imgView, int position) {
                    // The tapped view and row are kept for the YesNoRequest callbacks, which
                    // restyle this view and read this row.
                    imageButtonLikeView = imgView;
                    imageButtonLikePos = position;
                    // The like is sent through the shared helper, whose results come back through
                    // the YesNoHelper callbacks further down.
                    YesNoHelper.getSharedHelper(getContext()).addYesNo(adapter2.mDataset.get(position), true, false);
                }
                // Hidden rows get no extra content from this list.
                public void setHideViewContent(DemoAdapter2.HideViewHolder holder) { }
            });
            recyclerView.setAdapter(adapter2);
        }
        else {
            // Later results reuse the adapter; since it holds the shared list, a full data-set
            // refresh is enough.
            adapter2.notifyDataSetChanged();
        }

        // 下拉重新載入
        if (isRefreshing) {
            // The spinner is stopped only after the new rows have been handed to the adapter.
            isRefreshing = false;
            swipeRefreshLayout.setRefreshing(false);
        }

        // Hidden after every successful result, not just the first.
        LinearLayout progress_layout = view.findViewById(R.id.progress_layout);
        progress_layout.setVisibility(View.GONE);
    }
    @Override
    public void didBlogLikeRequest_AddFinished(String memberPkey) {
    }
    @Override
    public void didBlogLikeRequest_Error(final BlogLikeRequest request, ETUrlConnection urlConnection, int errorCode, String errorMessage, int error_write, int error_code, ETConnection.ConnectionErrorType errCTyp, int requestId) {
        // The spinners are stopped before the forced re-login check, so they never stay visible
        // after an error.
        LinearLayout progress_layout = view.findViewById(R.id.progress_layout);
        progress_layout.setVisibility(View.GONE);
        if (isRefreshing) {
            isRefreshing = false;
            swipeRefreshLayout.setRefreshing(false);
        }

        if (!GeneralHelper.isForceReLogin(getContext(), errCTyp)) {
            String m = AppGlobal.showErrorMeesageWithType(getContext(), errorMessage, errCTyp, this, request, errorCode, requestId);
            AppGlobal.showAlertConfirmOnly(getContext(), m, null);
        }
    }

    /*
    YesNoHelperDelegate
     */
    public void YesNoHelperAddYesNoFinished(Boolean success, String memberKey) {
        // This check returns early only when listType is 1, which this class never sets.
        if (listType == 1) {
            return;
        }
        // The row is found by member key rather than by the stored tap position, so it still works
        // when the list has changed since the tap.
        int positionWithPkey = getPositionWithPkey(memberKey);
        DemoAdapter2.ListViewHolder holder = (DemoAdapter2.ListViewHolder) getViewHolderWithPosition(positionWithPkey);
        // The holder is null when the key is not in the list (position -1) or when the row is not
        // currently laid out, and then nothing changes.
        if (holder == null) {
            return;
        }
        ImageView imgView = holder.mImageButtonLike;
        // Success restyles the visible button; failure only marks the member as liked in the data,
        // without redrawing the row.
        if (success) {
            imgView.setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_off));
            ((GradientDrawable) imgView.getBackground()).setStroke(GeneralHelper.convertDp2Px(getContext(), 3), ContextCompat.getColor(getContext(), R.color.toggle_off));
            imgView.setEnabled(true);
        } else {
            adapter2.mDataset.get(positionWithPkey).mIsLiked = true;
        }
    }
    public void YesNoHelperAddYesNo(String memberKey) {
    }
    public void YesNoHelperAddYesNoFail(String memberKey) {
        if (listType == 1) {
            return;
        }
        // The same key lookup as above is used, and a missing or off-screen row is skipped.
        int positionWithPkey = getPositionWithPkey(memberKey);
        DemoAdapter2.ListViewHolder holder = (DemoAdapter2.ListViewHolder) getViewHolderWithPosition(positionWithPkey);
        if (holder == null) {
            return;
        }
        ImageButton imgView = holder.mImageButtonLike;
        // On failure the button is restored to the toggle_off colour, a 3 dp stroke and enabled,
        // while the member's liked flag is left as it was.
        imgView.setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_off));
        ((GradientDrawable) imgView.getBackground()).setStroke(GeneralHelper.convertDp2Px(getContext(), 3), ContextCompat.getColor(getContext(), R.color.toggle_off));
        imgView.setEnabled(true);

    }
    /**
     * Searches the shared list linearly and compares keys without regard to case; for keys "Ab"
     * and "ab" the first such member's index is returned, and -1 means no match.
     */
    public int getPositionWithPkey(String memberKey) {
        int position = -1;
        if (members == null) {
            return position;
        }
        for (Member data: members) {
            if (data.mPkey.equalsIgnoreCase(memberKey)) {
                return members.indexOf(data);
            }
        }
        return position;
    }
    /**
     * Position -1 gives null straight away; any other position returns the RecyclerView's bound
     * holder, or null if that row is not on screen.
     */
    public RecyclerView.ViewHolder getViewHolderWithPosition(int position) {
        if (position == -1) {
            return null;
        }
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        return viewHolder;
    }

    /**
     * These callbacks are required by the delegate interfaces but do nothing here, because this
     * fragment never makes those requests.
     */
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat userBCChat) {}
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat userBCChat) {}
    // 更新設定
    public void didUserBCChatRequest_UpdateDetailFinished(String message) {}
    // 喜歡權限
    public void didYesNoRequest_CheckYesNoRight(int legacy_detail, int my_vip_plan_level, String message) {}
    // 取Yes Or No列表
    public void didYesNoRequest_GetListFinished(YesNoRequest request, ArrayList<Member> list) {}
    /**
     * Only the single-click like result above is handled; the list variant is ignored.
     */
    public void didYesNoRequest_ClickYesNoListFinished(boolean success, int code) {}
}
