/*
 * Shows a list of members in a RecyclerView that switches between a two-column grid (listType 1)
 * and a single-column list (listType 0). The "index" argument picks the mode: index 1 shows active
 * or hot members with a category popup, and any other index shows the browse record with paged
 * loading. Listing data comes from the shared DataLoader under mDataKey: willBeDisplayed either
 * requests it or shows what is cached, and the loader's finish callback leads to showMemberData,
 * which rebuilds the members list and the adapter. Like results from YesNoHelper and member-report
 * notifications then update single rows of that list.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtetia.premium.content.BadgeReloadHelper;
import com.galtetia.premium.content.DataLoader;
import com.galtetia.premium.content.DataObject;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.MemberHelper;
import com.galtetia.premium.content.MemberRequest;
import com.galtetia.premium.content.PicassoHelper;
import com.galtetia.premium.content.UserBCChat;
import com.galtetia.premium.content.UserBCChatRequest;
import com.galtetia.premium.content.YesNoHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.notification.NotificationCenter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Registers itself as a delegate on the member and chat requests in initDemoList, on YesNoHelper
 * in onCreateView, on DataLoader in willBeDisplayed, and as a NotificationCenter observer, so all
 * later updates arrive through the callback methods below.
 */
public class DemoFragment extends BaseFragment implements MemberRequest.Delegate, UserBCChatRequest.Delegate, YesNoHelper.YesNoHelperDelegate, DataLoader.DataLoaderDelegate, NotificationCenter.Notifiable{
    /**
     * Root view from onCreateView, which stays null until then; willBeDisplayed keeps retrying
     * until it is set, because every branch there touches views in it.
     */
    private View view;
    /**
     * Built once by showMemberData on its first run, then only notified; the menu toggle and
     * setListingType do nothing to it while it is null.
     */
    private DemoAdapter2 adapter2;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLinearLayoutManager;

    // request
    private MemberRequest mMemberRequest;                    /// 會員 request
    private UserBCChatRequest mUserBCChatRequest;            /// bc request

