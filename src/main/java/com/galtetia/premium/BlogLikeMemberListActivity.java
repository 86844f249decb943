/*
 * Shows the members who liked one post under a toolbar whose title comes from resources; the
 * fragment does all the loading, so this activity only sets up the toolbar, adds the fragment once
 * and reports the screen name.
 */
package com.galtetia.premium;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.framework.Pixel.AppPixel;

/**
 * The members who liked one blog post. BlogLikeMemberListFragment reads the extra "blogPkey" from
 * this activity's intent and loads the list itself.
 */
public class BlogLikeMemberListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_like_member_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) findViewById(R.id.my_toolbar_title);
        mTitle.setText(getResources().getString(R.string.blog_like_member_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // After a re-creation the fragment manager restores the earlier fragment into the
        // container, so adding one only when the container is empty avoids a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.blog_like_container) == null) {
            // commit runs later, after onCreate returns; nothing here touches the fragment
            // afterwards, so the delay is harmless.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.blog_like_container, new BlogLikeMemberListFragment())
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "BlogLikeMemberListActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes this screen and returns to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
