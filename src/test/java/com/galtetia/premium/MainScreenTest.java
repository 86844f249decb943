/*
 * Checks the main screen's tabs, drawer, bottom badges, login popups and listings against the stub
 * server. Tests seed accounts with member, optionally fill them with complete, log in with
 * startLoggedIn, then drive views and read back both the UI and the stub's records. The first
 * group follows user jobs; the second checks rules those jobs rest on: the shared list type, login
 * reminders, prompt links, blog refresh and launch extras. The helpers at the end reach a tab's
 * fragment and recycler through the view pager's adapter, read a badge from a bottom item's view
 * tag, and open then close a screen while asserting that the main screen returns.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.WebPromptHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.MemberApi;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class MainScreenTest extends AppTestBase {

    // ===== the jobs =====

    @Test
    public void theListingShowsTheOtherMembers() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        // Only Bob gets location and height, so Carl's row covers the case of unset fields.
        member("bob@example.com", "secret1", "Bob", "M").fields.put("displayLocation", "West District").put("height", "170 cm");
        member("carl@example.com", "secret1", "Carl", "M");
        DemoActivity demo = startLoggedIn(amy);

        tab(1);
        View list = page(demo, 1).getView();
        assertTrue(driver.waitFor(() -> AppDriver.texts(list).contains("Bob") && AppDriver.texts(list).contains("Carl")));
        // The listing leaves out the logged-in member herself.
        assertFalse(AppDriver.texts(list).contains("Amy"));
        // Unset fields show nothing (no "null"), and the star sign of the birthday shows.
        assertTrue(AppDriver.texts(list).contains("West District"));
        assertTrue(AppDriver.texts(list).contains("170 cm, Taurus"));
    }

    @Test
    public void eachTabShowsItsPage() throws Exception {
        DemoActivity demo = startLoggedIn(member("amy@example.com", "secret1", "Amy", "F"));
        ViewPager pager = demo.findViewById(R.id.view_pager);
        TextView title = demo.findViewById(R.id.my_toolbar_title);
        // Both arrays are indexed by pager position; positions 1 and 4 share DemoFragment, so for
        // those only the title tells the two pages apart.
        int[] titles = {R.string.tab_2, R.string.tab_1, R.string.tab_3, R.string.tab_5, R.string.tab_4};
        Class<?>[] pages = {YesNoFragment.class, DemoFragment.class, ChatSelectFragment.class, BlogFragment.class, DemoFragment.class};
        // Position 0 is visited last, after 4, so it too is checked after a switch from another
        // tab.
        for (int position : new int[]{1, 2, 3, 4, 0}) {
            tab(position);
            driver.settle(300);
            assertEquals(position, pager.getCurrentItem());
            assertEquals(demo.getString(titles[position]), title.getText().toString());
            // The pager's adapter reports the fragment now shown, which must be an instance of the
            // class listed for this position.
            assertTrue(pages[position].isInstance(((DemoViewPagerAdapter) pager.getAdapter()).getCurrentFragment()));
            // the chat tab shows its lists' tabs, the blog tab its add button
            assertEquals(position == 2, demo.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE);
            assertEquals(position == 3, demo.findViewById(R.id.floating_action_button).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void aProfileViewReachesTheBrowseRecordsWithItsBadge() throws Exception {
        // Amy is completed so that only the browse record, not a reminder, drives what the login
        // shows.
        Account amy = complete(member("amy@example.com", "secret1", "Amy", "F"));
        Account bob = member("bob@example.com", "secret1", "Bob", "M");
        // Bob's browse of Amy's profile is what raises the badge on position 4.
        server.api(MemberApi.class).recordBrowse(bob, amy);
        DemoActivity demo = startLoggedIn(amy);

        assertTrue(driver.waitFor(() -> badge(4).equals("1")));
        // Popups shown at login are cleared before the tab is tapped.
        GeneralHelper.dismissAllPopUp();
        tab(4);
        View records = page(demo, 4).getView();
        assertTrue(driver.waitFor(() -> AppDriver.texts(records).contains("Bob")));
        // seen: the record is read on the server and the badge goes
        assertTrue(driver.waitFor(() -> server.api(MemberApi.class).unreadCount(amy) == 0));
        // badge returns an empty string for a hidden badge, so this waits until the badge
        // disappears.
        assertTrue(driver.waitFor(() -> badge(4).isEmpty()));
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        DemoActivity demo = startLoggedIn(member("amy@example.com", "secret1", "Amy", "F"));
        NavigationView nav = demo.findViewById(R.id.nav_view);
        // items and screens are parallel arrays: the drawer entry at index i must open the screen
        // at the same index.
        int[] items = {R.id.nav_photoManage, R.id.nav_VIP, R.id.nav_bookMark, R.id.nav_setting, R.id.nav_faq,
                R.id.nav_userComment, R.id.nav_aboutUs};
        Class<?>[] screens = {UploadPhotoActivity.class, PaymentPlanActivity.class, BookMarkListActivity.class,
                SettingActivity.class, FAQActivity.class, UserCommentActivity.class, AboutUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertOpensAndCloses(demo, screens[i]);
        }
        // the header: own name, edit -> own profile, become VIP -> the plans
        View header = nav.getHeaderView(0);
        // The header name is the member's name followed by her age in parentheses; the age is
        // taken from the app's global member.
        assertEquals("Amy (" + AppGlobal.mMember().mAge + ")", ((TextView) header.findViewById(R.id.tvNavHeaderName)).getText().toString());
        header.findViewById(R.id.ivEditIcon).performClick();
        assertOpensAndCloses(demo, MemberProfileActivity.class);
        header.findViewById(R.id.become_vip_button).performClick();
        assertOpensAndCloses(demo, PaymentPlanActivity.class);
        // log out, confirmed, goes back to the landing
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // button1 is the dialog's positive button, here the logout confirmation.
        clickDialogButton(android.R.id.button1);
        assertNotNull(driver.waitForActivity(LandingActivity.class));
    }

    // ===== the rules they rest on =====

    @Test
    public void theListTypeChoiceIsSavedAndSharedByTheListings() throws Exception {
        // The browse record gives both listings, positions 1 and 4, a row to wait for.
        Account amy = complete(member("amy@example.com", "secret1", "Amy", "F"));
        Account bob = member("bob@example.com", "secret1", "Bob", "M");
        server.api(MemberApi.class).recordBrowse(bob, amy);
        DemoActivity demo = startLoggedIn(amy);
        tab(1);
        assertTrue(driver.waitFor(() -> AppDriver.texts(page(demo, 1).getView()).contains("Bob")));

        shadowOf(demo).clickMenuItem(R.id.action_list_type);
        // The choice is stored on the server as the string "1" for grid, and "0" for a linear
        // list.
        assertTrue(driver.waitFor(() -> server.api(MemberApi.class).listingViewType(amy).equals("1")));
        assertTrue(list(demo, 1).getLayoutManager() instanceof GridLayoutManager);
        tab(4);
        assertTrue(driver.waitFor(() -> AppDriver.texts(page(demo, 4).getView()).contains("Bob")));
        // The grid appears on the browse records tab as well, with no second click: both listings
        // share one saved choice.
        assertTrue(list(demo, 4).getLayoutManager() instanceof GridLayoutManager);

        shadowOf(demo).clickMenuItem(R.id.action_list_type);
        assertTrue(driver.waitFor(() -> server.api(MemberApi.class).listingViewType(amy).equals("0")));
        // Switching back is checked on tab 4's existing list, not a reopened one.
        assertFalse(list(demo, 4).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void anUnconfirmedEmailGetsTheReminderThatResendsToACorrectedAddress() throws Exception {
        // Amy is not completed, so her e-mail is unconfirmed and the resend reminder shows at
        // login.
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        startLoggedIn(amy);
        assertTrue(driver.waitFor(() -> shownPopup(R.id.btnResend) != null));
        View popup = shownPopup(R.id.btnResend);
        EditText email = popup.findViewById(R.id.txtEmail);
        assertEquals("amy@example.com", email.getText().toString());

        email.setText("amy.new@example.com");
        popup.findViewById(R.id.btnResend).performClick();
        assertTrue(driver.waitFor(() -> "We have sent a confirmation e-mail to amy.new@example.com.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("amy.new@example.com", amy.email);
        // The corrected address must reach both the stub account and the app's global member.
        assertEquals("amy.new@example.com", AppGlobal.mMember().mEmail);
    }

    @Test
    public void theLanguagePopupSavesTheCheckedLanguages() throws Exception {
        Account amy = complete(member("amy@example.com", "secret1", "Amy", "F"));
        // The language field is blanked after complete, so the language popup is the reminder that
        // shows.
        amy.fields.put("language", "");
        startLoggedIn(amy);
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Save stays disabled until at least one language is checked.
        assertFalse(save.isEnabled());

        ListView languages = dialog.getListView();
        assertEquals("Cantonese", languages.getAdapter().getItem(0).toString());
        languages.performItemClick(null, 0, 0);
        languages.performItemClick(null, 2, 2);
        assertTrue(save.isEnabled());
        save.performClick();
        // Positions 0 and 2 are saved as languageKey "1|3", with names "Cantonese, English".
        assertTrue(driver.waitFor(() -> amy.fields.optString("languageKey").equals("1|3")));
        assertEquals("Cantonese, English", amy.fields.optString("language"));
    }

    @Test
    public void theWebPromptLinkOpensTheBrowseRecords() throws Exception {
        Account amy = complete(member("amy@example.com", "secret1", "Amy", "F"));
        // The browse record is what makes the "Who viewed you" prompt show at login.
        server.api(MemberApi.class).recordBrowse(member("bob@example.com", "secret1", "Bob", "M"), amy);
        DemoActivity demo = startLoggedIn(amy);
        assertTrue(driver.waitFor(() -> shownPopup(R.id.wvContent) != null));
        View popup = shownPopup(R.id.wvContent);
        assertEquals("Who viewed you", ((TextView) popup.findViewById(R.id.tvPopUpTitle)).getText().toString());

        tapPromptLink("See who");
        // Function_Type_BrowseRecord is compared with the pager's current item, so it serves as a
        // page position.
        assertEquals(DemoActivity.Function_Type_BrowseRecord, ((ViewPager) demo.findViewById(R.id.view_pager)).getCurrentItem());
        assertFalse(WebPromptHelper.SharedHelper(demo).pw.isShowing());
    }

    @Test
    public void aNewPostReachesTheBlogTab() throws Exception {
        DemoActivity demo = startLoggedIn(complete(member("amy@example.com", "secret1", "Amy", "F")));
        tab(3);
        // The blog fragment is taken from the adapter once, and its view is polled until the new
        // post appears.
        View blog = ((Fragment) ((DemoViewPagerAdapter) ((ViewPager) demo.findViewById(R.id.view_pager)).getAdapter()).getItem(3)).getView();
        assertTrue(driver.waitFor(() -> AppDriver.texts(blog).contains(demo.getString(R.string.empty_blog_msg))));
        demo.findViewById(R.id.floating_action_button).performClick();
        BlogAddActivity add = driver.waitForActivity(BlogAddActivity.class);
        ((EditText) add.findViewById(R.id.txtContent)).setText("Sunny walk by the sea");
        shadowOf(add).clickMenuItem(R.id.action_confirm);
        assertReturnsTo(demo, add);
        // at once, not from the listing's own refresh some minutes later
        long deadline = SystemClock.uptimeMillis() + 30000;
        driver.waitFor(() -> AppDriver.texts(blog).contains("Sunny walk by the sea") || SystemClock.uptimeMillis() > deadline);
        assertTrue(AppDriver.texts(blog).contains("Sunny walk by the sea"));
    }

    @Test
    public void thePageAndIndexExtrasOpenThatTabAndList() throws Exception {
        DemoActivity first = startLoggedIn(complete(member("amy@example.com", "secret1", "Amy", "F")));
        // Started from another screen (as a web prompt's link does), a new main screen opens over it.
        openFromDrawer(first, R.id.nav_setting, SettingActivity.class);
        DemoActivity demo = driver.launch(DemoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DemoActivity.class).putExtra("page", 2).putExtra("index", 1));
        driver.settle(500);
        // The "page" extra 2 selects the chat position and "index" 1 selects that tab's second
        // list tab.
        assertEquals(DemoActivity.Function_Type_Chat, ((ViewPager) demo.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(1, ((TabLayout) demo.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    // ===== helpers =====

    /** Confirmed e-mail, photo, self-introduction and a language: no daily reminder applies. */
    private static Account complete(Account account) throws Exception {
        // The account is changed in place and returned, so the call can wrap member(...). The
        // photo path uses the account's own pkey.
        account.fields.put("emailConfirmed", true).put("photo", "photos/" + account.pkey + ".jpg")
                .put("profile", "Hello there").put("language", "3");
        return account;
    }

    private void assertOpensAndCloses(DemoActivity demo, Class<?> screen) {
        // asSubclass throws ClassCastException if a listed screen is not an Activity.
        Activity opened = driver.waitForActivity(screen.asSubclass(Activity.class));
        assertNotNull(screen.getSimpleName(), opened);
        driver.settle(500);
        // After a settle, the screen must still be open and not have closed by itself before the
        // test finishes it.
        assertFalse(screen.getSimpleName(), opened.isFinishing());
        opened.finish();
        assertReturnsTo(demo, opened);
    }

    private String badge(int position) {
        // Child 0 of the bottom navigation holds the items, and each item's tag is a View array
        // whose index 2 is the badge.
        ViewGroup item = (ViewGroup) ((ViewGroup) DemoActivity.bottomNavigation.getChildAt(0)).getChildAt(position);
        TextView badge = (TextView) ((View[]) item.getTag())[2];
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static DemoFragment page(DemoActivity demo, int index) {
        // The cast fails for positions whose fragment is not a DemoFragment, such as 0
        // (YesNoFragment); the callers use 1 and 4.
        return (DemoFragment) ((DemoViewPagerAdapter) ((ViewPager) demo.findViewById(R.id.view_pager)).getAdapter()).getItem(index);
    }

    private static RecyclerView list(DemoActivity demo, int index) {
        // getView is null until the fragment has a view, so callers use this only after its tab
        // has been shown.
        return page(demo, index).getView().findViewById(R.id.fragment_demo_recycler_view);
    }
}