    // member list
    private RecyclerView recyclerView;
    /**
     * 1 means grid and 0 means linear, as applied by setListingType. The like callbacks only touch
     * rows in linear mode, because only there do they cast holders to ListViewHolder.
     */
    private int listType = 1;
    /**
     * Handed to the adapter's constructor and also read by the grid's span lookup. It is cleared
     * and refilled in place, never reassigned, and can hold a trailing null loading row and, for
     * index 4, extra Member rows whose pkey starts with "-".
     */
    private ArrayList<Member> members = new ArrayList();
    /**
     * Holds the loader's message only when the list came back empty; the empty view falls back to
     * a string resource when this is empty.
     */
    private String emptyMsg = "" ;
    /**
     * Copied from the data object in showMemberData; "2" and "3" pick the empty-view button, and
     * "4" to "6" add the extra browse-record rows for index 4.
     */
    private String browseRecordResultCode = "";
    /**
     * Kept as a string because it is both shown as text in the hidden-content row and parsed with
     * Integer.parseInt when the extra rows are built.
     */
    private String browseRecordTotalNum = "0";
    /**
     * The DataLoader entry for mDataKey; it is fetched again in willBeDisplayed and
     * showMemberData, and its mListingData is the source that members is copied from.
     */
    private DataObject mDataDict;
    /**
     * Changed by the category popup and by initDemoList; every DataLoader call here passes it, so
     * changing it switches which cached listing is read and requested.
     */
    private String mDataKey = "kType_MemberListing_ActiveMember";
    /**
     * Kept so setListingType can swap the toggle icon later; it stays null until the options menu
     * is created.
     */
    private Menu mMenu;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations made in onCreateView and willBeDisplayed so the shared helpers
        // stop calling into a fragment whose view is gone.
        YesNoHelper.getSharedHelper(getContext()).removeDelegate(this);
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    /**
     * The index stored here is read again wherever the mode matters: 1 selects the member listing
     * with its category menu and immediate load, and 4 adds the browse-record extras in
     * showMemberData.
     */
    public static DemoFragment newInstance(int index) {
        DemoFragment fragment = new DemoFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_demo_list, container, false);
        // Paired with the removal in onDestroyView; like results come back through the YesNoHelper
        // callbacks further down.
        YesNoHelper.getSharedHelper(getContext()).addDelegate(this);
        initDemoList(view);
        // Reported members are dropped from the list in onNotification.
        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.MEMBER_REPORT, this);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        mMenu = menu;
        inflater.inflate(R.menu.menu_member_list_toolbar, menu);
        // getResources needs an attached fragment, so the icon is only set while the fragment is
        // added.
        if (isAdded()) {
            Drawable drawable;
            // Uses the same drawable per type as setListingType: the comfy icon for linear and the
            // row icon for grid.
            if (listType == 0) {
                drawable = getResources().getDrawable(R.drawable.ic_view_comfy_white_24dp);
            } else {
                drawable = getResources().getDrawable(R.drawable.ic_view_row);
            }
            if (drawable != null) {
                // mutate gives this drawable its own state, so the white filter does not tint
                // other users of the same resource.
                drawable.mutate();
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                mMenu.findItem(R.id.action_list_type).setIcon(drawable);
            }
        }

        // Only the member listing (index 1) can switch between the active and hot listings.
        if (getArguments().getInt("index", 0) == 1) {
            menu.findItem(R.id.action_list_category).setVisible(true);
        }
        else {
            menu.findItem(R.id.action_list_category).setVisible(false);
        }

        menu.findItem(R.id.action_filter).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_filter:
                return true;
            case R.id.action_list_category:
                // The popup is anchored to the toolbar view of the category item, looked up in the
                // activity.
                PopupMenu popup = new PopupMenu(getActivity(), getActivity().findViewById(R.id.action_list_category));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_list_active_member:
                                // Only the key changes here; the willBeDisplayed call after the
                                // switch reloads or shows the listing stored under the new key.
                                mDataKey = "kType_MemberListing_ActiveMember";
                                break;
                            case R.id.action_list_hot_member:
                                mDataKey = "kType_MemberListing_Hotmember";
                                break;
                            default:
                                return false;
                        }
                        willBeDisplayed();
                        return true;
                    }
                });
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_member_list_category, popup.getMenu());
                int colorPrimary = ContextCompat.getColor(getContext(), R.color.colorAccent);
                int colorGrey = ContextCompat.getColor(getContext(), R.color.material_grey_50);

                // Drives the highlight below: the current listing's icon is tinted with the accent
                // color and the other is tinted grey, and the active item is also checked.
                boolean selectingActiveMember = (mDataKey.equalsIgnoreCase("kType_MemberListing_ActiveMember"));

                // Drawable.setTint is only available from API 21, so older devices use a color
                // filter on a mutated copy instead.
                if (Build.VERSION.SDK_INT >= 21) {

                    popup.getMenu().findItem(R.id.action_list_hot_member).getIcon().setTint(selectingActiveMember ? colorGrey : colorPrimary);
                    popup.getMenu().findItem(R.id.action_list_active_member).getIcon().setTint(selectingActiveMember ? colorPrimary : colorGrey);
                }
                else {

                    popup.getMenu().findItem(R.id.action_list_hot_member).getIcon().mutate().setColorFilter(selectingActiveMember ? colorGrey : colorPrimary, PorterDuff.Mode.SRC_IN);
                    popup.getMenu().findItem(R.id.action_list_active_member).getIcon().mutate().setColorFilter(selectingActiveMember ? colorPrimary : colorGrey, PorterDuff.Mode.SRC_IN);
                }

                popup.getMenu().findItem(R.id.action_list_active_member).setChecked(selectingActiveMember);

                // The menu is shown through MenuPopupHelper with forced icons, so the tinted icons
                // above are drawn next to the titles.
                MenuPopupHelper helper = new MenuPopupHelper(getContext(), (MenuBuilder) popup.getMenu(),getActivity().findViewById(R.id.action_list_category));
                helper.setForceShowIcon(true);
                helper.show();

                return true;
            case R.id.action_list_type:

                DemoActivity.showOrHideBottomNavigation(true);

                // Without data or an adapter there is nothing to relayout, so control falls to the
                // superclass handler.
                if (members == null || adapter2 == null) {
                    break;
                }

                // Toggles the type: 0 becomes 1, and any other value becomes 0.
                int nextListType = 0;

                if (listType == 0) {
                    nextListType = 1;
                }

                setListingType(nextListType);
                // showMemberData and onResume apply DataLoader.getListingType again, so the new
                // type is also handed to the loader here.
                DataLoader.SharedLoader(getContext()).updateListingType(nextListType);

                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Returns early when the type is unchanged, so the layout manager and adapter are reset only
     * on a real change; initDemoList relies on this guard.
     */
    public void setListingType(int type) {

        if (type == listType) {
            return;
        }

        Drawable drawable;

        // Stays null before the options menu exists, and then only the layout changes.
        MenuItem mi = null;
        if (mMenu != null) {
            mi = mMenu.findItem(R.id.action_list_type);
        }

        listType = type;

        if (type == 1) {

            setGirdLayout();

            if (mi != null) {
                // The grid shows the row icon, tinted white on a mutated copy as in
                // onCreateOptionsMenu.
                drawable = getResources().getDrawable(R.drawable.ic_view_row);
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                mi.setIcon(drawable);
            }
        } else {

            setNormalLayout();
            if (mi != null) {
                mi.setIcon(R.drawable.ic_view_comfy_white_24dp);
            }
        }

        // Setting the adapter again makes the list bind every row anew with the new listType.
        if (adapter2 != null) {
            adapter2.listType = listType;
            recyclerView.setAdapter(adapter2);
        }
    }

    private void initDemoList(View view) {

        // Must run first, because the setListingType call below attaches one of these managers.
        initLayoutManager();

        // The progress overlay stays up until showMemberData hides it.
        view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        recyclerView = view.findViewById(R.id.fragment_demo_recycler_view);
        recyclerView.setHasFixedSize(false);
        // With listType set to 1, this call passes the equality guard and sets the linear layout
        // manager, and on a re-created view it hands the kept adapter to the new list.
        listType = 1;
        setListingType(0);

        // request
        mMemberRequest = new MemberRequest(getContext());
        mMemberRequest.mDelegate = this;

        mUserBCChatRequest = new UserBCChatRequest(getContext());
        mUserBCChatRequest.mDelegate = this;

        // Index 1 picks its key from the VIP state of the current member; every other index uses
        // the browse-record key.
        if (getArguments().getInt("index", 0) == 1) {

            // 非 VIP 會員預設顯示熱門會員
            if (AppGlobal.mMember() == null || !MemberHelper.isVIP(AppGlobal.mMember().mVipExpireDate)) {
                mDataKey = "kType_MemberListing_Hotmember";
            }
            else {
                mDataKey = "kType_MemberListing_ActiveMember";
            }

            // Only this mode's listener is left without paging, and showMemberData never calls
            // setLoaded on it.
            mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
                @Override
                public void onLoadMore(int current_Page, String firstTime) {

                }

                @Override
                public void onPreloadLoadMore(int firstVisibleItem, int lastVisibleItem, int disappearFirstVisibleItem, int disappearLastVisibleItem) {

                    // Cancels pending preloads, then preloads photos for both index ranges it is
                    // given; indexes past the end of the list and null loading rows are skipped.
                    PicassoHelper.cancelPreloadImage(getContext());

                    if (members == null) return;

                    for (int j = firstVisibleItem; j <= lastVisibleItem; j++) {
                        if(j < members.size()) {
                            if (members.get(j) != null) {
                                String photoUrl = AppGlobal.getPhotoUrl(members.get(j).mPhoto);

                                if (getContext() != null) {
                                    PicassoHelper.preloadImage(getContext(), photoUrl);
                                }
                            }
                        }
                    }

                    for (int j = disappearFirstVisibleItem; j <= disappearLastVisibleItem; j++) {
                        if(j < members.size()) {
                            if(members.get(j) != null) {
                                String photoUrl = AppGlobal.getPhotoUrl(members.get(j).mPhoto);

                                if (getContext() != null) {
                                    PicassoHelper.preloadImage(getContext(), photoUrl);
                                }
                            }
                        }
                    }
                }
            };
        } else {

            mDataKey = "kType_MemberListing_BrowseRecord";

            mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
                @Override
                public void onLoadMore(final int current_Page, String firstTime) {

                    //if data is loading then do not request again
                    if(mDataDict.mIsRequesting) return;

                    // The null row is the loading footer: the grid span lookup gives it the full
                    // width, and dismissLoadMoreProgressBar removes it when it is still last.
                    members.add(null);
                    adapter2.notifyItemInserted(members.size() - 1);

                    // The next page arrives through didDataLoadFininsh, which rebuilds members
                    // from the loader's data.
                    DataLoader.SharedLoader(getContext()).requestMemberListingWithKey(mDataKey);
                }

                @Override
                public void onPreloadLoadMore(int firstVisibleItem, int lastVisibleItem, int disappearFirstVisibleItem, int disappearLastVisibleItem) {

                    PicassoHelper.cancelPreloadImage(getContext());

                    if (members == null) return;

                    for (int j = firstVisibleItem; j <= lastVisibleItem; j++) {
                        if(j < members.size()) {
                            if(members.get(j) != null) {
                                String photoUrl = AppGlobal.getPhotoUrl(members.get(j).mPhoto);

                                if (getContext() != null) {
                                    PicassoHelper.preloadImage(getContext(), photoUrl);
                                }
                            }
                        }
                    }

                    for (int j = disappearFirstVisibleItem; j <= disappearLastVisibleItem; j++) {
                        if(j < members.size()) {
                            if(members.get(j) != null) {
                                String photoUrl = AppGlobal.getPhotoUrl(members.get(j).mPhoto);

                                if (getContext() != null) {
                                    PicassoHelper.preloadImage(getContext(), photoUrl);
                                }
                            }
                        }
                    }
                }
            };
        }

        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        // Swipe (refresh)
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        // The spinner is stopped again at the end of showMemberData, or at once when the loader
        // refuses a refresh.
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Asks the loader to keep the current data before refresh clears it, as the call's
                // name states.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {

                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    refresh();
                }
                else {

                    swipeRefreshLayout.setRefreshing(false); // 取消下拉可重整動畫
                }

            }
        });

        // listType already equals the value passed here after the earlier setListingType(0), so
        // this call stops at the guard.
        DemoActivity.showOrHideBottomNavigation(true);
        setListingType(listType);

        // Only the member listing loads at once; other indexes wait for the host to call
        // willBeDisplayed.
        if (getArguments().getInt("index", 0) == 1) {
            willBeDisplayed();
        }
    }

    /**
     * Polls every 100 ms on a Handler until the view exists. Once it does, it registers with the
     * loader, drops expired data and picks one of three paths: wait if a request is already
     * running, request if nothing is loaded and the listing is not at its last page, or show what
     * is cached.
     */
    @Override
    public void willBeDisplayed() {

        super.willBeDisplayed();

        if (view == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    willBeDisplayed();
                }
            }, 100);
            return;
        }

        DataLoader.SharedLoader(getContext()).addDelegate(this);
        DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);

        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        if (mDataDict.mIsRequesting) {

            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        }
        else if (!mDataDict.mIsLoaded && !mDataDict.mIsLastPage) {

            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            DataLoader.SharedLoader(getContext()).requestMemberListingWithKey(mDataKey);
        }
        else {

            view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
            showMemberData();
        }
    }

    @Override
    public void willBeHidden() {

        super.willBeHidden();

        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    /**
     * Shared by the swipe gesture and didDataLoadRefresh; the result returns through
     * didDataLoadFininsh.
     */
    @Override
    public void refresh() {

        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestMemberListingWithKey(mDataKey);
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so the cast holds in both layouts.
     */
    @Override
    public void goToTop() {

        if(getArguments().getInt("index", 0) >= 0) {
            if (recyclerView != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        }
    }

    /**
     * Removes a trailing null loading row. After the removal the size equals the old last index,
     * so with 21 rows it removes index 20 and reports position 20.
     */
    private void dismissLoadMoreProgressBar()
    {
        if(members != null && adapter2 != null)
        {
            if(members.size() > 0) {
                //progress bar added at the ending of array
                if (members.get(members.size() - 1) == null) {
                    members.remove(members.size() - 1);
                    adapter2.notifyItemRemoved(members.size());
                }
            }
        }
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int loadPhotoCount) {
    }

    /**
     * Marks the badge for reload once the server has taken the read flags sent by
     * updateBrowseRecordUnreadFlag.
     */
    @Override
    public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String resultCode) {

        // 更新 unread num
        BadgeReloadHelper.SharedHelper(getContext()).setReloadNow();
    }

    @Override
    public void didMemberRequest_GetMemberListFinished(MemberRequest request, ArrayList<Member> memberList, String icon_scroll, String showIcon, boolean isOKFlag, String skip, String nextItemNo, String nextPageKey) {
    }

    /**
     * Shows the unread count on the bottom tab at position 4.
     */
    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int unreadCount) {

        // 更新 底部 tab bar 的 badge
        DemoActivity.setBottomNavigationUnreadNum(4, unreadCount);
    }

    @Override
    public void didMemberRequest_UpdateListingTypeFinished(MemberRequest request) {
    }

    /**
     * Sends the pkeys of unread rows in one request, built as a bracketed list with single quotes;
     * with unread members A and B it sends [{'pkey':'A'},{'pkey':'B'}].
     */
    public void updateBrowseRecordUnreadFlag() {

        if (members == null || members.size() <= 0) {

            return;
        }

        String pkeyObjectsString = "";

        for(Member member :members) {

            if (!member.mIsUnreadRecord || member.mIsUnreadRecordSent) {

                continue;
            }

            if (pkeyObjectsString.length() > 0) {
                pkeyObjectsString += ",";
            }

            // Set before sending, so later showMemberData calls on the same Member objects do not
            // send it again.
            member.mIsUnreadRecordSent = true;
            pkeyObjectsString += "{" + "'pkey'" + ":" + "'" + member.mPkey + "'" + "}";
        }

        if (pkeyObjectsString.length() > 0) {

            pkeyObjectsString = "[" + pkeyObjectsString + "]";
            mMemberRequest.updateBrowseRecordReadFlag(pkeyObjectsString);
        }
    }

    @Override
    public void didMemberRequest_ShowDailyPromoteFinished(JSONObject showPromoObject) {
    }

    /**
     * A forced re-login or request code 8 ends silently; any other error is turned into a message
     * by AppGlobal and shown in a confirm-only alert.
     */
    @Override
    public void didMemberRequest_Error(MemberRequest request, int requestCode, String msg, ETConnection.ConnectionErrorType connectionErrorType, int errorCode) {

        // code 8 : execute error
        if (GeneralHelper.isForceReLogin(getContext(), connectionErrorType) || requestCode == 8) {

            return;
        }

        String errorMsg = AppGlobal.showErrorMeesageWithType(getContext(), msg, connectionErrorType, this, request, requestCode, errorCode);
        AppGlobal.showAlertConfirmOnly(getContext(), errorMsg, null);
    }

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat userBCChat) {
    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat userBCChat) {
    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String resultCode) {
    }

    /**
     * Only acts when isContinue is set, and then opens the chat screen with the chat settings.
     */
    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat userBCChat, boolean isAlreadyChat, boolean isContinue) {

        if (isContinue) {

            // 跳到聊天頁
            Intent intent = new Intent(getContext(), UserBCChatActivity.class);
            // Both flags are sent as strings, so notShowSelectMessage arrives as "true" or
            // "false".
            intent.putExtra("comeFrom", String.valueOf(0));
            intent.putExtra("notShowSelectMessage", String.valueOf(isAlreadyChat));

            // A null field or the literal string "null" is sent as an empty string, while
            // approvalStatus below falls back to the literal "null".
            String customMessage = (userBCChat != null && userBCChat.mCustomMessage != null && !userBCChat.mCustomMessage.equals("null")) ? userBCChat.mCustomMessage : "";
            intent.putExtra("customMessage", customMessage);

            String templateKey = (userBCChat != null && userBCChat.mTemplateKey != null && !userBCChat.mTemplateKey.equals("null")) ? userBCChat.mTemplateKey : "";
            intent.putExtra("templateKey", templateKey);

            String approvalStatus = (userBCChat != null && userBCChat.mApprovalStatus != null) ? userBCChat.mApprovalStatus : "null";
            intent.putExtra("approvalStatus", approvalStatus);

            boolean isAutoSelectFirstMessage = (userBCChat != null) ? userBCChat.mAutoSelectFirstMsg : false;
            intent.putExtra("autoSelectFirstMsg", isAutoSelectFirstMessage);

            startActivity(intent);
        }
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int requestCode, String msg, ETConnection.ConnectionErrorType connectionErrorType, int errorCode) {

        // 如果不是被強制登出，才需要顯示錯誤訊息
        if (GeneralHelper.isForceReLogin(getContext(), connectionErrorType)) {

            return;
        }

        String errorMsg = AppGlobal.showErrorMeesageWithType(getContext(), msg, connectionErrorType, this, request, requestCode, errorCode);
        AppGlobal.showAlertConfirmOnly(getContext(), errorMsg, null);
    }

    /**
     * Applies the stored listing type again when returning to this screen, because it may have
     * been changed elsewhere through DataLoader.
     */
    @Override
    public void onResume() {
        super.onResume();

        DemoActivity.showOrHideBottomNavigation(true);

        int showStyle = DataLoader.getListingType(mDataDict);
        setListingType(showStyle);
    }

    @Override
    public void YesNoHelperAddYesNo(String pkey) {

        // do nothing
    }

    /**
     * Works only in linear mode and only while the row is on screen. On success it styles the like
     * button with the toggle_off color and a 3 dp stroke, then rebinds the row; otherwise it marks
     * the member as liked.
     */
    @Override
    public void YesNoHelperAddYesNoFinished(Boolean isNoError, String pkey) {

        if (listType == 1) {
            return;
        }

        int rPosition = getPositionWithPkey(pkey);
        RecyclerView.ViewHolder viewHolder = getViewHolderWithPosition(rPosition);

        if (viewHolder == null) return;

        DemoAdapter2.ListViewHolder listViewHolder = (DemoAdapter2.ListViewHolder)viewHolder;
        ImageButton imgButtonLike = listViewHolder.mImageButtonLike;
        if (isNoError)
        {
            imgButtonLike.setColorFilter(ContextCompat.getColor(getContext(), R.color.toggle_off));
            // The cast requires the like button's background to be a GradientDrawable.
            GradientDrawable bgShape = (GradientDrawable) imgButtonLike.getBackground();
            bgShape.setStroke(GeneralHelper.convertDp2Px(getContext(),3.0), ContextCompat.getColor(getContext(), R.color.toggle_off));
            imgButtonLike.setEnabled(true);

            adapter2.notifyItemChanged(rPosition);
        }
        else {
            adapter2.mDataset.get(rPosition).mIsLiked = true;
        }
    }

    /**
     * Puts the like button back to the like_on tint with a 1 dp white stroke and enables it again;
     * like the success path, it skips grid mode and rows that are off screen.
     */
    @Override
    public void YesNoHelperAddYesNoFail(String pkey) {

        if (listType == 1) {
            return;
        }

        int rPosition = getPositionWithPkey(pkey);
        RecyclerView.ViewHolder viewHolder = getViewHolderWithPosition(rPosition);

        if (viewHolder == null) return;

        DemoAdapter2.ListViewHolder listViewHolder = (DemoAdapter2.ListViewHolder)viewHolder;
        ImageButton imgButtonLike = listViewHolder.mImageButtonLike;

        imgButtonLike.setColorFilter(ContextCompat.getColor(getContext(), R.color.like_on));
        GradientDrawable bgShape = (GradientDrawable) imgButtonLike.getBackground();
        bgShape.setStroke(GeneralHelper.convertDp2Px(getContext(),1.0), ContextCompat.getColor(getContext(), R.color.white_color));
        imgButtonLike.setEnabled(true);
    }

    /**
     * Returns the index of the first non-null member whose pkey matches, ignoring case, or -1 when
     * none does.
     */
    public int getPositionWithPkey(String pkey) {
        int position = -1;
        if (members != null)
        {
            for (Member member : members)
            {
                if (member != null && member.mPkey.equalsIgnoreCase(pkey)) {
                    position = members.indexOf(member);
                    break;
                }
            }
        }

        return position;
    }

    /**
     * Returns null for -1 and also when the row is not laid out, so callers must check for null.
     */
    public RecyclerView.ViewHolder getViewHolderWithPosition(int position) {

        if (position == -1) return null;

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);

        return viewHolder;
    }

    @Override
    public void didDataLoadFail(String key) {


    }

    /**
     * Rebuilds on any of the three listing keys, not only the current one. It then preloads photos
     * from position 13 up to 13 plus preloadImageSize; the second range of 0 to 0 also preloads
     * the first row's photo.
     */
    @Override
    public void didDataLoadFininsh(String key) {

        if(key.equalsIgnoreCase("kType_MemberListing_ActiveMember") || key.equalsIgnoreCase("kType_MemberListing_Hotmember") || key.equalsIgnoreCase("kType_MemberListing_BrowseRecord")) {

            showMemberData();

            if (mRecyclerViewScrollListener != null) {
                int cacheEnd = 13 + RecyclerViewScrollListener.preloadImageSize;
                mRecyclerViewScrollListener.onPreloadLoadMore(13, cacheEnd, 0, 0);
            }

        }
    }

    /**
     * Runs only for the key on screen: it shows the loading text and overlay on the UI thread,
     * then reloads through refresh.
     */
    @Override
    public void didDataLoadRefresh(String key) {

        if (!isAdded()) {
            return;
        }

        if (key.equalsIgnoreCase(mDataKey)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((TextView)view.findViewById(R.id.tvLoadingMsg)).setText(getResources().getString(R.string.receiving_chat));
                    view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                }
            });

            refresh();
        }
    }

    /**
     * Copies the loader's entry into members, applies its listing type and paging state, and adds
     * the browse-record extras for index 4. It then creates the adapter on the first run, or only
     * notifies it on later runs.
     */
    public void showMemberData() {

        // Retries every 100 ms until the fragment is attached, because the body below needs
        // resources and arguments. A fragment that no activity holds any more stops retrying.
        if (!isAdded()) {
            // A fragment that no activity holds any more stops retrying.
            if (getActivity() == null) return;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMemberData();
                }
            }, 100);
            return;
        }

        // Fetched again because the key may have changed through the category popup since the last
        // fetch.
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);

        int showStyle = DataLoader.getListingType(mDataDict);
        setListingType(showStyle);

        // Passes the paging state to the scroll listener so it knows where paging starts and when
        // to stop asking for more.
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;

        // Refills the same list object the adapter was built with, so any load-more null row added
        // earlier is dropped here.
        members.clear();
        members.addAll(mDataDict.mListingData);

        // On the first page the list jumps back to the top, which covers a refresh or a key
        // switch.
        if(mDataDict.mCurrentPage == 1) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }

        browseRecordResultCode = mDataDict.mBrowseRecordResultCode;
        browseRecordTotalNum = mDataDict.mTotal;
        if ((members == null || members.size() == 0) && mDataDict.mMessage != null && !mDataDict.mMessage.isEmpty()) {
            emptyMsg = mDataDict.mMessage;
        } else {
            emptyMsg = "";
        }

        dismissLoadMoreProgressBar();

        // browse record
        if (getArguments().getInt("index", 0) == 4) {

            // Must run before the extra rows are added, because they are new Member objects.
            updateBrowseRecordUnreadFlag();
        }

        // browseRecordTotalNum 如果大於 6，則顯示更多
        if ((getArguments().getInt("index", 0) == 4) && (browseRecordResultCode.equals("4") ||
                                                            browseRecordResultCode.equals("5") ||
                                                            browseRecordResultCode.equals("6"))) {

            // browseRecordTotalNum must parse as an int here. With total "10" the loop runs for 4,
            // 5 and 6, giving rows 1 and 2 with the "m" photo when the current member's gender is
            // female (else "f"), and a More image for 6 because 6 < 10. With "5" it adds rows 1
            // and 2 only, and with "3" it adds none.
            for (int i = 4; i <= (Integer.parseInt(browseRecordTotalNum) > 6 ? 6 : Integer.parseInt(browseRecordTotalNum)); i++) {

                Member tempMemberData = new Member();

                // 最後一筆顯示更多
                if (i == 6 && i < Integer.parseInt(browseRecordTotalNum)) {

                    // Uses the "_en" image only for the en_us locale.
                    String moreLangString = LocalizationHelper.CurrentAppLocale.toString().toLowerCase().equals("en_us") ? "_en" : "";
                    tempMemberData.mPhoto = "/images/browseRecord/More" + moreLangString + ".jpg";
                } else {

                    tempMemberData.mPhoto = "/images/browseRecord/" + (((AppGlobal.mMember().mGender != null) && (AppGlobal.mMember().mGender.trim().toLowerCase().equals("female"))) ? "m" : "f") + String.valueOf(i - 3) + ".jpg";
                }
                // The "-" prefix marks these rows for the click handler, which scrolls to the end
                // for them instead of opening a profile.
                tempMemberData.mPkey = "-" + String.valueOf(i);
                members.add(tempMemberData);
            }

            // The "-999" row gets the full grid width from the span lookup in initLayoutManager.
            Member tempMemberData = new Member();
            tempMemberData.mPkey = "-" + String.valueOf(999);
            members.add(tempMemberData);
        }

        if (adapter2 == null) {
            adapter2 = new DemoAdapter2(getContext(), members);
            adapter2.listType = listType;

            adapter2.setOnItemClickListener(new DemoAdapter2.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // A pkey starting with "-" marks an extra browse-record row, so tapping it
                    // scrolls to the last row instead of opening a profile.
                    if (adapter2.mDataset.get(position).mPkey.startsWith("-")) {
                        recyclerView.smoothScrollToPosition(adapter2.mDataset.size() - 1);
                    }
                    else {
                        // Shares the tapped Member with the profile screen and also sends its keys
                        // and position as extras.
                        MemberProfileActivity.setTempMemberData(adapter2.mDataset.get(position));
                        Intent intent = new Intent(view.getContext(), MemberProfileActivity.class);
                        intent.putExtra("userKey", adapter2.mDataset.get(position).mPkey);
                        intent.putExtra("randomKey", adapter2.mDataset.get(position).mRandomKey);
                        intent.putExtra("position", position);
                        view.getContext().startActivity(intent);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });

            adapter2.setDelegateListener(new DemoAdapter2.Delegate() {
                // Uses the loader's message when there is one. A button is shown only for browse
                // records (index 4) with result code "2" (upload a photo) or "3" (update your own
                // profile).
                @Override
                public void setEmptyViewContent(View emptyView, View btnEmptyViewAction) {

                    Button button = (Button)btnEmptyViewAction;

                    if (TextUtils.isEmpty(emptyMsg)) {
                        emptyMsg = getContext().getResources().getString(R.string.browse_record_empty_msg);
                    }

                    ((TextView)emptyView).setText(emptyMsg);
                    if ((getArguments().getInt("index", 0) == 4) && (browseRecordResultCode.equals("2") || browseRecordResultCode.equals("3"))) {

                        if (browseRecordResultCode.equals("2")) {
                            button.setText(getResources().getString(R.string.upload_photo));
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(v.getContext(), UploadPhotoActivity.class);
                                    v.getContext().startActivity(intent);
                                }
                            });
                        }
                        else if (browseRecordResultCode.equals("3")) {
                            button.setText(getResources().getString(R.string.update_profile));
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MemberProfileActivity.setTempMemberData(AppGlobal.mMember());
                                    Intent intent = new Intent(v.getContext(), MemberProfileActivity.class);
                                    intent.putExtra("userKey", AppGlobal.mMember().mPkey);
                                    intent.putExtra("randomKey", AppGlobal.mMember().mRandomKey);
                                    v.getContext().startActivity(intent);
                                }
                            });
                        }

                        button.setVisibility(View.VISIBLE);
                    }
                    else {
                        button.setVisibility(View.GONE);
                    }
                }

                // The span styles cover only the count's characters: with total "12" the first two
                // characters are shown at 1.5 times the size in the accent color.
                @Override
                public void setHideViewContent(DemoAdapter2.HideViewHolder hideViewHolder) {

                    String tempStr = browseRecordTotalNum + getResources().getString(R.string.browse_record_saw_num_msg);
                    SpannableString spanText = new SpannableString(tempStr);
                    spanText.setSpan(new RelativeSizeSpan(1.5f), 0, browseRecordTotalNum.length(), 0); // set size
                    spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorAccent)), 0, browseRecordTotalNum.length(), 0);// set color

                    hideViewHolder.mTVBrowseRocordNum.setText(spanText);

                    String memberNameList = "";
                    // Reads names from the first three rows, so the dataset must hold at least
                    // three entries when this row is bound.
                    for (int i=0 ; i<3 ; i++) {

                        memberNameList += (adapter2.mDataset.get(i).mName + ", ");
                    }

                    // 如果是英文版型，需要依照英文格式做修正
                    if (LocalizationHelper.CurrentAppLocale.toString().toLowerCase().equals("en_us") && memberNameList.endsWith(", ")) {
                        // Drops the trailing comma: "A, B, C, " trims to "A, B, C," of length 8,
                        // and taking 7 characters gives "A, B, C". Other locales keep the trailing
                        // separator.
                        memberNameList = memberNameList.substring(0, memberNameList.trim().length() - 1);
                    }

                    hideViewHolder.mTVBrowseRocordName.setText(getResources().getString(R.string.browse_record_hide_content, memberNameList));

                    hideViewHolder.mBtnAction.setText(getResources().getString(R.string.become_vip_member));
                    hideViewHolder.mBtnAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), PaymentPlanActivity.class);
                            v.getContext().startActivity(intent);
                        }
                    });
                }

                // The like result comes back through the YesNoHelper callbacks above.
                @Override
                public void onImageButtonLikeClick(View v, int position) {

                    YesNoHelper.getSharedHelper(getContext()).addYesNo(adapter2.mDataset.get(position), true, false);
                }
            });

            recyclerView.setAdapter(adapter2);

            // In grid mode every row is rebound once more right after the adapter is attached.
            if (listType == 1) {

                adapter2.notifyItemRangeChanged(0 , members.size());
            }
        }
        else {

            adapter2.notifyDataSetChanged();
        }

        // Only the browse-record listener pages, so only it is told that loading has finished.
        if (getArguments().getInt("index", 0) != 1) {
            if (mRecyclerViewScrollListener != null) {
                mRecyclerViewScrollListener.setLoaded();
            }
        }

        swipeRefreshLayout.setRefreshing(false); // 取消下拉可重整動畫
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    /**
     * Creates the grid once, with two columns and a span lookup. Empty lists, positions past the
     * end, null loading rows and the "-999" row take the full width, and other rows take one
     * column. A new linear manager is made on every call.
     */
    public void initLayoutManager() {
        if (mGridLayoutManager == null) {
            mGridLayoutManager = new GridLayoutManager(getActivity(),2);
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if(members == null || members.size() == 0) return mGridLayoutManager.getSpanCount();
                    if((position >= members.size()) && (members.size() != 0)) {
                        return mGridLayoutManager.getSpanCount();
                    }
                    else if(members.get(position) != null && !members.get(position).mPkey.equals("-999")) {
                        return 1;
                    }
                    return mGridLayoutManager.getSpanCount();
                }
            });
        }

        mLinearLayoutManager = new LinearLayoutManager(getActivity());

    }

    /**
     * Together with setNormalLayout, this is only called by setListingType, which also swaps the
     * toolbar icon.
     */
    public void setGirdLayout() {
        recyclerView.setLayoutManager(mGridLayoutManager);
    }

    public void setNormalLayout() {
        recyclerView.setLayoutManager(mLinearLayoutManager);
    }

    /**
     * The notification's info is a pkey, and the first matching row is removed.
     */
    @Override
    public void onNotification(NotificationCenter.Notification notification) {

        if (notification.getId() == NotificationCenter.NotificationID.MEMBER_REPORT) {
            String pkey = (String) notification.getInfo();
            for (int i=0; i < members.size(); i++) {
                Member member = members.get(i);
                if (member != null && member.mPkey.equalsIgnoreCase(pkey)) {
                    members.remove(member);
                    // Removed from the loader's list as well, because showMemberData refills
                    // members from it. Both lists share order, since members is copied from it and
                    // extra rows are only appended after.
                    mDataDict.mListingData.remove(i);
                    adapter2.notifyDataSetChanged();
                    showMemberData();
                    break;
                }
            }
        }
    }
}
