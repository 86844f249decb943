/*
 * Shows one conversation with another member and lets the user send, resend, report, block and
 * delete messages. Messages live in mDataset, the list that ChatDetailAdapter draws.
 * loadConversation asks ChatRequest for either the whole thread or only the messages newer than
 * the latest sent one. didChatRequest_GetDetailConversationFinished merges the reply, dropping
 * pkeys already shown and the local copies of messages the server has accepted. A Handler runnable
 * and chat push messages call loadConversation while the fragment is resumed, and isLoadingMsg
 * keeps one detail request in flight; scrolling near the top loads older pages behind a null
 * placeholder row.
 */
package com.galtetia.premium;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.Chat;
import com.galtetia.premium.content.ChatDetailStorageHelper;
import com.galtetia.premium.content.ChatRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.MemberRequest;
import com.galtetia.premium.content.Photo;
import com.galtetia.premium.content.ReportUserRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.fcm.MyFcmListenerService;
import com.galtetia.premium.framework.notification.NotificationCenter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Acts as the delegate for the four request objects created in initChatList and as a
 * NotificationCenter observer for FINISH_ACTIVITY. Its callbacks update the shared fields below
 * and the host activity's views, which they find by id.
 */
public class ChatDetailFragment extends BaseFragment implements ChatRequest.Delegate, ReportUserRequest.Delegate, MemberRequest.MemberEditDelegate, AccountRequest.Delegate, NotificationCenter.Notifiable {
    private Context mContext;

    /**
     * Ordered oldest message first, so the last entry is the newest. Index 0 may hold null while
     * an older page loads. Locally created chats with an mLocalKey stay here until a reload
     * removes them. Every change here is followed by an adapter notify call.
     */
    private ArrayList<Chat> mDataset = new ArrayList<>();
    /**
     * Server pkeys already merged into mDataset. A reply entry whose pkey is listed here is
     * dropped, so a message merged by an earlier load is not shown twice. Only
     * loadConversationReset clears it.
     */
    private ArrayList<String> mDatasetAddedKey = new ArrayList<>();
    /**
     * Key of the other member, taken from the intent extra memberKey. The value "0" marks the
     * system conversation: it sets mIsSystemMsg, hides the block and report items and skips the
     * member list request.
     */
    private String mUserKey = "-1";
    /**
     * Conversation key passed to the ChatRequest calls that load, page and send messages.
     */
    private String mRandomKey = "-1";
    /**
     * Photo path shown in the header and in the VIP popup. The member list reply replaces it when
     * its photo differs from the intent's memberPhoto.
     */
    private String mMemberPhoto = "";
    private ChatDetailAdapter mChatDetailAdapter;
    private ChatRequest mChatRequest;
    private AccountRequest mAccountRequest;
    /**
     * True from a tap on the invite-to-upload button until the next detail reply or chat error.
     * While it is true, timer and push reloads are skipped, and a load requested while another is
     * in flight is queued in mRequestQueue.
     */
    private boolean isAddingSystemMsg = false;
    /**
     * Set by loadConversation and cleared by the detail reply or by a chat error, so at most one
     * detail request runs at a time. Calls made meanwhile are dropped unless they are queued.
     */
    private boolean isLoadingMsg = false;
    /**
     * Each entry stands for one reload that was deferred while a load was in flight. Each detail
     * reply removes one entry and starts one more load.
     */
    private ArrayList<Integer> mRequestQueue = new ArrayList<>();
    /**
     * Email sent for confirmation from the reminder popup. It is copied into the saved profile on
     * a successful resend, and it is cleared on success or on account error code 7.
     */
    private String newEmail = "";
    /**
     * Set true once a send completes in didChatRequest_AddMsgFinished and not reset in this class.
     */
    public boolean isSentMsg = false;

    private ReportUserRequest mReportUserRequest;
    /**
     * Unsent chats restored from local storage for this member, waiting for the server message
     * they follow. Entries are removed as they are placed into a reply.
     */
    private ArrayList<Chat> mCachedChats;
    private AlertDialog.Builder dialog;
    /**
     * Holds the email-confirmation reminder popup only. The VIP popup uses its own local variable,
     * so the resend callbacks that dismiss this popup or re-enable its button act on the reminder
     * alone.
     */
    private PopupWindow pw;
    /**
     * Set by the first detail reply. After that, errors for request type 2 raise no alert.
     */
    private boolean mIsLoadedFirstMsg = false;
    /**
     * Set when a report reason is chosen. didReportUserRequest_AddFinished shows the success
     * dialog and closes the screen only while this is true. Blocking reuses addReportUser without
     * setting it, so a block completes silently.
     */
    public boolean isReport =false;
    /**
     * Block state from the latest detail reply. Confirming the block dialog flips it, and some
     * report errors reset it. It decides which dialog and which title the block item offers.
     */
    private boolean mIsBlocked = false;
    private boolean mIsSystemMsg = false;
    /**
     * The latest showVip flag from a detail reply. While it is true, touching the input opens the
     * payment plan screen instead of focusing the field.
     */
    private boolean isShowVIPAlert = false;
    private boolean mCanUseBlock;

    /**
     * Keeps chat error alerts from stacking: it is set when one alert is shown and cleared by that
     * alert's click listener.
     */
    private boolean mIsShowFailAlert;

    /**
     * Intent flag, sent as a string with the first load only; later loads send false.
     */
    private boolean fromYesNo = false;

    private Menu mMenu;

    /**
     * Runs runnable on the main thread. onResume posts it and onPause removes it.
     */
    private Handler loadMsgHandler;
    private Runnable runnable;
    /**
     * GMT offset captured when the fragment was created. onResume compares it with the current
     * offset and reloads from scratch when they differ.
     */
    private String mCurrentOffset = AppGlobal.getGMTOffset();
    /**
     * Set only when the host is ChatDetailActivity. The send, resend, error and invite handlers
     * use its layoutProgress_2, so they depend on that host.
     */
    private ChatDetailActivity activity;
    private LinearLayout layoutProgress;
    /**
     * Request code for the report-reason picker, started in reportUser and matched in
     * onActivityResult.
     */
    public static int kRequestCode_reportUser = 2001;
    /**
     * The first flag takes noMore from an older-page reply and stops further paging. The second
     * blocks another page request until the reply or a type 6 error arrives.
     */
    private boolean mLoadPreviousMsgLastPage, mLoadingPreviousMsg;
    private LinearLayoutManager layoutManager;
    private MemberRequest mMemberRequest;

