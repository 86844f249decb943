/*
 * Tests the main screen's blog tab and the bell screen (BlogActivity) against the stub server's
 * BlogApi, ChatApi and YesNoApi: posting, likes and their notices, deletes, reports, refusals and
 * paging. Posts are made either through the app with writePost or straight on the server with
 * addPost, and then the test logs in and waits for the lists to show them. In two-member tests,
 * one member is logged in first. switchTo then logs out through the app and starts the other, so
 * one member's actions reach the other only through the server. Server flags such as
 * needConfirmedEmail, nonVipPostsPerDay and pageSize are set before the step whose reply they
 * change.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.DataLoader;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.BlogApi;
import com.galtetia.stub.ChatApi;
import com.galtetia.stub.YesNoApi;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test calls startLoggedIn once; any further member comes in through switchTo, which logs the
 * current one out first.
 */
public class BlogTest extends AppTestBase {

    @Test
    public void aPostWrittenOnTheTabShowsInTheTabAndInOnesOwnPosts() throws Exception {
        DemoActivity demo = startLoggedIn(member("amy@example.com", "secret1", "Amy", "F"));
        writePost(demo, "Sunny walk by the river");

        // The new post shows on the main screen's tab; tab 1 of the bell screen lists one's own
        // posts and shows it there too.
        assertTrue(driver.waitFor(() -> AppDriver.texts(demo).contains("Sunny walk by the river")));

        BlogActivity bell = openBell(demo);
        selectTab(bell, 1);
        assertTrue(driver.waitFor(() -> AppDriver.texts(bell).contains("Sunny walk by the river")));
    }

    @Test
    public void anotherMembersLikeReachesTheWritersBellAndWhoLikedList() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        Account bob = member("bob@example.com", "secret2", "Bob", "M");
        writePost(startLoggedIn(amy), "Coffee first");

        DemoActivity bobsDemo = switchTo(bob);
        tab(DemoActivity.Function_Type_Blog);
        View row = waitForRow(bobsDemo, "Coffee first");
        // Bob's like reaches the server as exactly one unread notice for amy, and the row's count
        // shows 1.
        row.findViewById(R.id.ibtn_like).performClick();
        assertTrue(driver.waitFor(() -> server.api(BlogApi.class).unreadCount(amy) == 1));
        assertEquals("1", ((TextView) row.findViewById(R.id.like_number)).getText().toString());

        DemoActivity amysDemo = switchTo(amy);
        tab(DemoActivity.Function_Type_Blog);
        // After switching back, amy's badge must be shown with the text "1"; its view can be
        // absent at first, so null is checked on each step.
        assertTrue(driver.waitFor(() -> {
            TextView badge = amysDemo.findViewById(R.id.tvNotifcationBadge);
            return badge != null && badge.isShown() && badge.getText().toString().equals("1");
        }));
        BlogActivity bell = openBell(amysDemo);
        // The notice text is the liker's name, a space, and the liked_blog_title string.
        assertTrue(driver.waitFor(() -> AppDriver.texts(bell).contains("Bob " + bell.getString(R.string.liked_blog_title))));
        // Shown notices are marked read.
        assertTrue(driver.waitFor(() -> server.api(BlogApi.class).unreadCount(amy) == 0));

