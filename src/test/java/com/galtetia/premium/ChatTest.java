/*
 * Drives the chat screens end to end against the stub server, with Amy always the logged-in
 * member. Each test seeds members and messages through the ChatApi stub, starts the app as Amy,
 * opens the chat tab (index 2), and checks both the rendered texts and the server's state. The
 * private helpers build on each other: openConversation reaches a conversation from the app's
 * start, keepDraft builds on it to leave an unsent draft behind, and send, menu and shown are the
 * single steps. Each wait goes through driver.waitFor and is wrapped in assertTrue, so a timeout
 * fails the test instead of passing silently.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.ChatDetailStorageHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.ChatApi;
import com.galtetia.stub.YesNoApi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

public class ChatTest extends AppTestBase {
    /**
     * Set again before each test by members(); Amy is the logged-in side and Bob the other party
     * in every conversation here.
     */
    private Account amy, bob;
    private ChatApi chat;
    /**
     * Assigned by startLoggedIn, either in a test or inside openConversation; matchesList and
     * keepDraft read it, so the app must be started before they run.
     */
    private DemoActivity main;

    @Before
    public void members() throws Exception {
        amy = member("amy@example.com", "secret1", "Amy", "female");
        bob = member("bob@example.com", "secret2", "Bob", "male");
        // The handle used to seed messages and to read unread counts and block state on the
        // server.
        chat = server.api(ChatApi.class);
    }

    @Test
    public void twoMembersExchangeMessagesThroughTheChatTab() throws Exception {
        chat.addMessage(bob, amy, "Hello Amy");
        chat.addMessage(bob, amy, "How are you?");
        main = startLoggedIn(amy);
        tab(2);
        // The first poll happens before the list has loaded, so the test waits for the newest text
        // to appear.
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains("How are you?")));
        // Texts come back in view order, so the sender's name sits just before the last message
        // and the unread count just after it; two unread messages give "2".
        List<String> row = AppDriver.texts(main);
        int at = row.indexOf("How are you?");
        assertEquals("Bob", row.get(at - 1));
        assertEquals("2", row.get(at + 1));

        clickText(main, "How are you?");
        ChatDetailActivity detail = driver.waitForActivity(ChatDetailActivity.class);
        assertTrue(driver.waitFor(() -> AppDriver.texts(detail).contains("How are you?")));
        List<String> texts = AppDriver.texts(detail);
        assertTrue(texts.indexOf("Hello Amy") < texts.indexOf("How are you?"));
        // Opening the conversation marks both messages as read on the server.
        assertEquals(0, chat.unreadCount(amy));

        send(detail, "Fine, thanks!");
        // Amy's reply reaches Bob as one unread message, and the next line checks it came from
        // Amy.
        assertTrue(driver.waitFor(() -> chat.unreadCount(bob) == 1));
        assertEquals(amy, chat.unreadSenders(bob).get(0));

        // The open conversation polls: the answer shows without leaving it.
        chat.addMessage(bob, amy, "Glad to hear it");
        assertTrue(driver.waitFor(() -> AppDriver.texts(detail).contains("Glad to hear it")));

        // Back in the list, the row shows the latest message and no unread count.
        detail.onBackPressed();
        assertReturnsTo(main, detail);
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains("Glad to hear it")));
        row = AppDriver.texts(main);
        // The text after the latest message is not a number, so no unread badge is shown: the
        // reply arrived while the conversation was open.
        assertFalse(row.get(row.indexOf("Glad to hear it") + 1).matches("\\d+"));
    }

    @Test
    public void scrollingToTheTopLoadsEarlierMessages() throws Exception {
        // Seeds 25 messages so that the first page, which holds 20, cannot show them all.
        for (int i = 1; i <= 25; i++) {
            chat.addMessage(bob, amy, "Message " + i);
        }
        ChatDetailActivity detail = openConversation("Message 25");
        RecyclerView list = detail.findViewById(R.id.fragment_demo_recycler_view);
        assertEquals(20, list.getAdapter().getItemCount());

        // Scrolling to the top triggers the load of the 5 earlier messages.
        list.scrollToPosition(0);
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 25));
        // Scrolls again after they are prepended, so the oldest rows are in view when the texts
        // are read.
        list.scrollToPosition(0);
        driver.step();
        List<String> texts = AppDriver.texts(detail);
        assertTrue(texts.indexOf("Message 1") < texts.indexOf("Message 2"));
    }

    @Test
    public void aMessageThatFailedToSendIsKeptAndResent() throws Exception {
        // The draft is kept when the conversation is left, and shown again after its message.
        ChatDetailActivity again = keepDraft("Are you there?");
        List<String> texts = AppDriver.texts(again);
        assertTrue(texts.indexOf("Hello Amy") < texts.indexOf("Are you there?"));
        assertEquals(0, chat.unreadCount(bob));

        // Tapping the unsent icon asks whether to resend; android.R.id.button1 is the dialog's
        // positive button.
        shown(again, R.id.ivNonSendIcon).performClick();
        clickDialogButton(android.R.id.button1);
        assertTrue(driver.waitFor(() -> chat.unreadCount(bob) == 1));
        // The icon goes away once the resend succeeds.
        assertTrue(driver.waitFor(() -> shown(again, R.id.ivNonSendIcon) == null));
        // The next load brings the server's copy and drops the kept one.
        assertTrue(driver.waitFor(() -> ChatDetailStorageHelper.getChatsDetail(again, bob.pkey).isEmpty()));
        texts = AppDriver.texts(again);
        // indexOf equal to lastIndexOf means the text shows once, not once as the kept copy and
        // again as the server's copy.
        assertEquals(texts.indexOf("Are you there?"), texts.lastIndexOf("Are you there?"));
    }

    /** A kept draft whose text holds "##" survives leaving the conversation. */
    @Test
    public void aDraftWithTwoHashesIsKept() throws Exception {
        // keepDraft returns the reopened conversation, where the draft must show exactly as typed.
        assertTrue(AppDriver.texts(keepDraft("Room ##12")).contains("Room ##12"));
    }

    @Test
    public void blockingStopsMessagesUntilUnblocked() throws Exception {
        chat.addMessage(bob, amy, "Hello Amy");
        ChatDetailActivity detail = openConversation("Hello Amy");

        menu(detail, "Block this member");
        clickDialogButton(android.R.id.button1);
        // Confirming the dialog must record on the server that Amy blocks Bob.
        assertTrue(driver.waitFor(() -> chat.isBlocked(amy, bob)));

        // While Bob is blocked, the send fails: the message stays unsent, a dialog explains why,
        // and Bob receives nothing.
        send(detail, "Still there?");
        assertTrue(driver.waitFor(() -> shown(detail, R.id.ivNonSendIcon) != null));
        assertTrue(AppDriver.dialogTexts().contains("Messages can't be sent to this member."));
        assertEquals(0, chat.unreadCount(bob));
        clickDialogButton(android.R.id.button1);

        menu(detail, "Unblock this member");
        clickDialogButton(android.R.id.button1);
        assertTrue(driver.waitFor(() -> !chat.isBlocked(amy, bob)));
        // After unblocking, the same unsent message is resent through its icon and reaches Bob.
        shown(detail, R.id.ivNonSendIcon).performClick();
        clickDialogButton(android.R.id.button1);
        assertTrue(driver.waitFor(() -> chat.unreadCount(bob) == 1));
    }

    @Test
    public void deletingConversationsRemovesThemFromTheList() throws Exception {
        // A second conversation, so the list still has a row after the first deletion.
        Account cat = member("cat@example.com", "secret3", "Cat", "male");
        chat.addMessage(cat, amy, "Hi from Cat");
        chat.addMessage(bob, amy, "Hello Amy");
        ChatDetailActivity detail = openConversation("Hello Amy");

        menu(detail, "Delete conversation");
        clickDialogButton(android.R.id.button1);
        // Deleting closes the conversation, and the list no longer has its row.
        assertTrue(driver.waitFor(detail::isFinishing));
        assertReturnsTo(main, detail);
        driver.step();
        assertFalse(AppDriver.texts(main).contains("Hello Amy"));
        assertTrue(AppDriver.texts(main).contains("Hi from Cat"));

        // A long press on a row deletes that conversation.
        View row = findText(main.getWindow().getDecorView(), "Hi from Cat");
        // Climbs from the TextView to its nearest long-clickable ancestor, which is taken to be
        // the row.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        clickDialogButton(android.R.id.button1);
        assertTrue(driver.waitFor(() -> !AppDriver.texts(main).contains("Hi from Cat")));
        // Switching away and back reloads the tab, which must then show the empty placeholder.
        tab(0);
        tab(2);
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains("No conversations yet.")));
    }

    @Test
    public void reportingAMemberClosesTheConversationAndDropsThem() throws Exception {
        chat.addMessage(bob, amy, "Hello Amy");
        ChatDetailActivity detail = openConversation("Hello Amy");

        menu(detail, "Report member");
        TypeSelectionActivity reasons = driver.waitForActivity(TypeSelectionActivity.class);
        // Lets the reasons screen lay out its rows before one is tapped.
        driver.step();
        clickText(reasons, "Harassment");
        assertReturnsTo(detail, reasons);
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains("Thank you. Your report has been sent.")));
        // Reporting also blocks the member on the server.
        assertTrue(chat.isBlocked(amy, bob));
        clickDialogButton(android.R.id.button1);
        driver.step();
        // Dismissing the thanks dialog closes the conversation.
        assertTrue(detail.isFinishing());
        // Gone from the list as soon as the conversation closes, with no reload of the tab.
        assertTrue(driver.waitFor(() -> driver.current == main));
        assertTrue(AppDriver.texts(main).contains("No conversations yet."));
    }

    @Test
    public void aMemberWithoutAPhotoIsInvitedAnUnconfirmedEmailIsAskedForAndTheProfileOpens() throws Exception {
        chat.addMessage(bob, amy, "Hello Amy");
        ChatDetailActivity detail = openConversation("Hello Amy");

        View invite = detail.findViewById(R.id.btnInviteUploadPhoto);
        // The invitation button shows only after the conversation loads, so the test waits for it.
        assertTrue(driver.waitFor(invite::isShown));
        invite.performClick();
        assertTrue(driver.waitFor(() -> AppDriver.texts(detail).contains("Amy would like to see your photo.")));
        // Sending the invitation adds its text to the conversation and hides the button.
        assertFalse(invite.isShown());

        // With this stub flag set, the next send fails and the app shows a popup that holds Amy's
        // email address.
        chat.confirmedEmailToChat = true;
        send(detail, "Hi Bob");
        assertTrue(driver.waitFor(() -> shown(detail, R.id.ivNonSendIcon) != null));
        // Robolectric's shadow of the application returns the most recently shown PopupWindow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("amy@example.com", ((TextView) content.findViewById(R.id.txtEmail)).getText().toString());
        // Resending closes the popup and shows a toast that names the address.
        content.findViewById(R.id.btnResend).performClick();
        assertTrue(driver.waitFor(() -> !popup.isShowing()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("amy@example.com"));

        // The photo in the toolbar opens the member's profile.
        detail.findViewById(R.id.profilePicImage).performClick();
        MemberProfileActivity profile = driver.waitForActivity(MemberProfileActivity.class);
        assertTrue(driver.waitFor(() -> AppDriver.texts(profile).toString().contains("Bob")));
    }

    @Test
    public void aMemberWhoDeclinesChineseMessagesNoLongerSeesThem() throws Exception {
        Account cal = member("cal@example.com", "secret3", "Cal", "male");
        chat.addMessage(bob, amy, "Hello Amy");
        // The Chinese message makes the app ask whether Amy wants such messages; answering No must
        // hide it and keep the other one.
        chat.addMessage(cal, amy, "你好");
        main = startLoggedIn(amy);
        tab(2);
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains("Would you also like to receive messages written in Chinese?")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertTrue(driver.waitFor(() -> !AppDriver.texts(main).contains("你好")));
        assertTrue(AppDriver.texts(main).contains("Hello Amy"));
    }

    @Test
    public void aMatchShowsInTheMatchesListAndStaysThereWhenItsMessagesAreDeleted() throws Exception {
        // Bob likes Amy through a raw post, so her card for him shows when the app starts.
        post(bob, "YesNo/Add", "pkey=" + amy.pkey + "&isYes=true");
        main = startLoggedIn(amy);
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains("Bob (31)")));
        // Amy likes Bob back, which the server records as a like and which makes them a match.
        main.findViewById(R.id.btnYes).performClick();
        assertTrue(driver.waitFor(() -> server.api(YesNoApi.class).likes(amy, bob)));

        tab(2);
        clickText(main, "Matches");
        assertTrue(driver.waitFor(() -> !AppDriver.texts(main).contains("No matches yet. Like members to match with them.")));
        // Marked new until its conversation is opened.
        assertNotNull(AppDriver.find(matchesList(), view -> view.getId() == R.id.ivNew));
        clickText(matchesList(), "Bob");
        ChatDetailActivity detail = driver.waitForActivity(ChatDetailActivity.class);
        // Waits until the send button has its listener, since a click made before that would do
        // nothing.
        assertTrue(driver.waitFor(() -> detail.findViewById(R.id.ivChatBtn).hasOnClickListeners()));
        send(detail, "We matched!");
        assertTrue(driver.waitFor(() -> AppDriver.texts(detail).contains("We matched!")));

        menu(detail, "Delete conversation");
        clickDialogButton(android.R.id.button1);
        assertTrue(driver.waitFor(detail::isFinishing));
        assertReturnsTo(main, detail);
        driver.step();
        List<String> texts = AppDriver.texts(main);
        // Deleting the conversation removes its message, but the match stays in the list, now
        // without the new mark.
        assertFalse(texts.contains("We matched!"));
        assertFalse(texts.contains("No matches yet. Like members to match with them."));
        assertNotNull(findText(matchesList(), "Bob"));
        assertNull(AppDriver.find(matchesList(), view -> view.getId() == R.id.ivNew));
    }

    /**
     * Finds the chat tab's fragment, then the child ChatFragment whose "type" argument is "4",
     * which is the Matches list; throws AssertionError so a missing list fails the test.
     */
    private View matchesList() {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ChatSelectFragment) {
                for (Fragment fragment : tab.getChildFragmentManager().getFragments()) {
                    if (fragment instanceof ChatFragment && fragment.getArguments().getString("type").equals("4")) {
                        return fragment.getView();
                    }
                }
            }
        }
        throw new AssertionError("no Matches list");
    }

    /** From the app's start: the chat tab, then the row with the member's last message. */
    private ChatDetailActivity openConversation(String lastMessage) throws Exception {
        main = startLoggedIn(amy);
        tab(2);
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains(lastMessage)));
        clickText(main, lastMessage);
        ChatDetailActivity detail = driver.waitForActivity(ChatDetailActivity.class);
        // The photo invitation may show after the rows and push the last one down: scrolled to it.
        RecyclerView list = detail.findViewById(R.id.fragment_demo_recycler_view);
        // Waits until the adapter exists and has rows, so the scroll below has a valid last
        // position.
        assertTrue(driver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        driver.settle(300);
        // Scrolls to the last row so the newest message is in view, then checks that it shows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        driver.step();
        assertTrue(AppDriver.texts(detail).contains(lastMessage));
        return detail;
    }

    /**
     * From a conversation with Bob: the text is sent with no network and kept as an unsent draft,
     * the conversation is left and opened again from its row, which shows the draft unsent.
     */
    private ChatDetailActivity keepDraft(String text) throws Exception {
        chat.addMessage(bob, amy, "Hello Amy");
        ChatDetailActivity detail = openConversation("Hello Amy");

        // Points the app at a dead URL only while the draft is sent, then restores the real server
        // before leaving, so reopening loads from the stub.
        String api = AppGlobal.Server_Api;
        AppGlobal.Server_Api = deadUrl();
        send(detail, text);
        assertTrue(driver.waitFor(() -> shown(detail, R.id.ivNonSendIcon) != null));
        // The failed send shows a "No network" dialog, which is dismissed before going on.
        assertTrue(dialogShows("No network"));
        clickDialogButton(android.R.id.button1);
        AppGlobal.Server_Api = api;

        detail.onBackPressed();
        assertReturnsTo(main, detail);
        driver.step();
        // The list row now shows the draft as its last message, so it can be clicked by that text.
        clickText(main, text);
        ChatDetailActivity again = driver.waitForActivity(ChatDetailActivity.class);
        assertTrue(driver.waitFor(() -> shown(again, R.id.ivNonSendIcon) != null));
        return again;
    }

    private static void send(ChatDetailActivity detail, String text) {
        type(detail, R.id.etChatInput, text);
        click(detail, R.id.ivChatBtn);
    }

    /** A loopback URL nothing listens on. */
    private static String deadUrl() throws Exception {
        // Binds port 0 on loopback to get a free port, and try-with-resources closes the socket
        // before the URL is used, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
    }

    /** The toolbar's "more" item opens the conversation's menu; taps the item with the title. */
    private void menu(ChatDetailActivity detail, String title) {
        // Robolectric's shadow clicks the toolbar item, then the popup item whose title matches
        // exactly.
        shadowOf(detail).clickMenuItem(R.id.action_more);
        clickPopupMenuItem(item -> item.getTitle().toString().equals(title));
    }

    /** The shown view with the id (findViewById gives the first row's, maybe hidden). */
    private static View shown(Activity activity, int id) {
        return AppDriver.find(activity.getWindow().getDecorView(), view -> view.getId() == id);
    }
}
