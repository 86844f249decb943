/*
 * Hosts two chat lists, both ChatFragment instances with tab types "3" and "4", in a ViewPager
 * whose pages are driven by two tabs added to the hosting DemoActivity's TabLayout. initChatList
 * runs from onCreateView and creates the adapter that fills chatFragment and chatMatchedFragment,
 * so the visibility, refresh and GCM methods depend on it having run first. Tab taps and page
 * swipes are kept in step, and each tab selection tells one child it is shown and the other it is
 * hidden. An update reported by either child is forwarded to both lists.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galtetia.premium.content.ButtonDrawable;
import com.galtetia.premium.content.ChatRequest;
import com.galtetia.premium.content.Member;

import java.util.ArrayList;
import java.util.List;

public class ChatSelectFragment extends BaseFragment {

    private ArrayList<Member> mDataset = new ArrayList<Member>();
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewScrollListener mRecyclerViewScrollListener;
    private RecyclerView recyclerView;
    private ChatMemberAdapter mChatMemberAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isRefreshing = false;
    private ChatRequest mChatRequest;
    private ViewPager mViewPager;

    /**
     * Child for page 0 (tab type "3"). It is set in the adapter constructor, then replaced in
     * instantiateItem by the instance the fragment manager actually attaches.
     */
    private ChatFragment chatFragment;
    /**
     * Child for page 1 (tab type "4"), kept in step with the pager the same way as chatFragment.
     */
    private ChatFragment chatMatchedFragment;

    public ChatSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers this fragment as contributing to the options menu, so the two menu callbacks
        // below get called; both only defer to the base class.
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    public static ChatSelectFragment newInstance(int index) {
        ChatSelectFragment fragment = new ChatSelectFragment();
        Bundle args = new Bundle();
        // Stored in the arguments bundle so the value survives re-creation of the fragment.
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);

        initChatList(view);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    private void initChatList(View view) {

        // The tabs live on the activity's TabLayout, so the cast requires the host to be a
        // DemoActivity. The custom views are put on tabs 0 and 1, which assumes these two addTab
        // calls create the first tabs.
        TabLayout mTabLayout = ((DemoActivity) getActivity()).mTabLayout;

        Button btnLatestMessage = (Button) LayoutInflater.from(getContext()).inflate(R.layout.icon_tab, null);
        Button btnAllMatch = (Button) LayoutInflater.from(getContext()).inflate(R.layout.icon_tab, null);

        mTabLayout.addTab(mTabLayout.newTab());
        mTabLayout.addTab(mTabLayout.newTab());

        btnLatestMessage.setText(R.string.latest_message);
        btnLatestMessage.setPadding(40, 0, 0, 0);
        mTabLayout.getTabAt(0).setCustomView(btnLatestMessage);

        btnAllMatch.setText(R.string.both_like);
        btnAllMatch.setPadding(40, 0, 0, 0);
        mTabLayout.getTabAt(1).setCustomView(btnAllMatch);
        ButtonDrawable.setDrawableStart2(btnLatestMessage, getResources().getDrawable(R.drawable.icon_white_schedule));
        ButtonDrawable.setDrawableStart2(btnAllMatch, getResources().getDrawable(R.drawable.ic_favorite_white_24dp));

        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        // Swipes on the pager move the selected tab, and the tab listener below moves the pager,
        // so tab and page stay in step in both directions.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                DemoActivity activity = (DemoActivity) getActivity();
                // The selected position is kept in a static field on DemoActivity, so it can be
                // read outside this fragment.
                DemoActivity.chat_fragment_pos = tab.getPosition();
                mViewPager.setCurrentItem(tab.getPosition());
                DemoActivity.showOrHideBottomNavigation(true);

                // Position 1 is the matched list; every other position is treated as page 0.
                if (tab.getPosition() == 1) {
                    chatFragment.willBeHidden();
                    chatMatchedFragment.willBeDisplayed();
                } else {
                    chatMatchedFragment.willBeHidden();
                    chatFragment.willBeDisplayed();
                }


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<Fragment> fragments = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();


        /**
         * Both children are created once per adapter. Each listener passes its own tab type, so
         * UpdateChatFragment knows which list reported the change.
         */
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments.clear();

            chatFragment = ChatFragment.newInstance("3");
            chatFragment.setOnUpdateMemberListSetListener(new ChatFragment.OnUpdateMemberListSetListener() {
                @Override
                public void onUpdateMemberListSet(int requestCode, int resultCode, Intent data, String memberNo, int position) {
                    UpdateChatFragment(requestCode, resultCode, data, memberNo, position, "3");
                }
            });
            fragments.add(chatFragment);

            chatMatchedFragment = ChatFragment.newInstance("4");
            chatMatchedFragment.setOnUpdateMemberListSetListener(new ChatFragment.OnUpdateMemberListSetListener() {
                @Override
                public void onUpdateMemberListSet(int requestCode, int resultCode, Intent data, String memberNo, int position) {
                    UpdateChatFragment(requestCode, resultCode, data, memberNo, position, "4");
                }
            });

            fragments.add(chatMatchedFragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When fragments are re-created, FragmentPagerAdapter returns the fragment already
            // held by the fragment manager instead of calling getItem. The list and the fields are
            // pointed at that instance so later calls reach the attached fragment.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            if (position == 0) {
                chatFragment = (ChatFragment) fragment;
            } else {
                chatMatchedFragment = (ChatFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    // 更新.
    private void UpdateChatFragment(int requestCode, int resultCode, Intent data, String receiverNo, int newMsgNum, String tabType) {

        // An update with an empty member number or a negative count stops here; for example,
        // newMsgNum -1 returns without touching either list.
        if (receiverNo.isEmpty() || newMsgNum <= -1)
            return;

        // Both lists are updated whichever tab reported; only the order differs, with the other
        // tab's list updated first and the reporting list last.
        if(tabType == "3"){
            chatMatchedFragment.UpdateChatMember(requestCode, resultCode, data, receiverNo, newMsgNum);
            chatFragment.UpdateChatMember(requestCode, resultCode, data, receiverNo, newMsgNum);
        }else if(tabType == "4"){
            chatFragment.UpdateChatMember(requestCode, resultCode, data, receiverNo, newMsgNum);
            chatMatchedFragment.UpdateChatMember(requestCode, resultCode, data, receiverNo, newMsgNum);
        }
    }


    @Override
    public void willBeDisplayed() {
        super.willBeDisplayed();
        // The pager is null until onCreateView has run, so a call before then reaches only the
        // base class. After that, only the child on the current page is notified.
        if (mViewPager != null) {
            if (mViewPager.getCurrentItem() == 1) {
                chatMatchedFragment.willBeDisplayed();
            } else {
                chatFragment.willBeDisplayed();
            }
        }
    }

    @Override
    public void willBeHidden() {
        super.willBeHidden();
        // Both children are hidden, whichever page is showing.
        chatFragment.willBeHidden();
        chatMatchedFragment.willBeHidden();
    }


    @Override
    public void refresh() {
        // Only the list on the current page is refreshed.
        if (mViewPager.getCurrentItem() == 1) {
            chatMatchedFragment.refresh();
        } else {
            chatFragment.refresh();
        }
    }

    public void registerGCMListener() {
        // The listener is registered on both children, not only the visible one; removeGCMListener
        // removes it from both.
        chatFragment.registerGCMListener();
        chatMatchedFragment.registerGCMListener();
    }

    public void removeGCMListener() {
        chatFragment.removeGCMListener();
        chatMatchedFragment.removeGCMListener();
    }

}
