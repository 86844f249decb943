/*
 * Shows a pull-to-refresh, paged list of blog posts taken from a shared DataLoader cache entry.
 * The entry's key, mDataKey, is chosen from the host activity's intent extras: the user's own
 * posts, one other member's posts, or all members. When the fragment is displayed, willBeDisplayed
 * registers it with the loader and either waits, requests the first page or shows what is cached.
 * Loader callbacks then copy the cached listing into mDataset through showMemberData. Row actions
 * (like, report, remove) start requests whose replies come back to the delegate methods, with
 * blogPos naming the row in between. NotificationCenter broadcasts keep this list and the cached
 * listing in step across screens.
 */
package com.galtetia.premium;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.BadgeReloadHelper;
import com.galtetia.premium.content.Blog;
import com.galtetia.premium.content.BlogLikeRequest;
import com.galtetia.premium.content.BlogRequest;
import com.galtetia.premium.content.DataLoader;
import com.galtetia.premium.content.DataObject;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.NoticeRequest;
import com.galtetia.premium.content.PicassoHelper;
import com.galtetia.premium.content.ReportUserRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.notification.NotificationCenter;

import java.util.ArrayList;

/**
 * Each of the five request objects built in initBlogList gets this instance as its delegate, so
 * every reply, and the DataLoader, badge and notification callbacks, arrives as a method call on
 * this fragment.
 */
public class BlogFragment extends BaseFragment implements BlogRequest.Delegate, BlogLikeRequest.Delegate, ReportUserRequest.Delegate, AccountRequest.Delegate, NoticeRequest.UnreadCountDelegate, DataLoader.DataLoaderDelegate, BadgeReloadHelper.BadgeReloadHelperDelegate, NotificationCenter.Notifiable {

    /**
     * Root view inflated in onCreateView; willBeDisplayed treats null as "not created yet" and
     * retries later.
     */
    private View view;
    /**
     * Rows bound by the adapter, which is built with this list; a null element at the end stands
     * for the load-more progress row.
     */
    private ArrayList<Blog> mDataset = new ArrayList<Blog>();

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    private BlogRequest mBlogRequest;
    private AccountRequest mAccountRequest;
    private NoticeRequest mNoticeRequest;
    /**
     * Cache entry for mDataKey, holding the listing, paging flags and request state; fetched again
     * in willBeDisplayed and showMemberData.
     */
    private DataObject mDataDict;
    /**
     * Comes from the intent extra at first; reportBlog later overwrites it with the author's key
     * of the reported post, and onActivityResult reads it from there.
     */
    private String mMemberKey = null;
    private String mRandomKey = null;
    private String mtype = null;
    /**
     * Index of the row whose like, remove or report request is pending; -1 means none, and each
     * reply or error handler sets it back to -1.
     */
    private int blogPos = -1;
    private ReportUserRequest mReportUserRequest;
    /**
     * Taken from a returned result; when it is non-empty after the more_blog activity,
     * removeAfterReport is called.
     */
    private String mReportMemberKey;
    private BlogLikeRequest mBlogLikeRequest;

