/*
 * Drives the drawer's settings, about-us, terms, FAQ, contact-info and comment screens of the
 * running app against the stub server. Each test checks what the screen shows and also what the
 * stub records in its Account objects and SettingsApi. Each test creates members on the stub,
 * starts the app logged in as one, and walks the screens with the shared driver, which waits for
 * activities, dialogs and conditions. The demo field is set only by openSettings and is read by
 * logOutAndLogIn and by the interval test, so those need openSettings to have run earlier in the
 * same test.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galtetia.premium.content.WebPromptHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.MemberApi;
import com.galtetia.stub.SettingsApi;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The drawer's settings and help items, from the app's start, on the stub. */
public class SettingsTest extends AppTestBase {

    /**
     * Main screen from the latest openSettings call; it stays null until then, and its drawer is
     * used again to log out or to reopen settings.
     */
    private DemoActivity demo;

    /**
     * Starts the app logged in as the given account and opens the settings item from the drawer,
     * keeping the main screen in demo for later steps.
     */
    private SettingActivity openSettings(Account account) throws Exception {
        demo = startLoggedIn(account);
        return openFromDrawer(demo, R.id.nav_setting, SettingActivity.class);
    }

    /** Picks the option in the TypeSelectionActivity the row opens, and hands it back. */
    private void choose(SettingActivity settings, int row, String option) {
        settings.findViewById(row).performClick();
        TypeSelectionActivity select = driver.waitForActivity(TypeSelectionActivity.class);
        // The option is found by its shown text, so the string passed in must match the list's
        // label exactly.
        rowWithText(select.findViewById(R.id.type_recycler_view), option).performClick();
        assertReturnsTo(settings, select);
    }

    /** Logs out through the drawer and logs in again on the login screen; the screen reached. */
    private Activity logOutAndLogIn(String email, String password) {
        ((NavigationView) demo.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // The logout asks for confirmation; the dialog's first button (button1) accepts it, and
        // only then is the landing reached.
        clickDialogButton(android.R.id.button1);
        return logIn(email, password);
    }

    /**
     * Walks from the landing to the login form and submits it; the activity returned tells success
     * (DemoActivity) from refusal (the login screen still current).
     */
    private Activity logIn(String email, String password) {
        LandingActivity landing = driver.waitForActivity(LandingActivity.class);
        View button = landing.findViewById(R.id.btnNormalLogin);
        // Some landing layouts show btnNormalLogin; when it is missing or hidden, the login screen
        // is opened from the action bar menu instead.
        if (button != null && button.isShown()) {
            button.performClick();
        } else {
            shadowOf(landing).clickMenuItem(R.id.action_login);
        }
        LoginActivity login = driver.waitForActivity(LoginActivity.class);
        type(login, R.id.txtEmail, email);
        type(login, R.id.txtPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        // Waits until either the main screen is current or any dialog is up, so a refused login
        // returns at once instead of waiting for a screen that never comes.
        driver.waitFor(() -> driver.current instanceof DemoActivity || !AppDriver.dialogTexts().isEmpty());
        return driver.current;
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        SettingActivity settings = openSettings(amy);
        settings.findViewById(R.id.llPassword).performClick();
        ChangePasswordActivity change = driver.waitForActivity(ChangePasswordActivity.class);
        type(change, R.id.txtOldPassword, "secret1");
        type(change, R.id.txtNewPassword, "newpass9");
        type(change, R.id.txtConfirmPassword, "newpass9");
        change.findViewById(R.id.btnChangePassword).performClick();

        assertTrue(driver.waitFor(() -> dialogShows("Your password has been changed.")));
        // The stub account holds the new password once the success dialog shows, before the dialog
        // is dismissed.
        assertEquals("newpass9", amy.password);
        clickDialogButton(android.R.id.button1);
        // Accepting the success dialog closes the change-password screen.
        assertTrue(change.isFinishing());

        // Settings is closed first so the main screen's drawer, kept in demo, is the one used to
        // log out.
        settings.finish();
        assertTrue(logOutAndLogIn("amy@example.com", "newpass9") instanceof DemoActivity);
    }

    @Test
    public void wrongOrUncheckedPasswordsAreRefused() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        openSettings(amy).findViewById(R.id.llPassword).performClick();
        ChangePasswordActivity change = driver.waitForActivity(ChangePasswordActivity.class);

        // The form's own checks flag a short new password and a confirmation that differs
        type(change, R.id.txtOldPassword, "secret1");
        // "abc" is three characters and "abd" differs from it, so both the new and the confirm
        // fields are expected to carry an error.
        type(change, R.id.txtNewPassword, "abc");
        type(change, R.id.txtConfirmPassword, "abd");
        change.findViewById(R.id.btnChangePassword).performClick();
        assertNotNull(((EditText) change.findViewById(R.id.txtNewPassword)).getError());
        assertNotNull(((EditText) change.findViewById(R.id.txtConfirmPassword)).getError());

        // The server refuses a wrong current password and keeps the old one
        type(change, R.id.txtOldPassword, "wrong1");
        // The same screen is reused; all three fields are typed over, and the new pair now matches
        // and is long enough, so only the old password can be refused.
        type(change, R.id.txtNewPassword, "newpass9");
        type(change, R.id.txtConfirmPassword, "newpass9");
        change.findViewById(R.id.btnChangePassword).performClick();
        assertTrue(driver.waitFor(() -> dialogShows("The current password is not correct.")));
        assertEquals("secret1", amy.password);
        // A refused change leaves the screen open for another try.
        assertFalse(change.isFinishing());
    }

    @Test
    public void changeANotificationIntervalAndSeeItSaved() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        SettingActivity settings = openSettings(amy);
        choose(settings, R.id.llChatNotification, "At most once a day");

        TextView label = settings.findViewById(R.id.tvChatNotification);
        assertEquals("At most once a day", label.getText().toString());
        // The choice is stored on the stub account as the string "1440" and on the in-memory
        // member as the int 1440; both are waited for because the save ends after the click
        // returns.
        assertTrue(driver.waitFor(() -> "1440".equals(amy.fields.optString("receiveEmailNotifyInterval"))));
        assertTrue(driver.waitFor(() -> AppGlobal.mMember().mReceiveEmailNotifyInterval == 1440));

        // Settings opened again show the saved interval
        settings.finish();
        // A fresh settings screen opened from demo's drawer must show the label from the saved
        // value, not from the screen that was closed.
        SettingActivity again = openFromDrawer(demo, R.id.nav_setting, SettingActivity.class);
        assertEquals("At most once a day", ((TextView) again.findViewById(R.id.tvChatNotification)).getText().toString());
    }

