package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.galtetia.premium.tindercard.SwipeFlingAdapterView;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.YesNoApi;

import org.junit.Test;

/** The Yes/No card game on tab 0 of the main screen. */
public class YesNoTest extends AppTestBase {

    private SwipeFlingAdapterView deck(DemoActivity main) {
        return (SwipeFlingAdapterView) main.findViewById(R.id.frame);
    }

    /** The text of the card on top of the deck, or "" when the deck is empty. */
    private String topCard(DemoActivity main) {
        SwipeFlingAdapterView deck = deck(main);
        return deck.getSelectedView() == null ? "" : ((TextView) deck.getSelectedView().findViewById(R.id.bookText)).getText().toString();
    }

    /** Waits for the named member's card on top, then answers it with the Yes or No button. */
    private void answer(DemoActivity main, String name, boolean yes) {
        assertTrue("card " + name, driver.waitFor(() -> topCard(main).startsWith(name + " ")));
        main.findViewById(yes ? R.id.btnYes : R.id.btnNo).performClick();
        driver.waitFor(() -> !topCard(main).startsWith(name + " "));
    }

    private YesNoApi yesNo() {
        return server.api(YesNoApi.class);
    }

    /** The text of the match popup on screen, or null. */
    private String matchPopup() {
        View popup = shownPopup(R.id.tvMatchedNum);
        return popup == null ? null : ((TextView) popup.findViewById(R.id.tvMatchedNum)).getText().toString();
    }

    @Test
    public void aYesToAMemberWhoSaidYesShowsAMatch() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account bob = member("bob@example.com", "secret2", "Bob", "male");
        Account carl = member("carl@example.com", "secret3", "Carl", "male");
        yesNo().answer(bob, amy, true);

        DemoActivity main = startLoggedIn(amy);
        // Bob, who said yes to Amy, comes first; Carl is in the deck too.
        assertTrue(driver.waitFor(() -> topCard(main).startsWith("Bob (")));
        assertTrue(AppDriver.texts(main).stream().anyMatch(text -> text.startsWith("Carl (")));
        assertEquals(2, deck(main).getAdapter().getCount());

        answer(main, "Bob", true);
        assertTrue(driver.waitFor(() -> matchPopup() != null));
        assertTrue(yesNo().likes(amy, bob));
        assertFalse(yesNo().likes(amy, carl));
        assertTrue(matchPopup(), matchPopup().startsWith("New matches: 1!"));
        assertTrue(topCard(main).startsWith("Carl ("));
    }

    @Test
    public void theDailyLimitStopsANonVipMember() throws Exception {
        yesNo().dailyLimit = 1;
        Account adam = member("adam@example.com", "secret1", "Adam", "male");
        member("bea@example.com", "secret2", "Bea", "female");
        Account cat = member("cat@example.com", "secret3", "Cat", "female");
        member("dora@example.com", "secret4", "Dora", "female");

        DemoActivity main = startLoggedIn(adam);
        // A no, swiped away as a fling ends, does not count; the one yes of the day is taken.
        assertTrue(driver.waitFor(() -> topCard(main).startsWith("Bea ")));
        deck(main).getTopCardListener().selectLeft();
        answer(main, "Cat", true);
        assertTrue(driver.waitFor(() -> yesNo().likes(adam, cat)));
        assertTrue(AppDriver.dialogTexts().isEmpty());

        // The next yes is refused at once: the dialog offers VIP and the card stays on top.
        main.findViewById(R.id.btnYes).performClick();
        assertTrue(driver.waitFor(() -> AppDriver.dialogTexts().contains("You've used all of today's likes")));
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("Become a VIP"));
        assertTrue(driver.waitFor(() -> topCard(main).startsWith("Dora ")));

        clickDialogButton(android.R.id.button1);
        assertTrue(driver.waitFor(() -> driver.current instanceof PaymentPlanActivity));
    }

    @Test
    public void aVipMemberHasNoDailyLimit() throws Exception {
        yesNo().dailyLimit = 0;
        Account adam = member("adam@example.com", "secret1", "Adam", "male");
        adam.fields.put("vipExpireDate", "2999-01-01 23:59:59");
        Account bea = member("bea@example.com", "secret2", "Bea", "female");

        DemoActivity main = startLoggedIn(adam);
        answer(main, "Bea", true);
        assertTrue(driver.waitFor(() -> yesNo().likes(adam, bea)));
        assertTrue(AppDriver.dialogTexts().isEmpty());
    }

    @Test
    public void answersWaitingAreSentWhenTheTabIsLeft() throws Exception {
        Account adam = member("adam@example.com", "secret1", "Adam", "male");
        Account bea = member("bea@example.com", "secret2", "Bea", "female");

        DemoActivity main = startLoggedIn(adam);
        answer(main, "Bea", true);
        tab(DemoActivity.Function_Type_Member);
        // Sent well before the batch's own 5 s interval (at most 3.5 s of looper time).
        for (int i = 0; i < 70 && !yesNo().likes(adam, bea); i++) {
            driver.step();
            Thread.sleep(40);
        }
        assertTrue(yesNo().likes(adam, bea));
    }

    @Test
    public void theDeckIsRefilledAsAnswersReachTheServer() throws Exception {
        yesNo().deckSize = 2;
        Account adam = member("adam@example.com", "secret1", "Adam", "male");
        Account bea = member("bea@example.com", "secret2", "Bea", "female");
        member("cat@example.com", "secret3", "Cat", "female");
        member("dora@example.com", "secret4", "Dora", "female");

        // The first deck holds Bea and Cat; Dora comes once the server has Bea's answer.
        DemoActivity main = startLoggedIn(adam);
        answer(main, "Bea", true);
        assertTrue(driver.waitFor(() -> yesNo().likes(adam, bea)));
        answer(main, "Cat", false);
        assertTrue(driver.waitFor(() -> topCard(main).startsWith("Dora ")));
    }

    /** A fresh deck leaves out members blocked either way and deactivated members. */
    @Test
    public void blockedAndDeactivatedMembersAreNotDealt() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        Account abe = member("abe@example.com", "secret2", "Abe", "male");
        Account zed = member("zed@example.com", "secret3", "Zed", "male");
        member("dan@example.com", "secret4", "Dan", "male").fields.put("accActive", false);
        member("eli@example.com", "secret5", "Eli", "male");
        post(amy, "ReportUser/Add", "userKey=" + zed.pkey + "&reasonKey=2");
        post(abe, "ReportUser/Add", "userKey=" + amy.pkey + "&reasonKey=0");

        DemoActivity main = startLoggedIn(amy);
        assertTrue(driver.waitFor(() -> topCard(main).startsWith("Eli (")));
        assertEquals(1, deck(main).getAdapter().getCount());
    }

    @Test
    public void aYesWithoutAMatchOffersTheGreeting() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        member("bob@example.com", "secret2", "Bob", "male");

        DemoActivity main = startLoggedIn(amy);
        answer(main, "Bob", true);
        UserBCChatActivity greeting = driver.waitForActivity(UserBCChatActivity.class);
        assertEquals("0", greeting.getIntent().getStringExtra("comeFrom"));
        assertEquals(null, matchPopup());
    }
}
