/*
 * Serves as the app's entry screen. It shows either a simple button form or a four-page swipeable
 * intro, and from there sends the user into MainActivity for web login or registration, or through
 * a Facebook login whose token is passed to WebViewRequest. onCreate logs out of Facebook, then
 * asks WebViewRequest for the app status and the culture; the did... delegate methods implemented
 * here handle the results. Facebook login runs as a chain: BtnListener starts it, facebookCallBack
 * hands the token on, and didRequestFacebookLogin reads the result code and may open dialogs that
 * ask for an e-mail or password and resend with the stored token. Static fields shared by all
 * instances keep one app status alert up at a time and hold a one-day skip window, while
 * LocalizationHelper wraps the base context and reports locale changes so the visible texts are
 * reloaded.
 */
package com.galtetia.webapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.galtetia.premium.PageDetailFragment;
import com.galtetia.premium.R;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.facebook.FacebookSDKHelper;
import com.galtetia.premium.framework.gcm.PlayServiceHelper;
import com.galtetia.premium.framework.util.ImageCache;
import com.galtetia.premium.framework.util.Utils;
import com.galtetia.webapp.content.webView.request.WebViewRequest;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Acts as its own WebViewRequest and LocalizationHelper delegate; its View.OnClickListener method
 * toggles low-profile system UI, while the buttons use the separate mBtnListener.
 */
public class LandingActivity extends AppCompatActivity implements View.OnClickListener, WebViewRequest.WebViewRequestDelegate, LocalizationHelper.Delegate {

    public static final String EXTRA_IMAGE = "extra_image";
    /**
     * Always true, so onCreate logs the first of its two strings.
     */
    public boolean has2Date() {
        return true;
    }

    /**
     * Length of the skip window for a type 3 app status alert: 24*60*60 = 86400 seconds, one day.
     */
    private static final int Force_Update_Igrone_Second = 24*60*60;
    private static final String IMAGE_CACHE_DIR = "images";
    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    /**
     * Set by the first back press; from then on each back press sends the user to the home screen.
     */
    private boolean _canExitApp = false;
    private Menu mMenu;
    /**
     * Read from the isFbOnly and isSimple intent extras in onCreate; isSimple picks the button
     * form over the intro pager and also gates the menu, the page reset in onResume and
     * initUIText, while isFbOnly picks the layout variant.
     */
    private boolean mIsFbOnly, mIsSimple;

    Button mBtnLogin;
    Button mBtnFacebook;
    Button mBtnSignUp;
    /**
     * Static, so it is shared by every instance in the process: while an app status alert is up,
     * further status results show nothing. Only the alert's buttons clear it.
     */
    private static boolean isAlertShown = false;
    WebViewRequest _webViewRequest;
    /**
     * Static end of the skip window; null until the user first skips, and kept only for the life
     * of the process.
     */
    private static Calendar forceUpdateIgroneTime;
    /**
     * Set by the first Facebook button tap; null before that, which onActivityResult checks.
     */
    private CallbackManager mCallbackManager;
    private View mProgressView, mLoginFormView;
    /**
     * Keeps a second Facebook login from starting while one runs; set on tap, cleared on cancel,
     * on error, or once didRequestFacebookLogin has handled the result.
     */
    private boolean mFacebookDisable;
    private View.OnClickListener mBtnListener = new BtnListener();
    /**
     * Token from the last successful Facebook login, kept so the e-mail and password dialogs can
     * resend it.
     */
    private String _fbAccessToken;

