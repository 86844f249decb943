package com.galtetia.premium;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.login.LoginFragment;
import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.google.ETIabHelperV2;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.StubServer;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the app's tests: a fresh stub server per test, the app pointed at it, and the app's static
 * state put back as it was when its classes were first loaded (Robolectric keeps one class loader
 * for all tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMyApplication.class)
public abstract class AppTestBase {
    private static Map<Field, Object> sInitialStatics;

    protected StubServer server;
    protected AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        AppGlobal.Server_Api = server.baseUrl();
        AppGlobal.Server_App = server.baseUrl();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }

    /** A member on the stub server. */
    protected Account member(String email, String password, String name, String gender) throws Exception {
        return server.accounts.create(email, password, name, gender, "1995-05-05");
    }

    /** The manifest's launcher activity, started from the beginning. */
    protected SplashActivity startApp() {
        return driver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Saves a token of the member, as an earlier login leaves it. */
    protected void saveToken(Account account) throws Exception {
        TokenHelper.Selected_TokenInfo = new TokenInfo(server.accounts.issueToken(account));
        TokenHelper.SaveSelectedToken(RuntimeEnvironment.getApplication());
        TokenHelper.Selected_TokenInfo = null;
    }

    /**
     * Starts the app with a saved token of the member, as after an earlier login, and steps until
     * the main screen is in front. Once a test: another member comes in through switchTo.
     */
    protected DemoActivity startLoggedIn(Account account) throws Exception {
        assertNull("a member is logged in already: switchTo logs out first", TokenHelper.Selected_TokenInfo);
        saveToken(account);
        return startAppUntil(DemoActivity.class);
    }

    /**
     * Logs the member in front out through the app (as the drawer's logout does) and, back at the
     * landing, starts it as another member: the first session's requests have ended by then, so
     * none gets a 401 that logs out and drops the newly saved token.
     */
    protected DemoActivity switchTo(Account account) throws Exception {
        AccountHelper.SharedHelper(driver.current).doLogout();
        assertNotNull(driver.waitForActivity(LandingActivity.class));
        return startLoggedIn(account);
    }

    /** Starts the app and steps until an activity of the class is in front. */
    protected <T extends Activity> T startAppUntil(Class<T> activityClass) {
        startApp();
        return driver.waitForActivity(activityClass);
    }

    /**
     * From the landing, the sign-up form filled in through its own screens: the first gender
     * offered and the birthday 1990-03-04.
     */
    protected SignupActivity fillSignUp(String email, String password, String name) {
        LandingActivity landing = startAppUntil(LandingActivity.class);
        click(landing, R.id.register_button);
        SignupActivity signup = driver.waitForActivity(SignupActivity.class);
        type(signup, R.id.txtEmail, email);
        type(signup, R.id.txtPassword, password);
        type(signup, R.id.txtName, name);

        click(signup, R.id.tvGender);
        TypeSelectionActivity types = driver.waitForActivity(TypeSelectionActivity.class);
        RecyclerView list = types.findViewById(R.id.type_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertReturnsTo(signup, types);

        click(signup, R.id.tvBirthday);
        CalendarActivity calendar = driver.waitForActivity(CalendarActivity.class);
        ((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(1990, 2, 4);
        click(calendar, R.id.btnConfirm);
        assertReturnsTo(signup, calendar);
        return signup;
    }

    /**
     * The started activity finishes; steps until the caller is in front again (the driver closes
     * the finished one and hands its result on, as the system does).
     */
    protected void assertReturnsTo(Activity caller, Activity started) {
        assertTrue(driver.waitFor(started::isFinishing));
        assertTrue(driver.waitFor(() -> driver.current == caller));
    }

    /**
     * Facebook's login screen, which the caller has just started, is not opened (its service can't
     * be reached here): the caller gets the answer it would give, a sign-in token.
     */
    protected void facebookAnswers(Activity caller, String token) {
        Intent facebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        LoginClient.Request request = facebook.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "fb-user", request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
        shadowOf(caller).receiveResult(facebook, Activity.RESULT_OK, data);
        driver.waitFor(() -> false, 300);
    }

    /** The other member's own client: a form post to the stub with their token; the resultDict. */
    protected JSONObject post(Account account, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/api/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + server.accounts.issueToken(account).getString("access_token"));
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (Scanner reply = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(reply.useDelimiter("\\A").next()).getJSONObject("resultDict");
        }
    }

    /**
     * Hands the helper a purchase as Google Play does after a billing flow: through its
     * PurchasesUpdatedListener. Only a test can do this; the app has no other way in.
     */
    protected static void playReturns(PaymentPlanActivity plans, String sku, String token) throws Exception {
        JSONObject json = new JSONObject()
                .put("orderId", "GPA.3311-" + token)
                .put("packageName", plans.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", token)
                .put("autoRenewing", true)
                .put("acknowledged", false);
        Purchase purchase = new Purchase(json.toString(), "signature");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        ETIabHelperV2.getInstance(plans).onPurchasesUpdated(ok, Collections.singletonList(purchase));
    }

    // ===== taps and texts =====

    /** Picks a drawer item of the main screen, as a tap on it does, and returns the screen it opens. */
    protected <T extends Activity> T openFromDrawer(DemoActivity demo, int itemId, Class<T> screen) {
        Activity before = driver.current;
        ((NavigationView) demo.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        driver.waitFor(() -> driver.current != before);
        return driver.waitForActivity(screen);
    }

    /** Taps a tab of the main screen's bottom bar (DemoActivity.Function_Type_...). */
    protected void tab(int position) {
        ((ViewGroup) DemoActivity.bottomNavigation.getChildAt(0)).getChildAt(position).performClick();
        driver.step();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps the nearest clickable view around the shown text (the whole text). */
    protected static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    protected static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners() && !view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The shown TextView under root with the text (the whole text, trimmed), or null. */
    protected static View findText(View root, String text) {
        return AppDriver.find(root, view -> view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()));
    }

    /** Steps until a shown list under the activity has a row with the text, and returns the row. */
    protected View waitForRow(Activity activity, String text) {
        return waitForRow(activity.getWindow().getDecorView(), text);
    }

    protected View waitForRow(View root, String text) {
        View[] row = new View[1];
        assertTrue(text, driver.waitFor(() -> (row[0] = AppDriver.row(root, text)) != null));
        return row[0];
    }

    /** The row of the list that shows the text (whole), scrolled into view; null if none. */
    protected View rowWithText(RecyclerView list, String text) {
        driver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            driver.step();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null && AppDriver.texts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    // ===== dialogs and popups =====

    /** Whether the dialog on top shows a text that contains the given one. */
    protected static boolean dialogShows(String text) {
        return AppDriver.dialogTexts().stream().anyMatch(shown -> shown.contains(text));
    }

    /** Taps the button (android.R.id.button1/2/3) of the dialog on top. */
    protected void clickDialogButton(int id) {
        driver.step();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        driver.step();
    }

    /** Types into the field of the prompt on top and presses OK. */
    protected void answerPrompt(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) AppDriver.find(dialog.getWindow().getDecorView(), EditText.class::isInstance)).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
        driver.step();
    }

    /** The list of the latest popup window (a popup menu's items). */
    protected static ListView popupList() {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return (ListView) AppDriver.find(content, ListView.class::isInstance);
    }

    /** The position of the wanted item in the popup menu on top, or -1. */
    protected int popupMenuItem(Predicate<MenuItem> wanted) {
        driver.step();
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (wanted.test((MenuItem) list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the wanted item of the popup menu on top. */
    protected void clickPopupMenuItem(Predicate<MenuItem> wanted) {
        int position = popupMenuItem(wanted);
        assertTrue("no such popup menu item", position >= 0);
        popupList().performItemClick(null, position, 0);
        driver.step();
    }

    /** The content of the showing popup window of the app's GeneralHelper that holds the view id, or null. */
    protected static View shownPopup(int id) {
        if (GeneralHelper.mPopUpWindows != null) {
            for (PopupWindow window : GeneralHelper.mPopUpWindows) {
                if (window.isShowing() && window.getContentView().findViewById(id) != null) {
                    return window.getContentView();
                }
            }
        }
        return null;
    }

    /** Waits for the web prompt's popup and taps the link of its page with the text, as the page does. */
    protected void tapPromptLink(String text) {
        assertTrue(driver.waitFor(() -> shownPopup(R.id.wvContent) != null));
        WebView web = shownPopup(R.id.wvContent).findViewById(R.id.wvContent);
        String url = shadowOf(web).getLastLoadedUrl();
        String html = new String(Base64.getDecoder().decode(url.substring(url.indexOf(",") + 1)), StandardCharsets.UTF_8);
        Matcher link = Pattern.compile("href='([^']*)'>" + Pattern.quote(text)).matcher(html);
        assertTrue(text, link.find());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        driver.step();
    }

    /**
     * Called by TestMyApplication before the app starts: the first time it notes the app's static
     * fields as their classes' initialisers left them; later it puts them back. androidx
     * FileProvider's roots, cached per process, are dropped too: each test has a new files dir (on
     * a device the dir stays).
     */
    static void resetStatics() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        if (sInitialStatics == null) {
            sInitialStatics = new HashMap<>();
            File app = new File(AppTestBase.class.getClassLoader().getResource("com/galtetia/premium/MyApplication.class").toURI());
            File root = app.getParentFile().getParentFile().getParentFile().getParentFile();
            collect(root, new File(root, "com/galtetia"));
            return;
        }
        for (Map.Entry<Field, Object> entry : sInitialStatics.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            }
            if (!Modifier.isFinal(entry.getKey().getModifiers())) {
                entry.getKey().set(null, value);
            }
        }
    }

    private static void collect(File root, File dir) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                collect(root, file);
                continue;
            }
            String name = root.toURI().relativize(file.toURI()).getPath().replace('/', '.').replace(".class", "");
            if (!file.getName().endsWith(".class") || name.contains(".R$") || name.endsWith(".R")) {
                continue;
            }
            for (Field field : Class.forName(name, true, AppTestBase.class.getClassLoader()).getDeclaredFields()) {
                boolean container = Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType());
                if (Modifier.isStatic(field.getModifiers()) && (!Modifier.isFinal(field.getModifiers()) || container)) {
                    field.setAccessible(true);
                    sInitialStatics.put(field, field.get(null));
                }
            }
        }
    }
}
