/*
 * Drives the app's account screens against the stub server that AppTestBase starts, each test
 * launching the app from SplashActivity and stepping through activities with the driver. Tests
 * type into fields and tap views, then check three things: the dialog text shown, what the stub
 * server recorded (calls, accounts, reset codes), and whose token TokenHelper.Selected_TokenInfo
 * holds, resolved through tokenOwner. openLogin reaches the login screen from the landing.
 * signInWithApple and facebookAnswers feed a provider's answer straight into the app, so only the
 * app's own handling of it runs. The static token starts out null because the base class puts
 * statics back before the app starts.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.stub.Account;
import com.galtetia.stub.AccountApi;
import com.galtetia.stub.AppDriver;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The native account jobs from the app's start: landing, e-mail login, sign-up, forgotten
 * password, sign-in with a provider's token (Apple's page and Facebook's login screen can't be
 * reached: they are handed the answer they would give; the project's own path runs from there) and
 * log out.
 */
public class AccountTest extends AppTestBase {

    @Test
    public void logInWithAWrongThenTheRightPassword() throws Exception {
        // amy is kept so assertSame can compare her with the account that the selected token
        // resolves to on the server.
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        LoginActivity login = openLogin();

        // The spaces around the address stay in the field for the second try too, so the later
        // success shows a padded e-mail still matches.
        type(login, R.id.txtEmail, " amy@example.com ");
        type(login, R.id.txtPassword, "wrong");
        click(login, R.id.btnLogin);
        // waitFor steps the app until the error dialog shows; a refused login must leave no token
        // selected.
        assertTrue(driver.waitFor(() -> dialogShows("The e-mail or password is incorrect.")));
        assertNull(TokenHelper.Selected_TokenInfo);
        ShadowDialog.getLatestDialog().dismiss();

        type(login, R.id.txtPassword, "secret1");
        click(login, R.id.btnLogin);
        // With the right password the app reaches DemoActivity, the token resolves to amy,
        // AppGlobal's member has her key, and the login screen is finishing rather than staying
        // under the main screen.
        assertNotNull(driver.waitForActivity(DemoActivity.class));
        assertSame(amy, tokenOwner());
        assertEquals(amy.pkey, AppGlobal.mMember().mPkey);
        assertTrue(login.isFinishing());
    }