    class BtnListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The simple and pager layouts use different ids, so both ids of the Facebook and
            // sign-up buttons are handled here.
            switch (v.getId()) {
                case R.id.btnFbLogin:
                case R.id.login_button:
                    if(!mFacebookDisable){
                        mFacebookDisable = true;
                        // Asks for e-mail, birthday, photos and gender; the returned callback
                        // manager receives onActivityResult, which is how facebookCallBack gets
                        // the login result.
                        mCallbackManager = FacebookSDKHelper.loginApp(LandingActivity.this, Arrays.asList("email", "user_birthday", "user_photos", "user_gender"), facebookCallBack);
                    }

                    break;
                case R.id.btnNormalLogin:
                    // MainActivity gets a relative url plus the fromAppLanding flag; the sign-up
                    // case below differs only in the url.
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.putExtra("url", "Account/Login");
                    i.putExtra("fromAppLanding", true);
                    startActivity(i);
                    break;
                case R.id.btnSignup:
                case R.id.register_button:
                    Intent i2 = new Intent(getApplicationContext(), MainActivity.class);
                    i2.putExtra("url", "Account/Register");
                    i2.putExtra("fromAppLanding", true);
                    startActivity(i2);
                    break;
            }
        }
    }

    private FacebookCallback facebookCallBack = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.e("Token:", "onSuccess");
            // The first attempt sends an empty e-mail; if the result asks for one,
            // didRequestFacebookLogin prompts the user and resends with this same token.
            // mFacebookDisable stays true until that result is handled.
            _webViewRequest.requestFacebookLogin(
                    getApplicationContext(),
                    loginResult.getAccessToken().getToken(),
                    "");
            // Stored for the follow-up dialogs, which fire only after the user answers them.
            _fbAccessToken = loginResult.getAccessToken().getToken();
        }

        @Override
        public void onCancel() {
            // Cancel and error end the attempt here, so the Facebook button works again.
            mFacebookDisable = false;
            Log.e("Token:", "onCancel");
        }

        @Override
        public void onError(FacebookException e) {
            mFacebookDisable = false;
            Log.e("Token:", "onError");
            Toast.makeText(LandingActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    };


    @Override
    public void didRequestFacebookLogin(WebViewRequest sender, int resultCode, String returnUrl) {
        // Result codes: 1 opens returnUrl in MainActivity, 2 asks for an e-mail, 3 offers a
        // password or e-mail choice, 4 offers a password retry, 0 shows an error and logs out; any
        // other value only re-enables the Facebook button.
        if (resultCode == 2) {
            showInputAlertView(
                    getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title),
                    getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message),
                    getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_PlaceHolder),
                    getResources().getString(R.string.LandingActivity_FacebookReg_Cancel),
                    getResources().getString(R.string.LandingActivity_FacebookReg_Confirm),
                    2
            );
        }else if(resultCode == 3) {
            // The positive button opens a password input (type 3); the neutral one opens an e-mail
            // input (type 2).
            showEmailExistView(
                    getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_Title),
                    getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_Message),
                    getResources().getString(R.string.LandingActivity_FacebookReg_ConfirmPassword),
                    getResources().getString(R.string.LandingActivity_FacebookReg_CreateNewMember)
            );
        }else if(resultCode == 4) {
            // Lets the user enter the password again or simply close the dialog.
            showPasswordInvalidView(
                    getResources().getString(R.string.LandingActivity_FacebookReg_Invalid_Password_Title),
                    getResources().getString(R.string.LandingActivity_FacebookReg_Invalid_Password_Message),
                    getResources().getString(R.string.LandingActivity_FacebookReg_Cancel),
                    getResources().getString(R.string.LandingActivity_FacebookReg_Confirm)
            );
        }else if (resultCode == 1){
            String[] arg = returnUrl.split("\\?");
            String url = arg[0];
            String parameter = arg.length > 1 ? arg[1] : "";
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // MainActivity receives the whole returnUrl, query string included.
            i.putExtra("url", returnUrl);
            i.putExtra("fromAppLanding", true);
            startActivity(i);
        }else if(resultCode == 0){
            Toast.makeText(this, getResources().getString(R.string.LandingActivity_UnkownError), Toast.LENGTH_LONG).show();
            // Logging out means the next tap starts a fresh Facebook login.
            FacebookSDKHelper.logoutApp(this);
        }
        // Runs for every result code. The dialogs opened above resend their requests directly,
        // without passing this guard, and the new result comes back through this same method.
        mFacebookDisable = false;
    }

    /**
     * type 2 shows an e-mail field and resends the Facebook login with the typed address; type 3
     * shows a masked password field and calls requestFacebookLoginWithPassword. Both reuse
     * _fbAccessToken, so a login must have succeeded first.
     */
    public void showInputAlertView(String title, String message, String inputFieldMessage, String neutralMessage, String positiveMessage, final int type)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, com.facebook.R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(title);
        builder.setMessage(message);

        // Set up the input
        final EditText input = new EditText(this);
        // Fixed colours keep the text and hint readable on the light dialog theme set above.
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.LTGRAY);
        // Specify the type of input expected: an e-mail address, otherwise a masked password
        if(type == 2) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        input.setHint(inputFieldMessage);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any type other than 2 or 3 sends nothing when OK is pressed.
                if(type == 2)
                    _webViewRequest.requestFacebookLogin(
                            getApplicationContext(),
                            _fbAccessToken,
                            input.getText().toString()
                    );
                else if(type == 3)
                    _webViewRequest.requestFacebookLoginWithPassword(
                            getApplicationContext(),
                            _fbAccessToken,
                            input.getText().toString()
                    );
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel also logs out of Facebook, so the attempt ends and a new tap starts from
                // scratch.
                dialog.cancel();
                FacebookSDKHelper.logoutApp(LandingActivity.this);
            }
        });

        builder.show();

    }

    /**
     * Cannot be dismissed without choosing. Each button loads its labels from resources and opens
     * showInputAlertView, so the answer leads to another login request.
     */
    public void showEmailExistView(String title, String message, String positiveMessage, String neutralMessage)
    {
        new AlertDialog.Builder(this, com.facebook.R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveMessage,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Title);
                        String message = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Message);
                        String placeHolder = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Text);
                        String neutralMessage = getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
                        String positiveMessage = getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
                        showInputAlertView(title, message, placeHolder, neutralMessage, positiveMessage, 3);
                    }})
                .setNeutralButton(neutralMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title);
                        String message = getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message);
                        String placeHolder = getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_PlaceHolder);
                        String neutralMessage = getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
                        String positiveMessage = getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
                        showInputAlertView(title, message, placeHolder, neutralMessage, positiveMessage, 2);
                    }})
                .setCancelable(false)
                .create()
                .show();
    }

    public void showPasswordInvalidView(String title, String message, String neutralMessage, String positiveMessage)
    {
        // The positive button reopens the password input (type 3) with the same texts as the
        // existing-email path; the neutral button just closes, leaving the Facebook session as it
        // is.
        new AlertDialog.Builder(this, com.facebook.R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveMessage,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Title);
                        String message = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Message);
                        String placeHolder = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Text);
                        String neutralMessage = getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
                        String positiveMessage = getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
                        showInputAlertView(title, message, placeHolder, neutralMessage, positiveMessage, 3);
                    }})
                .setNeutralButton(neutralMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}})
                .setCancelable(false)
                .create()
                .show();
    }


    @Override
    public void didUploadPhoto(WebViewRequest sender, int resultCode) {
        // Only result 0 is reported to the user; other results pass silently.
        if (resultCode == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.LandingActivity_UnkownError), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void didRequestAppStatus(WebViewRequest sender, int type, String errorMessage) {

        // Type 0 means there is nothing to show; while another status alert is up, new results are
        // dropped.
        if(!isAlertShown && type != 0) {
            // type 3 may be skipped; it is not shown again until the skip time has passed
            if (type != 3 || (!isAlertShown && (forceUpdateIgroneTime == null ||
                    forceUpdateIgroneTime.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis())))
            {
                // Type 1 and any type above 3 keep the confirm label and get only that button.
                String btnText = getResources().getString(R.string.LandingActivity_Confirm);
                String ignroElat = getResources().getString(R.string.LandingActivity_Skip);

                // Types 2 and 3 send the user to the store, so their button uses the update label.
                if(type == 2 || type == 3)
                {
                    btnText = getResources().getString(R.string.LandingActivity_UpdateImmediately);
                }

                final int alertType = type;
                AlertDialog.Builder builder = new AlertDialog.Builder(this, com.facebook.R.style.Theme_AppCompat_Light_Dialog)
                        .setTitle("2Date")
                        .setMessage(errorMessage)
                        .setCancelable(false);

                builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    @Override
                        public void onClick(DialogInterface dialog, int which) {
                        // Cleared first so that a later status result can show a new alert.
                        LandingActivity.isAlertShown = false;
                        if(alertType == 2 || alertType == 3)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Opens this package's store listing through the market: scheme.
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);
                        }

                        // Every type except 3 ends the process after the button is pressed; type 3
                        // lets the user continue into the app.
                        if(alertType != 3)
                            System.exit(1);
                        }
                });
                if(type == 3)
                {
                    // Only type 3 gets a skip button.
                    builder.setNeutralButton(ignroElat, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LandingActivity.isAlertShown = false;
                            if(alertType == 2 || alertType == 3)
                            {
                                // Example: skipping at 09:30 stores 09:30 the next day (+86400 s);
                                // a type 3 result before then is dropped, and one after it shows
                                // the alert again.
                                forceUpdateIgroneTime = Calendar.getInstance();
                                forceUpdateIgroneTime.add(Calendar.SECOND, Force_Update_Igrone_Second);
                            }
                        }
                    });
                }

                builder.setIcon(R.mipmap.ic_launcher_webapp);
                builder.create().show();

                // Set after show, so the static guard covers this alert until one of its buttons
                // clears it; setCancelable(false) leaves the buttons as the only way out.
                isAlertShown = true;
            }
        }
    }

    @Override
    public void didRequestUpdateDeviceToken(WebViewRequest sender, int type) {

    }

    @Override
    public void didTokenError(boolean isLogined)
    {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        String date = has2Date() ? "20160815" : "xx";

        Log.v("System", date);

        // Initialises the Facebook SDK and logs out, so each new landing screen starts without a
        // Facebook session.
        FacebookSDKHelper.sdkInitialize(this);
        FacebookSDKHelper.logoutApp(this);

        // Both requests below start before super.onCreate and before any layout exists;
        // didRequestAppStatus and didRequestGetCulture handle their results.
        _webViewRequest = new WebViewRequest(this);
        PlayServiceHelper.initHelper(this);
        _webViewRequest.requestAppStatus(DeviceInfo.getVersionName(this), this.getPackageName());
        _webViewRequest.requestAppCulture(this, LocalizationHelper.CurrentAppLocale.toString());

        super.onCreate(savedInstanceState);
        // Paired with removeDelegate in onDestroy; while registered, locale changes reach
        // didLocaleContextUpdate.
        LocalizationHelper.addDelegate(LandingActivity.this);

        mIsFbOnly = getIntent().getBooleanExtra("isFbOnly", false);
        mIsSimple = getIntent().getBooleanExtra("isSimple", false);
        // For example, isSimple true with isFbOnly false gives activity_landing_new; isSimple
        // false with isFbOnly true gives image_detail_pager_fbonly_webapp.
        if(mIsSimple){
            if(mIsFbOnly)
                setContentView(R.layout.activity_landing_new_fbonly);
            else
                setContentView(R.layout.activity_landing_new);

            mProgressView = findViewById(R.id.landing_progress);
            mLoginFormView = findViewById(R.id.landing_form);
            // findViewById returns null for ids missing from the chosen layout; the null checks at
            // the end of the method allow for that.
            mBtnFacebook = (Button)findViewById(R.id.btnFbLogin);
            mBtnLogin = (Button)findViewById(R.id.btnNormalLogin);
            mBtnSignUp = (Button)findViewById(R.id.btnSignup);
        }
        else
        {
            if(mIsFbOnly)
                setContentView(R.layout.image_detail_pager_fbonly_webapp);
            else
                setContentView(R.layout.image_detail_pager_webapp);

            Toolbar myToolbar = (Toolbar)findViewById(R.id.my_toolbar);
            setSupportActionBar(myToolbar);
            ActionBar actionBar = getSupportActionBar();
            // The toolbar shows the logo icon instead of a title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            actionBar.setIcon(R.drawable.logo_toolbar);

            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int height = metrics.heightPixels;
            final int width = metrics.widthPixels;

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);

            // Set memory cache to 25% of mem class
            cacheParams.setMemCacheSizePercent(0.25f);

            // Four intro pages. onPageSelected and initUIText map positions 0 to 3 to page titles
            // 1 to 4, so a different count needs matching cases in both.
            final int sizeValue = 4;

            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), sizeValue);
            mPager = (ViewPager)findViewById(R.id.pager);
            mPager.setAdapter(mAdapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
            // With 4 pages and a limit of 2, pages 0 to 2 stay built while page 0 is shown; from
            // page 1 or 2 all four do.
            mPager.setOffscreenPageLimit(2);

            mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
            mIndicator.setViewPager(mPager);
            mIndicator.setCurrentItem(0);

            // The radius below turns 5 dp into pixels, e.g. 5 * 2.0 = 10 px at density 2.0.
            final float density = getResources().getDisplayMetrics().density;

            //Set circle indicator radius
            mIndicator.setRadius(5 * density);

            mIndicator.setPageColor(Color.rgb(0, 148, 255));
            mIndicator.setFillColor(Color.rgb(151, 149, 149));
            mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Looked up once when the listener is built, after setContentView, so it is the
                // current layout's description view.
                TextView txtDesc = (TextView)findViewById(R.id.txtDesc);
                @Override
                public void onPageSelected(int position) {
                    // Each page position gets its own title; onPageScrolled and
                    // onPageScrollStateChanged are left empty.
                    switch (position)
                    {
                        case 0:
                            txtDesc.setText(getResources().getText(R.string.LandingActivity_Page_Title_1));
                            break;
                        case 1:
                            txtDesc.setText(getResources().getText(R.string.LandingActivity_Page_Title_2));
                            break;
                        case 2:
                            txtDesc.setText(getResources().getText(R.string.LandingActivity_Page_Title_3));
                            break;
                        case 3:
                            txtDesc.setText(getResources().getText(R.string.LandingActivity_Page_Title_4));
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            // Starts full screen with dimmed system UI; the activity's onClick toggles the
            // low-profile flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Utils.hasHoneycomb()) {
                mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }

            // mBtnLogin is not looked up in this branch, so it stays null; in the pager layout
            // login goes through the menu's action_login.
            mBtnFacebook = (Button)findViewById(R.id.login_button);
            mBtnSignUp = (Button)findViewById(R.id.register_button);
        }

        // Each button is wired only if the chosen layout has it.
        if(mBtnFacebook != null)
            mBtnFacebook.setOnClickListener(mBtnListener);
        if(mBtnSignUp != null)
            mBtnSignUp.setOnClickListener(mBtnListener);
        if(mBtnLogin != null)
            mBtnLogin.setOnClickListener(mBtnListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null before the first Facebook tap; otherwise forwards the result so facebookCallBack
        // runs.
        if(mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with disactivateApp in onPause.
        AppEventsLogger.activateApp(getApplication());
        // Both the static flag on MainActivity and the stored PrefKey_GetCulture preference are
        // set false on every resume.
        MainActivity.sGotCulture = false;
        // mIndicator exists only in the pager layout; returning to this screen shows the intro
        // from page 0 again.
        if(!mIsSimple && mIndicator != null) {
            mIndicator.setCurrentItem(0);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("PrefKey_GetCulture", false);
        editor.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FacebookSDKHelper.disactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate, so the helper stops calling this finished
        // activity.
        LocalizationHelper.removeDelegate(LandingActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.action_login:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("url", "Account/Login");
                intent.putExtra("fromAppLanding", true);
                startActivity(intent);
                break;
            case android.R.id.home:
                // Up navigation goes to this activity's parent in the same task.
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // true marks the login and home items as handled; everything else goes to super.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

                // Inflate menu resource file.
        if(!mIsSimple) {
            getMenuInflater().inflate(R.menu.main_menu_webapp, menu);
            // Kept so initUIText can retitle action_login when the locale changes; the simple form
            // inflates no menu, so mMenu stays null there.
            mMenu = menu;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        // Needs mPager, which exists only in the pager layout. Flips between low-profile and
        // visible system UI.
        if ((mPager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {

        // Back takes two presses: the first shows a hint, the second goes to the home screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if (_canExitApp) {

                try{
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    // Sends the user to the home screen and leaves this activity in place.
                    startActivity(i);
                }
                catch (Exception e){
                    // If no home screen can be started, the process exits instead.
                    System.exit(0);
                }
            } else {
                // _canExitApp is never reset, so after this first press every later back press
                // goes straight home.
                this._canExitApp = true;
                Toast.makeText(this, getResources().getString(R.string.LandingActivity_CloseApp), Toast.LENGTH_SHORT).show();
            }
            // Back never reaches super.onKeyDown; the two-press logic above decides what happens.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fixed page count; each page is a new PageDetailFragment for its position. As a
     * FragmentStatePagerAdapter, pages beyond the offscreen limit are destroyed with their state
     * saved and rebuilt through getItem.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return PageDetailFragment.newInstance(position);
        }
    }

    @Override
    public void didRequestGetCulture(WebViewRequest sender, int resultCode, String culture) {
        // Result 1 applies the returned culture through LocalizationHelper.
        if (resultCode == 1) {
            LocalizationHelper.setLocalization(this, culture);
        } else {
            // Any other result sends the same request again with the current app locale.
            _webViewRequest.requestAppCulture(this, LocalizationHelper.CurrentAppLocale.toString());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so this activity's resources resolve in the app's chosen locale.
        super.attachBaseContext(LocalizationHelper.getDefaultContextWrapper(newBase));
    }

    @Override
    public void didLocaleContextUpdate(Context context) {
        // The new context carries the updated locale, so initUIText reads its strings from it.
        initUIText(context);
    }

    public void initUIText(Context context) {
        // Reads strings from the given context rather than the activity, so the new locale's texts
        // appear; the simple form is left unchanged.
        if(!mIsSimple) {
            Resources resource = context.getResources();
            Button btnFacebookLogin = (Button) findViewById(R.id.login_button);
            Button btnSignUp = (Button) findViewById(R.id.register_button);
            if (btnSignUp != null)
                btnSignUp.setText(resource.getText(R.string.LandingActivity_SignUp));

            TextView txtDesc = (TextView) findViewById(R.id.txtDesc);

            // The description follows the pager's current position, the same mapping
            // onPageSelected uses.
            switch (mPager.getCurrentItem()) {
                case 0:
                    txtDesc.setText(resource.getText(R.string.LandingActivity_Page_Title_1));
                    break;
                case 1:
                    txtDesc.setText(resource.getText(R.string.LandingActivity_Page_Title_2));
                    break;
                case 2:
                    txtDesc.setText(resource.getText(R.string.LandingActivity_Page_Title_3));
                    break;
                case 3:
                    txtDesc.setText(resource.getText(R.string.LandingActivity_Page_Title_4));
                    break;
            }

            // Null until onCreateOptionsMenu has run, so a locale change before that leaves the
            // menu as it is.
            if (mMenu != null) {
                mMenu.findItem(R.id.action_login).setTitle(resource.getString(R.string.LandingActivity_Login));
            }
        }
    }
}