        // On tab 1 (own posts), tapping the like count opens the list of members who liked the
        // post.
        selectTab(bell, 1);
        waitForRow(bell, "Coffee first").findViewById(R.id.like_number).performClick();
        BlogLikeMemberListActivity likers = driver.waitForActivity(BlogLikeMemberListActivity.class);
        assertTrue(driver.waitFor(() -> AppDriver.texts(likers).contains("Bob")));
    }

    @Test
    public void theBellShowsALikeThatCameAfterAnEarlierVisit() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        Account bob = member("bob@example.com", "secret2", "Bob", "M");
        // The post is added on the server before amy logs in; its key is kept so a like can be
        // added after her first visit.
        String post = server.api(BlogApi.class).addPost(amy, "Coffee first");
        DemoActivity demo = startLoggedIn(amy);
        tab(DemoActivity.Function_Type_Blog);
        BlogActivity first = openBell(demo);
        // Waits until the bell's notice data, under the key kType_BlogListing_Notice, is loaded,
        // so the first visit leaves a kept list behind.
        assertTrue(driver.waitFor(() -> DataLoader.SharedLoader(first).getDataWithKey("kType_BlogListing_Notice").mIsLoaded));
        first.finish();
        assertReturnsTo(demo, first);

        server.api(BlogApi.class).addLike(bob, post);
        BlogActivity again = openBell(demo);
        // Shown as soon as the bell's list is loaded, not when the kept one expires.
        assertTrue(driver.waitFor(() -> DataLoader.SharedLoader(again).getDataWithKey("kType_BlogListing_Notice").mIsLoaded));
        // One more step lets the loaded list be drawn before its texts are read.
        driver.step();
        assertTrue(AppDriver.texts(again).contains("Bob " + again.getString(R.string.liked_blog_title)));
    }

    @Test
    public void aDeletedPostLeavesEveryList() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        DemoActivity demo = startLoggedIn(amy);
        writePost(demo, "Gone soon");
        // The row must be listed before the bell opens, so the post exists on the server first.
        waitForRow(demo, "Gone soon");

        BlogActivity bell = openBell(demo);
        selectTab(bell, 1);
        // btn_More opens a popup menu whose items are checked by menu id.
        waitForRow(bell, "Gone soon").findViewById(R.id.btn_More).performClick();
        // On one's own posts the menu offers delete, not report.
        assertEquals(-1, popupMenuItem(item -> item.getItemId() == R.id.action_report));
        clickPopupMenuItem(item -> item.getItemId() == R.id.action_delete);
        // button1 confirms the delete dialog.
        clickDialogButton(android.R.id.button1);

        // The post is gone from the server, then from the bell's list, and by then from the main
        // screen's list as well.
        assertTrue(driver.waitFor(() -> server.api(BlogApi.class).postCount(amy) == 0));
        assertTrue(driver.waitFor(() -> !AppDriver.texts(bell).contains("Gone soon")));
        assertFalse(AppDriver.texts(demo).contains("Gone soon"));
    }

    @Test
    public void reportingTheAuthorBlocksThemAndTheirPostLeavesTheList() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        writePost(startLoggedIn(amy), "Buy cheap watches");
        Account bob = member("bob@example.com", "secret2", "Bob", "M");
        DemoActivity bobsDemo = switchTo(bob);
        tab(DemoActivity.Function_Type_Blog);
        waitForRow(bobsDemo, "Buy cheap watches").findViewById(R.id.btn_More).performClick();
        // On everyone's posts the menu offers report, not delete.
        assertEquals(-1, popupMenuItem(item -> item.getItemId() == R.id.action_delete));
        clickPopupMenuItem(item -> item.getItemId() == R.id.action_report);

        // Report opens TypeSelectionActivity with the reasons; tapping one finishes it at once and
        // returns to bob's screen.
        TypeSelectionActivity reasons = driver.waitForActivity(TypeSelectionActivity.class);
        waitForRow(reasons, "Spam or advertising").performClick();
        assertTrue(reasons.isFinishing());
        assertReturnsTo(bobsDemo, reasons);

        // The server records bob blocking amy, her post leaves bob's list, and a dialog with the
        // Confirm text shows.
        assertTrue(driver.waitFor(() -> server.api(ChatApi.class).isBlocked(bob, amy)));
        assertTrue(driver.waitFor(() -> !AppDriver.texts(bobsDemo).contains("Buy cheap watches")));
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(bobsDemo.getString(R.string.Confirm))));
    }

    @Test
    public void aPostIsRefusedWhenEmptyWithAnUnconfirmedEmailOrOverTheDaysLimit() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        DemoActivity demo = startLoggedIn(amy);
        writePost(demo, "First");
        demo.findViewById(R.id.floating_action_button).performClick();
        BlogAddActivity add = driver.waitForActivity(BlogAddActivity.class);
        EditText content = add.findViewById(R.id.txtContent);

        // Content of spaces only is refused on the screen with the required-field error.
        content.setText("   ");
        shadowOf(add).clickMenuItem(R.id.action_confirm);
        assertEquals(add.getString(R.string.error_field_required), String.valueOf(content.getError()));

        // With needConfirmedEmail the server refuses the post; the app shows a popup with the
        // member's address, and btnClose shuts it.
        server.api(BlogApi.class).needConfirmedEmail = true;
        content.setText("Second");
        shadowOf(add).clickMenuItem(R.id.action_confirm);
        assertTrue(driver.waitFor(() -> popupShowing() && popup().findViewById(R.id.txtEmail) != null));
        assertEquals("amy@example.com", ((TextView) popup().findViewById(R.id.txtEmail)).getText().toString());
        popup().findViewById(R.id.btnClose).performClick();

        // nonVipPostsPerDay is 1 and amy already posted "First", so "Second" is over the limit: a
        // dialog shows, button2 opens PaymentPlanActivity, the add screen finishes, and the count
        // stays 1.
        server.api(BlogApi.class).needConfirmedEmail = false;
        server.api(BlogApi.class).nonVipPostsPerDay = 1;
        shadowOf(add).clickMenuItem(R.id.action_confirm);
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        clickDialogButton(android.R.id.button2);
        assertNotNull(driver.waitForActivity(PaymentPlanActivity.class));
        assertTrue(add.isFinishing());
        assertEquals(1, server.api(BlogApi.class).postCount(amy));
    }

    @Test
    public void aRefusedLikeIsTakenBackAndAsksToConfirmTheEmail() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        writePost(startLoggedIn(amy), "Rainy day");
        DemoActivity bobsDemo = switchTo(member("bob@example.com", "secret2", "Bob", "M"));
        // The flag is set after switchTo, so amy's earlier post was accepted and only bob's like
        // is refused.
        server.api(BlogApi.class).needConfirmedEmail = true;
        tab(DemoActivity.Function_Type_Blog);
        waitForRow(bobsDemo, "Rainy day").findViewById(R.id.ibtn_like).performClick();

        assertTrue(driver.waitFor(() -> popupShowing() && popup().findViewById(R.id.txtEmail) != null));
        assertEquals("bob@example.com", ((TextView) popup().findViewById(R.id.txtEmail)).getText().toString());
        // The row is looked up again on each step; the like count must return to 0 and the button
        // be enabled again.
        assertTrue(driver.waitFor(() -> {
            View row = waitForRow(bobsDemo, "Rainy day");
            return ((TextView) row.findViewById(R.id.like_number)).getText().toString().equals("0")
                    && row.findViewById(R.id.ibtn_like).isEnabled();
        }));
        // A refused like leaves amy without any notice.
        assertEquals(0, server.api(BlogApi.class).unreadCount(amy));
    }

    @Test
    public void allPostsComeAPageAtATimeAndScrollingDownLoadsTheNext() throws Exception {
        Account bob = member("bob@example.com", "secret2", "Bob", "M");
        BlogApi blogs = server.api(BlogApi.class);
        // With a page size of 12 and 14 posts, the first load shows 12 rows. Scrolling to position
        // 11, the last row, loads the remaining 2 for 14. Post 14 comes first and Post 1 last at
        // position 13.
        blogs.pageSize = 12;
        for (int i = 1; i <= 14; i++) {
            blogs.addPost(bob, "Post " + i);
        }
        DemoActivity demo = startLoggedIn(member("amy@example.com", "secret1", "Amy", "F"));
        tab(DemoActivity.Function_Type_Blog);
        // The row's parent is the list itself.
        RecyclerView list = (RecyclerView) waitForRow(demo, "Post 14").getParent();
        // settle lets any further load finish before counting, so 12 shows only one page was
        // fetched.
        driver.settle(300);
        assertEquals(12, list.getAdapter().getItemCount());

        list.scrollToPosition(11);
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 14));
        list.scrollToPosition(13);
        waitForRow(demo, "Post 1");
    }

    @Test
    public void tappingAnotherMembersPostOpensTheirProfileButOnesOwnStays() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        Account bob = member("bob@example.com", "secret2", "Bob", "M");
        server.api(BlogApi.class).addPost(bob, "Hiking today");
        server.api(BlogApi.class).addPost(amy, "Tea time");
        DemoActivity demo = startLoggedIn(amy);
        tab(DemoActivity.Function_Type_Blog);

        // Tapping one's own post opens nothing: DemoActivity stays in front.
        waitForRow(demo, "Tea time").performClick();
        driver.settle(300);
        assertSame(demo, driver.current);

        // Another member's post opens MemberProfileActivity with the extra "userKey" set to bob's
        // key.
        waitForRow(demo, "Hiking today").performClick();
        MemberProfileActivity profile = driver.waitForActivity(MemberProfileActivity.class);
        assertEquals(bob.pkey, profile.getIntent().getStringExtra("userKey"));
        assertTrue(driver.waitFor(() -> AppDriver.texts(profile).contains("Bob")));
    }

    @Test
    public void fromTheWhoLikedListTheWriterLikesBackChatsAndOpensTheProfile() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        Account bob = member("bob@example.com", "secret2", "Bob", "M");
        BlogApi blogs = server.api(BlogApi.class);
        // Bob's like on amy's post is set up on the server, so her post's like count opens a list
        // with Bob in it.
        blogs.addLike(bob, blogs.addPost(amy, "Morning run"));
        DemoActivity demo = startLoggedIn(amy);
        tab(DemoActivity.Function_Type_Blog);
        waitForRow(demo, "Morning run").findViewById(R.id.like_number).performClick();
        BlogLikeMemberListActivity likers = driver.waitForActivity(BlogLikeMemberListActivity.class);

        // item_btn_like2 likes the member back; YesNoApi then records amy liking bob.
        waitForRow(likers, "Bob").findViewById(R.id.item_btn_like2).performClick();
        assertTrue(driver.waitFor(() -> server.api(YesNoApi.class).likes(amy, bob)));

        // item_btn_chat2 opens ChatDetailActivity with the extra "memberKey"; finishing it returns
        // to the likers list.
        waitForRow(likers, "Bob").findViewById(R.id.item_btn_chat2).performClick();
        ChatDetailActivity chat = driver.waitForActivity(ChatDetailActivity.class);
        assertEquals(bob.pkey, chat.getIntent().getStringExtra("memberKey"));
        chat.finish();
        assertReturnsTo(likers, chat);

        // Tapping the row itself opens bob's profile.
        waitForRow(likers, "Bob").performClick();
        MemberProfileActivity profile = driver.waitForActivity(MemberProfileActivity.class);
        assertEquals(bob.pkey, profile.getIntent().getStringExtra("userKey"));
    }

    // ===== helpers =====

    private static View popup() {
        // The content of the latest popup window; callers check popupShowing first, because the
        // latest window may be null.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static boolean popupShowing() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
    }

    /** Writes a post through the tab's add button. */
    private void writePost(DemoActivity demo, String text) {
        // The floating add button belongs to the blog tab, so the tab is selected first.
        tab(DemoActivity.Function_Type_Blog);
        demo.findViewById(R.id.floating_action_button).performClick();
        BlogAddActivity add = driver.waitForActivity(BlogAddActivity.class);
        type(add, R.id.txtContent, text);
        // The action_confirm menu item sends the post; assertReturnsTo waits until the add screen
        // finishes and the main screen is back.
        shadowOf(add).clickMenuItem(R.id.action_confirm);
        assertReturnsTo(demo, add);
    }

    private BlogActivity openBell(DemoActivity demo) {
        // The badge layout is waited for until it is in the view tree, since it can be absent
        // right after the tab opens.
        assertTrue(driver.waitFor(() -> demo.findViewById(R.id.notifcation_badge_layout) != null));
        demo.findViewById(R.id.notifcation_badge_layout).performClick();
        return driver.waitForActivity(BlogActivity.class);
    }

    private void selectTab(Activity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.blog_tabs)).getTabAt(position).select();
        // One step lets the app handle the tab change before the caller reads the list.
        driver.step();
    }
}