    private RelativeLayout notifyCountLayout;
    /**
     * E-mail confirmation popup; non-null while it is showing, which stops a second like error
     * from opening another one.
     */
    private PopupWindow pw;
    /**
     * Address sent with the resend request; it is written into the member profile only when the
     * reply carries a token, and reset to "" afterwards.
     */
    private String newEmail = "";
    private AlertDialog.Builder dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bell menu opens BlogActivity, so the menu is turned on only when this fragment is
        // hosted by some other activity.
        setHasOptionsMenu(!BlogActivity.class.isInstance(getActivity()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The index stored here is what goToTop reads back from the arguments.
     */
    public static BlogFragment newInstance(int index) {
        BlogFragment fragment = new BlogFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(
                R.layout.fragment_demo_list, container, false);
        initBlogList(view);
        // These broadcasts are handled in onNotification. This fragment posts BLOG_REMOVED and
        // BLOG_LIKE_ADDED too, so its own list is also updated through that path.
        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.MEMBER_REPORT, this);
        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.BLOG_LIKE_ADDED, this);
        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.BLOG_REMOVED, this);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_blog_toolbar, menu);
        MenuItem item = menu.findItem(R.id.action_notification);
        MenuItemCompat.setActionView(item, R.layout.menu_item_bell_badge);
        // Kept so updateMenuItemBadge can reach the badge text; until this runs, badge updates do
        // nothing.
        notifyCountLayout = (RelativeLayout) MenuItemCompat.getActionView(item);

        // Opens BlogActivity with the current member's own keys; initBlogList there matches
        // mMemberKey to the member's pkey and picks the own-listing key.
        notifyCountLayout.findViewById(R.id.notifcation_badge_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), BlogActivity.class);
                i.putExtra("memberKey", AppGlobal.mMember().mPkey);
                i.putExtra("randomKey", AppGlobal.mMember().mRandomKey);
                getActivity().startActivity(i);
            }
        });
        // Shows the cached unread count right away, since updates that arrived before the menu
        // existed had no layout to write to.
        didBadgeReloaded(2);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            // Consumed without action; taps are handled by the click listener on the action view
            // set above.
            case R.id.action_notification:
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void initBlogList(View view) {
        // The spinner stays visible until showMemberData hides it.
        view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        recyclerView = view.findViewById(R.id.fragment_demo_recycler_view);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        mBlogRequest = new BlogRequest(getContext());
        mBlogRequest.mDelegate = this;

        mReportUserRequest = new ReportUserRequest(getContext());
        mReportUserRequest.mDelegate = this;

        mBlogLikeRequest = new BlogLikeRequest(getContext());
        mBlogLikeRequest.mDelegate = this;

        mAccountRequest = new AccountRequest(getContext());
        mAccountRequest.mDelegate = this;

        mNoticeRequest = new NoticeRequest(getContext());
        mNoticeRequest.mUnreadDelegate = this;

        // Keys are read from the host activity's intent, not from the fragment arguments.
        Intent intent = getActivity().getIntent();

        if (intent.hasExtra("memberKey") && intent.getStringExtra("memberKey") != null) {
            mMemberKey = intent.getStringExtra("memberKey");
        }

        if (intent.hasExtra("randomKey") && intent.getStringExtra("randomKey") != null) {
            mRandomKey = intent.getStringExtra("randomKey");
        }

        if (intent.hasExtra("mtype") && intent.getStringExtra("mtype") != null) {
            mtype = intent.getStringExtra("mtype");
        }

        // Key choice, e.g. memberKey equal to the member's own pkey gives
        // "kType_BlogListing_MySelf"; another member's keys give a key built from randomKey;
        // without both keys the all-member default is kept.
        if (mRandomKey != null && mMemberKey != null) {
            if (mMemberKey.equalsIgnoreCase(AppGlobal.mMember().mPkey)) {
                mDataKey = "kType_BlogListing_MySelf";
            } else {
                mDataKey = DataLoader.getBlogMemberListingKeyWithMemberPkey(mRandomKey);
            }

        } else {
            mDataKey = "kType_BlogListing_AllMember";
        }

        // Nothing is done while the cache entry already has a request in flight. Otherwise a null
        // placeholder row is appended so the adapter can show progress, and the next page is
        // requested for the same key. showMemberData later clears the list and rebuilds it from
        // the cache, which drops the placeholder.
        mRecyclerViewScrollListener = new RecyclerViewScrollListener(getContext()) {
            @Override
            public void onLoadMore(int current_page, String lastValue) {
                if (mDataDict.mIsRequesting) {
                    return;
                }
                mDataset.add(null);
                mBlogAdapter.notifyItemInserted(mDataset.size() - 1);
                DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
            }

            @Override
            public void onPreloadLoadMore(int firstStart, int firstEnd, int lastStart, int lastEnd) {

                // Earlier preloads are cancelled first; then photo URLs are preloaded for both
                // inclusive index ranges, skipping indexes past the end and null placeholder rows.
                PicassoHelper.cancelPreloadImage(getContext());

                if (mDataset == null) {
                    return;
                }

                //Prefetch currentPage data
                for (int i = firstStart; i <= firstEnd; i++) {
                    if (i < mDataset.size() && mDataset.get(i) != null) {
                        String thumbUrl = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                        // The fragment may be detached by the time the listener fires, and then
                        // there is no context for the preload.
                        if (getContext() != null) {
                            PicassoHelper.preloadImage(getContext(), thumbUrl);
                        }

                    }
                }

                for (int i = lastStart; i <= lastEnd; i++) {

                    if (i < mDataset.size() && mDataset.get(i) != null) {
                        String thumbUrl = AppGlobal.getPhotoUrl(mDataset.get(i).mPhoto);
                        if (getContext() != null) {
                            PicassoHelper.preloadImage(getContext(), thumbUrl);
                        }
                    }
                }

            }
        };

        recyclerView.addOnScrollListener(mRecyclerViewScrollListener);

        swipeRefreshLayout = view.findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the loader allows a refresh, the old data is kept for use on error and the
                // listing is reloaded; otherwise the spinner is stopped at once so it does not
                // keep turning.
                if (DataLoader.SharedLoader(getContext()).canRefresh(mDataKey)) {
                    DataLoader.SharedLoader(getContext()).keepOldDataForErrorUse(mDataKey);
                    BlogFragment.this.refresh();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Can be called before onCreateView has run; it then re-posts itself every 100 ms until the
     * view exists.
     */
    @Override
    public void willBeDisplayed() {
        super.willBeDisplayed();
        if (view == null) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BlogFragment.this.willBeDisplayed();
                }
            }, 100);
            return;
        }

        // Registration happens here and is undone in willBeHidden, so only a displayed fragment
        // gets loader and badge callbacks.
        BadgeReloadHelper.SharedHelper(getContext()).addDelegate(this);
        DataLoader.SharedLoader(getContext()).addDelegate(this);
        DataLoader.SharedLoader(getContext()).checkAndClearExpriedData(mDataKey);
        // mIsUsing marks the entry as used by a visible screen.
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mDataDict.mIsUsing = true;

        // Three cases. A request in flight only shows the spinner and waits for
        // didDataLoadFininsh. No data and not at the last page shows the spinner and starts a
        // request. Anything else shows the cached data at once.
        if (mDataDict.mIsRequesting) {

            view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        } else {
            if (!mDataDict.mIsLoaded && !mDataDict.mIsLastPage) {
                view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
            } else {
                view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
                showMemberData();
            }

        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        // Both delegates are registered again the next time willBeDisplayed runs.
        BadgeReloadHelper.SharedHelper(getContext()).removeDelegate(this);
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the loader delegate is removed here; the NotificationCenter observers added in
        // onCreateView are not touched.
        DataLoader.SharedLoader(getContext()).removeDelegate(this);
    }

    @Override
    public void refresh() {
        // Clears the cached entry for this key, then requests the listing again; the result comes
        // back through didDataLoadFininsh, and showMemberData scrolls to the top when the entry
        // reports page 1.
        DataLoader.SharedLoader(getContext()).clearDataWithKey(mDataKey);
        DataLoader.SharedLoader(getContext()).requestBlogMemberListingWithKey(mDataKey);
    }

    @Override
    public void goToTop() {
        // The index comes from the bundle filled in newInstance, with 0 when it is absent.
        int index = getArguments().getInt("index", 0);
        if (index >= 0) {
            if (recyclerView != null) {
                LinearLayoutManager lm = ((LinearLayoutManager) recyclerView.getLayoutManager());
                lm.scrollToPositionWithOffset(0, 0);
            }
        }
    }

    /**
     * Sets the flag first so that the reload started by refresh posts BLOG_ADDED in
     * didDataLoadFininsh.
     */
    public void addBlogFinish(String msg) {
        isAddedBlog = true;
        refresh();
    }

    public void removeAfterReport() {

    }

    /**
     * remove progress bar
     */
    private void dismissLoadMoreProgressBar() {

        if (mDataset != null && mBlogAdapter != null) {
            // Only a trailing null placeholder is removed. Example: 11 rows with null at index 10
            // leaves size 10, and notifyItemRemoved(10) names the old last index.
            if (mDataset.size() > 0 && mDataset.get(mDataset.size() - 1) == null) {
                mDataset.remove(mDataset.size() - 1);
                mBlogAdapter.notifyItemRemoved(mDataset.size());
            }
        }
    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String msg) {
        // Removes the same index from both the shown list and the cached listing, since
        // showMemberData copies one into the other in order. The broadcast that follows tells
        // other screens; this fragment's own handler no longer finds the post.
        if (blogPos > -1) {
            Blog removed = mDataset.remove(blogPos);
            mDataDict.mListingData.remove(blogPos);
            NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.BLOG_REMOVED, removed.mPkey);
            mBlogAdapter.notifyDataSetChanged();
            blogPos = -1;
        }
    }

    @Override
    public void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> arrayList, String nextPageKey, boolean lastPage) {

    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog blog) {

    }

    @Override
    public void didBlogRequest_Error(BlogRequest request, int requestType, String msg, int newPage, int totalPage, ETConnection.ConnectionErrorType errorType, int subErrorType) {

        // request type 4: remove blog
        if (requestType == 4 && blogPos > -1) {
            // Clears the pending row so a later like or remove does not act on a stale index.
            blogPos = -1;
        }

        // The alert is skipped when isForceReLogin returns true for this error type.
        if (!GeneralHelper.isForceReLogin(getContext(), errorType)) {
            AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), msg, errorType, this, request, requestType, subErrorType), null);
        }

    }

    @Override
    public void didBlogRequest_AddBlogFinished(String msg) {

    }

    @Override
    public void didReportUserRequest_AddFinished(String msg) {
        final int version = Build.VERSION.SDK_INT;
        // A blank or null server message is replaced with the local success text.
        if (msg == null || msg.trim().isEmpty()) {
            msg = getResources().getString(R.string.report_user_success_msg);
        }

        dialog = new AlertDialog.Builder(view.getContext(), R.style.Theme_AppCompat_Light_Dialog);

        dialog.setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.Confirm), null);

        // Closing the dialog posts FINISH_ACTIVITY for observers of that broadcast.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.FINISH_ACTIVITY, null);
            }
        });
        dialog.show();
        blogPos = -1;

    }

    @Override
    public void didReportUserRequest_RemoveFinished(String msg) {

    }

    @Override
    public void didReportUserRequest_Error(ReportUserRequest request, int requestType, String msg, ETConnection.ConnectionErrorType errorType, int subErrorType) {
        // Uses the root view's context for the check and the alert.
        if (!GeneralHelper.isForceReLogin(view.getContext(), errorType)) {
            AppGlobal.showAlertConfirmOnly(view.getContext(), AppGlobal.showErrorMeesageWithType(view.getContext(), msg, errorType, this, request, requestType, subErrorType), null);
        }
    }

    @Override
    public void didNoticeRequest_UnreadCountFinished(int count) {
        // The count from the notice request goes straight into the toolbar badge.
        updateMenuItemBadge(count);
    }

    @Override
    public void didNoticeRequest_Error(NoticeRequest request, int requestType, String msg, ETConnection.ConnectionErrorType errorType, int subErrorType) {
    }

    @Override
    public void didReceiveNewBrowseRecord() {

    }

    @Override
    public void didReceiveNewBlogNotice() {

    }

    @Override
    public void didReceiveNewMessage() {

    }

    @Override
    public void didReceiveNewYESNO() {

    }

    @Override
    public void didDataLoadFail(String key) {

    }

    @Override
    public void didBadgeReloaded(int index) {
        if (index == 2) {//index 2 = blog
            // Reads the count cached by BadgeReloadHelper instead of asking the server.
            updateMenuItemBadge(BadgeReloadHelper.SharedHelper(getContext()).mBlogNoticeUnreadCount);
        }
    }

    @Override
    public void didBlogLikeRequest_GetMemberListFinished(ArrayList<Member> arrayList) {

    }

    @Override
    public void didBlogLikeRequest_AddFinished(String msg) {
        // Broadcasts the pkey of the liked row; onNotification then marks it liked and raises its
        // count, here and on every other listening screen.
        if (blogPos > -1) {
            NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.BLOG_LIKE_ADDED, mDataset.get(blogPos).mPkey);
            blogPos = -1;
        }

    }

    @Override
    public void didBlogLikeRequest_Error(BlogLikeRequest request, ETUrlConnection conn, int requestType, String msg, int newLikeCount, int emailType, ETConnection.ConnectionErrorType errorType, int subErrorType) {
        // request type 2 with error 5: liking needs a confirmed e-mail
        if (requestType == 2 && emailType == 5) {
            // One popup at a time: later errors of this kind are ignored while pw is non-null, and
            // every close path sets pw back to null so a later error can open it again.
            if (pw == null) {
                // initialize a pop up window type
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View inflateView = layoutInflater.inflate(R.layout.email_confirm_reminder_popup, null, false);
                // Full-screen and focusable, so the popup takes touches and key events while it is
                // shown.
                pw = new PopupWindow(inflateView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                pw.showAtLocation(inflateView, Gravity.CENTER, 0, 0);

                ((TextView) inflateView.findViewById(R.id.txtEmail)).setText(AppGlobal.mMember().mEmail);

                Button btnResend = inflateView.findViewById(R.id.btnResend);
                btnResend.setFocusable(true);
                btnResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The resend button is disabled until a reply arrives;
                        // didAccountRequest_Error enables it again on failure.
                        pw.getContentView().findViewById(R.id.btnResend).setEnabled(false);
                        // The address sent is the text of txtEmail, which was filled with the
                        // member's current e-mail above.
                        newEmail = ((TextView) pw.getContentView().findViewById(R.id.txtEmail)).getText().toString();
                        mAccountRequest.doResendEmailConfirmation(newEmail);
                    }
                });

                inflateView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pw.dismiss();
                        pw = null;
                    }
                });

                inflateView.findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pw.dismiss();
                        pw = null;
                    }
                });

                // Setting a listener, even null, makes the panel clickable, so taps on it are
                // consumed and do not reach popup_bg, which would close the popup.
                inflateView.findViewById(R.id.popup_parent).setOnClickListener(null);

                //hyper text setting
                String str_email_confirm_qa = getResources().getString(R.string.email_confirm_popup_qa);
                String str_email_confirm_qa_push = getResources().getString(R.string.email_confirm_popup_qa_push);
                // The push phrase is located inside the full question text so only that part
                // becomes the link. Example: "Need help? Tap here" with "Tap here" gives start 11
                // and end 19.
                int str_start_index = str_email_confirm_qa.indexOf(str_email_confirm_qa_push);
                SpannableString spannableStr = new SpannableString(str_email_confirm_qa);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // The popup can outlive the fragment's attachment, and the activity is
                        // needed to start the FAQ screen.
                        if (isAdded()) {
                            Intent i = new Intent(BlogFragment.this.getContext(), FAQAnsActivity.class);
                            i.putExtra("question", AppGlobal.getEmailConfirmFAQ("question", "Question"));
                            i.putExtra("questionKey", AppGlobal.getEmailConfirmFAQ("questionKey", "7"));
                            BlogFragment.this.getActivity().startActivity(i);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                    }
                };

                // The clickable, colour and underline spans all cover the same range from
                // str_start_index to the end of the push phrase.
                spannableStr.setSpan(clickableSpan, str_start_index, str_start_index + str_email_confirm_qa_push.length(), 33);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorAccent));
                spannableStr.setSpan(colorSpan, str_start_index, str_start_index + str_email_confirm_qa_push.length(), 33);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spannableStr.setSpan(underlineSpan, str_start_index, str_start_index + str_email_confirm_qa_push.length(), 0);
                ((TextView) inflateView.findViewById(R.id.tvConfirmQA)).setText(spannableStr);
                ((TextView) inflateView.findViewById(R.id.tvConfirmQA)).setMovementMethod(LinkMovementMethod.getInstance());

                // The content view must be focusable in touch mode for its key listener to get the
                // back key.
                pw.getContentView().setFocusableInTouchMode(true);
                pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        // Back closes the popup; returning true for every key also consumes all
                        // other keys while it is shown.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            pw.dismiss();
                            pw = null;
                        }
                        return true;
                    }
                });
            }
        }

        // When the failed request carried a blogPkey, that row is set back to not liked and its
        // count is lowered by one, e.g. "5" becomes "4", and the list is redrawn.
        if (conn.keyPairValues.contains("blogPkey")) {
            String blogPkey = conn.keyPairValues.get("blogPkey").value.toString();
            int position = getPositionWithPkey(blogPkey);
            mBlogAdapter.mDataset.get(position).mUserLiked = "0";
            mBlogAdapter.mDataset.get(position).mLikeNum = String.valueOf(Integer.parseInt(mBlogAdapter.mDataset.get(position).mLikeNum) - 1);
            mBlogAdapter.notifyDataSetChanged();

        }

        if (!GeneralHelper.isForceReLogin(getContext(), errorType)) {
            // The e-mail confirmation case already shows its popup, so the generic alert is shown
            // only for other errors.
            if (!(requestType == 2 && emailType == 5)) {
                AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), msg, errorType, this, request, requestType, subErrorType), null);
            }
        }
    }

    @Override
    public void didAccountRequest_SignUpFinished(String msg) {

    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member member, String msg, boolean needUpdateToken) {

    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String msg) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String msg, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String msg) {

    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String msg, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String msg, TokenInfo tokenInfo) {
        // The server message is always shown; the profile is updated only when a non-empty access
        // token comes back.
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        if (tokenInfo != null && !tokenInfo.mAccessToken.isEmpty()) {
            // The new address and token go on the in-memory member, into TokenHelper as the
            // selected token, and then both are saved.
            AppGlobal.mMember().mEmail = newEmail;
            AppGlobal.mMember().mTokenInfo = tokenInfo;
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(getContext());
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            newEmail = "";
        }

        // The popup is closed on success whether or not a token was returned.
        if (pw != null) {
            pw.dismiss();
            pw = null;
        }
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int requestType, String msg, ETConnection.ConnectionErrorType errorType, int subErrorType) {
        // request type 7: resend e-mail confirmation
        if (requestType == 7) {
            // Enables the resend button again so the user can retry, but only if the popup is
            // still showing.
            if (pw != null && pw.isShowing()) {
                ((Button) pw.getContentView().findViewById(R.id.btnResend)).setEnabled(true);
            }
            newEmail = "";
        }

        if (!GeneralHelper.isForceReLogin(getContext(), errorType)) {
            AppGlobal.showAlertConfirmOnly(getContext(), AppGlobal.showErrorMeesageWithType(getContext(), msg, errorType, this, request, requestType, subErrorType), null);
        }
    }

    /**
     * Linear case-insensitive match on mPkey; returns the index of the first match, or -1 when
     * nothing matches or the list is null.
     */
    public int getPositionWithPkey(String pkey) {

        if (mDataset != null) {
            for (Blog blog : mDataset) {
                if (blog.mPkey.equalsIgnoreCase(pkey)) {
                    return mDataset.indexOf(blog);
                }
            }
        }

        return -1;
    }

    /**
     * Returns null for -1, and also for rows that are not laid out on screen, since
     * findViewHolderForAdapterPosition has no holder for them.
     */
    public RecyclerView.ViewHolder getViewHolderWithPosition(int position) {
        if (position == -1) {
            return null;
        }
        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    public void updateMenuItemBadge(int count) {
        if (notifyCountLayout != null) {
            // A positive count shows the number; zero or less hides the badge. Nothing happens
            // before onCreateOptionsMenu has stored the layout.
            if (count > 0) {

                ((TextView) notifyCountLayout.findViewById(R.id.tvNotifcationBadge)).setText(String.valueOf(count));
                ((TextView) notifyCountLayout.findViewById(R.id.tvNotifcationBadge)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) notifyCountLayout.findViewById(R.id.tvNotifcationBadge)).setVisibility(View.GONE);
            }
        }
    }

    public void showMemberData() {
        // Refetches the entry and copies its first-show time and last-page flag into the scroll
        // listener, so paging stops once the loader reports the last page.
        mDataDict = DataLoader.SharedLoader(getContext()).getDataWithKey(mDataKey);
        mRecyclerViewScrollListener.firstShowTime = mDataDict.mFirstShowTime;
        mRecyclerViewScrollListener.isLastPage = mDataDict.mIsLastPage;
        // Clear and addAll refill the same list object instead of replacing it, because the
        // adapter was built with this instance.
        mDataset.clear();
        mDataset.addAll(mDataDict.mListingData);
        if (mDataDict.mCurrentPage == 1) { //for load blog when finished
            LinearLayoutManager lm = ((LinearLayoutManager) recyclerView.getLayoutManager());
            lm.scrollToPositionWithOffset(0, 0);
        }
        dismissLoadMoreProgressBar();
        // The adapter and its listeners are built only on the first call; later calls just notify
        // it of the refilled list.
        if (mBlogAdapter == null) {
            mBlogAdapter = new BlogAdapter(getContext(), mDataset);
            mBlogAdapter.setOnItemClickListener(new BlogAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Tapping a post by another member opens that member's profile; the user's own
                    // posts do nothing. setTempMemberData is called before the activity starts.
                    if (!mBlogAdapter.mDataset.get(position).mUserPKey.equalsIgnoreCase(AppGlobal.mMember().mPkey)) {
                        MemberProfileActivity.setTempMemberData(mBlogAdapter.mDataset.get(position));
                        Intent i = new Intent(view.getContext(), MemberProfileActivity.class);
                        i.putExtra("userKey", mBlogAdapter.mDataset.get(position).mUserPKey);
                        i.putExtra("randomKey", mBlogAdapter.mDataset.get(position).mRandomKey);
                        i.putExtra("position", position);
                        startActivityForResult(i, more_blog);
                    }

                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            });

            mBlogAdapter.setDelegateListener(new BlogAdapter.Delegate() {

                @Override
                public void onImageButtonLikeClick(View view, int position) {
                    // blogPos records the row so didBlogLikeRequest_AddFinished can broadcast that
                    // post's pkey.
                    blogPos = position;
                    mBlogLikeRequest.addBlogLike(1, mBlogAdapter.mDataset.get(position).mPkey);

                }

                @Override
                public void moreBlog(View view, int position) {
                    // Opens the author's list; BlogActivity's own fragment then chooses that
                    // member's listing key, or the own-listing key when the author is the current
                    // member.
                    Intent i = new Intent(view.getContext(), BlogActivity.class);
                    i.putExtra("memberKey", mBlogAdapter.mDataset.get(position).mUserPKey);
                    i.putExtra("randomKey", mBlogAdapter.mDataset.get(position).mRandomKey);
                    i.putExtra("mtype", "own");
                    startActivityForResult(i, more_blog);
                }

                @Override
                public void reportBlog(View view, int position) {

                    // Stores the row and the author's key, then lets TypeSelectionActivity pick a
                    // reason; the choice returns to onActivityResult under update_block.
                    blogPos = position;
                    mMemberKey = mDataset.get(blogPos).mUserPKey;
                    Intent i = new Intent(view.getContext(), TypeSelectionActivity.class);
                    i.putExtra("typeName", "reportuserreason");
                    i.putExtra("typeTitle", getResources().getString(R.string.action_report_user));
                    startActivityForResult(i, update_block);

                }

                @Override
                public void removeBlog(View view, final int position) {
                    final AlertDialog.Builder dialog;
                    dialog = new AlertDialog.Builder(view.getContext(), R.style.Theme_AppCompat_Light_Dialog);

                    dialog.setTitle(getResources().getString(R.string.remove_blog_title)).setMessage(getResources().getString(R.string.remove_blog_content))
                            .setPositiveButton(getContext().getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {

                                    // blogPos is set only when the user confirms, so Cancel leaves
                                    // any pending row as it was.
                                    blogPos = position;
                                    mBlogRequest.removeBlog(mBlogAdapter.mDataset.get(position).mPkey);
                                }
                            })
                            .setNegativeButton(getContext().getResources().getString(R.string.Cancel), null)
                            .show();
                }
            });

            recyclerView.setAdapter(mBlogAdapter);
        } else {
            mBlogAdapter.notifyDataSetChanged();
        }

        if (mRecyclerViewScrollListener != null) {
            // Tells the scroll listener the page has arrived, so a further scroll may trigger
            // onLoadMore again.
            mRecyclerViewScrollListener.setLoaded();//set to loading more complete
        }
        // Both the pull-to-refresh spinner and the full progress layout are hidden once data is
        // shown.
        swipeRefreshLayout.setRefreshing(false);
        view.findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    private BlogAdapter mBlogAdapter;
    /**
     * Request codes that onActivityResult uses to tell the profile or list screen apart from the
     * report-reason picker.
     */
    int more_blog = 12,
            update_block = 5;
    /**
     * Set by addBlogFinish and cleared on the next didDataLoadFininsh, whichever key that callback
     * is for.
     */
    private boolean isAddedBlog;
    /**
     * Default all-member key; initBlogList replaces it according to the intent extras.
     */
    private String mDataKey = "kType_BlogListing_AllMember";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity a = getActivity();
        // Only RESULT_OK results are handled; each extra falls back to an empty string, and
        // mReportMemberKey is reset on every OK result.
        switch (resultCode) {
            case Activity.RESULT_OK:
                String typeName = "";
                String typeVal = "";
                String typeKey = "";
                if (data.hasExtra("typeName")) {
                    typeName = data.getStringExtra("typeName");
                }
                if (data.hasExtra("typeVal")) {
                    typeVal = data.getStringExtra("typeVal");
                }
                if (data.hasExtra("typeKey")) {
                    typeKey = data.getStringExtra("typeKey");
                }
                if (data.hasExtra("mReportMemberKey")) {
                    mReportMemberKey = data.getStringExtra("mReportMemberKey");
                } else {
                    mReportMemberKey = "";
                }
                if (requestCode == update_block) {
                    if (!typeKey.isEmpty()) {
                        // The broadcast drops the reported member's post from this list and from
                        // other listening screens before the report request is sent; an empty
                        // typeKey sends nothing.
                        NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.MEMBER_REPORT, mMemberKey);
                        mReportUserRequest.addReportUser(mMemberKey, typeKey);
                    }
                } else if (requestCode == more_blog) {
                    if (!mReportMemberKey.isEmpty()) {
                        removeAfterReport();
                    }
                }
        }
    }

    @Override
    public void didDataLoadFininsh(String key) {
        // The own-listing key together with the flag posts BLOG_ADDED; the flag is then cleared
        // for every key.
        if (key == "kType_BlogListing_MySelf" && isAddedBlog) {
            NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.BLOG_ADDED, null);
        }
        isAddedBlog = false;
        showMemberData();
        // After the list is shown, photos are preloaded: the first range starts at index 13 and
        // covers preloadImageSize + 1 rows, and the second range is index 0 alone.
        mRecyclerViewScrollListener.onPreloadLoadMore(13, RecyclerViewScrollListener.preloadImageSize + 13, 0, 0);
    }

    @Override
    public void didDataLoadRefresh(String key) {
        // Ignored when the fragment is not attached, because getActivity and the resources are
        // needed below.
        if (!isAdded()) {
            return;
        }

        if (key.equalsIgnoreCase(mDataKey)) {
            // The view changes run on the main thread through runOnUiThread, whichever thread the
            // loader calls from; the refresh below runs on the calling thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tv = view.findViewById(R.id.tvLoadingMsg);
                    tv.setText(getResources().getString(R.string.receiving_chat));
                    view.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                }
            });

            BlogFragment.this.refresh();
        }
    }

    @Override
    public void onNotification(NotificationCenter.Notification prNotification) {
        // Each branch updates only the first non-null entry that matches and then returns; null
        // placeholder rows are skipped.
        if (prNotification.getId() == NotificationCenter.NotificationID.MEMBER_REPORT) {
            String memberKey = (String) prNotification.getInfo();
            for (int i = 0; i < mDataset.size(); i++) {
                Blog temp = mDataset.get(i);
                if (temp != null && temp.mUserPKey.equalsIgnoreCase(memberKey)) {
                    if (mDataset.contains(temp)) {
                        // Removal is by object from both the shown list and the cached listing, so
                        // the two stay the same length and order.
                        mDataset.remove(temp);
                    }

                    if (mDataDict.mListingData.contains(temp)) {
                        mDataDict.mListingData.remove(temp);
                    }
                    mBlogAdapter.notifyDataSetChanged();
                    return;
                }
            }
        } else if (prNotification.getId() == NotificationCenter.NotificationID.BLOG_LIKE_ADDED) {
            String blogkey = (String) prNotification.getInfo();
            for (int i = 0; i < mDataset.size(); i++) {
                Blog temp = mDataset.get(i);
                if (temp != null && temp.mPkey.equalsIgnoreCase(blogkey)) {
                    try {
                        // The count rises only when the post is not already marked "1", so a
                        // second broadcast for the same post does not count twice; e.g. "7"
                        // becomes "8".
                        if (!temp.mUserLiked.equalsIgnoreCase("1")) {
                            temp.mLikeNum = String.valueOf(Integer.parseInt(temp.mLikeNum) + 1);
                            temp.mUserLiked = "1";
                        }
                        mBlogAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return;
                }
            }
        } else if (prNotification.getId() == NotificationCenter.NotificationID.BLOG_REMOVED) {
            String blogkey = (String) prNotification.getInfo();
            for (int i = 0; i < mDataset.size(); i++) {
                Blog temp = mDataset.get(i);
                if (temp != null && temp.mPkey.equalsIgnoreCase(blogkey)) {

                    // The matched post is removed from the shown list and, if present, from the
                    // cached listing, then the adapter redraws.
                    mDataset.remove(temp);

                    if (mDataDict.mListingData.contains(temp)) {
                        mDataDict.mListingData.remove(temp);
                    }

                    mBlogAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
