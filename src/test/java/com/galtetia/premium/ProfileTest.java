package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.PhotoApi;
import com.galtetia.stub.ProfileApi;
import com.galtetia.stub.YesNoApi;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ProfileTest extends AppTestBase {

    @Test
    public void aMemberOpensAnotherFromTheListingBookmarksThemAndFindsThemUnderBookmarks() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account bob = member("bob@example.com", "secret2", "Bob", "male");
        server.api(ProfileApi.class).storeField(bob, "occupation", "3");
        DemoActivity demo = startLoggedIn(amy);

        MemberProfileActivity profile = openFromListing(demo, "Bob");
        assertTrue(driver.waitFor(() -> AppDriver.texts(profile).contains("Finance")));

        View bookmark = profile.findViewById(R.id.btnBookmark);
        bookmark.performClick();
        assertTrue(driver.waitFor(() -> ((TextView) bookmark).getText().toString().equals(profile.getString(R.string.profile_remove_bookmark))));
        assertTrue(server.api(ProfileApi.class).isBookmarked(amy, bob));
        profile.finish();

        demo.onNavigationItemSelected(((NavigationView) demo.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_bookMark));
        BookMarkListActivity list = driver.waitForActivity(BookMarkListActivity.class);
        assertTrue(driver.waitFor(() -> row(list.getWindow().getDecorView(), "Bob") != null));

        // Unbookmarked from the profile, the member leaves the list.
        row(list.getWindow().getDecorView(), "Bob").performClick();
        MemberProfileActivity again = profileShown();
        assertEquals(again.getString(R.string.profile_remove_bookmark), ((TextView) again.findViewById(R.id.btnBookmark)).getText().toString());
        again.findViewById(R.id.btnBookmark).performClick();
        assertTrue(driver.waitFor(() -> !server.api(ProfileApi.class).isBookmarked(amy, bob)));
        // Left once the profile shows the answer (a profile closed before it comes drops it).
        assertTrue(driver.waitFor(() -> ((TextView) again.findViewById(R.id.btnBookmark)).getText().toString().equals(again.getString(R.string.profile_bookmark))));
        again.finish();
        assertTrue(driver.waitFor(() -> row(list.getWindow().getDecorView(), "Bob") == null));
    }

    @Test
    public void aMemberEditsTheirOwnNameAndAChoiceField() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        DemoActivity demo = startLoggedIn(amy);

        demo.findViewById(R.id.ivEditIcon).performClick();
        MemberProfileActivity profile = profileShown();

        profile.findViewById(R.id.llFields).findViewWithTag("name").performClick();
        ProfileTextEditActivity edit = driver.waitForActivity(ProfileTextEditActivity.class);
        TextView text = edit.findViewById(R.id.txtEdit);
        assertEquals("Amy", text.getText().toString());
        // A blank name is refused on the spot.
        text.setText("   ");
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        assertFalse(edit.isFinishing());
        assertNotNull(text.getError());
        text.setText("  Amelia ");
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        assertReturnsTo(profile, edit);
        assertTrue(driver.waitFor(() -> "Amelia".equals(amy.name())));
        assertTrue(driver.waitFor(() -> fieldText(profile, "name").equals("Amelia")));

        profile.findViewById(R.id.llFields).findViewWithTag("occupation").performClick();
        TypeSelectionActivity select = driver.waitForActivity(TypeSelectionActivity.class);
        assertTrue(driver.waitFor(() -> row(select.getWindow().getDecorView(), "Finance") != null));
        row(select.getWindow().getDecorView(), "Finance").performClick();
        assertReturnsTo(profile, select);
        assertTrue(driver.waitFor(() -> "Finance".equals(amy.fields.optString("occupation"))));
        assertTrue(driver.waitFor(() -> fieldText(profile, "occupation").equals("Finance")));
    }

    @Test
    public void aProfileLockedAtLoginStaysUntilTheRequiredFieldsAreFilled() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        server.api(ProfileApi.class).storeField(amy, "displayLocation", "2");
        server.api(ProfileApi.class).storeField(amy, "height", "160");
        amy.fields.put("lockInEditProfile", true);
        TokenHelper.Selected_TokenInfo = new TokenInfo(server.accounts.issueToken(amy));
        TokenHelper.SaveSelectedToken(RuntimeEnvironment.getApplication());
        TokenHelper.Selected_TokenInfo = null;

        MemberProfileActivity profile = startAppUntil(MemberProfileActivity.class);
        assertNotNull(profile);
        View done = profile.findViewById(R.id.btnDone);
        assertTrue(driver.waitFor(() -> done.isShown() && fieldText(profile, "displayLocation").equals("North District")));
        done.performClick();
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains(profile.getString(R.string.profile_complete_required))));
        assertFalse(profile.isFinishing());
        // Back does not leave the sign-up step.
        profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(profile.isFinishing());

        profile.findViewById(R.id.llFields).findViewWithTag("occupation").performClick();
        TypeSelectionActivity select = driver.waitForActivity(TypeSelectionActivity.class);
        assertTrue(driver.waitFor(() -> row(select.getWindow().getDecorView(), "Student") != null));
        row(select.getWindow().getDecorView(), "Student").performClick();
        assertReturnsTo(profile, select);
        assertTrue(driver.waitFor(() -> fieldText(profile, "occupation").equals("Student")));
        done.performClick();
        assertNotNull(driver.waitForActivity(DemoActivity.class));
        assertFalse(amy.fields.optBoolean("lockInEditProfile"));
    }

    @Test
    public void theLoverCriteriaAreSavedTogetherAndKeepTheUnchangedOnes() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        server.api(ProfileApi.class).storeField(amy, "heightFrom", "170");
        DemoActivity demo = startLoggedIn(amy);
        demo.findViewById(R.id.ivEditIcon).performClick();
        MemberProfileActivity profile = profileShown();
        assertTrue(driver.waitFor(() -> fieldText(profile, "heightRange").contains("170 cm")));

        profile.findViewById(R.id.llFields).findViewWithTag("loverCriteria").performClick();
        LoverCriteriaActivity criteria = driver.waitForActivity(LoverCriteriaActivity.class);
        criteria.findViewById(R.id.rowLoverCriteria).performClick();
        TypeSelectionActivity select = driver.waitForActivity(TypeSelectionActivity.class);
        assertTrue(driver.waitFor(() -> row(select.getWindow().getDecorView(), "Ambitious") != null));
        row(select.getWindow().getDecorView(), "Honest").performClick();
        row(select.getWindow().getDecorView(), "Ambitious").performClick();
        shadowOf(select).clickMenuItem(R.id.action_confirm);
        assertReturnsTo(criteria, select);
        assertTrue(AppDriver.texts(criteria).contains("Honest, Ambitious"));

        shadowOf(criteria).clickMenuItem(R.id.action_confirm);
        assertTrue(driver.waitFor(criteria::isFinishing));
        assertEquals("2|4", amy.fields.optString("loverCriteriaKey"));
        assertEquals("170", amy.fields.optString("heightFromKey"));
        assertReturnsTo(profile, criteria);
        assertEquals("Honest, Ambitious", fieldText(profile, "loverCriteria"));
    }

    @Test
    public void aMemberLikesAndChatsFromAProfile() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account bob = member("bob@example.com", "secret2", "Bob", "male");
        MemberProfileActivity profile = openFromListing(startLoggedIn(amy), "Bob");
        TextView like = profile.findViewById(R.id.btnLike);
        like.performClick();
        assertTrue(driver.waitFor(() -> server.api(YesNoApi.class).likes(amy, bob)));
        assertTrue(driver.waitFor(() -> like.getText().toString().equals(profile.getString(R.string.profile_liked)) && !like.isEnabled()));

        profile.findViewById(R.id.btnChat).performClick();
        ChatDetailActivity chat = driver.waitForActivity(ChatDetailActivity.class);
        assertEquals(bob.pkey, chat.getIntent().getStringExtra("memberKey"));
        assertTrue(AppDriver.texts(chat).contains("Bob"));
    }

    @Test
    public void aMemberGoneSinceTheListingShowsTheServersMessage() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account bob = member("bob@example.com", "secret2", "Bob", "male");
        DemoActivity demo = startLoggedIn(amy);
        assertTrue(driver.waitFor(() -> row(listing(demo), "Bob") != null));
        bob.deleted = true;

        MemberProfileActivity profile = openFromListing(demo, "Bob");
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains("This member could not be found.")));
        assertTrue(((TextView) profile.findViewById(R.id.tvName)).getText().toString().startsWith("Bob"));
    }

    @Test
    public void anotherMembersPhotosAndLatestPostOpenFromTheProfile() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account bob = member("bob@example.com", "secret2", "Bob", "male");
        post(bob, "photo/Add", "uploadfile", new byte[]{1, 2, 3});
        server.api(PhotoApi.class).review("p1", true);
        post(bob, "Blog/Add", "content", "Hiking on Sunday");
        MemberProfileActivity profile = openFromListing(startLoggedIn(amy), "Bob");
        assertTrue(driver.waitFor(() -> AppDriver.texts(profile).contains("Hiking on Sunday")));

        View pager = profile.findViewById(R.id.vpPhoto);
        assertTrue(pager.isShown());
        long time = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ImageBrowserActivity photos = driver.waitForActivity(ImageBrowserActivity.class);
        assertEquals(1, photos.getIntent().getParcelableArrayListExtra(ImageBrowserActivity.INTENT_KEY_PHOTO).size());
        photos.finish();

        profile.findViewById(R.id.llLatestBlog).performClick();
        BlogActivity posts = driver.waitForActivity(BlogActivity.class);
        assertTrue(driver.waitFor(() -> AppDriver.texts(posts).contains("Hiking on Sunday")));
        assertTrue(AppDriver.texts(posts).contains(posts.getString(R.string.blog_member_posts_title)));
    }

    // ===== helpers =====

    /** Taps the member's row in the main screen's listing (tab 1) and returns the profile it opens. */
    private MemberProfileActivity openFromListing(DemoActivity demo, String name) {
        assertTrue(driver.waitFor(() -> row(listing(demo), name) != null));
        row(listing(demo), name).performClick();
        return profileShown();
    }

    /** The profile that opened, once Member/GetProfile has answered. */
    private MemberProfileActivity profileShown() {
        MemberProfileActivity profile = driver.waitForActivity(MemberProfileActivity.class);
        assertTrue(driver.waitFor(() -> profile.findViewById(R.id.progress_layout).getVisibility() == View.GONE));
        return profile;
    }

    private static String fieldText(MemberProfileActivity profile, String field) {
        return ((TextView) profile.findViewById(R.id.llFields).findViewWithTag(field).findViewById(R.id.tvFieldValue)).getText().toString();
    }

    /** A multipart post to the stub as the member (a byte[] value goes as a file), as another member's app would send it. */
    private void post(Account account, String path, String key, Object value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/api/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + server.accounts.issueToken(account).getString("access_token"));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String file = value instanceof byte[] ? "; filename=\"photo.png\"" : "";
        body.write(("--part\r\nContent-Disposition: form-data; name=\"" + key + "\"" + file + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8));
        body.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        connection.getOutputStream().write(body.toByteArray());
        assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"result\":\"1\""));
    }

    private static View listing(DemoActivity demo) {
        for (Fragment fragment : demo.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DemoFragment && fragment.getArguments().getInt("index") == 1) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** The row of a list under root that shows a text containing the given one. */
    private static View row(View root, String text) {
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                for (String shown : texts(list.getChildAt(i), new ArrayList<>())) {
                    if (shown.contains(text)) return list.getChildAt(i);
                }
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
