/*
 * Hosts the app's main screen: a drawer with a profile header and menu, a bottom bar of five tabs
 * tied to a view pager of fragments, and the popups that follow server replies. initUI must run
 * after setContentView and before changeFunction, because it binds the bar, the pager and the
 * adapter that every later step reads. Tab changes go through either the bar's listener or
 * changeFunction, and each keeps its own current fragment and position, held in static and
 * instance fields. Between onResume and onPause the activity is registered for badge reloads;
 * replies from the member, account and template requests arrive through the delegate methods near
 * the end.
 */
package com.galtetia.premium;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.common.primitives.Booleans;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.BadgeReloadHelper;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.MemberRequest;
import com.galtetia.premium.content.UserBCChat;
import com.galtetia.premium.content.UserBCChatRequest;
import com.galtetia.premium.content.WebPromptHelper;
import com.galtetia.premium.content.YesNoHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePair;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.gcm.PlayServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for the drawer menu and as the delegate for the account, member,
 * update-member, template-chat and badge-reload callbacks, six interfaces in all.
 */
public class DemoActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
        , AccountRequest.Delegate
        , MemberRequest.UpdateMemberDetailDelegate
        , MemberRequest.Delegate
        , UserBCChatRequest.Delegate
        , BadgeReloadHelper.BadgeReloadHelperDelegate {
    /**
     * Created in initUI; getItem is called with bar positions 0 to 4 and its result is cast to
     * BaseFragment, and position 3 to BlogFragment in onActivityResult.
     */
    private DemoViewPagerAdapter adapter;

    /**
     * Drawer header views, bound in loadNavHeader and filled by setNavHeaderInformation on every
     * resume.
     */
    private TextView txtName, txtDesc;
    private ImageView imgProfile, imgBG;
    private AHBottomNavigationViewPager viewPager;

    private ImageView imgEdit;
    private Button btnVIP;
    private FloatingActionButton floatingActionButton;

    /**
     * The email-confirmation popup from daily-promote type 5. It is kept here so that the resend
     * callbacks can re-enable its button or dismiss it, and so that onDestroy can close it.
     */
    private PopupWindow pw;

    /**
     * Set in onCreate and never cleared, so it refers to the instance created most recently.
     */
    public static DemoActivity sMainContentActivity;

    /**
     * The chat tab's sub-tabs: the bar listener hides them for every tab and shows them only when
     * position 2 is selected.
     */
    public TabLayout mTabLayout;
    private Toolbar myToolbar;
    /**
     * Insertion order in initUI fixes each item's position in the bar.
     */
    private ArrayList<AHBottomNavigationItem> bottomNavigationItems = new ArrayList<>();
    /**
     * Static so that showOrHideBottomNavigation and setBottomNavigationUnreadNum can reach it
     * without an instance; both check it for null first.
     */
    public static AHBottomNavigation bottomNavigation;
    /**
     * Written by the bar listener, initUI and the deep-link step in onResume; read by
     * changeFunction, onResume and the reselect path for goToTop.
     */
    private static BaseFragment currentFragment;
    /**
     * Position last recorded by the bar listener or initUI; changeFunction compares against this
     * one, not mCurrentTabPos.
     */
    private static int currentTabPos;

    /**
     * Set only by onCreate and changeFunction, separately from the static currentTabPos.
     */
    private int mCurrentTabPos = 0;
    /**
     * The fragment changeFunction last showed; it is told willBeHidden on the next changeFunction
     * call.
     */
    private BaseFragment mCurrentFragment;

    /**
     * Sub-list index for the member, chat and blog tabs, set from an intent's "index" extra or by
     * the change*ListType setters; the bar listener reads chat_fragment_pos to pick a chat
     * sub-tab.
     */
    public static int member_fragment_pos;
    public static int chat_fragment_pos;
    public static int blog_fragment_pos;

    /**
     * True from onResume until onPause.
     */
    private boolean isActiveView = true;
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * The address sent with a resend request, held until the reply: success stores it in the saved
     * profile, and error code 7 clears it.
     */
    private String newEmail = "";

    /**
     * Origin sent to fillContentPopUp and echoed as the "comeFrom" extra: 1 after a finished
     * payment, 2 for daily-promote type 6. It must be set before the request, because the reply
     * reads it back.
     */
    private int UserBCChatComeFrom = 2;

    /**
     * These equal the bar positions produced by initUI's insertion order, so they double as tab
     * indexes for setNotification and getItem.
     */
    public static final int Function_Type_YesNo = 0;
    public static final int Function_Type_Member = 1;
    public static final int Function_Type_Chat = 2;
    public static final int Function_Type_Blog = 3;
    public static final int Function_Type_BrowseRecord = 4;


    /**
     * Two MemberRequest objects: this one reports daily-promote results and errors through
     * mDelegate, and mUpdateMemberRequest reports the language save through mUpdateDelegate.
     */
    MemberRequest mMemberRequest;
    MemberRequest mUpdateMemberRequest;
    AccountRequest mAccountRequest;
    UserBCChatRequest mUserBCChatRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before anything else so that code reached from the helpers below can find the
        // activity.
        sMainContentActivity = this;
        PlayServiceHelper.initHelper(this);

        // Each request gets its delegate right after it is built, before any call that could
        // produce a reply.
        mMemberRequest = new MemberRequest(this);
        mMemberRequest.mDelegate = this;

        mUpdateMemberRequest = new MemberRequest(this);
        mUpdateMemberRequest.mUpdateDelegate = this;

        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;

        mUserBCChatRequest = new UserBCChatRequest(this);
        mUserBCChatRequest.mDelegate = this;

        // Reset on every create so an old chat sub-tab choice does not carry over; the intent's
        // "index" below may override it.
        chat_fragment_pos = 0;

        // Must precede initUI, which looks up every view in this layout.
        setContentView(R.layout.activity_navigation_draw);

        initUI();

        // 200 ms after creation, a chat notification flag set elsewhere selects the chat tab
        // (position 2). The flag is then cleared so it acts once.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(AppGlobal.isChatNotificationReceived) {
                    bottomNavigation.setCurrentItem(2, true);
                    AppGlobal.isChatNotificationReceived = false;
                }
            }
        },200);

        // The adapter may have no current fragment yet; page 0 is used in that case.
        mCurrentFragment = (adapter.getCurrentFragment() == null) ? (BaseFragment) adapter.getItem(0) : adapter.getCurrentFragment();
        mCurrentTabPos = 0;

        // An intent carrying "page" changes the tab. An "index" is stored before changeFunction
        // so it is in place when the tab is shown; for other pages the index is ignored, but the
        // tab still changes.
        if (getIntent() != null && getIntent().hasExtra("page")) {
            int tabPos = getIntent().getIntExtra("page", 0);
            if (getIntent() != null && getIntent().hasExtra("index")) {
                if(tabPos == Function_Type_Chat)
                    chat_fragment_pos = getIntent().getIntExtra("index", 0);
                else if(tabPos == Function_Type_Member)
                    member_fragment_pos = getIntent().getIntExtra("index", 0);
                else if(tabPos == Function_Type_Blog)
                    blog_fragment_pos = getIntent().getIntExtra("index", 0);
            }
            changeFunction(tabPos);
        }

    }

    /**
     * Selecting the tab already shown (as the tab listener last set it) scrolls it to the top
     * instead of switching. Otherwise the old fragment is told it is hidden before the pager
     * moves, and the new one is told it is displayed after.
     */
    public void changeFunction(int tabPos) {
        if(currentTabPos == tabPos) {
            if(null != currentFragment)
                currentFragment.goToTop();
            return;
        }

        // Moves the bar's highlight; the pager is moved separately below.
        bottomNavigation.setCurrentItem(tabPos);


        if(null != mCurrentFragment) {
            mCurrentFragment.willBeHidden();
        }
        // The same rule the bar listener uses: only the chat tab (2) gets "listingPage", so both
        // paths must keep it.
        if(tabPos == 2)
            AppGlobal.TimerInterval_Type = "listingPage";
        else
            AppGlobal.TimerInterval_Type = "otherPage";

        // false turns off the smooth-scroll animation, so the page switches at once.
        viewPager.setCurrentItem(tabPos, false);
        // Taken from getItem, not getCurrentFragment, so this relies on the adapter returning the
        // instance the pager shows.
        mCurrentFragment = (BaseFragment) adapter.getItem(tabPos);
        mCurrentFragment.willBeDisplayed();
        mCurrentTabPos  = tabPos;
        // Also sets the analytics screen name, since this path may not pass through the bar
        // listener.
        setScreenName(tabPos);
    }
    /**
     * Only stores the index; it takes effect the next time the tab is shown, e.g. through the bar
     * listener's chat case.
     */
    public void changeChatListType(int list_type) {
        chat_fragment_pos = list_type;
    }
    public void changeBlogListType(int list_type) {
        blog_fragment_pos = list_type;
    }
    public void changeMemberListType(int list_type) {
        member_fragment_pos = list_type;
    }

    /**
     * Binds the toolbar, drawer, bar, pager and adapter, then schedules the payment check and the
     * login prompt. Everything else in the activity assumes these fields are set.
     */
    private void initUI() {
        myToolbar = (Toolbar)findViewById(R.id.my_toolbar);
        final TextView toolbarTitle = (TextView)findViewById(R.id.my_toolbar_title);
        mTabLayout = (TabLayout)findViewById(R.id.tab_layout);

        // The title shown is the separate my_toolbar_title view, which the bar listener sets, so
        // the action bar's own title is turned off.
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // NavigationView Tab
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        final NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // On every close, the first menu item is checked again, whichever item was tapped, so the
        // other items never stay highlighted.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerClosed(View drawerView) {
                navigationView.getMenu().getItem(0).setChecked(true);

                super.onDrawerClosed(drawerView);
            }
        };
        drawer.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        loadNavHeader(navigationView);

        navigationView.getMenu().getItem(0).setChecked(true);

        // Bottom Navigation Tab
        bottomNavigation = (AHBottomNavigation)findViewById(R.id.bottom_navigation);
        bottomNavigation.setForceTitlesDisplay(false); // force show all titles when having more than 3 items
        bottomNavigation.setShowTitle(false);
        viewPager = (AHBottomNavigationViewPager)findViewById(R.id.view_pager);

        floatingActionButton = (FloatingActionButton)findViewById(R.id.floating_action_button);

        // Bar positions follow the add order below: 0 is tab_2, 1 is tab_1, 2 is tab_3, 3 is tab_5
        // and 4 is tab_4. That is why the listener's toolbar titles do not match the position
        // numbers.
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.tab_1, R.drawable.tab_member_list_sel, R.color.color_tab_1);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.tab_2, R.drawable.tab_yesno_sel, R.color.color_tab_2);
        bottomNavigationItems.add(item2);
        bottomNavigationItems.add(item1);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.tab_3, R.drawable.tab_chat_sel, R.color.color_tab_3);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.tab_4, R.drawable.tab_browse_record_sel, R.color.color_tab_4);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(R.string.tab_5, R.drawable.tab_blog_sel, R.color.color_tab_5);
        bottomNavigationItems.add(item3);
        bottomNavigationItems.add(item5);
        bottomNavigationItems.add(item4);

        bottomNavigation.addItems(bottomNavigationItems);
        // Accent and inactive colours are both black.
        bottomNavigation.setAccentColor(Color.parseColor("#000000"));
        bottomNavigation.setInactiveColor(Color.parseColor("#000000"));
        bottomNavigation.setColored(true);

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tapping the tab already selected scrolls that page to the top and changes
                // nothing else.
                if (wasSelected) {
                    if(null != currentFragment)
                        currentFragment.goToTop();
                    return true;
                }

                // The old fragment is told first, then the pager moves, then the new fragment is
                // told; this is the same order changeFunction keeps.
                if(null != currentFragment)
                    currentFragment.willBeHidden();

                viewPager.setCurrentItem(position, false);

                currentFragment = (adapter.getCurrentFragment() == null) ? (BaseFragment) adapter.getItem(0) : adapter.getCurrentFragment();
                currentFragment.willBeDisplayed();

                // Hidden here for every tab; only case 2 shows it again.
                mTabLayout.setVisibility(View.GONE);

                switch (position){
                    case 0:
                        toolbarTitle.setText(R.string.tab_2);
                        break;
                    case 1:
                        toolbarTitle.setText(R.string.tab_1);
                        break;
                    case 2:
                        if(mTabLayout != null) {
                            mTabLayout.setVisibility(View.VISIBLE);
                            // For example, chat_fragment_pos 1 from an intent's "index" selects
                            // the second chat sub-tab. The toolbar title is set only once a tab is
                            // found.
                            final TabLayout.Tab tab = mTabLayout.getTabAt(chat_fragment_pos);
                            if(tab != null) {
                                toolbarTitle.setText(R.string.tab_3);
                                tab.select();
                            }

                            else {
                                // the tabs may not exist yet, so try again shortly
                                mTabLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The index is read again when the retry runs. If the tab
                                        // is still missing, nothing is selected and there is no
                                        // further retry.
                                        TabLayout.Tab tab = mTabLayout.getTabAt(chat_fragment_pos);
                                        if (tab != null) {
                                            toolbarTitle.setText(R.string.tab_3);
                                            tab.select();
                                        }
                                    }
                                }, 200);
                            }
                        }

                        break;
                    case 3:
                        toolbarTitle.setText(R.string.tab_5);
                        break;
                    case 4:
                        toolbarTitle.setText(R.string.tab_4);
                        break;
                }

                if(position == 2)
                    AppGlobal.TimerInterval_Type = "listingPage";
                else
                    AppGlobal.TimerInterval_Type = "otherPage";

                setScreenName(position);

                // Recorded last, after the fragment, title and analytics updates, so
                // changeFunction's same-tab check sees the new position.
                currentTabPos = position;

                // Only the blog tab (3) shows the floating button. It starts invisible at zero
                // size and grows to full size over 300 ms with an overshoot.
                if (position == 3){
                    floatingActionButton.setVisibility(View.VISIBLE);
                    floatingActionButton.setAlpha(0f);
                    floatingActionButton.setScaleX(0f);
                    floatingActionButton.setScaleY(0f);
                    // Assigned each time the blog tab is selected; request code 0 is what
                    // onActivityResult checks.
                    floatingActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View myView) {
                            Intent i = new Intent(myView.getContext(), BlogAddActivity.class);
                            startActivityForResult(i,0);
                        }
                    });
                    floatingActionButton.animate()
                            .alpha(1)
                            .scaleX(1)
                            .scaleY(1)
                            .setDuration(300)
                            .setInterpolator(new OvershootInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // A view's property animator keeps its listener and
                                    // interpolator for later animations, so they are reset here
                                    // before the hide animation below reuses it.
                                    floatingActionButton.animate()
                                            .setListener(null)
                                            .setInterpolator(new LinearOutSlowInInterpolator())
                                            .start();
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            }).start();
                }else{
                    // Runs only if the button is visible. It fades and shrinks over 300 ms and
                    // becomes GONE whether the animation ends or is cancelled.
                    if (floatingActionButton.getVisibility() == View.VISIBLE){
                        floatingActionButton.animate()
                                .alpha(0f)
                                .scaleX(0f)
                                .scaleY(0f)
                                .setDuration(300)
                                .setInterpolator(new LinearOutSlowInInterpolator())
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        floatingActionButton.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                        floatingActionButton.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                }).start();
                    }
                }
                return true;
            }
        });
        // With five pages, a limit of 4 keeps every page alive, so switching tabs does not rebuild
        // fragments.
        viewPager.setOffscreenPageLimit(4);

        //------------------------------------------------------------------------------
        adapter = new DemoViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The pager opens on page 0, as onCreate and the tab listener fall back to.
        currentFragment = (adapter.getCurrentFragment() == null) ? (BaseFragment) adapter.getItem(0) : adapter.getCurrentFragment();
        // Taken from the bar so that changeFunction's same-tab check has a starting value.
        currentTabPos = bottomNavigation.getCurrentItem();

        // Runs 200 ms after setup. A "finishedPayment" extra equal to "true", with surrounding
        // spaces and case ignored (for example " TRUE "), starts the template request with origin
        // 1. The extra is removed so this intent does not trigger it again.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                //-----------------------------------------------
                Intent i = getIntent();
                if(i.hasExtra("finishedPayment") && i.getStringExtra("finishedPayment") != null && i.getStringExtra("finishedPayment").trim().toLowerCase().equals("true")) {
                    i.removeExtra("finishedPayment");
                    UserBCChatComeFrom = 1;
                    mUserBCChatRequest.fillContentPopUp(String.valueOf(UserBCChatComeFrom));
                }
                //-----------------------------------------------
                WebPromptHelper.setActivityContext(DemoActivity.this);
                WebPromptHelper.showPromptViewWithAction(WebPromptHelper.WebPromptAction_Login);
            }
        }, 200);
    }

    /**
     * Does nothing until some onCreate has set bottomNavigation; both calls animate.
     */
    static public void showOrHideBottomNavigation(boolean isShow) {
        if(null != bottomNavigation) {
            if (isShow) {
                bottomNavigation.restoreBottomNavigation(true);
            } else {
                bottomNavigation.hideBottomNavigation(true);
            }
        }
    }

    /**
     * Back closes an open drawer; otherwise it shows AppGlobal's exit confirmation, and super is
     * never called.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AppGlobal.showConfirmAlertCloasApp(this);
        }
    }

    /**
     * Uses header view 0 of the drawer. The profile photo and the edit icon open the same profile
     * screen; the VIP button opens the payment plans.
     */
    private void loadNavHeader(final NavigationView navigationView) {
        View headerView = navigationView.getHeaderView(0);
        txtName = (TextView)headerView.findViewById(R.id.tvNavHeaderName);
        txtDesc = (TextView)headerView.findViewById(R.id.tvNavHeaderDesc);
        imgProfile = (ImageView)headerView.findViewById(R.id.ivNavHeaderIcon);
        imgBG = (ImageView)headerView.findViewById(R.id.ivNavHeaderBG);
        imgEdit = (ImageView)headerView.findViewById(R.id.ivEditIcon);
        btnVIP = (Button)headerView.findViewById(R.id.become_vip_button);

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current member is staged on MemberProfileActivity before the start, with its
                // keys also passed as extras.
                MemberProfileActivity.setTempMemberData(AppGlobal.mMember());

                Intent i = new Intent(v.getContext(), MemberProfileActivity.class);
                i.putExtra("userKey", AppGlobal.mMember().mPkey);
                i.putExtra("randomKey", AppGlobal.mMember().mRandomKey);
                v.getContext().startActivity(i);
            }
        });
        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberProfileActivity.setTempMemberData(AppGlobal.mMember());

                Intent i = new Intent(v.getContext(), MemberProfileActivity.class);
                i.putExtra("userKey", AppGlobal.mMember().mPkey);
                i.putExtra("randomKey", AppGlobal.mMember().mRandomKey);
                v.getContext().startActivity(i);
            }
        });
        btnVIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), PaymentPlanActivity.class);
                v.getContext().startActivity(i);
            }
        });

        setNavHeaderInformation(this);
    }

    /**
     * Does nothing when there is no current member. It runs both at setup and on every resume.
     */
    private void setNavHeaderInformation(Context context){
        if(AppGlobal.mMember() != null){
            // For example, name "Ann" with age 30 shows "Ann (30)".
            txtName.setText(AppGlobal.mMember().mName + " (" + AppGlobal.mMember().mAge + ")");
            // Industry and location are each left out when null, the text "null" or the
            // not-disclosed string. A space follows the industry only when it is shown and
            // non-empty, e.g. "Finance" and "Central" give "Finance Central", and a hidden
            // industry gives just "Central".
            txtDesc.setText(
                    (AppGlobal.mMember().mIndustry != null && !AppGlobal.mMember().mIndustry.equals("null") && !AppGlobal.mMember().mIndustry.equals(getResources().getString(R.string.not_disclosed)) ? AppGlobal.mMember().mIndustry : "")
                            + ((AppGlobal.mMember().mIndustry != null && !AppGlobal.mMember().mIndustry.equals("null") && !AppGlobal.mMember().mIndustry.equals(getResources().getString(R.string.not_disclosed)) && !AppGlobal.mMember().mIndustry.isEmpty()) ? " " : "")
                            + (AppGlobal.mMember().mLocation != null && !AppGlobal.mMember().mLocation.equals("null") && !AppGlobal.mMember().mLocation.equals(getResources().getString(R.string.not_disclosed)) ? AppGlobal.mMember().mLocation : "")
            );

            // With no photo, the placeholder drawable loads without the circle crop.
            if(TextUtils.isEmpty(AppGlobal.mMember().mPhoto)) {
                Picasso
                        .with(context)
                        .load(R.drawable.empty_circle_photo)
                        .fit()
                        .tag(context)
                        .into(imgProfile);

            }
            else {
                if(Build.VERSION.SDK_INT!= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                }

                // String.replace changes every "_s1" in the URL to "_s2", not only the first.
                String photoUrl = AppGlobal.getPhotoUrl(AppGlobal.mMember().mPhoto);
                if(photoUrl.contains("_s1"))
                    photoUrl = photoUrl.replace("_s1", "_s2");
                // Profile Photo
                Picasso
                        .with(context)
                        .load(photoUrl)
                        .transform(new CropCircleTransformation())
                        .placeholder(R.drawable.empty_circle_photo)
                        .error(R.drawable.empty_circle_photo)
                        .fit()
                        .tag(context)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(imgProfile);
            }
        }
    }


    /**
     * Each menu item either opens its screen or, for logout, asks for confirmation. The drawer is
     * closed and true is returned in every case.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_photoManage) {
            Intent i = new Intent(this, UploadPhotoActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_VIP) {
            Intent i = new Intent(this, PaymentPlanActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_bookMark) {
            Intent i = new Intent(this, BookMarkListActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_setting) {
            Intent i = new Intent(this, SettingActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_faq) {
            Intent i = new Intent(this, FAQActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_userComment) {
            Intent i = new Intent(this, UserCommentActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_aboutUs) {
            Intent i = new Intent(this, AboutUsActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_logout) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_FixedWidth);
            alert.setTitle(getResources().getString(R.string.logout))
                    .setMessage(getResources().getString(R.string.Alert_Message_Logout))
                    .setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The pending yes/no list is sent before logout starts.
                            YesNoHelper.getSharedHelper(DemoActivity.this).sendYesNoListImmediately();
                            AccountHelper.SharedHelper(DemoActivity.this).doLogout(DemoActivity.this);

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.Cancel), null)
                    .show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cast requires adapter position 3 (Function_Type_Blog) to hold a BlogFragment.
        super.onActivityResult(requestCode, resultCode, data);
        // A post added through the blog tab's button (request 0) reloads the blog listing.
        if (requestCode == 0 && resultCode == RESULT_OK)
            ((BlogFragment) adapter.getItem(Function_Type_Blog)).addBlogFinish(data.getStringExtra("blogContent"));
    }

    /**
     * Repeats the startup payment check for an intent delivered to this running instance.
     * getIntent still returns the original intent, since setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent.hasExtra("finishedPayment") && intent.getStringExtra("finishedPayment") != null && intent.getStringExtra("finishedPayment").trim().toLowerCase().equals("true")) {
            intent.removeExtra("finishedPayment");
            UserBCChatComeFrom = 1;
            mUserBCChatRequest.fillContentPopUp(String.valueOf(UserBCChatComeFrom));
        }
    }

    /**
     * Runs on every return to the front. It refreshes the yes/no state, badges, header and screen
     * name, then handles flags that other screens set while this one was hidden.
     */
    @Override
    public void onResume(){
        super.onResume();
        isActiveView = true;

        YesNoHelper.getSharedHelper(this).setCurrentActivity(this);
        YesNoHelper.getSharedHelper(this).checkYesNoRight();

        // Badges are first drawn from the helper's cached counts. After registering, fresh counts
        // are requested and arrive through didBadgeReloaded.
        updateBadge();
        BadgeReloadHelper.SharedHelper(this).addDelegate(this);
        BadgeReloadHelper.SharedHelper(this).getAllUnreadCount();

        setNavHeaderInformation(this);
        setScreenName(bottomNavigation.getCurrentItem());

        // The flag is cleared before use, so the current page is reloaded only once per request.
        if(AppGlobal.isReloadCurrentPage) {
            AppGlobal.isReloadCurrentPage = false;
            if(null != currentFragment)
                currentFragment.willBeDisplayed();
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {

                // Posted so it runs after the resume finishes. The deep-link helper returns a page
                // to reload, and a result of 0 skips the reload.
                int reloadFragmentPos = DeepLinkHelper.SharedHelper(DemoActivity.this).startDeepLinkAction(DemoActivity.this, bottomNavigation);
                if(reloadFragmentPos != 0) {
                    if (null != currentFragment)
                        currentFragment.willBeHidden();
                    currentFragment = (BaseFragment) adapter.getItem(reloadFragmentPos);
                    currentFragment.willBeDisplayed();
                }

                // Cleared before the request so the daily promote is asked for only once per flag.
                if(AccountHelper.sShowDailyPromote) {
                    AccountHelper.sShowDailyPromote = false;

                    mMemberRequest.showDailyPromote();
                }
            }
        });
    }
    //-----------------------------------------
    public void setScreenName(int POS) {
        switch (POS) {
            case 1:
                AppPixel.setScreenName(this, "DemoActivity - MemberListing");
                break;
            case 0:
                AppPixel.setScreenName(this, "DemoActivity - YesNo");
                break;
            case 2:
                AppPixel.setScreenName(this, "DemoActivity - ChatListing");
                break;
            case 4:
                AppPixel.setScreenName(this, "DemoActivity - BrowseRecord");
                break;
            case 3:
                AppPixel.setScreenName(this, "DemoActivity - BlogListing");
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActiveView = false;
        // Pairs with addDelegate in onResume, so badge callbacks stop while the activity is not in
        // front.
        BadgeReloadHelper.SharedHelper(this).removeDelegate(this);
    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed before super.onDestroy so its window does not outlive the
        // activity.
        if (pw != null && pw.isShowing()) {
            GeneralHelper.dismissPopupView(pw);
        }
        super.onDestroy();
    }

    //---------------------------------------------------
    // ******** DailyPromote *********
    //---------------------------------------------------
    @Override
    public void didMemberRequest_ShowDailyPromoteFinished(JSONObject result) {
        if(GeneralHelper.isDisablePromptView) return;
        int showPopUpType = result.optInt("showPopUpType", 0);
        ArrayList<Member> newMemberList = new ArrayList<>();

        if(showPopUpType == 9) {
            GeneralHelper.showFullPhotoDialogActivity(this, result);
            return;
        }
        try {
            // A missing or malformed "memberDatas" is caught; newMemberList then keeps whatever
            // members were parsed before the failure.
            JSONArray records = result.getJSONArray("memberDatas");
            JSONObject singleMember;
            for (int i = 0; i < records.length(); i++) {
                singleMember = records.getJSONObject(i);
                newMemberList.add(new Member(singleMember));
            }
        } catch (JSONException e) { e.printStackTrace();}

        // 0 shows nothing; 2, 3, 4, 5, 6 and 8 each get a branch, and any other value falls
        // through with no popup.
        if(showPopUpType == 0) return;
        else if(showPopUpType == 2) GeneralHelper.showPendingChatMsgReminderPopUp(this, getWindow().getDecorView(), newMemberList);//有chat未回覆對象的提示
        else if(showPopUpType == 3) GeneralHelper.showUploadPhotoReminderPopUp(this, getWindow().getDecorView());//無照片的提示
        else if(showPopUpType == 4) GeneralHelper.showFillinProfileReminderPopUp(this, getWindow().getDecorView());//未填寫資料的提示
        else if(showPopUpType == 5) {//未驗證Email的提示

            // A popup still showing is closed before pw is replaced by the new one.
            if(pw != null && pw.isShowing()){
                GeneralHelper.dismissPopupView(pw);
            }

            LayoutInflater layoutInflater
                    = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.email_confirm_reminder_popup, null, false);

            // Full screen and focusable, so it takes touches and keys. It is registered with
            // GeneralHelper, which the dismiss calls also use.
            pw = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
            pw.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            GeneralHelper.addPopupView(pw);

            //電郵地址
            TextView txtEmail = (TextView)popupView.findViewById(R.id.txtEmail);
            txtEmail.setText(AppGlobal.mMember().mEmail);
            //重發確認電郵
            Button btnResend = (Button)popupView.findViewById(R.id.btnResend);
            btnResend.setFocusable(true);
            // The button is disabled until a reply. Only error code 7 re-enables it; success
            // dismisses the popup. The address is read from the popup at tap time and kept in
            // newEmail for the reply.
            btnResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btnResend = (Button)pw.getContentView().findViewById(R.id.btnResend);
                    btnResend.setEnabled(false);

                    TextView txtEmail = (TextView)pw.getContentView().findViewById(R.id.txtEmail);
                    newEmail = txtEmail.getText().toString();
                    mAccountRequest.doResendEmailConfirmation(newEmail);
                }
            });
            //關閉
            ImageButton ibtnClose = (ImageButton)popupView.findViewById(R.id.btnClose);
            ibtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GeneralHelper.dismissPopupView(pw);
                }
            });
            //Content Views
            LinearLayout popup_bg = (LinearLayout)popupView.findViewById(R.id.popup_bg);
            popup_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GeneralHelper.dismissPopupView(pw);
                }
            });
            LinearLayout popup_parent = (LinearLayout)popupView.findViewById(R.id.popup_parent);
            // Setting a click listener, even null, makes the card clickable. Taps on it are
            // therefore consumed and do not reach popup_bg's dismiss handler.
            popup_parent.setOnClickListener(null);

            //QA問題提示
            String qaStr = getResources().getString(R.string.email_confirm_popup_qa);
            final String qaPushStr = getResources().getString(R.string.email_confirm_popup_qa_push);
            // qaPushStr must occur inside qaStr; its start and length bound all three spans below.
            int qaPushStrIdx = qaStr.indexOf(qaPushStr);
            SpannableString ss = new SpannableString(qaStr);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent i = new Intent(DemoActivity.this, FAQAnsActivity.class);
                    // AppGlobal supplies the question and key, with "Question" and "7" given as
                    // the fallbacks.
                    i.putExtra("question", AppGlobal.getEmailConfirmFAQ("question", "Question"));
                    i.putExtra("questionKey", AppGlobal.getEmailConfirmFAQ("questionKey", "7"));
                    DemoActivity.this.startActivity(i);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                }
            };
            ss.setSpan(clickableSpan, qaPushStrIdx, qaPushStrIdx  + qaPushStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), qaPushStrIdx, qaPushStrIdx  + qaPushStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), qaPushStrIdx, qaPushStrIdx  + qaPushStr.length(), 0);

            TextView tvConfirmQA = (TextView) popupView.findViewById(R.id.tvConfirmQA);
            tvConfirmQA.setText(ss);
            // The link movement method lets taps reach the ClickableSpan.
            tvConfirmQA.setMovementMethod(LinkMovementMethod.getInstance());

            // The content view must be focusable in touch mode to receive keys. Back dismisses the
            // popup, and every other key is consumed as well.
            pw.getContentView().setFocusableInTouchMode(true);
            pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                        GeneralHelper.dismissPopupView(pw);
                        return true;
                    }
                    else{
                        return true;
                    }
                }
            });
        }
        else if(showPopUpType == 6) {
            // Origin 2 is set before the request, because the reply builds the "comeFrom" extra
            // from it.
            UserBCChatComeFrom = 2;
            mUserBCChatRequest.fillContentPopUp(String.valueOf(UserBCChatComeFrom));
        }
        else if(showPopUpType == 8) { //會員Language設定

            //選項和圈選判斷
            //需要key的lookup
            ETKeyValuePairList etKeyValuePairListLanguage = (ETKeyValuePairList)AppGlobal.mBuildInType.mFieldSelection.get("language").value;

            final String[] items = new String[etKeyValuePairListLanguage.size()];
            final String[] itemKeys = new String[etKeyValuePairListLanguage.size()];

            for(int i = 0; i < etKeyValuePairListLanguage.size(); i++) {
                items[i] = ((ETKeyValuePair) etKeyValuePairListLanguage.get(i)).value.toString();
                itemKeys[i] = ((ETKeyValuePair) etKeyValuePairListLanguage.get(i)).key.toString();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);

            // The dialog cannot be cancelled and has only the Save button, so saving is the only
            // way to close it.
            builder.setCancelable(false);

            //Set the Title

            builder.setTitle(getResources().getString(R.string.fill_in_language_popup_title));

            final boolean[] is_checked = new boolean[etKeyValuePairListLanguage.size()];

            // The first member's stored languages, split on a literal "|", pre-tick matching keys;
            // e.g. "en|fr" ticks the items keyed "en" and "fr". Pattern.quote is needed because
            // split takes a regex.
            if(newMemberList.size() > 0 && newMemberList.get(0).mLanguage != null && !newMemberList.get(0).mLanguage.trim().isEmpty() && !newMemberList.get(0).mLanguage.trim().equals("null")) {
                String[] oldCheckedItems = newMemberList.get(0).mLanguage.trim().split(Pattern.quote("|"));
                for(int i = 0; i < itemKeys.length; i++)
                    if(Arrays.asList(oldCheckedItems).contains(itemKeys[i]))
                        is_checked[i] = true;
            }

            // The dialog writes each tick back into is_checked, which this listener and Save both
            // read. Save stays enabled only while at least one item is ticked.
            builder.setMultiChoiceItems(items, is_checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if(!Booleans.contains(is_checked, true))
                        ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    else
                        ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ticked keys are joined with "|" in list order, e.g. ticks at 0 and 2 with
                    // keys "a" and "c" give "a|c".
                    String chooseVal = "";
                    for(int i = 0; i < is_checked.length; i++) {
                        if (is_checked[i])
                            chooseVal += (chooseVal.isEmpty() ? "" : "|" ) + itemKeys[i];
                    }
                    mUpdateMemberRequest.updateMemberLanguageInPopup(chooseVal);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            GeneralHelper.addPopupView(dialog);

            //Alert的時候,無法選取，則disable save btn
            if(!Booleans.contains(is_checked, true))
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

    }
    @Override
    public void didMemberRequest_Error(MemberRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int errorDataStatus) {
        // A forced re-login stops here. Error code 7 sets an empty-text notification on the
        // browse-record tab (4).
        if(GeneralHelper.isForceReLogin(this, errorType))
            return;

        if(errorCode == 7) {
            bottomNavigation.setNotification("", Function_Type_BrowseRecord); //設為紅點
            return;
        }
    }

    @Override
    public void didReceiveNewYESNO() {
    }

    @Override
    public void didReceiveNewMessage() {
    }

    @Override
    public void didReceiveNewBlogNotice() {
    }

    @Override
    public void didReceiveNewBrowseRecord() {
    }

    /**
     * tag is a bar position. Positive counts show the number; zero or negative clears to "".
     * Nothing happens before the bar exists.
     */
    public static void setBottomNavigationUnreadNum(int tag, int num) {
        if(bottomNavigation != null && num > 0)
            bottomNavigation.setNotification(String.valueOf(num), tag); //設為紅點
        else if(bottomNavigation != null)
            bottomNavigation.setNotification("", tag); //設為紅點

    }

    //---------------------------------------------------
    // ******** ResendEmailConfirmation *********
    // ******** POPUP *********
    //---------------------------------------------------
    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo tokenInfo) {}
    /**
     * The server message is always shown as a toast. A non-empty access token means the change
     * took effect: email and token are stored and both are saved. The popup is dismissed either
     * way.
     */
    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        if(tokenInfo != null && !tokenInfo.mAccessToken.isEmpty()) {
            AppGlobal.mMember().mEmail = newEmail;
            AppGlobal.mMember().mTokenInfo = tokenInfo;
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(getApplicationContext());
            Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());
            newEmail = "";
        }

        GeneralHelper.dismissPopupView(pw);
    }
    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {}
    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {}
    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {}
    @Override
    public void didAccountRequest_SignUpFinished(String message) {}
    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {}
    @Override
    public void didAccountRequest_Error(AccountRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int errorDataStatus) {
        // Only error code 7 re-enables the resend button (if the popup is showing) and clears
        // newEmail; other codes leave both as they are.
        if(GeneralHelper.isForceReLogin(this, errorType))
            return;
        if(errorCode == 7) {
            if(pw != null && pw.isShowing()){
                Button btnResend = (Button)pw.getContentView().findViewById(R.id.btnResend);
                btnResend.setEnabled(true);
            }
            newEmail = "";
        }
    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member mMember, String loginMessage, boolean hasLogin) {}

    //---------------------------------------------------
    // ******** For forbidden user's font size changes *********
    //---------------------------------------------------
    @Override
    public Resources getResources()
    {
        // Every call forces the font scale back to 1, so text ignores the system font-size
        // setting. updateConfiguration runs only when the scale differs.
        Resources res = super.getResources();
        Configuration conf = res.getConfiguration();
        if (conf.fontScale != 1)//1 is your desired font scale
        {
            conf.fontScale = 1;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
        return res;
    }


    //---------------------------------------------------
    // ******** MemberRequest *********
    //---------------------------------------------------
    @Override
    public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String mssage) {}
    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int unReadCount) {   }
    @Override
    public void didMemberRequest_UpdateMemberDetailFinished() {  }
    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int errorDataStatus) {}
    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member member, int memberStatus) {}
    @Override
    public void didMemberRequest_GetMemberListFinished(MemberRequest request, final ArrayList<Member> listMember, String filterKey, final String lookupKey, boolean onlyVIP, String param_distX, String param_distY, final String myLocation){    }
    @Override
    public void didMemberRequest_UpdateListingTypeFinished(MemberRequest request) {}

    //---------------------------------------------------
    // ******** UserBCChatRequest *********
    //---------------------------------------------------
    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat singleUserBCChat) {   }
    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat singleUserBCChat) {   }
    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String message) {   }
    /**
     * The template screen opens only when the reply asks for it and prompts are enabled. Null or
     * "null" message and key become "", a null approval status becomes "null", and a missing
     * object gives autoSelectFirstMsg false.
     */
    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat singleUserBCChat, boolean notShowSelectMessage, boolean isShowPopUp) {
        if(isShowPopUp && !GeneralHelper.isDisablePromptView) {
            Intent i = new Intent(this, UserBCChatActivity.class);
            i.putExtra("comeFrom", String.valueOf(UserBCChatComeFrom));
            i.putExtra("notShowSelectMessage", String.valueOf(notShowSelectMessage));
            i.putExtra("customMessage", (singleUserBCChat != null ? ((singleUserBCChat.mCustomMessage != null && !singleUserBCChat.mCustomMessage.equals("null")) ? singleUserBCChat.mCustomMessage : "") : ""));
            i.putExtra("templateKey", (singleUserBCChat != null ? ((singleUserBCChat.mTemplateKey != null && !singleUserBCChat.mTemplateKey.equals("null")) ? singleUserBCChat.mTemplateKey : "") : ""));
            i.putExtra("approvalStatus", (singleUserBCChat != null ? (singleUserBCChat.mApprovalStatus != null ? singleUserBCChat.mApprovalStatus : "null") : "null"));
            i.putExtra("autoSelectFirstMsg", singleUserBCChat != null && singleUserBCChat.mAutoSelectFirstMsg);

            this.startActivity(i);
        }
    }
    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType, int errorDataStatus) {
        if(GeneralHelper.isForceReLogin(this, errorType))
            return;
    }
    //---------------------------------------------------

    public void updateBadge(){
        // Counts come from the helper's last reload. For example, a chat count of 3 shows "3" on
        // tab 2. Only tabs 0, 2 and 4 are updated here.
        int yesNoUnreadCount = BadgeReloadHelper.SharedHelper(this).mYesNoUnreadCount;
        if(yesNoUnreadCount > 0)
            bottomNavigation.setNotification(String.valueOf(yesNoUnreadCount), Function_Type_YesNo); //設為紅點
        else
            bottomNavigation.setNotification("", Function_Type_YesNo); //設為紅點

        int chatUnreadCount = BadgeReloadHelper.SharedHelper(this).mChatUnreadCount;
        if(chatUnreadCount > 0)
            bottomNavigation.setNotification(String.valueOf(chatUnreadCount), Function_Type_Chat); //設為紅點
        else
            bottomNavigation.setNotification("", Function_Type_Chat); //設為紅點

        int browseRecordUnreadCount = BadgeReloadHelper.SharedHelper(this).mBrowseUnreadCount;
        if(browseRecordUnreadCount > 0)
            bottomNavigation.setNotification(String.valueOf(browseRecordUnreadCount), Function_Type_BrowseRecord); //設為紅點
        else
            bottomNavigation.setNotification("", Function_Type_BrowseRecord); //設為紅點
    }

    @Override
    public void didBadgeReloaded(int resultCode) {
        // The result code is not checked; the badges are redrawn from whatever counts the helper
        // now holds.
        updateBadge();

    }
}