    @Test
    public void anEmptyFieldIsRequiredBeforeAnythingIsSent() {
        // Only the e-mail is filled in; settle lets the click's handling run before the field
        // error and the server's call list are checked.
        LoginActivity login = openLogin();
        type(login, R.id.txtEmail, "amy@example.com");
        click(login, R.id.btnLogin);
        driver.settle(300);
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.txtPassword)).getError());
        // server.calls has no /api/Login entry, so the empty password was caught before any
        // request.
        assertFalse(server.calls.contains("/api/Login"));
    }

    @Test
    public void signUpANewEmailReachesThePhotoStep() throws Exception {
        // The gender and the birthday are picked on their own screens.
        SignupActivity signup = fillSignUp("bob@example.com", "pass123", "Bob");
        // fillSignUp picks the first gender offered, which these checks show is male. It sets
        // updateDate(1990, 2, 4), and because DatePicker months start at 0 the screen shows
        // 1990-03-04.
        assertEquals(signup.getString(R.string.male), ((TextView) signup.findViewById(R.id.tvGender)).getText().toString());
        assertEquals("1990-03-04", ((TextView) signup.findViewById(R.id.tvBirthday)).getText().toString());

        // A successful sign-up opens UploadPhotoActivity with the extra "signup" set to true.
        click(signup, R.id.btnSignup);
        UploadPhotoActivity upload = driver.waitForActivity(UploadPhotoActivity.class);
        assertNotNull(upload);
        assertTrue(upload.getIntent().getBooleanExtra("signup", false));
        // The server's new record carries the form's name, gender and birthday, and the selected
        // token belongs to it.
        Account bob = server.accounts.byEmail("bob@example.com");
        assertSame(bob, tokenOwner());
        assertEquals("Bob", bob.name());
        assertEquals("male", bob.gender());
        assertEquals("1990-03-04", bob.fields.optString("birthday"));
    }

    /** The sign-up screen's two buttons each show their one text. */
    @Test
    public void signUpsTermsAndPrivacyButtonsShowOneTextEach() {
        // register_button opens SignupActivity, whose btnTerms opens a TermsActivity with the
        // terms title and text but not the privacy text.
        click(startAppUntil(LandingActivity.class), R.id.register_button);
        SignupActivity signup = driver.waitForActivity(SignupActivity.class);
        click(signup, R.id.btnTerms);
        TermsActivity terms = driver.waitForActivity(TermsActivity.class);
        java.util.List<String> texts = AppDriver.texts(terms);
        assertTrue(texts.contains(terms.getString(R.string.terms_title)));
        assertTrue(texts.contains(terms.getString(R.string.terms_0_0)));
        assertFalse(texts.contains(terms.getString(R.string.privacy_0_1)));
        // Back finishes the terms screen; assertReturnsTo waits until the sign-up screen is in
        // front again.
        terms.onBackPressed();
        assertReturnsTo(signup, terms);

        click(signup, R.id.btnPrivacy);
        // The second tap starts a new TermsActivity, so driver.current != terms keeps the finished
        // first one from matching.
        assertTrue(driver.waitFor(() -> driver.current instanceof TermsActivity && driver.current != terms));
        texts = AppDriver.texts(driver.current);
        assertTrue(texts.contains(terms.getString(R.string.privacy_title)));
        assertTrue(texts.contains(terms.getString(R.string.privacy_0_1)));
        assertFalse(texts.contains(terms.getString(R.string.terms_0_0)));
    }

    @Test
    public void signUpATakenEmailIsRefused() throws Exception {
        // amy is created first so the sign-up's address is already taken.
        member("amy@example.com", "secret1", "Amy", "female");
        SignupActivity signup = fillSignUp("amy@example.com", "other", "Imposter");
        click(signup, R.id.btnSignup);
        assertTrue(driver.waitFor(() -> dialogShows("This e-mail address is already registered.")));
        // After the refusal there is still one account and no token, and the sign-up screen stays
        // in front.
        assertEquals(1, server.accounts.all().size());
        assertNull(TokenHelper.Selected_TokenInfo);
        assertSame(signup, driver.current);
    }

    @Test
    public void forgotPasswordWithAnEmptyThenAGoodEmail() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        LoginActivity login = openLogin();
        click(login, R.id.btnForgotPasswordLink);
        ForgotPasswordActivity forgot = driver.waitForActivity(ForgotPasswordActivity.class);

        // With an empty field the e-mail gets an error and the server holds no reset code for amy.
        click(forgot, R.id.btnForgotPassword);
        driver.settle(300);
        assertNotNull(((EditText) forgot.findViewById(R.id.txtEmail)).getError());
        assertNull(server.api(AccountApi.class).resetCode(amy));

        type(forgot, R.id.txtEmail, "amy@example.com");
        click(forgot, R.id.btnForgotPassword);
        // The sent dialog names the typed address, and the server now holds a reset code for amy.
        assertTrue(driver.waitFor(() -> dialogShows("We have sent an e-mail to amy@example.com")));
        assertNotNull(server.api(AccountApi.class).resetCode(amy));
        // button1 is the dialog's positive button; pressing it finishes the forgot-password
        // screen.
        clickDialogButton(android.R.id.button1);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void aProviderTokenForANewAccountAsksForAnUnusedEmailAndSignsUp() throws Exception {
        // amy holds the first address answered below, so that answer is refused.
        member("amy@example.com", "secret1", "Amy", "female");
        LoginActivity login = openLogin();
        // After the Apple token, the app asks in a prompt for an e-mail (the message resource is
        // the one named for Facebook sign-up).
        signInWithApple(login, "apple-token-1");
        assertTrue(driver.waitFor(() -> dialogShows(login.getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message))));
        answerPrompt("amy@example.com");

        // A member has that e-mail: another one is asked for.
        assertTrue(driver.waitFor(() -> dialogShows(login.getString(R.string.LandingActivity_FacebookReg_EmailExist_Message_2))));
        assertNull(TokenHelper.Selected_TokenInfo);
        // button3 is the neutral button of the e-mail-exists dialog; a new prompt follows, which
        // answerPrompt fills.
        clickDialogButton(android.R.id.button3);
        answerPrompt("carol@example.com");

        // An unused address completes the sign-up: a new account exists and the selected token
        // belongs to it.
        UploadPhotoActivity upload = driver.waitForActivity(UploadPhotoActivity.class);
        assertTrue(upload.getIntent().getBooleanExtra("signup", false));
        Account carol = server.accounts.byEmail("carol@example.com");
        assertNotNull(carol);
        assertSame(carol, tokenOwner());
    }

    @Test
    public void aFacebookTokenOfAnExistingAccountLogsIn() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        // Links the Facebook token to amy on the server, so this sign-in finds her instead of
        // creating an account.
        server.api(AccountApi.class).linkExternalLogin("Facebook", "fb-token-2", amy);
        LandingActivity landing = startAppUntil(LandingActivity.class);
        click(landing, R.id.login_button);
        // facebookAnswers takes the FacebookActivity intent that login_button started and hands
        // the landing a token result.
        facebookAnswers(landing, "fb-token-2");
        assertNotNull(driver.waitForActivity(DemoActivity.class));
        assertSame(amy, tokenOwner());
        assertEquals(1, server.accounts.all().size());
    }

    @Test
    public void logOutFromTheDrawerReturnsToTheLanding() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        // startLoggedIn saves amy's token and starts the app until DemoActivity is in front.
        DemoActivity demo = startLoggedIn(amy);
        // The access token is kept so the test can check that the server stops accepting it after
        // logoff.
        String accessToken = TokenHelper.Selected_TokenInfo.mAccessToken;
        NavigationView nav = (NavigationView) demo.findViewById(R.id.nav_view);
        // Calls the drawer's handler directly with the logout item; button1 then confirms the
        // dialog.
        demo.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        clickDialogButton(android.R.id.button1);

        // The result is not asserted: only the later landing screen must be reached.
        driver.waitFor(() -> driver.current instanceof SplashActivity);
        assertNotNull(driver.waitForActivity(LandingActivity.class));
        assertTrue(driver.waitFor(() -> server.calls.contains("/api/Account/LogOff")));
        // The server no longer resolves the old bearer token, and no token is selected locally.
        assertNull(server.accounts.byAuthorization("Bearer " + accessToken));
        assertNull(TokenHelper.Selected_TokenInfo);
    }

    // ===== helpers =====

    private LoginActivity openLogin() {
        // The landing's action_login menu item opens the login screen.
        LandingActivity landing = startAppUntil(LandingActivity.class);
        shadowOf(landing).clickMenuItem(R.id.action_login);
        return driver.waitForActivity(LoginActivity.class);
    }

    /** Apple's sign-in page (served by nobody here) ends on the redirect that carries its token. */
    private void signInWithApple(LoginActivity login, String token) {
        // Apple's page is never loaded; the page's WebViewClient is handed the final redirect on
        // the stub's base URL, with code and id_token query parameters.
        click(login, R.id.btnAppleLogin);
        AppleLoginDialog apple = driver.waitForActivity(AppleLoginDialog.class);
        WebView page = (WebView) apple.findViewById(R.id.wvAppleLogin);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "/signin-apple?code=c0de&id_token=" + token);
        // The Apple dialog must finish and the login screen return before the app's ExternalLogin
        // call is waited for; that wait's result is not asserted.
        assertReturnsTo(login, apple);
        driver.waitFor(() -> server.calls.contains("/api/Account/ExternalLogin"));
    }

    /**
     * Returns the stub account that the selected token's access token authorises, or null when no
     * token is selected.
     */
    private Account tokenOwner() {
        TokenInfo token = TokenHelper.Selected_TokenInfo;
        return token == null ? null : server.accounts.byAuthorization("Bearer " + token.mAccessToken);
    }
}