    @Test
    public void changeTheEmailButNotToATakenOne() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        member("bob@example.com", "secret2", "Bob", "M");
        SettingActivity settings = openSettings(amy);
        settings.findViewById(R.id.llEmail).performClick();
        ChangeEmailActivity change = driver.waitForActivity(ChangeEmailActivity.class);
        type(change, R.id.txtEmail, "bob@example.com");
        change.findViewById(R.id.btnChangeEmail).performClick();
        assertTrue(driver.waitFor(() -> dialogShows("This email address is already registered.")));
        // The refused change leaves the stub account's email as it was.
        assertEquals("amy@example.com", amy.email);
        clickDialogButton(android.R.id.button1);

        type(change, R.id.txtEmail, "amy.new@example.com");
        change.findViewById(R.id.btnChangeEmail).performClick();
        // A free address closes the change screen and brings settings back, with the new address
        // on the stub and in the tvEmail label.
        assertReturnsTo(settings, change);
        assertEquals("amy.new@example.com", amy.email);
        assertEquals("amy.new@example.com", ((TextView) settings.findViewById(R.id.tvEmail)).getText().toString());
        assertTrue(driver.waitFor(() -> dialogShows("Your email address is now amy.new@example.com.")));

        // Still logged in after the change (the old token stopped): the next setting is saved
        settings.findViewById(R.id.scAlertVibrate).performClick();
        // Toggling the vibrate switch off is saved as "false" on the stub and in the member's
        // copy, which shows requests still go through after the email change.
        assertTrue(driver.waitFor(() -> "false".equals(amy.fields.optString("enableNotificationVibrate"))));
        assertTrue(driver.waitFor(() -> !AppGlobal.mMember().mEnableNotificationVibrate));
    }

    @Test
    public void closeTheAccountOnlyAfterConfirming() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        SettingActivity settings = openSettings(amy);
        SwitchCompat active = settings.findViewById(R.id.scAccStatus);
        assertTrue(active.isChecked());
        // Switching the account off asks first; nothing is saved until the dialog is answered.
        active.performClick();
        assertTrue(driver.waitFor(() -> dialogShows(settings.getString(R.string.Setting_Close_Account_Message))));
        // In this dialog the second button (button2) is the one that goes on with closing, as the
        // wait for accActive "false" shows.
        clickDialogButton(android.R.id.button2);
        assertTrue(driver.waitFor(() -> "false".equals(amy.fields.optString("accActive"))));
        assertTrue(driver.waitFor(() -> !AppGlobal.mMember().mAccActive));

        // Turning it back on needs no confirmation
        driver.waitFor(active::isClickable);
        active.performClick();
        assertTrue(driver.waitFor(() -> "true".equals(amy.fields.optString("accActive"))));
    }

    @Test
    public void changeTheDisplayLanguage() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        SettingActivity settings = openSettings(amy);
        // The language row is waited for until it is shown before it is tapped.
        assertTrue(driver.waitFor(() -> settings.findViewById(R.id.llDisplayLang).isShown()));
        choose(settings, R.id.llDisplayLang, "Traditional Chinese");
        // "Traditional Chinese" is saved on the stub as the culture code "zh-TW".
        assertTrue(driver.waitFor(() -> "zh-TW".equals(amy.fields.optString("displayCulture"))));
        // The app starts over in the new language
        assertNotNull(driver.waitForActivity(SplashActivity.class));
        assertEquals("zh-TW", AppGlobal.mMember().mDisplayCulture);
    }

    @Test
    public void aboutUsShowsTheVersionAndLeadsToTheComments() throws Exception {
        AboutUsActivity about = openFromDrawer(startLoggedIn(member("amy@example.com", "secret1", "Amy", "F")), R.id.nav_aboutUs, AboutUsActivity.class);
        // Only containment is checked, so any text around the version name passes.
        assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().toString().contains(BuildConfig.VERSION_NAME));
        about.findViewById(R.id.llContactUs).performClick();
        assertNotNull(driver.waitForActivity(UserCommentActivity.class));
    }

    /** Opened with no text picked, the terms screen shows the service terms and the privacy text. */
    @Test
    public void aboutUsTermsRowAndThePromptsPrivacyLinkShowBothTexts() throws Exception {
        DemoActivity demo = startLoggedIn(member("amy@example.com", "secret1", "Amy", "F"));
        AboutUsActivity about = openFromDrawer(demo, R.id.nav_aboutUs, AboutUsActivity.class);
        about.findViewById(R.id.llTerms).performClick();
        TermsActivity fromAbout = driver.waitForActivity(TermsActivity.class);
        // A redirect link to the privacy page is handled (doLinkAction returns true) and opens a
        // second TermsActivity.
        assertTrue(WebPromptHelper.SharedHelper(demo).doLinkAction(java.util.Map.of("type", "redirect", "page", "privacy")));
        // Waits for a terms screen other than the one opened from About Us.
        assertTrue(driver.waitFor(() -> driver.current instanceof TermsActivity && driver.current != fromAbout));
        // Both terms screens must show the terms title and the first terms text, with the privacy
        // text after it in the screen's text order.
        for (Activity terms : new Activity[]{fromAbout, driver.current}) {
            java.util.List<String> texts = AppDriver.texts(terms);
            assertTrue(texts.contains(terms.getString(R.string.about_us_terms)));
            assertTrue(texts.indexOf(terms.getString(R.string.terms_0_0)) >= 0);
            assertTrue(texts.indexOf(terms.getString(R.string.privacy_0_1)) > texts.indexOf(terms.getString(R.string.terms_0_0)));
        }
    }

    /** The web prompt offers the contact info screen while the member has none saved. */
    @Test
    public void editTheContactInfoFromTheWebPromptsLink() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        // A browse between Bob and Amy is recorded on the stub before Amy's app starts.
        server.api(MemberApi.class).recordBrowse(member("bob@example.com", "secret2", "Bob", "M"), amy);
        DemoActivity demo = startLoggedIn(amy);
        tapPromptLink("Add your contact details");
        EditContactInfoActivity edit = driver.waitForActivity(EditContactInfoActivity.class);
        // The WhatsApp number is typed with spaces around it; the saved value on the stub and on
        // the member has none.
        type(edit, R.id.txtWhatsApp, " +85291234567 ");
        type(edit, R.id.txtLine, "amy_line");
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(driver.waitFor(edit::isFinishing));
        assertEquals("+85291234567", amy.fields.optString("whatsApp"));
        assertEquals("amy_line", amy.fields.optString("line"));
        assertEquals("+85291234567", AppGlobal.mMember().mWhatsApp);

        // Opened again, the screen shows what is saved.
        assertTrue(WebPromptHelper.SharedHelper(demo).doLinkAction(java.util.Map.of("type", "redirect", "page", "editcontact")));
        assertTrue(driver.waitFor(() -> driver.current instanceof EditContactInfoActivity && driver.current != edit));
        EditText line = driver.current.findViewById(R.id.txtLine);
        // The field is waited for, since the saved value reaches it after the screen opens.
        assertTrue(driver.waitFor(() -> line.getText().toString().equals("amy_line")));
    }

    @Test
    public void removeTheAccountAndFailToLogIn() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        SettingActivity settings = openSettings(amy);
        settings.findViewById(R.id.mcvRemoveAcc).performClick();
        RemoveAccActivity remove = driver.waitForActivity(RemoveAccActivity.class);
        remove.findViewById(R.id.btnRemoveAcc).performClick();
        // In the removal dialog the second button (button2) is the one that goes on with removing,
        // as the wait for amy.deleted shows.
        clickDialogButton(android.R.id.button2);

        assertTrue(driver.waitFor(() -> amy.deleted));
        // With the account deleted, logIn stops at the dialog and the login screen stays current.
        Activity after = logIn("amy@example.com", "secret1");
        assertTrue(after instanceof LoginActivity);
        assertFalse(AppDriver.dialogTexts().isEmpty());
    }

    @Test
    public void readAnFaqAnswer() throws Exception {
        FAQActivity faq = openFromDrawer(startLoggedIn(member("amy@example.com", "secret1", "Amy", "F")), R.id.nav_faq, FAQActivity.class);
        rowWithText(faq.findViewById(R.id.faq_recycler_view), "How do I cancel auto-renewal?").performClick();
        FAQAnsActivity answer = driver.waitForActivity(FAQAnsActivity.class);
        // The answer is waited for and matched only by its start, since the full text is longer.
        assertTrue(driver.waitFor(() -> ((TextView) answer.findViewById(R.id.tvAnswer)).getText().toString().startsWith("Open Settings, then Payment records")));
        assertEquals("How do I cancel auto-renewal?", ((TextView) answer.findViewById(R.id.tvQuestion)).getText().toString());
    }

    @Test
    public void sendAComment() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        UserCommentActivity comment = openFromDrawer(startLoggedIn(amy), R.id.nav_userComment, UserCommentActivity.class);
        SettingsApi settings = server.api(SettingsApi.class);

        // Only blanks: refused on the screen, nothing sent
        type(comment, R.id.txtContent, "   ");
        // The send action is the confirm item of the screen's menu.
        shadowOf(comment).clickMenuItem(R.id.action_confirm);
        assertNotNull(((EditText) comment.findViewById(R.id.txtContent)).getError());
        // A 300 ms settle gives a request time to arrive before checking that no comment was
        // recorded.
        driver.settle(300);
        assertTrue(settings.comments.isEmpty());

        type(comment, R.id.txtContent, "Please add a dark mode.");
        shadowOf(comment).clickMenuItem(R.id.action_confirm);
        assertTrue(driver.waitFor(comment::isFinishing));
        assertEquals(1, settings.comments.size());
        assertEquals("Please add a dark mode.", settings.comments.get(0).text);
        // The stub ties the comment to the logged-in account, so Amy's Account object is expected
        // as its sender.
        assertEquals(amy, settings.comments.get(0).account);
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
    }
}
