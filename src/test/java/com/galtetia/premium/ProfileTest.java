/*
 * Exercises member profiles under Robolectric against a stub server: opening one from the listing,
 * bookmarking, editing one's own fields, the profile lock at login, saving lover criteria from the
 * profile and from a web-prompt link, liking and chatting, a member deleted since the listing
 * loaded, and another member's photos and latest post. Each test seeds accounts through the stub
 * APIs, drives the screens by clicks and menu items, then polls until the server record and the
 * shown text agree. openFromListing taps a row in the main screen's member tab and hands over to
 * profileShown, which waits for the profile's loading overlay to go; fieldText reads a value row
 * in llFields by its tag.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galtetia.premium.content.WebPromptHelper;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.BlogApi;
import com.galtetia.stub.PhotoApi;
import com.galtetia.stub.ProfileApi;
import com.galtetia.stub.YesNoApi;

import org.junit.Test;

public class ProfileTest extends AppTestBase {

    @Test
    public void aMemberOpensAnotherFromTheListingBookmarksThemAndFindsThemUnderBookmarks() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account bob = member("bob@example.com", "secret2", "Bob", "male");
        // Occupation is stored as code "3"; the profile must show its label, Finance.
        server.api(ProfileApi.class).storeField(bob, "occupation", "3");
        DemoActivity demo = startLoggedIn(amy);

        MemberProfileActivity profile = openFromListing(demo, "Bob");
        assertTrue(driver.waitFor(() -> AppDriver.texts(profile).contains("Finance")));

        View bookmark = profile.findViewById(R.id.btnBookmark);
        bookmark.performClick();
        // The button turns into "remove bookmark" only after the server answers, and the stub must
        // record the bookmark.
        assertTrue(driver.waitFor(() -> ((TextView) bookmark).getText().toString().equals(profile.getString(R.string.profile_remove_bookmark))));
        assertTrue(server.api(ProfileApi.class).isBookmarked(amy, bob));
        // The profile is closed so the drawer of the main screen can open the bookmark list.
        profile.finish();

        BookMarkListActivity list = openFromDrawer(demo, R.id.nav_bookMark, BookMarkListActivity.class);

        // Unbookmarked from the profile, the member leaves the list.
        waitForRow(list, "Bob").performClick();
        MemberProfileActivity again = profileShown();
        // A bookmarked member's profile opens already showing the remove label.
        assertEquals(again.getString(R.string.profile_remove_bookmark), ((TextView) again.findViewById(R.id.btnBookmark)).getText().toString());
        again.findViewById(R.id.btnBookmark).performClick();
        assertTrue(driver.waitFor(() -> !server.api(ProfileApi.class).isBookmarked(amy, bob)));
        // Left once the profile shows the answer (a profile closed before it comes drops it).
        assertTrue(driver.waitFor(() -> ((TextView) again.findViewById(R.id.btnBookmark)).getText().toString().equals(again.getString(R.string.profile_bookmark))));
        again.finish();
        // After the profile closes the list must drop Bob's row; row returns null once it is gone.
        assertTrue(driver.waitFor(() -> AppDriver.row(list.getWindow().getDecorView(), "Bob") == null));
    }

    @Test
    public void aMemberEditsTheirOwnNameAndAChoiceField() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        DemoActivity demo = startLoggedIn(amy);

        demo.findViewById(R.id.ivEditIcon).performClick();
        MemberProfileActivity profile = profileShown();

        // Field rows are found by their tag inside llFields.
        profile.findViewById(R.id.llFields).findViewWithTag("name").performClick();
        ProfileTextEditActivity edit = driver.waitForActivity(ProfileTextEditActivity.class);
        TextView text = edit.findViewById(R.id.txtEdit);
        assertEquals("Amy", text.getText().toString());
        // A blank name is refused on the spot.
        text.setText("   ");
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        assertFalse(edit.isFinishing());
        // The blank name keeps the editor open and sets an error on the field.
        assertNotNull(text.getError());
        // Surrounding spaces are trimmed before saving, so both the server and the field show
        // "Amelia".
        text.setText("  Amelia ");
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        assertReturnsTo(profile, edit);
        assertTrue(driver.waitFor(() -> "Amelia".equals(amy.name())));
        assertTrue(driver.waitFor(() -> fieldText(profile, "name").equals("Amelia")));

        profile.findViewById(R.id.llFields).findViewWithTag("occupation").performClick();
        TypeSelectionActivity select = driver.waitForActivity(TypeSelectionActivity.class);
        // A single-choice list returns on the tap, without a confirm.
        waitForRow(select, "Finance").performClick();
        assertReturnsTo(profile, select);
        assertTrue(driver.waitFor(() -> "Finance".equals(amy.fields.optString("occupation"))));
        assertTrue(driver.waitFor(() -> fieldText(profile, "occupation").equals("Finance")));
    }

    @Test
    public void aProfileLockedAtLoginStaysUntilTheRequiredFieldsAreFilled() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        // displayLocation "2" must show as North District.
        server.api(ProfileApi.class).storeField(amy, "displayLocation", "2");
        server.api(ProfileApi.class).storeField(amy, "height", "160");
        amy.fields.put("lockInEditProfile", true);
        // With the lock flag set and a saved token, the app starts straight into the locked
        // profile, as the next lines check.
        saveToken(amy);

        MemberProfileActivity profile = startAppUntil(MemberProfileActivity.class);
        assertNotNull(profile);
        View done = profile.findViewById(R.id.btnDone);
        assertTrue(driver.waitFor(() -> done.isShown() && fieldText(profile, "displayLocation").equals("North District")));
        // Occupation is still empty here, so Done shows the required-fields dialog and the profile
        // stays open.
        done.performClick();
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(profile.getString(R.string.profile_complete_required))));
        assertFalse(profile.isFinishing());
        // Back does not leave the sign-up step.
        profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(profile.isFinishing());

        profile.findViewById(R.id.llFields).findViewWithTag("occupation").performClick();
        TypeSelectionActivity select = driver.waitForActivity(TypeSelectionActivity.class);
        waitForRow(select, "Student").performClick();
        assertReturnsTo(profile, select);
        assertTrue(driver.waitFor(() -> fieldText(profile, "occupation").equals("Student")));
        // With occupation filled, Done reaches the main screen and the server clears the lock
        // flag.
        done.performClick();
        assertNotNull(driver.waitForActivity(DemoActivity.class));
        assertFalse(amy.fields.optBoolean("lockInEditProfile"));
    }

    @Test
    public void theLoverCriteriaAreSavedTogetherAndKeepTheUnchangedOnes() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        // heightFrom 170 is set beforehand, to show that saving the criteria keeps values that
        // were not edited.
        server.api(ProfileApi.class).storeField(amy, "heightFrom", "170");
        DemoActivity demo = startLoggedIn(amy);
        demo.findViewById(R.id.ivEditIcon).performClick();
        MemberProfileActivity profile = profileShown();
        assertTrue(driver.waitFor(() -> fieldText(profile, "heightRange").contains("170 cm")));

        profile.findViewById(R.id.llFields).findViewWithTag("loverCriteria").performClick();
        LoverCriteriaActivity criteria = driver.waitForActivity(LoverCriteriaActivity.class);
        criteria.findViewById(R.id.rowLoverCriteria).performClick();
        TypeSelectionActivity select = driver.waitForActivity(TypeSelectionActivity.class);
        // Waiting for a row first makes sure the list has loaded before the clicks.
        waitForRow(select, "Ambitious");
        waitForRow(select, "Honest").performClick();
        // Honest then Ambitious: the selection keeps click order, shown as "Honest, Ambitious" and
        // saved as keys "2|4".
        waitForRow(select, "Ambitious").performClick();
        // This list allows several choices, so it needs the confirm item to return.
        shadowOf(select).clickMenuItem(R.id.action_confirm);
        assertReturnsTo(criteria, select);
        assertTrue(AppDriver.texts(criteria).contains("Honest, Ambitious"));

        shadowOf(criteria).clickMenuItem(R.id.action_confirm);
        assertTrue(driver.waitFor(criteria::isFinishing));
        // The chosen keys are joined with "|" in selection order, and heightFromKey still carries
        // the unchanged 170.
        assertEquals("2|4", amy.fields.optString("loverCriteriaKey"));
        assertEquals("170", amy.fields.optString("heightFromKey"));
        assertReturnsTo(profile, criteria);
        assertEquals("Honest, Ambitious", fieldText(profile, "loverCriteria"));
    }

    @Test
    public void theWebPromptsLoverCriteriaLinkSavesOnlyTheRowsItKnows() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        server.api(ProfileApi.class).storeField(amy, "heightFrom", "170");
        DemoActivity demo = startLoggedIn(amy);
        // A redirect link to the editlovercriteria page must be handled (returns true) and open
        // the criteria screen.
        assertTrue(WebPromptHelper.SharedHelper(demo).doLinkAction(java.util.Map.of("type", "redirect", "page", "editlovercriteria")));
        LoverCriteriaActivity criteria = driver.waitForActivity(LoverCriteriaActivity.class);
        criteria.findViewById(R.id.rowLoverCriteria).performClick();
        TypeSelectionActivity select = driver.waitForActivity(TypeSelectionActivity.class);
        waitForRow(select, "Honest").performClick();
        shadowOf(select).clickMenuItem(R.id.action_confirm);
        assertReturnsTo(criteria, select);

        shadowOf(criteria).clickMenuItem(R.id.action_confirm);
        assertTrue(driver.waitFor(criteria::isFinishing));
        // Only Honest was picked, so the key is "2"; the height criterion is still sent as 170.
        assertEquals("2", amy.fields.optString("loverCriteriaKey"));
        assertEquals("170", amy.fields.optString("heightFromKey"));
    }

    @Test
    public void aMemberLikesAndChatsFromAProfile() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account bob = member("bob@example.com", "secret2", "Bob", "male");
        MemberProfileActivity profile = openFromListing(startLoggedIn(amy), "Bob");
        TextView like = profile.findViewById(R.id.btnLike);
        like.performClick();
        assertTrue(driver.waitFor(() -> server.api(YesNoApi.class).likes(amy, bob)));
        // After the server records the like, the button shows "liked" and is disabled.
        assertTrue(driver.waitFor(() -> like.getText().toString().equals(profile.getString(R.string.profile_liked)) && !like.isEnabled()));

        profile.findViewById(R.id.btnChat).performClick();
        ChatDetailActivity chat = driver.waitForActivity(ChatDetailActivity.class);
        // Chat opens for Bob by his pkey and shows his name.
        assertEquals(bob.pkey, chat.getIntent().getStringExtra("memberKey"));
        assertTrue(AppDriver.texts(chat).contains("Bob"));
    }

    @Test
    public void aMemberGoneSinceTheListingShowsTheServersMessage() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account bob = member("bob@example.com", "secret2", "Bob", "male");
        DemoActivity demo = startLoggedIn(amy);
        waitForRow(listing(demo), "Bob");
        // Bob is deleted after his row loaded, so the listing still shows him.
        bob.deleted = true;

        MemberProfileActivity profile = openFromListing(demo, "Bob");
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains("This member could not be found.")));
        // The server's message appears in a dialog while the header keeps the name from the
        // listing data.
        assertTrue(((TextView) profile.findViewById(R.id.tvName)).getText().toString().startsWith("Bob"));
    }

    @Test
    public void anotherMembersPhotosAndLatestPostOpenFromTheProfile() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account bob = member("bob@example.com", "secret2", "Bob", "male");
        PhotoApi photoApi = server.api(PhotoApi.class);
        // The photo bytes are not an image; only the photo count is checked.
        photoApi.review(photoApi.addPhoto(bob, new byte[]{1, 2, 3}), true);
        server.api(BlogApi.class).addPost(bob, "Hiking on Sunday");
        MemberProfileActivity profile = openFromListing(startLoggedIn(amy), "Bob");
        assertTrue(driver.waitFor(() -> AppDriver.texts(profile).contains("Hiking on Sunday")));

        View pager = profile.findViewById(R.id.vpPhoto);
        assertTrue(pager.isShown());
        long time = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down and up 50 ms apart at one point make a tap, which opens the browser with Bob's
        // single photo.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ImageBrowserActivity photos = driver.waitForActivity(ImageBrowserActivity.class);
        assertEquals(1, photos.getIntent().getParcelableArrayListExtra(ImageBrowserActivity.INTENT_KEY_PHOTO).size());
        photos.finish();

        // The latest-post row opens Bob's post list under the member-posts title.
        profile.findViewById(R.id.llLatestBlog).performClick();
        BlogActivity posts = driver.waitForActivity(BlogActivity.class);
        assertTrue(driver.waitFor(() -> AppDriver.texts(posts).contains("Hiking on Sunday")));
        assertTrue(AppDriver.texts(posts).contains(posts.getString(R.string.blog_member_posts_title)));
    }

    // ===== helpers =====

    /** Taps the member's row in the main screen's listing (tab 1) and returns the profile it opens. */
    private MemberProfileActivity openFromListing(DemoActivity demo, String name) {
        waitForRow(listing(demo), name).performClick();
        return profileShown();
    }

    /** The profile that opened, once Member/GetProfile has answered. */
    private MemberProfileActivity profileShown() {
        MemberProfileActivity profile = driver.waitForActivity(MemberProfileActivity.class);
        // GONE, not merely hidden, marks the end of loading.
        assertTrue(driver.waitFor(() -> profile.findViewById(R.id.progress_layout).getVisibility() == View.GONE));
        return profile;
    }

    private static String fieldText(MemberProfileActivity profile, String field) {
        return ((TextView) profile.findViewById(R.id.llFields).findViewWithTag(field).findViewById(R.id.tvFieldValue)).getText().toString();
    }

    private static View listing(DemoActivity demo) {
        for (Fragment fragment : demo.getSupportFragmentManager().getFragments()) {
            // The member listing is the DemoFragment whose "index" argument is 1; returns null
            // when none is attached.
            if (fragment instanceof DemoFragment && fragment.getArguments().getInt("index") == 1) {
                return fragment.getView();
            }
        }
        return null;
    }
}
