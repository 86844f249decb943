package com.galtetia.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.galtetia.premium.content.DataLoader;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.google.android.material.tabs.TabLayout;

/**
 * One member's blog posts, or the page behind the blog bell. BlogFragment reads the extras
 * "memberKey" and "randomKey" from this activity's intent to pick its listing.
 * - With "mtype" (the "more" action on a post): that member's posts only.
 * - Without it (the bell, with one's own keys): two tabs, the like notices (NoticeFragment) and
 *   one's own posts.
 * The pages load in willBeDisplayed, which this activity calls for the shown page on resume and
 * on a tab change, as DemoActivity does for its pager.
 */
public class BlogActivity extends AppCompatActivity {

    private static final String TAG_NOTICE = "notice";
    private static final String TAG_BLOG = "blog";

    private BlogFragment mBlogFragment;
    private NoticeFragment mNoticeFragment;
    private BaseFragment mShownFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);

        Intent intent = getIntent();
        boolean isMemberPosts = intent.hasExtra("mtype") && intent.getStringExtra("mtype") != null;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) findViewById(R.id.my_toolbar_title);
        mTitle.setText(getResources().getString(isMemberPosts ? R.string.blog_member_posts_title : R.string.blog_notice_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        FragmentManager fm = getSupportFragmentManager();
        mBlogFragment = (BlogFragment) fm.findFragmentByTag(TAG_BLOG);
        mNoticeFragment = (NoticeFragment) fm.findFragmentByTag(TAG_NOTICE);
        if (mBlogFragment == null) {
            mBlogFragment = BlogFragment.newInstance(0);
            fm.beginTransaction().add(R.id.blog_container, mBlogFragment, TAG_BLOG).commitNow();
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.blog_tabs);
        if (isMemberPosts) {
            tabLayout.setVisibility(View.GONE);
            mShownFragment = mBlogFragment;
            return;
        }

        if (mNoticeFragment == null) {
            // The bell shows the notices as they are now, not those kept from an earlier visit.
            DataLoader.SharedLoader(this).clearDataWithKey("kType_BlogListing_Notice");
            mNoticeFragment = NoticeFragment.newInstance(1);
            fm.beginTransaction().add(R.id.blog_container, mNoticeFragment, TAG_NOTICE).hide(mBlogFragment).commitNow();
        }
        mShownFragment = mBlogFragment.isHidden() ? mNoticeFragment : mBlogFragment;

        tabLayout.addTab(tabLayout.newTab().setText(R.string.blog_tab_notices), mShownFragment == mNoticeFragment);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.blog_tab_my_posts), mShownFragment == mBlogFragment);
        tabLayout.addOnTabSelectedListener(new TabListener());
    }

    class TabListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            BaseFragment selected = tab.getPosition() == 0 ? mNoticeFragment : mBlogFragment;
            if (selected == mShownFragment) {
                return;
            }
            mShownFragment.willBeHidden();
            getSupportFragmentManager().beginTransaction().hide(mShownFragment).show(selected).commitNow();
            mShownFragment = selected;
            mShownFragment.willBeDisplayed();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            mShownFragment.goToTop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "BlogActivity");
        mShownFragment.willBeDisplayed();
    }

    @Override
    public void onPause() {
        super.onPause();
        mShownFragment.willBeHidden();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