    private EditText etChatInput;
    private ImageView ivChatBtn;

    /**
     * False until the first detail reply. After that, tips text is written only while mDataset is
     * empty.
     */
    private boolean hasInitTips = false;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private View view;

    private GCMListener gcmListener;

    /**
     * Local keys of sends the server accepted. The next detail reply removes chats with these keys
     * from mDataset and from storage. Entries are not removed from this list here.
     */
    private ArrayList<String> mBeRemoveLocalKey;

    /**
     * Reads the conversation from the host's intent, loads the cached unsent chats for the member
     * and builds the polling runnable. initChatList later relies on mCachedChats being non-null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mContext = getActivity();
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("memberKey")) {
            mUserKey = intent.getStringExtra("memberKey");
            mIsSystemMsg = mUserKey.equalsIgnoreCase("0");
        }
        if (intent.hasExtra("randomKey")) {
            mRandomKey = intent.getStringExtra("randomKey");
        }
        if (intent.hasExtra("memberPhoto")) {
            mMemberPhoto = intent.getStringExtra("memberPhoto");
        }
        if (intent.hasExtra("fromYesNo")) {
            fromYesNo = intent.getBooleanExtra("fromYesNo", false);
        }
        loadMsgHandler = new Handler();
        // getStringExtra can return null for an extra that is present, so a null key gets an empty
        // cache.
        if (mUserKey != null) {
            mCachedChats = ChatDetailStorageHelper.getChatsDetail(getContext(), mUserKey);
        } else {
            mCachedChats = new ArrayList<>();
        }

        // Reschedules itself after every run, whether or not it loaded, so polling continues until
        // onPause removes it. If getTimerInterval returns 15, the delay is 15 × 1000 = 15000 ms.
        runnable = new Runnable() {
            @Override
            public void run() {

                if (!isAddingSystemMsg) {
                    loadConversation();
                }
                loadMsgHandler.postDelayed(this, AppGlobal.getTimerInterval("chatPage", 15) * 1000);
            }
        };
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the key both in the field and in the arguments under userKey. onCreate overwrites the
     * field when the host intent has memberKey.
     */
    public static ChatDetailFragment newInstance(String userKey) {
        ChatDetailFragment demoFragment = new ChatDetailFragment();
        demoFragment.mUserKey = userKey;
        Bundle args = new Bundle();
        args.putString("userKey", userKey);
        demoFragment.setArguments(args);
        return demoFragment;
    }
    /**
     * Captures the host activity, registers for FINISH_ACTIVITY and starts the first loads through
     * initChatList.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_demo_list, container, false);
        // Must be set before initChatList, which shows it until the first detail reply hides it.
        layoutProgress = (LinearLayout) view.findViewById(R.id.progress_layout);

        if (this.isAdded()) {
            if (getActivity().getClass() == ChatDetailActivity.class) {
                activity = (ChatDetailActivity) getActivity();
            }
        }

        NotificationCenter.singleton().addObserver(NotificationCenter.NotificationID.FINISH_ACTIVITY, this);
        initChatList(view);
        return view;
    }

    /**
     * The toolbar menu is only an entry point. The report, block and delete choices come from the
     * popup built in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chat_detail_toolbar_v2, menu);
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Any toolbar item opens a PopupMenu anchored to the host's action_more view. Report starts
     * the reason picker. Block asks for confirmation, then calls addReportUser with reason "0" or
     * removeReportUser, and flips mIsBlocked before the server answers. Delete asks for
     * confirmation and calls removeConversation, whose reply closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        PopupMenu popup = new PopupMenu(getContext(), getActivity().findViewById(R.id.action_more));
        setForceShowIcon(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_report:
                        reportUser(null);
                        return true;
                    case R.id.action_block:
                        if (mIsBlocked) {
                            new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog).setTitle(getResources().getString(R.string.remove_report_user_title))
                                    .setMessage(getResources().getString(R.string.remove_report_user_content))
                                    .setPositiveButton(getContext().getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mReportUserRequest.removeReportUser(mUserKey);
                                            mIsBlocked = false;
                                        }
                                    }).setNegativeButton(getContext().getResources().getString(R.string.Cancel), null).show();
                        } else {
                            new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog).setTitle(getResources().getString(R.string.add_report_user_title))
                                    .setMessage(getResources().getString(R.string.add_report_user_content))
                                    .setPositiveButton(getContext().getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mReportUserRequest.addReportUser(mUserKey, "0");
                                            mIsBlocked = true;
                                        }
                                    }).setNegativeButton(getContext().getResources().getString(R.string.Cancel), null).show();
                        }

                        return true;
                    case R.id.action_delete:
                        new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog).setTitle(getResources().getString(R.string.remove_all_msg_title))
                                .setMessage(getResources().getString(R.string.remove_all_msg_content))
                                .setPositiveButton(getContext().getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mChatRequest.removeConversation(mUserKey);
                                    }
                                }).setNegativeButton(getContext().getResources().getString(R.string.Cancel), null).show();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.getMenuInflater().inflate(R.menu.menu_chat_detail_toolbar, popup.getMenu());
        MenuItem block_item = popup.getMenu().findItem(R.id.action_block);
        Log.i("user",mUserKey);
        // The system conversation cannot be blocked. For anyone else, the title names the action
        // the confirm dialog will perform for the current mIsBlocked.
        if(mUserKey.equals("0")){
            block_item.setVisible(false);
        }else{
            block_item.setVisible(true);
            if (mIsBlocked) {
                block_item.setTitle(getResources().getString(R.string.remove_report_user_title));
            } else {
                block_item.setTitle(getResources().getString(R.string.add_report_user_title));
            }
            // setTint needs API 21. Older devices use a color filter on a mutate()d drawable, so
            // the tint does not spread to other drawables that share its state.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                block_item.getIcon().setTint(ContextCompat.getColor(getContext(), R.color.actionBarBg));
            } else {
                block_item.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.actionBarBg), PorterDuff.Mode.SRC_IN);
            }
        }

        MenuItem delete_item = popup.getMenu().findItem(R.id.action_delete);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            delete_item.getIcon().setTint(ContextCompat.getColor(getContext(), R.color.actionBarBg));
        } else {
            delete_item.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.actionBarBg), PorterDuff.Mode.SRC_IN);
        }

        MenuItem report_item = popup.getMenu().findItem(R.id.action_report);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            report_item.getIcon().setTint(ContextCompat.getColor(getContext(), R.color.actionBarBg));
        } else {
            report_item.getIcon().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.actionBarBg), PorterDuff.Mode.SRC_IN);
        }

        if (mUserKey.equalsIgnoreCase("0")) {
            report_item.setVisible(false);
        } else {
            report_item.setVisible(true);
        }
        // The adapter shows this same list, which exists before the first conversation load.
        delete_item.setVisible(mDataset.size() > 0);
        popup.show();

        // The popup does the work; the superclass result is returned unchanged.
        return super.onOptionsItemSelected(item);
    }

    /**
     * With null, it opens TypeSelectionActivity to pick a reason, and onActivityResult calls back
     * with the chosen key. With a key, it broadcasts MEMBER_REPORT for this member and sends the
     * report. onActivityResult sets isReport first, so the add reply shows the success dialog.
     */
    public void reportUser(String reportKey) {
        if (reportKey == null) {
            Intent intent = new Intent(getActivity(), TypeSelectionActivity.class);
            intent.putExtra("typeName", "reportuserreason");
            intent.putExtra("typeTitle", getResources().getString(R.string.action_report_user));
            startActivityForResult(intent, kRequestCode_reportUser);
        } else {
            NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.MEMBER_REPORT, mUserKey);
            mReportUserRequest.addReportUser(mUserKey, reportKey);
        }
    }

    /**
     * Uses reflection to reach PopupMenu's private mPopup helper and call its
     * setForceShowIcon(true), so the tinted icons appear beside the titles. Only the first field
     * named mPopup is used. Any failure, such as a renamed field or method, is caught and printed,
     * and the popup then shows without icons.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            // Retrieve PopupMenu fields
            @SuppressLint("PrivateApi") Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    // Retrieve menuPopupHelper
                    Object menuPopupHelper = field.get(popupMenu);
                    // Retrieve class of menuPopupHelper
                    @SuppressLint("PrivateApi") Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    // Retrieve setForceShowIcon() and call it
                    @SuppressLint("DiscouragedPrivateApi") Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the list, its paging scroll listener and the four request objects with this fragment
     * as their delegate, then starts the member list load and the first detail load. The request
     * objects must exist before any load, because replies arrive through their delegates.
     */
    private void initChatList(View view) {
        layoutProgress.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_demo_recycler_view);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        // The list is not stacked from the end; detail replies scroll to the last position
        // instead.
        layoutManager.setStackFromEnd(false);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int firstVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // Triggers when the first visible row is at position 0 to 5 and at least five
                // entries are loaded. Scrolling fires this often, so tryPreviousMsg relies on its
                // flags to send one request at a time.
                if (firstVisibleItem <= 5 && mDataset.size() >= 5) {
                    tryPreviousMsg();
                }
            }

            public void tryPreviousMsg() {
                // Pages back from the oldest sent message's date; with no sent message the date is
                // empty and nothing is requested. A null is inserted at index 0 as the loading
                // row, and dismissLoadPreviousProgressBar removes it when the reply or error
                // arrives.
                if (mLoadingPreviousMsg == false && mLoadPreviousMsgLastPage == false) {
                    if (GetFirstDateTime().length() > 0) {
                        mChatRequest.getChatPreviousConversation(mRandomKey, GetFirstDateTime());
                        mDataset.add(0, null);
                        mChatDetailAdapter.notifyItemInserted(0);
                        mLoadingPreviousMsg = true;
                    }


                }
            }
        });

        mChatRequest = new ChatRequest(getContext());
        mChatRequest.mDelegate = this;

        mReportUserRequest = new ReportUserRequest(getContext());
        mReportUserRequest.mDelegate = this;

        mMemberRequest = new MemberRequest(getContext());
        mMemberRequest.mEditDelegate = this;

        mAccountRequest = new AccountRequest(getContext());
        mAccountRequest.mDelegate = this;

        // The system conversation has no member list to fetch. For others, the reply updates the
        // header photo and the invite button.
        if (!mUserKey.equals("0")) {
            mChatRequest.getChatList("3", "", "", mRandomKey);
        }

        // The first load sends the intent's fromYesNo. Timer, push and send reloads pass false.
        loadConversation(fromYesNo);

        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sl);
        // Pull-to-refresh is off; older messages load by scrolling instead.
        this.swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Returns the newest entry, or null when the list is empty.
     */
    public Chat GetLatestMsgDetails() {
        if (mDataset != null && mDataset.size() > 0) {
            return mDataset.get(mDataset.size() - 1);
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 equals Activity.RESULT_OK, and data is read only after that check. A cancelled pick,
        // or an empty reason, sends nothing.
        if (resultCode == -1) {
            if (requestCode == kRequestCode_reportUser) {
                String typeKey = "";
                if (data.hasExtra("typeKey")) {
                    typeKey = data.getStringExtra("typeKey");
                }
                if (!typeKey.isEmpty()) {
                    isReport = true;
                    reportUser(typeKey);
                }

            }
        }
    }

    /**
     * Shows the server's message, or the default success text when it is blank. Dismissing the
     * dialog posts FINISH_ACTIVITY and closes the host. isReport is cleared afterwards either way,
     * so each report shows at most one dialog.
     */
    @Override
    public void didReportUserRequest_AddFinished(String message) {
        if(isReport) {
            if (message == null || message.trim().isEmpty()) {
                message = getResources().getString(R.string.report_user_success_msg);
            }

            dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog).setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title)).setMessage(message).setPositiveButton(getResources().getString(R.string.Confirm), null);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    NotificationCenter.singleton().postNotification(null,NotificationCenter.NotificationID.FINISH_ACTIVITY , null);
                    getActivity().finish();
                }
            });

            dialog.show();
        }
        isReport =false;
    }

    @Override
    public void didReportUserRequest_RemoveFinished(String message) {
        setBlockIcon(false);
    }

    /**
     * Request code 2 leaves mIsBlocked false and code 3 leaves it true, undoing the flip made in
     * the block dialog for the request that failed. When isForceReLogin returns false,
     * showErrorMeesageWithType turns the error into text, which is shown in a one-button alert.
     */
    @Override
    public void didReportUserRequest_Error(final ReportUserRequest request, final int requestCode, String error, final ETConnection.ConnectionErrorType errorType, final int statusCode) {

        if (requestCode == 2) {
            mIsBlocked = false;
        } else if (requestCode == 3) {
            mIsBlocked = true;
        }

        if (!GeneralHelper.isForceReLogin(getContext(), errorType)) {
            error = AppGlobal.showErrorMeesageWithType(getContext(), error, errorType, this, request, requestCode, statusCode);
            AppGlobal.showAlertConfirmOnly(getContext(), error, null);
        }
    }

    /**
     * Same alert path as the report errors, with no state to undo.
     */
    @Override
    public void didMemberRequest_Error(MemberRequest request, final int requestCode, String error, ETConnection.ConnectionErrorType errorType, final int statusCode) {
        if (!GeneralHelper.isForceReLogin(getContext(), errorType)) {
            error = AppGlobal.showErrorMeesageWithType(getContext(), error, errorType, this, request, requestCode, statusCode);
            AppGlobal.showAlertConfirmOnly(getContext(), error, null);
        }
    }

    /**
     * Toasts the server message. When a token with a non-empty access token comes back, the new
     * email and token become the signed-in member's, the token is saved and the profile stored,
     * and only then is newEmail cleared.
     */
    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        if (tokenInfo != null && !tokenInfo.mAccessToken.isEmpty()) {
            AppGlobal.mMember().mEmail = newEmail;
            AppGlobal.mMember().mTokenInfo = tokenInfo;
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(getContext());
            Member.SaveProfile(getContext(), AppGlobal.mMember());
            newEmail = "";
        }
        // Closes the reminder popup whether or not a token arrived.
        pw.dismiss();
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_SignUpFinished(String message) {

    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member member, String errors, boolean isLogout) {

    }

    /**
     * Request code 7 re-enables the Resend button that its own tap disabled, if the reminder is
     * still showing, and forgets the pending email.
     */
    @Override
    public void didAccountRequest_Error(AccountRequest request, final int requestCode, String error, final ETConnection.ConnectionErrorType errorType, final int statusCode) {

        if (requestCode == 7) {
            if (pw != null && pw.isShowing()) {
                ((Button) pw.getContentView().findViewById(R.id.btnResend)).setEnabled(true);
            }
            newEmail = "";
        }
        if (!GeneralHelper.isForceReLogin(getContext(), errorType)) {
            error = AppGlobal.showErrorMeesageWithType(getContext(), error, errorType, this, request, requestCode, statusCode);
            AppGlobal.showAlertConfirmOnly(getContext(), error, null);
        }
    }

    /**
     * Looks for this conversation's member in the reply by trimmed pkey and stops at the first
     * match. A member who has not been asked yet and has no usable photo gets the invite button.
     * No usable photo means null, empty, "null" or a path starting with /images/nophoto, ignoring
     * case. Any other member hides the button. The header photo is reloaded only when the reply's
     * photo differs from the intent's memberPhoto after trimming and lowercasing.
     */
    @Override
    public void didChatRequest_GetMemberListFinished(ChatRequest request, ArrayList<Member> data, String total_offset, boolean hasLimit, boolean isAllow, String extraData) {
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).mPkey.trim().equals(mUserKey.trim())) {//the member of this conversation
                    if (!(data.get(i).mIsAskedUploadPic) && (data.get(i).mPhoto == null || data.get(i).mPhoto.isEmpty() || data.get(i).mPhoto.equals("null") || data.get(i).mPhoto.toLowerCase().startsWith("/images/nophoto"))) {
                        Button btnInviteUploadPhotos = getActivity().findViewById(R.id.btnInviteUploadPhoto);
                        btnInviteUploadPhotos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Blocks timer and push reloads until the send settles, and hides
                                // the button against a second tap. It then sends the invite as a
                                // message with empty text.
                                isAddingSystemMsg = true;
                                view.setVisibility(View.GONE);
                                mChatRequest.addMsg(mRandomKey, "", "AskUploadPic", "AskUpload");
                                activity.layoutProgress_2.setVisibility(View.VISIBLE);
                            }
                        });
                        ((Button) getActivity().findViewById(R.id.btnInviteUploadPhoto)).setVisibility(View.VISIBLE);
                    } else {
                        ((Button) getActivity().findViewById(R.id.btnInviteUploadPhoto)).setVisibility(View.GONE);
                    }
                    if (data.get(i).mPhoto != null && !data.get(i).mPhoto.isEmpty() && !data.get(i).mPhoto.equals("null")) {
                        if (!(getActivity().getIntent().hasExtra("memberPhoto") && getActivity().getIntent().getStringExtra("memberPhoto").trim().toLowerCase().equals(data.get(i).mPhoto.trim().toLowerCase()))) {
                            mMemberPhoto = data.get(i).mPhoto;
                            Picasso.with(getContext()).load(AppGlobal.getPhotoUrl(mMemberPhoto)).transform(new CropCircleTransformation()).placeholder(R.drawable.empty_circle_photo).error(R.drawable.empty_circle_photo).tag(this).into(((ImageView) getActivity().findViewById(R.id.profilePicImage)));
                        }
                    }
                    break;
                }
            }
        }
        // The static flag limits the receive-preference dialog to once per app process across all
        // chat screens. The detail reply uses the same check.
        if (isAllow && !GeneralHelper.isReceiveChineseMsgPopUpShown) {
            GeneralHelper.isReceiveChineseMsgPopUpShown = true;
            GeneralHelper.showReceiveChineseMsgDialog(mContext, this);
        }
    }

    /**
     * Hides the send progress and records the accepted local key, so the next detail reply drops
     * the local copy. It then reloads to fetch the server copy. When showVipPopup is set, it also
     * hides the keyboard and shows a full-screen upgrade popup.
     */
    @Override
    public void didChatRequest_AddMsgFinished(final boolean showVipPopup, boolean isSent, String localKey) {
        activity.layoutProgress_2.setVisibility(View.GONE);

        if (mBeRemoveLocalKey == null) {
            mBeRemoveLocalKey = new ArrayList<>();
        }

        if (localKey != null) {
            mBeRemoveLocalKey.add(localKey);
        }

        loadConversation();
        isSentMsg = true;
        if (showVipPopup) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.chat_become_vip_popup, null, false);
            // A local popup, separate from the pw field, so the listeners below close only this
            // one.
            final PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            pw.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            Picasso.with(getContext()).load(AppGlobal.getPhotoUrl(mMemberPhoto)).transform(new CropCircleTransformation()).placeholder(R.drawable.empty_circle_photo).error(R.drawable.empty_circle_photo).tag(this).into(((ImageView) popupView.findViewById(R.id.ivUserProfilePic)));

            final Button btnBecomeVIP = (Button) popupView.findViewById(R.id.btnBecomeVIP);
            btnBecomeVIP.setFocusable(true);
            btnBecomeVIP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), PaymentPlanActivity.class);
                    v.getContext().startActivity(intent);
                    pw.dismiss();
                }
            });
            ImageButton btnClose = (ImageButton) popupView.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                }
            });
            LinearLayout popupBg = (LinearLayout) popupView.findViewById(R.id.popup_bg);
            popupBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                }
            });
            LinearLayout popupParent = (LinearLayout) popupView.findViewById(R.id.popup_parent);
            // setOnClickListener makes a view clickable even with a null listener, so taps on the
            // panel are consumed there instead of falling through.
            popupParent.setOnClickListener(null);

            // Focusable content receives key events. The listener closes the popup on Back and
            // returns true for every key, so no key reaches the activity while it is open.
            pw.getContentView().setFocusableInTouchMode(true);
            pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        pw.dismiss();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Gives the caller memberKey and action "RemoveConversation" with RESULT_OK before finishing,
     * so the caller can act on the removal.
     */
    @Override
    public void didChatRequest_RemoveConversationFinished(String message) {
        Intent intent = new Intent();
        intent.putExtra("memberKey", mUserKey);
        intent.putExtra("action", "RemoveConversation");

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Removes the loading row before inserting, so the page lands at index 0 ahead of the old
     * first message. For example, [null, m5, m6] with a page [m3, m4] becomes [m3, m4, m5, m6].
     * noMore ends paging, and the loading flag is cleared last so the next request is allowed.
     */
    @Override
    public void didChatRequest_GetPreviousConversationFinished(ArrayList<Chat> chat, boolean noMore) {
        dismissLoadPreviousProgressBar();
        mDataset.addAll(0, chat);
        mChatDetailAdapter.notifyItemRangeInserted(0, chat.size());
        mLoadPreviousMsgLastPage = noMore;
        if (chat.size() > 0) {

        } else {

        }
        mLoadingPreviousMsg = false;
    }

    /**
     * Merges a detail reply into mDataset in a fixed order. It drops accepted local copies, drops
     * duplicate pkeys, splices cached unsent chats after their anchors, then appends. The first
     * reply also wires the input and send button and creates the adapter. Later replies redraw the
     * list and post ADD_CHAT when anything was new.
     */
    @Override
    public void didChatRequest_GetDetailConversationFinished(ArrayList<Chat> data, boolean hasMore, String tips, boolean isMember, boolean isBlocked, boolean isAllow, boolean showVip) {

        // Stored on every reply, so the input's touch listener, which is registered once, sees the
        // current value.
        isShowVIPAlert = showVip;
        mIsBlocked = isBlocked;
        mIsLoadedFirstMsg = true;
        if(mBeRemoveLocalKey == null){
            mBeRemoveLocalKey = new ArrayList<>();
        }

        // i-- revisits the index that the removal shifted into, so two adjacent accepted chats are
        // both removed. Each one is also deleted from storage, so it is not restored as unsent
        // next time.
        for(int i = 0 ; i < mDataset.size(); i++) {
            Chat chat = mDataset.get(i);
            if(chat != null && chat.mLocalKey != null && mBeRemoveLocalKey.contains(chat.mLocalKey)){
                mDataset.remove(i);
                ChatDetailStorageHelper.removeChatDetail(getContext(), mUserKey, chat);

                i--;
            }
        }

        // Removing from data keeps the reply from re-adding a pkey merged earlier. i-- keeps the
        // loop on the element that shifted into the removed slot.
        for (int i = 0; i < data.size(); i++) {
            Chat chat = data.get(i);
            if (mDatasetAddedKey.contains(chat.mPkey)) {
                data.remove(i);
                i--;
            } else {
                mDatasetAddedKey.add(chat.mPkey);
            }
        }

        // Unsent chats restored from storage are placed straight after the server chat whose pkey
        // equals their mAfterKey. i++ steps past the inserted chat so it is not matched again,
        // and j-- makes up for the removal. Each cached chat is placed at most once, and any chat
        // whose anchor has not arrived stays in mCachedChats for a later load.
        if (mCachedChats.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                Chat chat = data.get(i);
                for (int j = 0; j < mCachedChats.size(); j++) {
                    Chat cachedChat = mCachedChats.get(j);
                    if (cachedChat.mAfterKey.equals(chat.mPkey)) {
                        data.add(i + 1, cachedChat);
                        i++;
                        mCachedChats.remove(j);
                        j--;
                    }
                }
            }
        }

        // ivChatBtn is null until this block runs, so the input, send button and touch listener
        // are set up once, on the first reply after the view exists. mCanUseBlock takes isMember
        // from that reply only.
        if (ivChatBtn == null) {
            etChatInput = (EditText) getActivity().findViewById(R.id.etChatInput);
            ivChatBtn = (ImageView) getActivity().findViewById(R.id.ivChatBtn);
            IVOnClickListener listener = new IVOnClickListener();
            ivChatBtn.setOnClickListener(listener);

            mCanUseBlock = isMember;
            etChatInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consumes ACTION_DOWN while the VIP alert applies, so the field does not take
                    // focus and the payment screen opens instead. Otherwise the touch is handled
                    // normally.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && isShowVIPAlert) {
                        Intent intent = new Intent(getActivity(), PaymentPlanActivity.class);
                        getActivity().startActivity(intent);
                        return true;
                    }
                    return false;
                }
            });

            if (isShowVIPAlert) {
                etChatInput.clearFocus();
            }
        }

        mDataset.addAll(data);

        // A blank tip, or the text "null", hides the tips bar. A non-empty tip is written on the
        // first reply, and later only while mDataset is empty. On other replies the bar keeps its
        // earlier text and visibility.
        if (tips != null && !tips.trim().isEmpty() && !tips.equals("null")) {
            if ((!hasInitTips || mDataset.size() == 0) && tips != null && !tips.trim().isEmpty() && !tips.equals("null")) {
                TextView tvTips = (TextView) getActivity().findViewById(R.id.tvTips);
                tvTips.setText(tips);
                RelativeLayout tipsLayout = (RelativeLayout) getActivity().findViewById(R.id.tips_layout);
                tipsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            RelativeLayout tipsLayout = (RelativeLayout) getActivity().findViewById(R.id.tips_layout);
            tipsLayout.setVisibility(View.GONE);
        }
        hasInitTips = true;
        // Scrolls to the newest entry only when the merged reply is non-empty, so a poll with
        // nothing new leaves the reader's position alone.
        if (mDataset != null && mDataset.size() > 0) {
            if (data != null && data.size() > 0) {
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                mLayoutManager.scrollToPosition(mDataset.size() - 1);
            }
        }

        // The first reply builds the adapter. loadConversationReset nulls it, so a reset rebuilds
        // it too.
        if (mChatDetailAdapter == null) {
            mChatDetailAdapter = new ChatDetailAdapter(getContext(), mDataset);
            mChatDetailAdapter.mIsSystemMsg = this.mIsSystemMsg;
            mChatDetailAdapter.setOnItemClickListener(new ChatDetailAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                }

                @Override
                public void onPhotoClick(View view, int position) {
                    ArrayList<Photo> photoUrls = new ArrayList<>();
                    // Collects every server image in list order, skipping null and local entries,
                    // and finds the tapped one by its message text. realPosition takes the last
                    // match: with images A, B, A and either A tapped, it is 2. Messages containing
                    // "_s2" are passed on with it replaced by "_s1".
                    String selectedMessage = mDataset.get(position).mMessage != null ? mDataset.get(position).mMessage : "";
                    int realPosition = -1;
                    for (int i = 0; i < mDataset.size(); i++) {
                        Chat data = mDataset.get(i);
                        if (data != null && (data.mLocalKey == null || data.mLocalKey.length() <= 0)) {
                            if (data.type.equalsIgnoreCase("image")) {
                                String message = data.mMessage;
                                if (message.toLowerCase().contains("_s2")) {
                                    message = message.replace("_s2", "_s1");
                                }

                                if (data.mMessage.equalsIgnoreCase(selectedMessage)) {
                                    realPosition = photoUrls.size();
                                }
                                photoUrls.add(new Photo(message));
                            }
                        }
                    }
                    // No browser opens when the tapped message is not among the collected images.
                    if (realPosition >= 0 && photoUrls.size() > 0) {
                        //go to image browser
                        Intent getFullSizePhoto = new Intent(getContext(), ImageBrowserActivity.class);
                        getFullSizePhoto.putParcelableArrayListExtra("photoUrlArrayList", photoUrls);
                        getFullSizePhoto.putExtra("position", realPosition);
                        getFullSizePhoto.putExtra("placeholderImage", R.drawable.empty_photo);
                        getFullSizePhoto.putExtra("errorImage", R.drawable.empty_photo);
                        mContext.startActivity(getFullSizePhoto);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }

                // Resend reuses the chat's local key so that the later reply or error can match
                // it, marks the chat as sending and shows progress. Delete removes the chat from
                // the list and from storage, so it is not restored later. The size check skips a
                // position that is no longer in the list.
                @Override
                public void onResendClick(View view, int position) {
                    if (mDataset.size() > position) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog).setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title)).setMessage(getResources().getString(R.string.Chat_Detail_Resend_Message)).setPositiveButton(R.string.Chat_Detail_Resend_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Chat data = mDataset.get(position);
                                data.mSending = true;
                                mChatRequest.addMsg(mRandomKey, data.mMessage.trim(), "", data.mLocalKey);
                                activity.layoutProgress_2.setVisibility(View.VISIBLE);
                                mChatDetailAdapter.notifyItemChanged(position);
                            }
                        }).setNegativeButton(R.string.Chat_Detail_Resend_Delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Chat chat = mDataset.remove(position);
                                mChatDetailAdapter.notifyItemRangeRemoved(position, 1);
                                mChatDetailAdapter.notifyItemChanged(position, mDataset.size());

                                ChatDetailStorageHelper.removeChatDetail(getContext(), mUserKey, chat);
                            }
                        }).show();

                    }
                }
            });
            recyclerView.setAdapter(mChatDetailAdapter);
        } else {
            // ADD_CHAT with the conversation key is posted only when the reply added entries. The
            // whole list is then redrawn, because the removals and splices above can shift any
            // position.
            if (data.size() > 0) {
                NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.ADD_CHAT, mRandomKey);
            }

            mChatDetailAdapter.notifyDataSetChanged();
        }

        // Clearing isLoadingMsg before the queue is drained lets the queued loadConversation
        // actually send a request.
        if (isAddingSystemMsg) {
            isAddingSystemMsg = false;
        }

        if (isLoadingMsg) {
            isLoadingMsg = false;
        }

        layoutProgress.setVisibility(View.GONE);

        // One queued entry yields one reload, and the next reply consumes the next entry, so
        // queued reloads run one after another.
        if (mRequestQueue.size() > 0) {
            mRequestQueue.remove(0);
            loadConversation();
        }

        // Same once-per-process preference dialog as in the member list reply.
        if (isAllow && !GeneralHelper.isReceiveChineseMsgPopUpShown) {
            GeneralHelper.isReceiveChineseMsgPopUpShown = true;
            GeneralHelper.showReceiveChineseMsgDialog(mContext, this);
        }
    }

    /**
     * A failed preference update rebuilds the list from the server, unless an invite send is in
     * progress.
     */
    @Override
    public void didChatRequest_UpdateChineseReceivePreference(boolean success) {
        if (!isAddingSystemMsg && !success) {
            loadConversationReset();
        }
    }

    @Override
    public void didChatRequest_UnreadCountFinished(int count) {
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int status) {
    }


    /**
     * Clears per-request state first, then decides whether to alert. Type 3 is a failed send:
     * progress is hidden, and the chat whose local key appears in the request's localKey parameter
     * stops showing as sending. Type 6 removes the paging row and allows another page.
     */
    @Override
    public void didChatRequest_Error(ChatRequest request, final ETConnection connection, final int requestType, String error, int extraData, final int extraData2, final ETConnection.ConnectionErrorType errorType, final int statusCode) {

        if (requestType == 3) {
            activity.layoutProgress_2.setVisibility(View.GONE);
            // The localKey parameter must exist on the connection. Its value is matched with
            // contains, so the first chat whose key is a substring of it wins.
            String errorLocalKey = ((ETUrlConnection) connection).keyPairValues.get("localKey").value.toString();
            if (errorLocalKey != null) {
                for (int i = 0; i < mDataset.size(); i++) {//mark the failed message as not sending
                    Chat data = mDataset.get(i);
                    if (data != null && data.mLocalKey != null && errorLocalKey.contains(data.mLocalKey)) {
                        data.mSending = false;
                        break;
                    }
                }
                mChatDetailAdapter.notifyDataSetChanged();
            }
        }

        if (requestType == 6) {
            dismissLoadPreviousProgressBar();
            mLoadingPreviousMsg = false;
        }

        if (requestType == 3 && extraData2 == 5) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.email_confirm_reminder_popup, null, false);
            // Type 3 with extraData2 equal to 5 puts the email-confirmation reminder in pw instead
            // of raising an alert. The resend reply and error callbacks act on this field.
            pw = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            pw.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            ((TextView) popupView.findViewById(R.id.txtEmail)).setText(AppGlobal.mMember().mEmail);

            final Button btnResend = (Button) popupView.findViewById(R.id.btnResend);
            btnResend.setFocusable(true);
            btnResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Button) pw.getContentView().findViewById(R.id.btnResend)).setEnabled(false);
                    // Resend stays disabled until
                    // didAccountRequest_ResendEmailConfirmationFinished closes the popup or error
                    // code 7 re-enables it. The email sent is the text shown in txtEmail.
                    newEmail = ((TextView) pw.getContentView().findViewById(R.id.txtEmail)).getText().toString();
                    mAccountRequest.doResendEmailConfirmation(newEmail);
                }
            });
            ImageButton btnClose = (ImageButton) popupView.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                }
            });

            LinearLayout popupBg = (LinearLayout) popupView.findViewById(R.id.popup_bg);
            popupBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                }
            });
            LinearLayout popupParent = (LinearLayout) popupView.findViewById(R.id.popup_parent);
            popupParent.setOnClickListener(null);

            String confirmQA = getResources().getString(R.string.email_confirm_popup_qa);
            String confirmQAPush = getResources().getString(R.string.email_confirm_popup_qa_push);
            // The link text must occur inside the QA text, because indexOf returns -1 otherwise
            // and setSpan rejects a negative start. For example, QA "Need help? Tap here" with
            // link "Tap here" gives start 11 and a span from 11 to 19.
            int start = confirmQA.indexOf(confirmQAPush);
            SpannableString ss = new SpannableString(confirmQA);

            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // isAdded guards a tap that arrives after the fragment has detached, when
                    // getActivity would be null.
                    if (isAdded()) {
                        Intent intent = new Intent(getContext(), FAQAnsActivity.class);
                        intent.putExtra("question", AppGlobal.getEmailConfirmFAQ("question", "Question"));
                        intent.putExtra("questionKey", AppGlobal.getEmailConfirmFAQ("questionKey", "7"));
                        getActivity().startActivity(intent);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                }
            };

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link. The
            // ClickableSpan receives taps only because LinkMovementMethod is set below.
            ss.setSpan(clickable, start, start + confirmQAPush.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), start, start + confirmQAPush.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), start, start + confirmQAPush.length(), 0);
            ((TextView) popupView.findViewById(R.id.tvConfirmQA)).setText(ss);
            ((TextView) popupView.findViewById(R.id.tvConfirmQA)).setMovementMethod(LinkMovementMethod.getInstance());

            pw.getContentView().setFocusableInTouchMode(true);
            pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        pw.dismiss();
                    }
                    return true;
                }
            });
        }

        // A failed invite send shows the button again so it can be retried. Clearing isLoadingMsg
        // lets the next timer or push load run.
        if (isAddingSystemMsg) {
            isAddingSystemMsg = false;
            ((Button) getActivity().findViewById(R.id.btnInviteUploadPhoto)).setVisibility(View.VISIBLE);
        }
        if (isLoadingMsg) {
            isLoadingMsg = false;
        }
        if (requestType == 2 && mIsLoadedFirstMsg) {//polling errors after the first load show no alert
            return;
        }
        // Paging errors raise no alert; their loading row was already removed above.
        if (requestType == 6) {
            return;
        }

        // At most one chat error alert shows at a time. The email-confirmation case is excluded
        // because its popup already stands in for the alert.
        if (!GeneralHelper.isForceReLogin(getContext(), errorType) && !mIsShowFailAlert && !(requestType == 3 && extraData2 == 5)) {
            mIsShowFailAlert = true;
            error = AppGlobal.showErrorMeesageWithType(getContext(), error, errorType, this, request, requestType, statusCode);
            AppGlobal.showAlertConfirmOnly(getContext(), error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsShowFailAlert = false;
                }
            });
        }
    }

    private void setBlockIcon(boolean isBlocked) {
    }

    /**
     * Starts over: it clears the list, the merged pkeys and the paging state, detaches the adapter
     * so the next reply builds a new one, and shows the full-screen progress. It runs when the GMT
     * offset has changed or a preference update failed.
     */
    private void loadConversationReset() {
        mDataset.clear();
        mDatasetAddedKey.clear();
        mLoadPreviousMsgLastPage = false;
        mLoadingPreviousMsg = false;
        recyclerView.setAdapter(null);
        mChatDetailAdapter = null;
        layoutProgress.setVisibility(View.VISIBLE);
        loadConversation();
    }

    private void loadConversation() {
        loadConversation(false);
    }

    /**
     * With entries, it asks for messages after the newest sent message's date ("true" plus that
     * date). With an empty list, it asks for the whole thread ("false" and an empty date), e.g.
     * the first load with fromYesNo true sends (mRandomKey, "false", "", "true"). If a load is
     * running, the call is queued only during an invite send and is otherwise dropped.
     */
    private void loadConversation(boolean fromYesNo) {
        if (!isLoadingMsg) {
            isLoadingMsg = true;
            // If the list holds only unsent chats, getLatestDateTime returns "" and the request is
            // "true" with an empty date.
            if (mDataset != null && mDataset.size() > 0) {
                mChatRequest.getChatDetailConversation(mRandomKey, "true", getLatestDateTime(), String.valueOf(fromYesNo));
            } else {
                mChatRequest.getChatDetailConversation(mRandomKey, "false", "", String.valueOf(fromYesNo));
            }
        } else {
            if (isAddingSystemMsg) {
                mRequestQueue.add(1);
            }
        }
    }

    /**
     * Reuses one listener instance, so onPause removes the same object it added. It reloads from
     * scratch if the GMT offset changed, and schedules the first poll one interval later rather
     * than immediately.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (gcmListener == null) {
            gcmListener = new GCMListener();
        }
        MyFcmListenerService.addListener(gcmListener);

        if (!AppGlobal.getGMTOffset().equalsIgnoreCase(mCurrentOffset)) {
            mCurrentOffset = AppGlobal.getGMTOffset();
            loadConversationReset();
        }

        loadMsgHandler.postDelayed(runnable, AppGlobal.getTimerInterval("chatPage", 15) * 1000);
    }

    /**
     * Stops push-driven and timer reloads while the fragment is not resumed; onResume restarts
     * both.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyFcmListenerService.removeListener(gcmListener);
        loadMsgHandler.removeCallbacks(runnable);
    }

    /**
     * Clears each request object's delegate reference to this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mChatRequest != null) {
            mChatRequest.mDelegate = null;
        }
        if (mReportUserRequest != null) {
            mReportUserRequest.mDelegate = null;
        }
        if (mMemberRequest != null) {
            mMemberRequest.mEditDelegate = null;
        }
        if (mAccountRequest != null) {
            mAccountRequest.mDelegate = null;
        }
    }

    /**
     * Removes the paging placeholder only when index 0 is null, notifying each removal. The loop
     * bound stops before the last index; for example, [null, a, b] becomes [a, b].
     */
    private void dismissLoadPreviousProgressBar() {
        if (mDataset != null && mChatDetailAdapter != null && mDataset.size() > 0) {
            if (mDataset.get(0) == null) {
                for (int i = 0; i < mDataset.size() - 1; i++) {
                    if (mDataset.get(i) == null) {
                        mDataset.remove(i);
                        mChatDetailAdapter.notifyItemRangeRemoved(i, 1);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Newest date among sent messages, skipping nulls and local unsent chats; an empty string when
     * there is none.
     */
    private String getLatestDateTime() {
        String dateTime = "";
        for (int i = mDataset.size() - 1; i >= 0; i--) {
            Chat data = mDataset.get(i);
            if (data != null && data.mIsNonSentMessage == false) {
                dateTime = data.mDate;
                break;
            }
        }
        return dateTime;
    }

    /**
     * Oldest sent message's date, which tryPreviousMsg pages back from. It is empty when no sent
     * message exists, and that blocks paging.
     */
    private String GetFirstDateTime() {
        String dateTime = "";
        for (int i = 0; i < mDataset.size(); i++) {
            Chat data = mDataset.get(i);
            if (data != null && !data.mIsNonSentMessage) {
                dateTime = data.mDate;
                break;
            }
        }
        return dateTime;
    }

    /**
     * Only push bundles carrying the isChatNotification key reload, and not while an invite send
     * is in progress.
     */
    class GCMListener implements MyFcmListenerService.PlayServiceGCMReceiverListener {
        @Override
        public void didPlayServiceReceiverReceiveMessage(Bundle bundle) {
            if (bundle.containsKey("isChatNotification")) {
                if (!isAddingSystemMsg) {
                    loadConversation();
                }
            }
        }
    }

    /**
     * FINISH_ACTIVITY, for example from the report dialog's dismissal, closes the host. The null
     * check covers a detached fragment.
     */
    @Override
    public void onNotification(NotificationCenter.Notification notification) {
        if (notification.getId() == NotificationCenter.NotificationID.FINISH_ACTIVITY) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Sends the trimmed input text. The new chat is shown at once as sending and saved to local
     * storage under this member, so it can be restored if the send fails. It is sent with its
     * local key, so the reply or error can find it. requestKey is the pkey of the newest message
     * whose mIsNonSentMessage is false, or null when there is none.
     */
    class IVOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String text = String.valueOf(etChatInput.getText()).trim();
            if (!text.isEmpty()) {
                String requestKey = null;
                if (mDataset.size() > 0) {
                    for (int i = mDataset.size() - 1; i >= 0; i--) {
                        Chat lastChat = mDataset.get(i);
                        if (!lastChat.mIsNonSentMessage) {
                            requestKey = lastChat.mPkey;
                            break;
                        }
                    }
                }

                Chat data = new Chat(String.valueOf(etChatInput.getText()).trim(), requestKey);
                data.mSending = true;
                mDataset.add(data);

                ChatDetailStorageHelper.addChatDetail(getContext(), mUserKey, data);

                mChatRequest.addMsg(mRandomKey, String.valueOf(etChatInput.getText()).trim(), "", data.mLocalKey);
                activity.layoutProgress_2.setVisibility(View.VISIBLE);
                mChatDetailAdapter.notifyItemInserted(mDataset.size() - 1);
                // Cleared only after addMsg above has read the text again for the request.
                etChatInput.setText("");

                if (mDataset != null && mDataset.size() > 0) {
                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    mLayoutManager.scrollToPosition(mDataset.size() - 1);
                }
            }
        }
    }

}
