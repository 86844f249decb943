package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.stub.Account;
import com.galtetia.stub.AccountApi;
import com.galtetia.stub.AppDriver;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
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
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        LoginActivity login = openLogin();

        type(login, R.id.txtEmail, " amy@example.com ");
        type(login, R.id.txtPassword, "wrong");
        click(login, R.id.btnLogin);
        assertTrue(driver.waitFor(() -> dialogShows("The e-mail or password is incorrect.")));
        assertNull(TokenHelper.Selected_TokenInfo);
        ShadowDialog.getLatestDialog().dismiss();

        type(login, R.id.txtPassword, "secret1");
        click(login, R.id.btnLogin);
        assertNotNull(driver.waitForActivity(DemoActivity.class));
        assertSame(amy, tokenOwner());
        assertEquals(amy.pkey, AppGlobal.mMember().mPkey);
        assertTrue(login.isFinishing());
    }

    @Test
    public void anEmptyFieldIsRequiredBeforeAnythingIsSent() {
        LoginActivity login = openLogin();
        type(login, R.id.txtEmail, "amy@example.com");
        click(login, R.id.btnLogin);
        driver.settle(300);
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.txtPassword)).getError());
        assertFalse(server.calls.contains("/api/Login"));
    }

    @Test
    public void signUpANewEmailReachesThePhotoStep() throws Exception {
        SignupActivity signup = openSignup();
        type(signup, R.id.txtEmail, "bob@example.com");
        type(signup, R.id.txtPassword, "pass123");
        type(signup, R.id.txtName, "Bob");

        click(signup, R.id.tvGender);
        TypeSelectionActivity types = driver.waitForActivity(TypeSelectionActivity.class);
        RecyclerView list = (RecyclerView) types.findViewById(R.id.type_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertReturnsTo(signup, types);
        assertEquals(signup.getString(R.string.male), ((TextView) signup.findViewById(R.id.tvGender)).getText().toString());

        click(signup, R.id.tvBirthday);
        CalendarActivity calendar = driver.waitForActivity(CalendarActivity.class);
        ((android.widget.DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(1990, 2, 4);
        click(calendar, R.id.btnConfirm);
        assertReturnsTo(signup, calendar);
        assertEquals("1990-03-04", ((TextView) signup.findViewById(R.id.tvBirthday)).getText().toString());

        click(signup, R.id.btnSignup);
        UploadPhotoActivity upload = driver.waitForActivity(UploadPhotoActivity.class);
        assertNotNull(upload);
        assertTrue(upload.getIntent().getBooleanExtra("signup", false));
        Account bob = server.accounts.byEmail("bob@example.com");
        assertSame(bob, tokenOwner());
        assertEquals("Bob", bob.name());
        assertEquals("male", bob.gender());
        assertEquals("1990-03-04", bob.fields.optString("birthday"));
    }

    @Test
    public void signUpATakenEmailIsRefused() throws Exception {
        member("amy@example.com", "secret1", "Amy", "female");
        SignupActivity signup = openSignup();
        type(signup, R.id.txtEmail, "amy@example.com");
        type(signup, R.id.txtPassword, "other");
        type(signup, R.id.txtName, "Imposter");
        signup.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("typeKey", "female").putExtra("typeVal", "Female"));
        signup.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("birthday", "1990-01-01"));
        click(signup, R.id.btnSignup);
        assertTrue(driver.waitFor(() -> dialogShows("This e-mail address is already registered.")));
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

        click(forgot, R.id.btnForgotPassword);
        driver.settle(300);
        assertNotNull(((EditText) forgot.findViewById(R.id.txtEmail)).getError());
        assertNull(server.api(AccountApi.class).resetCode(amy));

        type(forgot, R.id.txtEmail, "amy@example.com");
        click(forgot, R.id.btnForgotPassword);
        assertTrue(driver.waitFor(() -> dialogShows("We have sent an e-mail to amy@example.com")));
        assertNotNull(server.api(AccountApi.class).resetCode(amy));
        clickDialogButton(driver, android.R.id.button1);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void aProviderTokenForANewAccountAsksForAnUnusedEmailAndSignsUp() throws Exception {
        member("amy@example.com", "secret1", "Amy", "female");
        LoginActivity login = openLogin();
        signInWithApple(login, "apple-token-1");
        assertTrue(driver.waitFor(() -> dialogShows(login.getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message))));
        answerPrompt(driver, "amy@example.com");

        // A member has that e-mail: another one is asked for.
        assertTrue(driver.waitFor(() -> dialogShows(login.getString(R.string.LandingActivity_FacebookReg_EmailExist_Message_2))));
        assertNull(TokenHelper.Selected_TokenInfo);
        clickDialogButton(driver, android.R.id.button3);
        answerPrompt(driver, "carol@example.com");

        UploadPhotoActivity upload = driver.waitForActivity(UploadPhotoActivity.class);
        assertTrue(upload.getIntent().getBooleanExtra("signup", false));
        Account carol = server.accounts.byEmail("carol@example.com");
        assertNotNull(carol);
        assertSame(carol, tokenOwner());
    }

    @Test
    public void aFacebookTokenOfAnExistingAccountLogsIn() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        server.api(AccountApi.class).linkExternalLogin("Facebook", "fb-token-2", amy);
        LandingActivity landing = startAppUntil(LandingActivity.class);
        click(landing, R.id.login_button);
        facebookAnswers(driver, landing, "fb-token-2");
        assertNotNull(driver.waitForActivity(DemoActivity.class));
        assertSame(amy, tokenOwner());
        assertEquals(1, server.accounts.all().size());
    }

    @Test
    public void logOutFromTheDrawerReturnsToTheLanding() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "female");
        DemoActivity demo = startLoggedIn(amy);
        String accessToken = TokenHelper.Selected_TokenInfo.mAccessToken;
        NavigationView nav = (NavigationView) demo.findViewById(R.id.nav_view);
        demo.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        clickDialogButton(driver, android.R.id.button1);

        driver.waitFor(() -> driver.current instanceof SplashActivity);
        assertNotNull(driver.waitForActivity(LandingActivity.class));
        assertTrue(driver.waitFor(() -> server.calls.contains("/api/Account/LogOff")));
        assertNull(server.accounts.byAuthorization("Bearer " + accessToken));
        assertNull(TokenHelper.Selected_TokenInfo);
    }

    // ===== helpers =====

    private LoginActivity openLogin() {
        LandingActivity landing = startAppUntil(LandingActivity.class);
        shadowOf(landing).clickMenuItem(R.id.action_login);
        return driver.waitForActivity(LoginActivity.class);
    }

    private SignupActivity openSignup() {
        LandingActivity landing = startAppUntil(LandingActivity.class);
        click(landing, R.id.register_button);
        return driver.waitForActivity(SignupActivity.class);
    }

    /** Apple's sign-in page (served by nobody here) ends on the redirect that carries its token. */
    private void signInWithApple(LoginActivity login, String token) {
        click(login, R.id.btnAppleLogin);
        AppleLoginDialog apple = driver.waitForActivity(AppleLoginDialog.class);
        WebView page = (WebView) apple.findViewById(R.id.wvAppleLogin);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "/signin-apple?code=c0de&id_token=" + token);
        assertReturnsTo(login, apple);
        driver.waitFor(() -> server.calls.contains("/api/Account/ExternalLogin"));
    }

    /**
     * Facebook's login screen, which the caller has just started, is not opened (its service can't
     * be reached here): the caller gets the answer it would give, a sign-in token.
     */
    static void facebookAnswers(AppDriver driver, Activity caller, String token) {
        Intent facebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        LoginClient.Request request = facebook.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "fb-user", request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
        shadowOf(caller).receiveResult(facebook, Activity.RESULT_OK, data);
        driver.waitFor(() -> false, 300);
    }

    private Account tokenOwner() {
        TokenInfo token = TokenHelper.Selected_TokenInfo;
        return token == null ? null : server.accounts.byAuthorization("Bearer " + token.mAccessToken);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static boolean dialogShows(String text) {
        for (String shown : AppDriver.dialogTexts()) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void clickDialogButton(AppDriver driver, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        driver.step();
    }

    /** Types into the prompt's field and presses OK. */
    static void answerPrompt(AppDriver driver, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) findEditText(dialog.getWindow().getDecorView())).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
        driver.step();
    }

    private static View findEditText(View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
