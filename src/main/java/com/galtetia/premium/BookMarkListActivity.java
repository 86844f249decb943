package com.galtetia.premium;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.YesNoHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;

/**
 * The bookmarked members (drawer item "bookmarks"): a toolbar over a BookMarkListFragment, which
 * loads, pages and refreshes the list itself and adds its list-type item to this toolbar.
 */
public class BookMarkListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_mark_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(getResources().getString(R.string.bookmark_title));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment shows its toolbar items by the list it loads, so it starts once the toolbar
        // menu exists (a re-created activity gets it back from the fragment manager).
        if (getSupportFragmentManager().findFragmentById(R.id.bookmark_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.bookmark_container, BookMarkListFragment.newInstance(0))
                    .commitNow();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "BookMarkListActivity");
        // Like dialogs and a match's chat open from this screen.
        YesNoHelper.getSharedHelper(this).setCurrentActivity(this);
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
