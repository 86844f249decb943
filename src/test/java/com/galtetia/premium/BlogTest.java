package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.ArrayList;

public class BlogTest extends AppTestBase {

    @Test
    public void aPostWrittenOnTheTabShowsInTheTabAndInOnesOwnPosts() throws Exception {
        DemoActivity demo = startLoggedIn(member("amy@example.com", "secret1", "Amy", "F"));
        writePost(demo, "Sunny walk by the river");

        assertTrue(driver.waitFor(() -> AppDriver.texts(demo).contains("Sunny walk by the river")));

        BlogActivity bell = openBell(demo);
        selectTab(bell, 1);
        assertTrue(driver.waitFor(() -> AppDriver.texts(bell).contains("Sunny walk by the river")));
    }

    // ===== helpers =====

    /** Taps the bottom bar's blog tab (tab 3). */
    private void openBlogTab(DemoActivity demo) {
        ArrayList<View> tabs = new ArrayList<>();
        demo.getWindow().getDecorView().findViewsWithText(tabs, demo.getString(R.string.tab_5), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tabs.get(0).performClick();
        driver.step();
    }

    /** Writes a post through the tab's add button and hands the result back as the system would. */
    private void writePost(DemoActivity demo, String text) {
        openBlogTab(demo);
        demo.findViewById(R.id.floating_action_button).performClick();
        BlogAddActivity add = driver.waitForActivity(BlogAddActivity.class);
        ((EditText) add.findViewById(R.id.txtContent)).setText(text);
        shadowOf(add).clickMenuItem(R.id.action_confirm);
        assertTrue(driver.waitFor(add::isFinishing));
        shadowOf(demo).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        driver.current = demo;
    }

    private BlogActivity openBell(DemoActivity demo) {
        assertTrue(driver.waitFor(() -> demo.findViewById(R.id.notifcation_badge_layout) != null));
        demo.findViewById(R.id.notifcation_badge_layout).performClick();
        return driver.waitForActivity(BlogActivity.class);
    }

    private void selectTab(Activity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.blog_tabs)).getTabAt(position).select();
        driver.step();
    }
}
