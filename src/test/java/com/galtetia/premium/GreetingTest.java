/*
 * Drives the greeting feature end to end under Robolectric and checks what reaches the stub
 * server's other member. Each test logs a member in and reaches a UserBCChatActivity in one of
 * three ways: as the settings page, as the popup after a like, or as the popup opened by a promote
 * reminder or a plan purchase. The test then checks the page's views and the chat or setting data
 * the stub holds. The @Before method rebuilds Amy and Bob for every test, so unread counts start
 * at zero. The private helpers chain the navigation: settings page, template list and like popup.
 * Views are read only after driver.waitFor reports the expected state.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galtetia.premium.content.WebPromptHelper;
import com.galtetia.stub.Account;
import com.galtetia.stub.ChatApi;
import com.galtetia.stub.UserBCApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class GreetingTest extends AppTestBase {
    /**
     * Both templates are matched by text, so they must equal the entries the template list shows.
     * TEMPLATE_1 is also what a fresh account's popup shows, and its setting is read back as
     * templateKey "1".
     */
    private static final String TEMPLATE_1 = "Hi! I liked your profile. Would you like to chat?";
    private static final String TEMPLATE_3 = "Hey there, how is your week going?";

    private Account amy, bob;
    private ChatApi chat;

    @Before
    public void members() throws Exception {
        amy = member("amy@example.com", "secret1", "Amy", "female");
        bob = member("bob@example.com", "secret2", "Bob", "male");
        // The same stub ChatApi instance is read by every unreadCount check below.
        chat = server.api(ChatApi.class);
    }

    @Test
    public void aGreetingSetInSettingsReachesTheMemberOneLikes() throws Exception {
        DemoActivity main = startLoggedIn(amy);
        UserBCChatActivity greeting = openGreetingSettings(main);
        pickFromList(greeting, R.id.tvMsg, TEMPLATE_3);
        // The picked text only shows after the list activity has returned, so it is waited for
        // rather than read at once.
        assertTrue(driver.waitFor(() -> text(greeting, R.id.tvMsg).equals(TEMPLATE_3)));
        SwitchCompat withLikes = greeting.findViewById(R.id.scUsedByYN);
        withLikes.performClick();
        // Back is pressed only once the switch accepts clicks again; the reopened page below
        // expects it checked.
        assertTrue(driver.waitFor(withLikes::isClickable));
        greeting.onBackPressed();

        // Seen saved when the page opens again.
        UserBCChatActivity again = openGreetingSettings(main);
        assertTrue(driver.waitFor(() -> text(again, R.id.tvMsg).equals(TEMPLATE_3)));
        assertTrue(((SwitchCompat) again.findViewById(R.id.scUsedByYN)).isChecked());
        // A greeting once set can be changed.
        pickFromList(again, R.id.tvMsg, TEMPLATE_1);
        assertTrue(driver.waitFor(() -> text(again, R.id.tvMsg).equals(TEMPLATE_1)));
        again.onBackPressed();

        // A like on the Yes/No tab sends it, with no popup asking for it.
        int opened = driver.opened.size();
        main.findViewById(R.id.btnYes).performClick();
        // One unread message for Bob means this like sent exactly one greeting.
        assertTrue(driver.waitFor(() -> chat.unreadCount(bob) == 1));
        // The settle gives a late popup time to open before the activity count is compared.
        driver.settle(500);
        assertEquals(opened, driver.opened.size());

        // The liked member's client finds it in the conversation with Amy.
        JSONObject conversation = post(bob, "Chat/Listing", "randomKey=" + amy.randomKey + "&isGetLatest=false");
        // The first chat entry holds TEMPLATE_1, the last choice rather than TEMPLATE_3, so the
        // greeting sent is the newest one saved.
        assertEquals(TEMPLATE_1, conversation.getJSONArray("chatDatas").getJSONObject(0).getString("message"));
    }

    @Test
    public void anOwnMessageWaitsForApprovalAndARejectionShows() throws Exception {
        DemoActivity main = startLoggedIn(amy);
        UserBCChatActivity greeting = openGreetingSettings(main);
        // This entry opens the editor instead of returning straight to the page, which is why it
        // is awaited separately.
        pickFromList(greeting, R.id.tvMsg, "Write my own message");
        UserBCChatMsgEditActivity edit = driver.waitForActivity(UserBCChatMsgEditActivity.class);
        ((TextView) edit.findViewById(R.id.txtEdit)).setText("I love hiking. Shall we talk?");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(driver.waitFor(edit::isFinishing));
        assertReturnsTo(greeting, edit);

        // Waiting for approval: the own message shows, with no rejection.
        assertEquals("I love hiking. Shall we talk?", text(greeting, R.id.tvMsg));
        assertFalse(greeting.findViewById(R.id.lblReject).isShown());
        greeting.onBackPressed();

        // Rejected by the service: the page, opened this time from a web prompt's link, says so,
        // and so does the editor the message opens.
        server.api(UserBCApi.class).review(amy, false);
        assertTrue(WebPromptHelper.SharedHelper(main).doLinkAction(Map.of("type", "redirect", "page", "userbcchat")));
        // The wait also requires an instance other than the closed greeting page, so the check
        // passes only when the link opens a new one.
        assertTrue(driver.waitFor(() -> driver.current instanceof UserBCChatActivity && driver.current != greeting));
        UserBCChatActivity again = (UserBCChatActivity) driver.current;
        assertTrue(driver.waitFor(() -> again.findViewById(R.id.lblReject).isShown()));
        assertEquals("I love hiking. Shall we talk?", text(again, R.id.tvMsg));
        // Tapping an own message opens the editor with that text, not the template list.
        again.findViewById(R.id.tvMsg).performClick();
        UserBCChatMsgEditActivity editAgain = driver.waitForActivity(UserBCChatMsgEditActivity.class);
        assertEquals("I love hiking. Shall we talk?", text(editAgain, R.id.txtEdit));
        assertTrue(editAgain.findViewById(R.id.lblReject).isShown());
    }

    @Test
    public void afterALikeThePopupSendsTheGreetingOnlyWhenSent() throws Exception {
        // Cal is a second card, so the second like below goes to a member other than Bob; Cal's
        // unread count confirms this.
        Account cal = member("cal@example.com", "secret3", "Cal", "male");
        DemoActivity main = startLoggedIn(amy);

        // Closed without sending: nothing goes out.
        UserBCChatActivity popup = likeTopCard(main);
        assertEquals("Want to meet him?", text(popup, R.id.tvPopUpTitle));
        popup.findViewById(R.id.btnClose).performClick();
        driver.settle(500);
        // Closing the popup left Bob with no message, even though his card was liked.
        assertEquals(0, chat.unreadCount(bob));

        UserBCChatActivity next = likeTopCard(main);
        assertEquals(TEMPLATE_1, text(next, R.id.tvPopUpMsg));
        next.findViewById(R.id.btnFreeSend).performClick();
        assertTrue(driver.waitFor(next::isFinishing));
        // The toast text and Cal's single unread message together show that the send button both
        // saved and sent.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, chat.unreadCount(cal));
        assertEquals(0, chat.unreadCount(bob));
    }

    /** An own message waiting for approval is sent from the like popup, and goes out once approved. */
    @Test
    public void thePopupSendsAnOwnMessageThatWaitsForApprovalOnceApproved() throws Exception {
        // The setting is written straight to the stub, with no UI. The message is sent
        // URL-encoded, so %3F arrives as the "?" checked at the end. Both usedBy flags are false,
        // so the like opens the popup.
        post(amy, "UserBCChat/UpdateDetail", "comeFrom=-1&customMessage=Hiking%3F&templateKey=null&usedByYesNo=false&usedByUserBCChat=false&showSelectMessage=true");
        DemoActivity main = startLoggedIn(amy);
        UserBCChatActivity popup = likeTopCard(main);
        popup.findViewById(R.id.btnFreeSend).performClick();
        assertTrue(driver.waitFor(popup::isFinishing));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Before approval nothing reaches Bob, although the popup reported the message as saved.
        assertEquals(0, chat.unreadCount(bob));

        // Approval alone delivers the message; the client does nothing further before Bob's
        // conversation is read.
        server.api(UserBCApi.class).review(amy, true);
        JSONObject conversation = post(bob, "Chat/Listing", "randomKey=" + amy.randomKey + "&isGetLatest=false");
        assertEquals("Hiking?", conversation.getJSONArray("chatDatas").getJSONObject(0).getString("message"));
    }

    @Test
    public void theDailyPromotePopupTurnsOnTheBroadcast() throws Exception {
        // This stub flag makes the promote popup open by itself right after login.
        server.api(UserBCApi.class).promoteReminder = true;
        DemoActivity main = startLoggedIn(amy);
        UserBCChatActivity popup = driver.waitForActivity(UserBCChatActivity.class);
        assertTrue(driver.waitFor(() -> popup.findViewById(R.id.btnFreeSend).isEnabled()));
        assertTrue(popup.findViewById(R.id.tvContent1).isShown());
        pickFromList(popup, R.id.tvPopUpMsg, TEMPLATE_3);
        assertEquals(TEMPLATE_3, text(popup, R.id.tvPopUpMsg));
        popup.findViewById(R.id.btnFreeSend).performClick();
        assertTrue(driver.waitFor(popup::isFinishing));

        UserBCChatActivity settings = openGreetingSettings(main);
        assertTrue(driver.waitFor(() -> text(settings, R.id.tvMsg).equals(TEMPLATE_3)));
        // Sending from the promote popup turns on only the scUsedByBC switch; scUsedByYN stays
        // off.
        assertTrue(((SwitchCompat) settings.findViewById(R.id.scUsedByBC)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.scUsedByYN)).isChecked());
    }

    @Test
    public void afterBuyingAPlanThePopupTurnsOnTheBroadcast() throws Exception {
        // Bob is a man, so only the plan gives him the right to greet.
        DemoActivity main = startLoggedIn(bob);
        PaymentPlanActivity plans = openFromDrawer(main, R.id.nav_VIP, PaymentPlanActivity.class);
        assertTrue(driver.waitFor(() -> plans.findViewById(R.id.btnBuy).isEnabled()));
        // The store purchase is injected as a product id and a purchase token, and the result
        // dialog is then confirmed with its positive button.
        playReturns(plans, "com.galtetia.premium.vip.3mth_sub_v2", "token-1");
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        clickDialogButton(android.R.id.button1);
        // DemoActivity is singleTop and under the plans: the intent brings it back (onNewIntent).
        assertSame(main, driver.waitForActivity(DemoActivity.class));

        UserBCChatActivity popup = driver.waitForActivity(UserBCChatActivity.class);
        assertTrue(driver.waitFor(() -> popup.findViewById(R.id.btnFreeSend).isEnabled()));
        assertEquals(popup.getString(R.string.userbcchat), text(popup, R.id.tvPopUpTitle));
        assertTrue(popup.findViewById(R.id.tvContent1).isShown());
        assertEquals(TEMPLATE_1, text(popup, R.id.tvPopUpMsg));
        popup.findViewById(R.id.btnFreeSend).performClick();
        assertTrue(driver.waitFor(popup::isFinishing));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        JSONObject saved = post(bob, "UserBCChat/GetSetting", "");
        // templateKey comes back as the string "1", the key behind TEMPLATE_1, which the popup
        // showed and sent unchanged.
        assertEquals("1", saved.getString("templateKey"));
        assertTrue(saved.getBoolean("usedByUserBCChat"));
        assertFalse(saved.getBoolean("usedByYesNo"));
    }

    /** Taps the message, then the entry of the list it opens. */
    private void pickFromList(UserBCChatActivity greeting, int message, String entry) {
        // Taps the message view, waits for the list activity, and returns only once the greeting
        // page is current again.
        greeting.findViewById(message).performClick();
        TypeSelectionActivity list = driver.waitForActivity(TypeSelectionActivity.class);
        // A driver step runs after the list opens and before its entry is looked up by text.
        driver.step();
        clickText(list, entry);
        assertReturnsTo(greeting, list);
    }

    private UserBCChatActivity likeTopCard(DemoActivity main) {
        // Comparing with the activity that was current before the tap keeps an earlier popup that
        // is still current from passing the wait.
        Activity before = driver.current;
        main.findViewById(R.id.btnYes).performClick();
        assertTrue(driver.waitFor(() -> driver.current != before && driver.current instanceof UserBCChatActivity));
        UserBCChatActivity popup = (UserBCChatActivity) driver.current;
        // The popup is returned only after its send button is enabled, so callers can click it at
        // once.
        assertTrue(driver.waitFor(() -> popup.findViewById(R.id.btnFreeSend).isEnabled()));
        return popup;
    }

    /** From the main screen: drawer, Settings, the greeting row. */
    private UserBCChatActivity openGreetingSettings(DemoActivity main) {
        SettingActivity settings = openFromDrawer(main, R.id.nav_setting, SettingActivity.class);
        assertTrue(driver.waitFor(() -> settings.findViewById(R.id.llUserBCChat).isShown()));
        settings.findViewById(R.id.llUserBCChat).performClick();
        UserBCChatActivity greeting = driver.waitForActivity(UserBCChatActivity.class);
        // The page counts as loaded once its message view is enabled; callers read and tap it only
        // after that.
        assertTrue(driver.waitFor(() -> greeting.findViewById(R.id.tvMsg).isEnabled()));
        return greeting;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * activity has no such view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
