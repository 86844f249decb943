/*
 * Runs the app's web front end in one WebView and connects page navigation to native features.
 * Every URL loaded through aLoadURL is stamped with app query parameters and headers.
 * shouldOverrideUrlLoading intercepts special URLs for Facebook login, photo upload, purchase,
 * restore, logout and external links. The results of those flows come back through the
 * WebViewRequest, ETIabHelperV2 and FCM listener callbacks, which turn them into page loads,
 * dialogs and changes to the dim progress layer. Static flags shared by all instances (_isPaused,
 * openedActivity, isFacebookConnecing, isFileSelecting, isAlertShown) gate the app-status check in
 * onStart and the hiding of the progress layer in onResume. Login tokens are read from cookies
 * after each fully loaded page and saved through TokenHelper.
 */
package com.galtetia.webapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.firebase.crash.FirebaseCrash;
import com.galtetia.premium.DemoActivity;
import com.galtetia.premium.MyApplication;
import com.galtetia.premium.R;
import com.galtetia.premium.SplashActivity;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.facebook.FacebookSDKHelper;
import com.galtetia.premium.framework.fcm.MyFcmListenerService;
import com.galtetia.premium.framework.gcm.PlayServiceHelper;
import com.galtetia.premium.framework.google.ETIabHelperV2;
import com.galtetia.premium.framework.permission.FloatWindowManager;
import com.galtetia.premium.framework.webview.ETWebView;
import com.galtetia.webapp.content.webView.request.WebViewRequest;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.http.util.EncodingUtils;

/**
 * Implements three delegate interfaces. Network answers from WebViewRequest, billing outcomes from
 * ETIabHelperV2 and push messages from MyFcmListenerService are all delivered to this activity.
 */
public class MainActivity extends AppCompatActivity implements WebViewRequest.WebViewRequestDelegate, ETIabHelperV2.ETIabHelperDelegate, MyFcmListenerService.PlayServiceGCMReceiverListener {

    /**
     * Static and starts true, so only instances created before any instance has resumed show the
     * splash for a deep-linked URL. onResume sets it to false and nothing shown here sets it back,
     * so later instances opened with a URL skip the splash.
     */
    private static boolean _isPaused = true;
    /**
     * Counts started-but-not-stopped instances across the process. onStart compares it with zero
     * before incrementing, so the app-status request runs only when the app comes back from having
     * no visible instance.
     */
    private static int openedActivity = 0;
    /**
     * When set, optional-update prompts (status 3) are suppressed until this moment. It is static,
     * so the postponement holds across instances for the life of the process.
     */
    private static Calendar forceUpdateIgroneTime = null;
    private static final int Force_Update_Igrone_Second = 86400; // 24 hours

    /**
     * Set while the Facebook login screen is in front. On return, it stops onStart from requesting
     * app status and stops onResume from hiding the progress layer. onResume then clears it.
     */
    private static boolean isFacebookConnecing = false;
    /**
     * Stops a second app-status dialog from stacking on one already shown. Both dialog buttons
     * clear it.
     */
    private static boolean isAlertShown = false;
    /**
     * Set around file picking and photo upload so the return from the picker neither requests app
     * status nor hides the progress layer during the upload.
     */
    private static boolean isFileSelecting = false;

    /**
     * Per-instance pause state. Only showNotificationSettingPopUp reads it.
     */
    private boolean _ActivityPaused;

    /**
     * Intent extra key. Its presence means another instance started this one for a profile URL:
     * the splash is skipped, and when the history runs out Back finishes this instance instead of
     * starting the exit flow.
     */
    private static final String CREATE_NEW_WEB_VIEW = "CREATE_NEW_WEB_VIEW";
    /**
     * The first URL that finished loading with no back history and no redirect. It is set once per
     * process and never overwritten.
     */
    private static String AppStartURL;
    /**
     * Posts the delayed hide of the progress layer, so hiddenLoadingView can cancel it when
     * loading resumes.
     */
    private final Handler _handlerViewLoading = new Handler();
    private ETWebView _webView;
    WebViewRequest _webViewRequest;
    private RelativeLayout _viewProgress;
    private RelativeLayout _viewSplashScreen;
    private ImageView _ivLogo;
    private ImageView _ivBG;
    /**
     * Non-null only after the page opened a file chooser through MyWebChromeClient. When it is
     * set, FILE_SELECTED results go to it.
     */
    UploadHandler mUploadHandler;
    /**
     * Path of the camera output file. It is mirrored to preferences under flagOfUploadImageUrl so
     * onActivityResult can recover it if the activity was recreated while the camera ran.
     */
    private String uploadImageUrl;
    private static final String flagOfUploadImageUrl = "flagOfUploadImageUrl";
    /**
     * One of "photo", "likeandchat_photo" or "register_photo" from shouldOverrideUrlLoading, or ""
     * when restored from empty preferences. didUploadPhoto uses it to pick the page shown after an
     * upload.
     */
    private String uploadType;
    private static final String flagOfUploadType = "flagOfUploadType";
    /**
     * Holds the downscaled bitmap built only for large camera photos. didUploadPhoto recycles it
     * and sets it to null.
     */
    private Bitmap bm;
    /**
     * Static. Until the server returns a culture, every page load that carries a token asks for it
     * again.
     */
    public static boolean sGotCulture = false;
    private static ArrayList<Message> WebViewMessage = new ArrayList<Message>();
    /**
     * Armed by the first Back press of an exit flow. The next Back press while it is true sends
     * the user to the home screen. Every URL that passes through shouldOverrideUrlLoading clears
     * it together with _doExitFlow, so navigating between presses restarts the count.
     */
    private boolean _canExitApp = false;
    private boolean _doExitFlow = false;//通知要求Back鍵回首頁, 但是首頁與登入頁需要Back兩次
    /**
     * Becomes true after the first page finishes at 100 percent progress. It is one of the
     * conditions checked by showNotificationSettingPopUp.
     */
    private Boolean _webViewFirstLoaded = false;
    private Handler _handlerSplashScreen = new Handler();
    /**
     * These three fields remember the last billing action, so the Retry button in the purchase
     * result dialog can repeat the same purchase or restore.
     */
    boolean mHelperPurchase = false;
    boolean mHelperRestore = false;
    String mHelperSKU = "";
    /**
     * Returned by FacebookSDKHelper.loginApp. Once it is set, onActivityResult forwards every
     * result to it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Saved after a successful Facebook login so the email and password dialogs can send it again
     * with the extra input.
     */
    private String _fbAccessToken;


    /**
     * Request codes for the camera and the gallery chosen in selectImage. They differ from
     * Controller.FILE_SELECTED (4), which is used by the WebView file chooser path.
     */
    int REQUEST_CAMERA = 0;
    int SELECT_FILE = 1;

    /**
     * Handles the server's answer to a Facebook login request. 2 asks for an email (input type 2),
     * 3 offers a password for the existing account or another email, 4 offers password entry
     * again, 1 means success and 0 means failure. Any other value does nothing and leaves the
     * progress layer as it is.
     */
    @Override
    public void didRequestFacebookLogin(WebViewRequest request, int statusType, final String url) {
        //no email
        if (statusType == 2) {
            String title = getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title);
            String message = getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message);
            String placeholder = getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_PlaceHolder);
            String cancelButton = getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
            String confirmButton = getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
            int type = 2;
            showInputAlertView(title, message, placeholder, cancelButton, confirmButton, type);
            return;
        }
        // email exist
        else if (statusType == 3) {
            String title = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_Title);
            String message = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_Message);
            String notUseMfMd = getResources().getString(R.string.LandingActivity_FacebookReg_ConfirmPassword);
            String getAccountMd = getResources().getString(R.string.LandingActivity_FacebookReg_CreateNewMember);
            showEmailExistView(title, message, notUseMfMd, getAccountMd);
            return;
        } else if (statusType == 4) {
            String title = getResources().getString(R.string.LandingActivity_FacebookReg_Invalid_Password_Title);
            String message = getResources().getString(R.string.LandingActivity_FacebookReg_Invalid_Password_Message);
            String cancel = getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
            String confirm = getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
            showPasswordInvalidView(title, message, cancel, confirm);
            return;
        }
        // post the query part of the returned login url to its path
        else if (statusType == 1) {

            // Splits the returned URL at '?'. For ".../Login?a=1&b=2" the page ".../Login"
            // receives "a=1&b=2" as the body of a POST, not as a query string.
            String[] webURL = url.split("\\?");
            String myUrl = webURL[0];
            String postData = webURL[1];
            _webView.postUrl(myUrl, EncodingUtils.getBytes(postData, "BASE64"));
        }
        //Login Failed
        else if (statusType == 0) {
            // On failure, hides the progress layer and ends the SDK session so the next attempt
            // starts with no Facebook session.
            _viewProgress.setVisibility(View.GONE);
            FacebookSDKHelper.logoutApp(this);
        }
    }

    /**
     * A returnCode of 0 shows an error and hides the progress layer. Any other code loads a page
     * chosen by uploadType; the page load in turn drives the progress layer through
     * onProgressChanged.
     */
    @Override
    public void didUploadPhoto(WebViewRequest request, int returnCode) {
        if (returnCode == 0) {
            _viewProgress.setVisibility(View.GONE);
            Toast.makeText(this, getResources().getString(R.string.MainActivity_PhotoUpload_ErrorMessage), Toast.LENGTH_LONG).show();
        } else {
            if ("likeandchat_photo".equals(uploadType)) {
                // The listing page is requested before the dialog opens, so it loads behind the
                // confirmation. The dialog cannot be cancelled and only closes with its button.
                aLoadURL(AppGlobal.Server_App + "/Member/Listing");
                String title = getResources().getString(R.string.MainActivity_PhotoUpload_likeandchat_photo_Title);
                String confirmButton = getResources().getString(R.string.MainActivity_PhotoUpload_Confirm);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                        .setMessage(getResources().getString(R.string.MainActivity_PhotoUpload_likeandchat_photo_Message))
                        .setCancelable(false);
                builder.setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Photos sent during registration return to the profile edit page with Reg=true.
                // Every other type, including "", returns to the photo page.
                if ("register_photo".equals(uploadType)) {
                    aLoadURL(AppGlobal.Server_App + "/Manage/Edit?Reg=true");
                } else {
                    aLoadURL(AppGlobal.Server_App + "/Photo");
                }
            }
        }


        // Runs after either outcome. bm is non-null only when onCaptureImageResult decoded a
        // camera file larger than 10240000 bytes.
        if (bm != null) {
            if (!bm.isRecycled()) {
                bm.recycle();
                bm = null;
            }
        }
    }

    /**
     * A token rejected by the server shows a toast and loads the log-off page, with the app
     * parameters added by aLoadURL.
     */
    @Override
    public void didTokenError(boolean isTokenError) {
        Toast.makeText(this, getResources().getString(R.string.MainActivity_ConnectionTokenError), Toast.LENGTH_LONG).show();
        aLoadURL(AppGlobal.Server_App + "/Account/LogOff");
    }

    /**
     * Status 1 applies the server culture through LocalizationHelper and marks it as received. Any
     * other status sends the request again with the current app locale, so each failed answer
     * triggers another request.
     */
    @Override
    public void didRequestGetCulture(WebViewRequest request, int statusType, String culture) {
        if (statusType == 1) {
            sGotCulture = true;
            LocalizationHelper.setLocalization(this, culture);
        } else {
            _webViewRequest.requestAppCulture(this, LocalizationHelper.CurrentAppLocale.toString());
        }
    }

    /**
     * Shows an update dialog for the app status. Status 0, or a dialog already on screen, returns
     * at once. Status 3 is optional and can be postponed. Every other non-zero status blocks:
     * confirming ends the process. For example, a status-3 prompt postponed at 10:00 stays hidden
     * for any status-3 answer until 10:00 the next day.
     */
    @Override
    public void didRequestAppStatus(WebViewRequest request, final int statusType, String message) {
        if(statusType == 0 || isAlertShown){
            return;
        }else if(statusType != 3){
            // A blocking status freezes the splash. setSplashScreenAlpha ignores every later
            // change on this instance, so the splash stays at its current alpha behind the dialog.
            canChangeSplashScreen = false;
        }
        else if( forceUpdateIgroneTime != null){
            Calendar calendar = Calendar.getInstance();
            if(forceUpdateIgroneTime.getTimeInMillis() > calendar.getTimeInMillis()){
                return;
            }
        }

        String title = getResources().getString(R.string.MainActivity_ForceUpdate_Title);
        String confirmButton = getResources().getString(R.string.MainActivity_ForceUpdate_Confirm);
        String cancelButton = getResources().getString(R.string.MainActivity_ForceUpdate_Cancel);
        String updateButton = confirmButton;
        // Statuses 2 and 3 label the button with the update text and open the store. Any other
        // status keeps the confirm label.
        if(statusType == 2 || statusType == 3)
            updateButton = getResources().getString(R.string.MainActivity_ForceUpdate_NeedUpdate);

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false);

        builder.setPositiveButton(updateButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isAlertShown = false;
                if(statusType == 2 || statusType == 3){
                    final String appPackageName = getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                }
                // Only status 3 lets the app continue. For status 2 the store intent has already
                // been sent when the process exits with code 1.
                if(statusType != 3){
                    System.exit(1);
                }
            }
        });
        // Only the optional status 3 gets a second button. It postpones the prompt by
        // Force_Update_Igrone_Second seconds from the moment of the tap.
        if(statusType == 3) {
            builder.setNeutralButton(cancelButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isAlertShown = false;
                    if(statusType == 2 || statusType == 3){
                        forceUpdateIgroneTime = Calendar.getInstance();
                        forceUpdateIgroneTime.add(Calendar.SECOND, Force_Update_Igrone_Second);
                    }
                }
            });
        }
        builder.setIcon(R.mipmap.ic_launcher_webapp);
        AlertDialog alert = builder.create();
        alert.show();
        // Set after show(), so an app-status answer that arrives while the dialog is up returns at
        // the top of this method.
        isAlertShown = true;
    }

    /**
     * Initialization order matters. CookieSyncManager is created before any WebView load. The FCM
     * listener is registered before any push can be handled. Facebook, billing and saved tokens
     * are set up before the first URL load. The start URL is then chosen: VIEW-intent data wins
     * over a "url" extra or a chat notification, those win over CREATE_NEW_WEB_VIEW, and the
     * server root is used when none is accepted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieSyncManager.createInstance(this);
        MyFcmListenerService.addListener(this);
        setContentView(R.layout.activity_main_webapp);

        _webView = (ETWebView) findViewById(R.id.mainWebView);

        _viewProgress = (RelativeLayout) findViewById(R.id.layoutDimView);
        _viewSplashScreen = (RelativeLayout) findViewById(R.id.layoutSplashView);

        _ivLogo = (ImageView) findViewById(R.id.imageView);
        _ivBG = (ImageView) findViewById(R.id.ivBG);

        // An empty click listener consumes taps, so the page under the dim layer cannot be touched
        // while it is visible.
        _viewProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //mute touch event
            }
        });

        // The logo width is half the shorter screen side. For a 1080x1920 display the logo is 540
        // px wide.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width;
        if (size.x < size.y)
            width = size.x;
        else
            width = size.y;

        width = width / 2;
        _ivLogo.getLayoutParams().width = width;
        // The height is the width times a fixed factor, so the logo keeps one aspect ratio. For a
        // width of 540, the product 578.75 is cut to 578 by the int cast.
        _ivLogo.getLayoutParams().height = (int)(width * 1.0717592592592593);

        // The background image is stretched to the full display size reported above.
        _ivBG.getLayoutParams().width = size.x;
        _ivBG.getLayoutParams().height= size.y;


        // One WebViewRequest per instance. It calls back into the did... methods of this activity.
        _webViewRequest = new WebViewRequest(this);

        // Initializes the SDK and then logs out, so every new instance starts without a cached
        // Facebook session.
        FacebookSDKHelper.sdkInitialize(this);
        FacebookSDKHelper.logoutApp(this);

        PlayServiceHelper.initHelper(this);

        // Sets the delegate for billing results and ties the helper to this activity's lifecycle
        // before any purchase URL can be intercepted.
        initIAB();

        //在檔案中取出Token 到目前選擇的Token中
        TokenHelper.sharedHelper().init(getApplicationContext(), AppGlobal.Server_Api + "/api/Login");
        // Must follow init, which receives the API login endpoint. TokenHelper.Selected_TokenInfo,
        // checked before uploads and purchases, is filled here from storage.
        TokenHelper.LoadSelectedToken(this);

        Intent intent = getIntent();
        String loadURL = null;
        // A relative "url" extra is resolved against the server, so "Chat" becomes Server_App +
        // "/Chat". The result is kept only if isAppUrl accepts it, so other hosts fall back to the
        // default start page.
        if( intent.hasExtra("url")){
            String url = intent.getStringExtra("url");
            if(!url.contains("http")){
                url = AppGlobal.Server_App + "/" + url;
            }
            if (isAppUrl(url)) {
                loadURL = url;
            }
        }
        else if(intent.hasExtra("isChatNotification")){
            // A chat notification without a "url" extra opens the chat page with showType=3.
            String url = AppGlobal.Server_App + "/Chat?showType=3";
            loadURL = url;
        }
        // A VIEW intent's data replaces any URL taken from the extras. The custom link prefix is
        // rewritten to Server_App, and the result must still pass isAppUrl.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction()) && intent != null) {
           android.net.Uri uri = intent.getData();
            if (uri != null) {
                String url = uri.toString();
                url = url.replace("twodate://app/link", AppGlobal.Server_App);
                if (isAppUrl(url)) {
                    loadURL = url;
                }
            }
        }
        // Deep-linked start. The splash is hidden when an instance has already resumed in this
        // process or when fromAppLanding is true. Otherwise the splash is shown and fades at
        // whichever comes first: the end of the 10 s timer or the first full page load.
        if(loadURL != null) {
            initWebView(_webView);
            if (!_isPaused || (intent.hasExtra("fromAppLanding") && intent.getBooleanExtra("fromAppLanding", false))) {
                setSplashScreenAlpha(0);
            } else {
                setSplashScreenAlpha(1);
                createCountDownSplashTimer();
            }
            aLoadURL(loadURL);
            return;
        }
        initWebView(_webView);
        // URL handed over by another instance for a profile page. It must pass isAppUrl, otherwise
        // the server root is loaded.
        if (intent.hasExtra(CREATE_NEW_WEB_VIEW)) {
            setSplashScreenAlpha(0);
            String url = intent.getStringExtra(CREATE_NEW_WEB_VIEW);
            if (isAppUrl(url)) {
                aLoadURL(url);
            } else {
                aLoadURL(AppGlobal.Server_App);
            }
        } else {
            // Plain launch. The splash starts fully opaque and the server root is loaded.
            setSplashScreenAlpha(1);
            createCountDownSplashTimer();
            aLoadURL(AppGlobal.Server_App);

        }
    }

    private static boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri app = Uri.parse(AppGlobal.Server_App);
        String scheme = target.getScheme();
        String host = target.getHost();
        return scheme != null && host != null
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host.equalsIgnoreCase(app.getHost());
    }

    /**
     * Once set to false by a blocking app status, every later alpha change on this instance is
     * ignored.
     */
    public boolean canChangeSplashScreen = true;
    public void setSplashScreenAlpha(float alpha){
        if(canChangeSplashScreen == false)
            return;
        _viewSplashScreen.setAlpha(alpha);
    }


    /**
     * Ten-second safety timer. The one-second ticks do nothing, and onFinish starts the fade. The
     * timer is neither kept nor cancelled; if the page already hid the splash, hiddenSplash finds
     * alpha at 0 or below and stops at once.
     */
    public void createCountDownSplashTimer(){
        new CountDownTimer(10000, 1000) {
            int count=0;

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                _handlerSplashScreen.postDelayed(hiddenSplash, 0);
            }
        }.start();
    }

    /**
     * The check runs before the increment, so only the instance that makes the app visible again
     * asks for app status. Returns from Facebook login or file picking are skipped because those
     * flags are still set at this point.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (openedActivity == 0) {
            if(!isFacebookConnecing && !isFileSelecting) {
                _webViewRequest.requestAppStatus(DeviceInfo.getVersionName(this), this.getPackageName());
            }
        }
        // onStop decrements the count, so it returns to 0 once every instance has stopped.
        openedActivity++;
    }

    @Override
    public void onStop() {
        super.onStop();
        openedActivity--;
    }

    /**
     * onActivityResult runs before onResume. A result handler that set isFileSelecting therefore
     * keeps the progress layer visible during the upload, while a cancelled picker leaves it
     * false, so the layer is hidden here. Both flags are then cleared so later resumes behave
     * normally.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopSync in onPause, so cookies are synced only while the activity is in the
        // foreground.
        CookieSyncManager.getInstance().startSync();
        _isPaused = false;
        _ActivityPaused = false;
        FacebookSDKHelper.activateApp(this);
        if (_webView.getProgress() == 100) {
            if(!isFacebookConnecing && !isFileSelecting)
                _viewProgress.setVisibility(View.GONE);
        }
        isFileSelecting = false;
        isFacebookConnecing = false;
        // Points the billing helper's delegate back at this instance on every resume, so results
        // reach the visible activity.
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
        etIabHelperV2.mDelegate = this;

        // Checks the notification prompt again each time the activity comes to the front.
        showNotificationSettingPopUp();
    }
    ETIabHelperV2 etIabHelperV2;
    /**
     * The helper is added as a lifecycle observer of this activity, so it receives this activity's
     * lifecycle events.
     */
    private void initIAB()
    {
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
        etIabHelperV2.mDelegate = this;
        this.getLifecycle().addObserver(etIabHelperV2);
    }

    /**
     * Removes the FCM listener added in onCreate, so pushes no longer reach a destroyed instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyFcmListenerService.removeListener(this);
    }

    /**
     * Stops cookie syncing and marks the instance as paused. showNotificationSettingPopUp treats a
     * paused instance as not eligible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
        _ActivityPaused = true;

        FacebookSDKHelper.disactivateApp(this);
    }

    /**
     * Hides the dim layer. It is posted with a delay by hiddenLoadingView.
     */
    private Runnable hiddenLoadingRunable = new Runnable() {
        @Override
        public void run() {
            _viewProgress.setVisibility(View.GONE);
        }
    };

    /**
     * true schedules the hide 500 ms later. false cancels any pending hide and shows the layer. If
     * a redirect reports progress below 100 within those 500 ms, the layer therefore stays up
     * instead of flickering.
     */
    public void hiddenLoadingView(boolean isFinished) {
        if (isFinished) {
            _handlerViewLoading.postDelayed(hiddenLoadingRunable, 500);
        } else {
            _handlerViewLoading.removeCallbacks(hiddenLoadingRunable);
            _viewProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configures the WebView and installs the chrome and page clients. It must run before the
     * first aLoadURL so interception and progress handling cover the first page.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initWebView(ETWebView webView) {
        // The transparent colour is set first and then replaced by the drawable background, which
        // shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setBackgroundResource(R.drawable.webview_bg_webapp);
        WebSettings webSettings = webView.getSettings();

        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);

        // File access is on for the WebView itself. The two file-URL access settings applied by
        // reflection below are turned off.
        webSettings.setAllowFileAccess(true);
        // DOM storage is disabled, so pages cannot keep localStorage data in this WebView.
        webSettings.setDomStorageEnabled(false);


        // Wide viewport with overview mode fits the page width to the screen. Zoom and built-in
        // zoom controls let the user enlarge it.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(false);
        webSettings.setGeolocationEnabled(false);

        webSettings.setDefaultTextEncodingName("utf-8");

        // Called by reflection because some of these setters do not exist on every API level.
        // methodInvoke catches every exception, so a missing method only prints a stack trace.
        methodInvoke(webSettings, "setPluginsEnabled", new Class[]{Boolean.TYPE},
                new Object[]{true});
        methodInvoke(webSettings, "setPluginState", new Class[]{WebSettings.PluginState.class},
                new Object[]{WebSettings.PluginState.ON});
        methodInvoke(webSettings, "setPluginsEnabled", new Class[]{Boolean.TYPE},
                new Object[]{true});
        methodInvoke(webSettings, "setAllowUniversalAccessFromFileURLs", new Class[]{Boolean.TYPE},
                new Object[]{false});
        methodInvoke(webSettings, "setAllowFileAccessFromFileURLs", new Class[]{Boolean.TYPE},
                new Object[]{false});


        // Scrollbar style 0 is SCROLLBARS_INSIDE_OVERLAY.
        webView.setScrollBarStyle(0);
        // Clears history and form data before the first load, so canGoBack starts false and the
        // first page with no redirect is recorded as AppStartURL.
        webView.clearHistory();
        webView.clearFormData();
        // Progress drives the dim layer. Any value under 100 shows it, and 100 schedules the hide.
        webView.setWebChromeClient(new MyWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress >= 100) {
                    hiddenLoadingView(true);
                } else {
                    hiddenLoadingView(false);
                }
            }
        });

        final MainActivity activity = this;
        // loadingFinished and redirect track redirects. onPageStarted clears loadingFinished, and
        // any URL intercepted before onPageFinished marks a redirect. onPageFinished then treats
        // only a load with no redirect as complete.
        webView.setWebViewClient(new WebViewClient() {
            Boolean loadingFinished = true;
            Boolean redirect = false;

            // Replaces a failed page with an inline error page. Tapping its retry link passes the
            // Server_App URL through shouldOverrideUrlLoading, where isAppUrl sends it to aLoadURL
            // with the app parameters added.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                _viewProgress.setVisibility(View.GONE);

                // The error page is built from localized strings and uses a drawable served from
                // android_res.
                String summary = "<html><head><meta http-equiv='Content-Type' content='text/html; charset='utf-8' />" +
                        "<meta http-equiv='X-UA-Compatible' content='IE=edge' />";

                summary += "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>";
                summary += "</head><body style='background: #4AA0F3;'><br><br>";
                summary += "<p style='align:center;text-align:center;'><img src='file:///android_res/drawable/logo_webapp.png' width=300px /></p>";
                summary += "<p style='color: WHITE;font-size:20px;text-align:center;'>" + getResources().getString(R.string.MainActivity_ConnectionFail_Message) + "</p>";
                summary += "<p style='color: WHITE;font-size:20px;text-align:center;'>" + "<a href='" + AppGlobal.Server_App + "'>" + getResources().getString(R.string.MainActivity_ConnectionFail_Retry) + "</a></p>";
                summary += "</body></html>";

                view.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Branches are tried in order and the first match wins. Matching uses contains on the
            // whole URL, query included, so a URL holding both "facebook.com" and "Landing" is
            // handled as a Facebook login. Returning true stops the WebView from loading the URL
            // itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL intercepted while a page is still loading counts as a redirect of that
                // page.
                if (!loadingFinished) {
                    redirect = true;
                }

                // Any navigation resets the two-press exit sequence started in onKeyDown.
                _canExitApp = false;
                _doExitFlow = false;

                // Case-insensitive match on the registration photo step, which logs a sign-up
                // event through AppPixel.
                if (url.toLowerCase().contains("Photo?Reg=True".toLowerCase())) {
                    AppPixel.LogSignUp(getApplicationContext());
                } else if (url.toLowerCase().contains("PaymentSuccess".toLowerCase())) {
                }

                // In Facebook-only mode, stored in preferences, reaching the register page closes
                // this instance. Returning false lets the WebView carry on with the load while the
                // activity finishes.
                if(url.toLowerCase().contains("Account/Register".toLowerCase()) && getSharedPreferences("2Date", Context.MODE_PRIVATE).getBoolean("isFbOnly", false)){

                    finish();
                    return false;
                }

                if(url.toLowerCase().contains("photo".toLowerCase())){
                    uploadType = "photo";
                    SharedPreferences sharedPreferences = getSharedPreferences("2Date", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(flagOfUploadType, uploadType);
                    editor.apply();
                }
                // The custom link prefix is rewritten to Server_App and loaded with the app
                // parameters.
                if (url.contains("twodate://app/link")) {

                    url = url.replace("twodate://app/link", AppGlobal.Server_App);
                    aLoadURL(url);
                    return true;
                } else if (url.contains("market://") || url.contains("play.google.com/")) {
                    // Store links are handed to an external app instead of being loaded in the
                    // page.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.contains("mailto")) {
                    // Any URL containing "mailto" goes to a SENDTO intent, which opens a mail app.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.contains("facebook.com")) {
                    // The native SDK login replaces the web login. The flag stops onStart and
                    // onResume from reacting when the Facebook screen returns. The session is
                    // cleared first, so the requested permissions (email, birthday, photos,
                    // gender) are asked for again.
                    isFacebookConnecing = true;
                    _viewProgress.setVisibility(View.VISIBLE);
                    FacebookSDKHelper.logoutApp(MainActivity.this);
                    mCallbackManager = FacebookSDKHelper.loginApp(activity, Arrays.asList("email", "user_birthday", "user_photos", "user_gender"), facebookCallBack);
                    return true;
                } else if (url.contains("Landing")) {
                    // Opens LandingActivity with the splash flags, and returning the default
                    // (false) lets the WebView load the URL as well.
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), LandingActivity.class);
                    intent.putExtra("isSimple", SplashActivity.sIsSimple);
                    intent.putExtra("isFbOnly", SplashActivity.sIsFbOnly);
                    startActivity(intent);
                    return super.shouldOverrideUrlLoading(view, url);
                } else if (url.contains("Member/userProfileEncrypt")) {
                    // Profile pages open in a new MainActivity with open=true changed to
                    // open=false. The new instance carries CREATE_NEW_WEB_VIEW, so Back there
                    // finishes it and returns to this instance.
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), MainActivity.class);
                    url = url.replace("open=true", "open=false");
                    intent.putExtra(CREATE_NEW_WEB_VIEW, url);
                    startActivity(intent);
                    return true;
                }  else if (url.contains("photoupload://4.4") || url.contains("likeandchat_photoUpload://4.4") || url.contains("register_photoUpload://4.4")) {
                    // Picks the upload type from the custom upload scheme. commit() writes it
                    // synchronously, so the type survives even if the process dies while the
                    // picker is in front.
                    if(url.contains("likeandchat_photoUpload://4.4")){
                        uploadType = "likeandchat_photo";
                    }else if (url.contains("register_photoUpload://4.4")) {
                        uploadType = "register_photo";
                    }
                    else{
                        uploadType = "photo";
                    }

                    SharedPreferences sharedPreferences = getSharedPreferences("2Date", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(flagOfUploadType, uploadType);
                    editor.commit();

                    // An upload needs a selected token. Without one the user is sent to the login
                    // page instead of the picker.
                    if (TokenHelper.Selected_TokenInfo != null) {
                        selectImage();
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.MainActivity_ConnectionNoTokenError), Toast.LENGTH_LONG).show();
                        aLoadURL(AppGlobal.Server_App + "/Account/Login");
                    }

                    // The layer stays visible until the picker result arrives, the picker menu is
                    // closed or cancelled, or onResume hides it.
                    _viewProgress.setVisibility(View.VISIBLE);
                    return true;
                } else if (url.contains("GooglePurchase")) {
                    // The SKU is the last path segment, so ".../GooglePurchase/vip_1m" buys
                    // "vip_1m". The SKU is remembered for the Retry button. Without a token the
                    // user is logged off instead.
                    if (TokenHelper.Selected_TokenInfo != null) {
                        mHelperPurchase = true;
                        mHelperRestore = false;
                        String[] result = url.split("/");
                        String sku = result[result.length - 1];
                        _viewProgress.setVisibility(View.VISIBLE);
                        etIabHelperV2.doPurchase(sku);

                        mHelperSKU = sku;
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.MainActivity_ConnectionNoTokenError), Toast.LENGTH_LONG).show();
                        aLoadURL(AppGlobal.Server_App + "/Account/LogOff");
                    }
                    return true;
                } else if (url.contains("GoogleRestore")) {
                    // A restore URL with a non-empty last segment replaces mSkuList before the
                    // restore starts.
                    mHelperPurchase = false;
                    mHelperRestore = true;
                    _viewProgress.setVisibility(View.VISIBLE);
                    String[] result = url.split("/");
                    String sku = result[result.length - 1];
                    if (sku.length() != 0)
                        mSkuList = sku;
                    etIabHelperV2.doRestore();
                    return true;
                } else if (url.contains("LogOff")) {
                    // Clears the saved token and the Facebook session and stops push delivery to
                    // this instance. There is no return here, so the log-off URL then falls
                    // through to the isAppUrl check and loads.
                    _viewProgress.setVisibility(View.VISIBLE);
                    TokenHelper.ClearSavedToken(activity);
                    FacebookSDKHelper.logoutApp(MainActivity.this);
                    MyFcmListenerService.removeListener(MainActivity.this);
                }

                // A same-host URL missing any of AppTime, AppVersion or AppOS is reloaded through
                // aLoadURL with the missing ones added. For example, "/Photo?AppTime=1" gains
                // "&AppVersion=<version>&AppOS=GooglePlay". A URL carrying all three takes the
                // default handling, so a stamped URL is not intercepted again.
                if(isAppUrl(url)){
                    if(!(url.contains("AppTime=") && url.contains("AppVersion=") && url.contains("AppOS="))){
                        aLoadURL(url);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                // Marks a load in progress, so URLs intercepted from now until onPageFinished
                // count as redirects.
                loadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Cookie syncing is stopped after every finished page. onResume restarts it.
                CookieSyncManager.getInstance().stopSync();

                // After a redirect the page is not treated as finished. The redirect flag is reset
                // at the end of this method.
                if (!redirect) {
                    loadingFinished = true;
                }

                // Tokens are read only from a fully loaded page. The server signals a login by
                // setting the userKey cookie.
                if (webView.getProgress() == 100) {

                    // getCookie returns "" for a missing cookie, so length 0 means the user is not
                    // logged in and the tokens are left as they are.
                    String userPkey = getCookie(url, "userKey");
                    Log.v("Check:", "userPkey:" + userPkey);
                    Log.v("Check:", "userPkey:" + userPkey.length());


                    if (userPkey.length() > 0) {

                        // The AT, RT and EI cookies become the access token, refresh token and
                        // expiry. A missing AT leaves the current token untouched even when
                        // userKey is set.
                        String accessToken = getCookie(url, "AT");
                        String RefreshToken = getCookie(url, "RT");
                        String Expires = getCookie(url, "EI");

                        TokenInfo newTokenInfo = new TokenInfo();

                        if (!accessToken.isEmpty()) {
                            newTokenInfo.mAccessToken = accessToken;
                            newTokenInfo.mTokenType = "bearer";
                            newTokenInfo.mAccessToken_expires = Expires;
                            newTokenInfo.mRefreshToken = RefreshToken;

                            // Saves the new token and makes it the selected one, which uploads and
                            // purchases check before they start.
                            TokenHelper.Selected_TokenInfo = newTokenInfo;
                            TokenHelper.SaveSelectedToken(activity);

                            TokenHelper.Selected_TokenInfo = newTokenInfo;

                            // The first logged-in page asks the server for the user's culture.
                            // didRequestGetCulture keeps asking until the answer succeeds.
                            if (!sGotCulture) {
                                _webViewRequest.requestAppCulture(MainActivity.this, LocalizationHelper.CurrentAppLocale.toString());
                            }
                        }

                        boolean sendReg = false;
                        if(sendReg){
                            MyApplication.getApplication(MainActivity.this).doUpdateDeviceToken();
                        }
                    }


                    // Every full load starts the splash fade, marks the first load and re-checks
                    // the notification prompt. It then calls the page's InitLazyLoad function.
                    _handlerSplashScreen.postDelayed(hiddenSplash, 0);
                    _webViewFirstLoaded = true;
                    showNotificationSettingPopUp();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            _webView.loadUrl("javascript:InitLazyLoad()");
                        }
                    });
                }

                // Only a load with no redirect can record AppStartURL, and only when there is no
                // back history.
                if ((loadingFinished && !redirect)) {
                    if (!webView.canGoBack() && AppStartURL == null) {
                        AppStartURL = url;
                    }
                    super.onPageFinished(webView, url);
                } else {
                    redirect = false;
                }

            }

            @Override
            public void onLoadResource(WebView webView, String url) {
            }
        });

    }

    /**
     * Success sends the Facebook token to the server, and the server's answer comes back in
     * didRequestFacebookLogin. The token is also kept for the email and password dialogs. Cancel
     * and error only hide the layer; error also shows the SDK message.
     */
    private FacebookCallback facebookCallBack = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            _webViewRequest.requestFacebookLogin(getApplicationContext(), loginResult.getAccessToken().getToken(), "");
            _fbAccessToken = loginResult.getAccessToken().getToken();
        }

        @Override
        public void onCancel() {
            _viewProgress.setVisibility(View.GONE);
        }

        @Override
        public void onError(FacebookException error) {
            _viewProgress.setVisibility(View.GONE);
            Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * 選擇圖片-從照片上傳
     */
    private void selectImage() {

        // Menu items are matched by their text, so the click handler compares each chosen item
        // with the three labels.
        final String item_camera = getResources().getString(R.string.MainActivity_PhotoUpload_Menu_Camera);
        final String item_library = getResources().getString(R.string.MainActivity_PhotoUpload_Menu_Library);
        final String item_close = getResources().getString(R.string.MainActivity_PhotoUpload_Menu_Cancel);

        final CharSequence[] items = {item_camera, item_library, item_close};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.MainActivity_PhotoUpload_UploadPhoto));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(item_camera)) {

                    // The photo goes to a timestamped file, "<millis>.jpg", in an app-specific
                    // external pictures folder. The path is committed to preferences before the
                    // camera starts, so it can be recovered if the activity is recreated.
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    File externalFilesDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File storeDirectory = new File(externalFilesDir.getAbsolutePath() + File.separator + "browser-photos");
                    storeDirectory.mkdirs();
                    uploadImageUrl = storeDirectory.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";

                    SharedPreferences sharedPreferences = getSharedPreferences("2Date", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(flagOfUploadImageUrl, uploadImageUrl);
                    editor.commit();

                    //assign temp file path to intent extra output
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            androidx.core.content.FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", new File(uploadImageUrl)));
                    // getUriForFile needs a FileProvider declared with the package name plus
                    // ".fileprovider" as authority, or it throws.
                    startActivityForResult(cameraIntent, REQUEST_CAMERA);
                } else if (items[item].equals(item_library)) {
                    // Gallery pick limited to PNG and JPEG. The result arrives with SELECT_FILE.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg"});
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
                } else if (items[item].equals(item_close)) {
                    // Closing or cancelling the menu hides the layer that the upload branch of
                    // shouldOverrideUrlLoading showed.
                    _viewProgress.setVisibility(View.GONE);
                    dialog.dismiss();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                _viewProgress.setVisibility(View.GONE);
            }
        });
        builder.show();
    }

    /**
     * Looks up a public method by name and parameter types on the runtime class and invokes it.
     * Any exception, including a missing method, is printed and swallowed, so the caller carries
     * on.
     */
    public Object methodInvoke(
            Object target, String name, Class<?>[] paramTypes, Object[] params) {
        Object result = null;

        try {
            Class<?> targetClass = target.getClass();
            Method method =
                    targetClass.getMethod(name, paramTypes);
            method.invoke(target, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get Cookie from webview
     *
     * @param url  -- target url
     * @param name -- cookie name
     * @return the cookie value, "" if the cookie is not found, null if there is no CookieManager
     */
    public String getCookie(String url, String name) {
        Log.e("getCookie", "Cookie:" + url + ":" + name);

        try {
            URL cookieURL = new URL(url);
            String hostname = cookieURL.getHost();

            String cookievalue = null;
            CookieManager cm = CookieManager.getInstance();

            if (cm == null) {
                return null;
            }

            // Cookies are looked up by host name only, so cookies set for any path on that host
            // are included.
            String cookies = cm.getCookie(hostname);
            if (cookies != null) {
                // Splits the header into pairs. For "userKey=abc; AT=x=y" the pair " AT=x=y" is
                // trimmed and split at the first '=' only, so a value containing '=' stays whole
                // as "x=y".
                String temp[] = cookies.split(";");

                for (String ar1 : temp) {
                    Log.e("getCookie", "Cookie:" + ar1);
                    if ((ar1 != null) && ar1.trim().startsWith(name)) {
                        String temp1[] = ar1.split("=", 2);
                        // The exact name is checked after the prefix test, so asking for "AT" does
                        // not match a cookie named "ATX". A pair with no '=' returns "".
                        if ((temp1 != null) && temp1[0].trim().equals(name)) {
                            if (temp1.length == 2) {
                                cookievalue = temp1[1].trim();
                                return cookievalue;
                            } else {
                                return "";
                            }
                        }
                    }
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Returns "" for a malformed URL or a missing cookie, so callers can call length() and
        // isEmpty() on it.
        return "";
    }

    /**
     * Set Cookie to webview
     *
     * @param url      --目标 URL
     * @param cookies- 需要设置的cookies
     * @return "", or null if there is no CookieManager
     */
    public String setCookies(String url, String cookies) {

        try {
            URL cookieURL = new URL(url);
            String hostname = cookieURL.getHost();

            CookieManager cm = CookieManager.getInstance();
            if (cm == null) {
                return null;
            }
            // Sets the cookie string for the host only, matching how getCookie looks cookies up.
            cm.setCookie(hostname, cookies);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return "";

    }

    /**
     * Three routes. FILE_SELECTED goes to the WebView chooser handler, or to a recovery path if
     * that handler was lost. SELECT_FILE and REQUEST_CAMERA go to the direct upload handlers, but
     * only when the result is OK. Every result is then forwarded to the Facebook callback manager
     * once one exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Controller.FILE_SELECTED) {
            if (mUploadHandler != null) {
                mUploadHandler.onResult(resultCode, data);
            } else {
                // the activity was recreated, restore the camera file path
                if (uploadImageUrl == null) {
                    // Recovers the camera path saved before the camera started and removes it from
                    // preferences, so the same path is not reused later.
                    SharedPreferences sharedPreferences = getSharedPreferences("2Date", Context.MODE_PRIVATE);
                    uploadImageUrl = sharedPreferences.getString(flagOfUploadImageUrl, "");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove(flagOfUploadImageUrl);
                    editor.apply();
                }
                // An existing camera file wins. Otherwise gallery data is used. With neither, an
                // error is shown and the member listing is loaded.
                if (new File(uploadImageUrl).exists()) {
                    onCaptureImageResult(data);
                } else if (data != null && data.getData() != null) {
                    onSelectFromGalleryResult(data);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.MainActivity_PhotoUpload_ErrorMessage), Toast.LENGTH_LONG).show();
                    aLoadURL(AppGlobal.Server_App + "/Member/Listing");
                }
            }
        } else if (requestCode == SELECT_FILE && resultCode == RESULT_OK && data != null) {
            // The gallery path needs data, because the chosen image's URI is read from it.
            onSelectFromGalleryResult(data);
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // The camera result is checked by the file at uploadImageUrl, not by the returned
            // data, which may be null when EXTRA_OUTPUT is used.
            onCaptureImageResult(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uploads the file at uploadImageUrl. Files over 10240000 bytes are first downscaled into bm.
     * In every case isFileSelecting is set, so onResume keeps the progress layer up.
     */
    private void onCaptureImageResult(Intent data) {
        File file = new File(uploadImageUrl);
        // After recreation the type is read back from preferences, with "" when none was stored.
        if (uploadType == null) {
            uploadType = getSharedPreferences("2Date", Context.MODE_PRIVATE).getString(flagOfUploadType, "");
        }
        if (file.exists()) {
            if (file.length() > 10240000L) {
                // scale large photos down to at most 3200 px per side
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // First pass decodes only the size, so the full image is never loaded just to
                // measure it.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uploadImageUrl, options);
                int sampleSize = 1;
                // Raises the sample size by 1 until both sides divided by it are at most 3200. For
                // 6000x4000, size 1 gives 6000 (too big) and size 2 gives 3000x2000, so 2 is used.
                while (options.outWidth / sampleSize > 3200 || options.outHeight / sampleSize > 3200) {
                    sampleSize++;
                }
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(uploadImageUrl, options);
                // Large photos are sent as a decoded bitmap, while smaller ones are sent as the
                // file itself.
                _webViewRequest.doUploadPhoto(bm, uploadType);
            } else {
                _webViewRequest.doUploadPhoto(file, uploadType);
            }
            _viewProgress.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, getResources().getString(R.string.MainActivity_PhotoUpload_ErrorMessage), Toast.LENGTH_LONG).show();
        }
        isFileSelecting = true;
    }

    /**
     * Resolves the picked URI to a file path through the "_data" column. A missing cursor, column
     * or row leaves the path null and shows the error toast.
     */
    private void onSelectFromGalleryResult(Intent data) {
        Uri selectedImageUri = data.getData();
        if (uploadType == null) {
            uploadType = getSharedPreferences("2Date", Context.MODE_PRIVATE).getString(flagOfUploadType, "");
        }
        Cursor cursor = managedQuery(selectedImageUri, new String[]{"_data"}, null, null, null);
        int columnIndex = cursor != null ? cursor.getColumnIndex("_data") : -1;
        String selectedImagePath = null;
        if (columnIndex >= 0 && cursor.moveToFirst()) {
            selectedImagePath = cursor.getString(columnIndex);
        }
        File file = selectedImagePath != null ? new File(selectedImagePath) : null;
        if (file != null && file.exists()) {
            // Gallery files over 10240000 bytes are rejected with a toast. Unlike camera photos,
            // they are not downscaled.
            if (file.length() <= 10240000L) {
                _viewProgress.setVisibility(View.VISIBLE);
                _webViewRequest.doUploadPhoto(file, uploadType);
            } else {
                Toast.makeText(this, getResources().getText(R.string.MainActivity_PhotoUpload_NeedSmallThan10MB), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.MainActivity_PhotoUpload_ErrorMessage), Toast.LENGTH_LONG).show();
        }
        isFileSelecting = true;
    }

    /**
     * Gives UploadHandler access to the activity. It also names the request code that
     * onActivityResult uses to route chooser results.
     */
    class Controller {
        final static int FILE_SELECTED = 4; // Choose a file from the file picker.

        Activity getActivity() {
            return MainActivity.this;
        }
    }

    /**
     * Connects one WebView file-chooser request to picker intents. The callback passed in is
     * answered once in onResult. MyWebChromeClient makes a new handler for each request.
     */
    class UploadHandler {
        /*
         * The Object used to inform the WebView of the file to upload.
		 */
        private ValueCallback<Uri> mUploadMessage;

        /**
         * Set by createCameraIntent. onResult checks whether this file was written when the camera
         * returns OK with no intent.
         */
        private String mCameraFilePath;

        /**
         * Set once a result has been passed to the WebView callback.
         */
        private boolean mHandled;

        /**
         * Set when the first intent could not be started, so the cancel that comes back from the
         * fallback launch can be told apart and skipped.
         */
        private boolean mCaughtActivityNotFoundException;

        private Controller mController;

        public UploadHandler(Controller controller) {
            mController = controller;
        }

        String getFilePath() {
            return mCameraFilePath;
        }

        boolean handled() {
            return mHandled;
        }

        /**
         * Passes the picked URI, or null, to the WebView callback. Null on cancel still releases
         * the page's file input.
         */
        void onResult(int resultCode, Intent intent) {
            if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
                // Couldn't resolve an activity, we are going to try again so skip
                // this result.
                mCaughtActivityNotFoundException = false;
                return;
            }
            Uri result = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            // As we ask the camera to save the result of the user taking
            // a picture, the camera application does not return anything other
            // than RESULT_OK. So we need to check whether the file we expected
            // was written to disk in the case that we
            // did not get an intent returned but did get a RESULT_OK. If it was,
            // we assume that this result has came back from the camera.
            if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
                File cameraFile = new File(mCameraFilePath);
                if (cameraFile.exists()) {
                    result = Uri.fromFile(cameraFile);
                    // Broadcast to the media scanner that we have a new photo
                    // so it will be added into the gallery for the user.
                    mController.getActivity().sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    result));
                }
            }
            // The page's callback is answered exactly once here. Later requests use a new handler.
            mUploadMessage.onReceiveValue(result);
            mHandled = true;
            mCaughtActivityNotFoundException = false;
        }

        void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                             String capture) {
            // A handler that already holds a callback ignores further requests.
            if (mUploadMessage != null) {
                // Already a file picker operation in progress.
                return;
            }

            mUploadMessage = uploadMsg;

            // Parse the accept type.
            String params[] = acceptType.split(";");//前方字串為accept type
            String mimeType = params[0];
            // Defaults to "filesystem". A non-empty capture argument replaces it before the accept
            // parameters are read.
            String captureType = "filesystem";
            if (capture.length() > 0) {//後方字串為capture type
                captureType = capture;
            }
            if (capture.equals("filesystem")) {
                for (String p : params) {
                    String[] keyValue = p.split("=");
                    if (keyValue.length == 2) {
                        // Process key=value parameters.
                        if ("capture".equals(keyValue[0])) {
                            captureType = keyValue[1];
                        }
                    }
                }
            }

            // Cleared before building intents. createCameraIntent then sets it to the new file
            // path.
            mCameraFilePath = null;
            if ("image/*".equals("image/*")) {
                if (captureType.equals("camera")) {
                    startActivity(createCameraIntent());
                    return;
                }
                Intent chooser = createChooserIntent(createCameraIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
                startActivity(chooser);
                return;
            } else if ("image/*".equals("video/*")) {
                if (captureType.equals("camcorder")) {
                    startActivity(createCamcorderIntent());
                    return;
                }
                Intent chooser = createChooserIntent(createCamcorderIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
                startActivity(chooser);
                return;
            } else if ("image/*".equals("audio/*")) {
                if (captureType.equals("microphone")) {
                    startActivity(createSoundRecorderIntent());
                    return;
                }
                Intent chooser = createChooserIntent(createSoundRecorderIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
                startActivity(chooser);
                return;
            }
            startActivity(createDefaultOpenableIntent());
        }

        /**
         * All picker intents start with FILE_SELECTED, so onActivityResult routes them back here.
         * If no app can handle an intent, the default chooser is tried; if that also fails, a
         * toast explains that uploads are unavailable.
         */
        private void startActivity(Intent intent) {
            try {
                mController.getActivity().startActivityForResult(intent, Controller.FILE_SELECTED);
            } catch (ActivityNotFoundException e) {
                // No installed app was able to handle the intent that
                // we sent, so fallback to the default file upload control.
                try {
                    // Set before the fallback launch, so a cancel from this fallback is skipped by
                    // onResult.
                    mCaughtActivityNotFoundException = true;
                    mController.getActivity().startActivityForResult(createDefaultOpenableIntent(), Controller.FILE_SELECTED);
                } catch (ActivityNotFoundException e2) {
                    // Nothing can return us a file, so file upload is effectively disabled.
                    Toast.makeText(mController.getActivity(), R.string.uploads_disabled, Toast.LENGTH_LONG).show();
                }
            }
        }

        private Intent createDefaultOpenableIntent() {
            // Create and return a chooser with the default OPENABLE
            // actions including the camera, camcorder and sound
            // recorder where available.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg"});
            i.setType("*/*");
            // The chooser offers camera, camcorder and sound recorder as extra choices beside the
            // PNG/JPEG content picker.
            Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(), createSoundRecorderIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, i);
            return chooser;
        }

        /**
         * Builds a chooser whose extra entries are the given intents. Callers add the main intent
         * as EXTRA_INTENT afterwards.
         */
        private Intent createChooserIntent(Intent... intents) {
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
            chooser.putExtra(Intent.EXTRA_TITLE, mController.getActivity().getResources().getString(R.string.choose_upload));
            return chooser;
        }

        /**
         * Content picker for the given type, with the extra MIME types narrowing it to PNG and
         * JPEG.
         */
        private Intent createOpenableIntent(String type) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg"});
            i.setType(type);
            return i;
        }

        /**
         * Same storage scheme as the camera branch of selectImage. The path goes under the same
         * preference key, so onActivityResult can recover it when this handler has been lost.
         */
        private Intent createCameraIntent() {

            Intent cameraIntent = new Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File externalDataDir = getApplicationContext()
                    .getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
                    File.separator + "browser-photos");
            cameraDataDir.mkdirs();

            mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator +
                    System.currentTimeMillis() + ".jpg";

            SharedPreferences sharedPreferences = getSharedPreferences("2Date", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(flagOfUploadImageUrl, mCameraFilePath);
            editor.commit();

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, androidx.core.content.FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", new File(mCameraFilePath)));
            return cameraIntent;
        }

        private Intent createCamcorderIntent() {
            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        private Intent createSoundRecorderIntent() {
            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }
    }

    /**
     * Chrome client that shows JavaScript alerts and confirms as native dialogs and routes file
     * choosers through UploadHandler. onProgressChanged is added where it is created in
     * initWebView.
     */
    class MyWebChromeClient extends WebChromeClient {

        public MyWebChromeClient() {
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        private String getTitleFromUrl(String url) {
            try {
                URL urlObject = new URL(url);
                String host = urlObject.getHost();
                if (host != null && !host.isEmpty()) {
                    return urlObject.getProtocol() + "://" + host;
                } else {
                    if (url.startsWith("file:")) {
                        String file = urlObject.getFile();
                        if (file != null && !file.isEmpty()) {
                            return file;
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            return url;
        }

        /**
         * Returning true tells the WebView the alert is handled. The dialog cannot be cancelled,
         * so its button always confirms the JsResult and the page script continues.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            String title = getTitleFromUrl(url);
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        /**
         * Each button resolves the JsResult, as confirm or cancel, so the page's confirm() call
         * always returns.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

            String title = getTitleFromUrl(url);
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        /**
         * These overloads are not part of the public WebChromeClient API. Older WebView versions
         * look them up by name, and each one delegates to the three-argument form.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile) {
            openFileChooser(uploadFile, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
            openFileChooser(uploadFile, "", "filesystem");
        }

        /**
         * Creates a new UploadHandler for each request and sets isFileSelecting, so onStart skips
         * the app-status check when the picker returns.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            Log.e("openFileChooser", this + ":");
            Log.e("openFileChooser", uploadFile + ":" + acceptType + ":" + capture);


            mUploadHandler = new UploadHandler(new Controller());
            mUploadHandler.openFileChooser(uploadFile, acceptType, capture);
            isFileSelecting = true;
        }

        @TargetApi(21)
        public boolean onShowFileChooser(
                WebView webView, final ValueCallback<Uri[]> finalFilePathCallback,
                FileChooserParams fileChooserParams) {
            Log.e("openFileChooser", webView + ":" + finalFilePathCallback + ":" + fileChooserParams);
            int i = 0;

            String[] accept = fileChooserParams.getAcceptTypes();
            String accept_s = "";
            while(i < accept.length) {
                if(accept[i] != null && accept[i].length() != 0) {
                    accept_s += accept[i] + ";";
                }
                ++i;
            }
            if(accept_s.length() == 0) {
                accept_s = "*/*";
            }
            openFileChooser(new ValueCallback<Uri>() {

                @Override
                public void onReceiveValue(Uri uri) {
                    Uri[] uris = null;
                    if (uri != null) {
                        uris = new Uri[] { uri };
                    }
                    finalFilePathCallback.onReceiveValue(uris);
                }
            }, accept_s, "filesystem");
            return true;
        }

        /**
         * A page calling window.close() finishes this activity.
         */
        @Override
        public void onCloseWindow(WebView window) {
            finish();
        }
    }

    /**
     * Comma-separated product IDs. A restore URL with a non-empty last path segment replaces the
     * whole value.
     */
    private static String mSkuList = "com.galtetia.premium.vip.1mth_sub_v1,com.galtetia.premium.vip.1mth_sub_v2,com.galtetia.premium.vip.3mth_sub_v1,com.galtetia.premium.vip.3mth_sub_v2,com.galtetia.premium.vip.6mth_sub_v1,com.galtetia.premium.vip.6mth_sub_v2,com.galtetia.premium.vip.12mth_sub_v1,com.galtetia.premium.vip.12mth_sub_v2,com.galtetia.premium.vip.1mth_oneoff,com.galtetia.premium.vip.3mth_oneoff,com.galtetia.premium.vip.6mth_oneoff,com.galtetia.premium.vip.12mth_oneoff";

    @Override
    public void didETIabHelperDoRestore()
    {
    }

    /**
     * Posted to the main looper 500 ms later, so views are touched on the UI thread whichever
     * thread reports the result. Statuses not listed keep the message passed in. Statuses 0 and 5
     * lead to DemoActivity when confirmed. Some failures add a second button for retry, contacting
     * support or opening settings.
     */
    @Override
    public void didETIabHelperResult(final int status, final String message, final String payresulturl, final String amount, final boolean verifyReturnIsFail)
    {
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The layer is shown while the dialog is up. It is hidden by the confirm
                        // button, unless that button leads to DemoActivity.
                        _viewProgress.setVisibility(View.VISIBLE);
                        String showText = message;
                        String buttonTextConfirm = getResources().getString(R.string.Confirm);
                        String checkButtonText = null;
                        boolean redirectToLocalFlowPage = false;
                        switch (status) {
                            case 0:
                                AppPixel.LogGooglePlayPurchase(MainActivity.this);

                                showText = getResources().getString(R.string.status_PurchaseSuccess);
                                if (payresulturl != null && !payresulturl.trim().isEmpty()) {
                                    // The search ignores case, but the substring is taken from the
                                    // original URL. For ".../Done?InternalRefNum=AB12", the index
                                    // plus 15 (the length of "internalrefnum=") gives "AB12".
                                    int index = payresulturl.toLowerCase().indexOf("internalrefnum=");
                                    if (index > -1) {
                                        showText += "\n\n" + getResources().getString(R.string.internal_ref_num) + payresulturl.substring(index + 15);
                                    }
                                }
                                //Start Demo
                                redirectToLocalFlowPage = true;
                                break;
                            case 1:
                                showText = getResources().getString(R.string.status_HelperIsNull);
                                buttonTextConfirm = getResources().getString(R.string.Close);
                                checkButtonText = getResources().getString(R.string.Retry);
                                break;
                            case 2:
                                showText = getResources().getString(R.string.status_PurchaseFailure);
                                buttonTextConfirm = getResources().getString(R.string.Close);
                                checkButtonText = getResources().getString(R.string.status_PurchaseFailure_Contact);
                                break;
                            case 3:
                            case 6:
                                showText = getResources().getString(R.string.status_LoadInventoryFailure);
                                buttonTextConfirm = getResources().getString(R.string.Close);
                                checkButtonText = getResources().getString(R.string.Retry);
                                break;
                            case 4:
                                showText = getResources().getString(R.string.status_PurchaseIsPurchased);
                                break;
                            case 5:
                                showText = getResources().getString(R.string.status_RestoreSuccess);
                                if (payresulturl != null && !payresulturl.trim().isEmpty()) {
                                    int index = payresulturl.toLowerCase().indexOf("internalrefnum=");
                                    if (index > -1) {
                                        showText += "\n\n" + getResources().getString(R.string.internal_ref_num) + payresulturl.substring(index + 15);
                                    }
                                }

                                //Start Demo
                                redirectToLocalFlowPage = true;
                                break;
                            case 7:
                                showText = getResources().getString(R.string.status_RestoreNoPurchasedItem);
                                break;
                            case 8:
                                showText = getResources().getString(R.string.status_RestorePurchaseUsed);
                                break;
                            case 9:
                                showText = getResources().getString(R.string.status_HelperPurchasing);
                                break;
                            case 10:
                                showText = getResources().getString(R.string.status_HelperRestoring);
                                break;
                            case 11:
                                showText = getResources().getString(R.string.status_HelperVerifing);
                                break;
                            case 14:
                            case 15:
                                showText = getResources().getString(R.string.status_HelperCheckoutFailure);
                                buttonTextConfirm = getResources().getString(R.string.Close);
                                checkButtonText = getResources().getString(R.string.Retry);
                                break;
                            case 19:
                                showText = getResources().getString(R.string.status_GoogleNeedLogin);
                                break;
                            case 20:
                                showText = "" + status;
                                break;
                            case 22:
                                showText = getResources().getString(R.string.NoNetwork_Error) + "\n(Error: 1013)";
                                buttonTextConfirm = getResources().getString(R.string.Close);
                                break;
                            case 23:

                                if (!TextUtils.isEmpty(message) && verifyReturnIsFail) {
                                    showText = message;
                                } else {
                                    showText = getResources().getString(R.string.status_VerifyFailure) + "\n(Error: 1014)";
                                    checkButtonText = getResources().getString(R.string.status_PurchaseFailure_Contact);
                                }
                                buttonTextConfirm = getResources().getString(R.string.Close);


                                break;
                            case 99:
                                showText = getResources().getString(R.string.status_PurchaseDisconnected) + "\n(Error: 1018)";
                                break;
                            case 100:
                                showText = getResources().getString(R.string.status_SkuNotFound) + "\n(Error: 1016)";
                                break;
                            case 102:
                            case 105:
                                showText = getResources().getString(R.string.status_UserCancelled);
                                break;
                            case 104:
                                showText = getResources().getString(R.string.status_GoogleReturnNullData);
                                buttonTextConfirm = getResources().getString(R.string.Close);
                                checkButtonText = getResources().getString(R.string.goto_setting);
                                break;
                            case 109:
                                showText = getResources().getString(R.string.status_PurchaseIsNull) + "\n(Error: 1017)";
                                break;
                            case 110:
                                showText = getResources().getString(R.string.status_GoogleNeedLogin) + "\n(Error: 1015)";
                                break;
                            case 111:
                                showText = getResources().getString(R.string.status_BillingNotSupport) + "\n(Error: 1019)";
                                break;
                        }


                        // Uses the AppCompat dialog with a light theme from the Facebook library's
                        // resources.
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this, com.facebook.R.style.Theme_AppCompat_Light_Dialog);
                        builder.setTitle(getResources().getString(R.string.purchase_information));
                        builder.setMessage(showText);

                        // Copies kept in final variables so the button listeners can read them
                        // after run() returns.
                        final String finalCheckButtonText = checkButtonText;
                        final int finalStatus = status;
                        final String finalMessage = message;
                        final boolean finalRedirectToLocalFlowPage = redirectToLocalFlowPage;

                        builder.setPositiveButton(buttonTextConfirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (finalRedirectToLocalFlowPage) {
                                    //Start Demo
                                    Intent intent = new Intent(MainActivity.this, DemoActivity.class);
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing DemoActivity
                                    // and removes the activities above it.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("finishedPayment", "true");
                                    startActivity(intent);
                                } else {
                                    _viewProgress.setVisibility(View.GONE);
                                }
                            }
                        });

                        if (finalCheckButtonText != null) {
                            builder.setNeutralButton(finalCheckButtonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry statuses repeat the last action recorded in
                                    // mHelperPurchase and mHelperRestore. When neither flag is
                                    // set, the tap only closes the dialog.
                                    switch (finalStatus) {
                                        case 1:
                                        case 3:
                                        case 6:
                                        case 14:
                                            if (mHelperPurchase) {
                                                _viewProgress.setVisibility(View.VISIBLE);
                                                etIabHelperV2.doPurchase(mHelperSKU);
                                            } else if (mHelperRestore) {
                                                _viewProgress.setVisibility(View.VISIBLE);
                                                etIabHelperV2.doRestore();
                                            }
                                            break;
                                        // Builds a support email with the helper's message marked
                                        // as reference data and sends it through a SENDTO mailto
                                        // intent.
                                        case 2:
                                        case 15:
                                            String msg = "***" + getResources().getString(R.string.wrong_information) + "***\n";
                                            String receiver_msg = msg + "Reference Message:" + finalMessage + "\n" + "***" + getResources().getString(R.string.dun_del_above_information) + "***";

                                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                            emailIntent.setData(Uri.parse("mailto:support@app.example")); // only email apps should handle this
                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.buy_vip_fail) + " (Reference Key: )");
                                            emailIntent.putExtra(Intent.EXTRA_TEXT, receiver_msg);
                                            startActivity(emailIntent);
                                            break;
                                        case 104:
                                            _viewProgress.setVisibility(View.GONE);

                                            // Status 104 hides the layer and opens a system
                                            // settings page through FloatWindowManager.
                                            FloatWindowManager.getInstance().gotToSetting(MainActivity.this);
                                            break;
                                    }

                                }
                            });
                        }
                        builder.setCancelable(false).create().show();
                    }
                }, 500);

    }

    /**
     * Same handling as didTokenError: show a toast and log off through the page.
     */
    @Override
    public void didETIabHelperTokenError(boolean tokenError) {
        Toast.makeText(this, getResources().getString(R.string.MainActivity_ConnectionTokenError), Toast.LENGTH_LONG).show();
        aLoadURL(AppGlobal.Server_App + "/Account/LogOff");
    }

    @Override
    public void didRequestUpdateDeviceToken(WebViewRequest request, int statusType) {
    }

    /**
     * On phones only, tells the page whether the push was a chat notification. A bundle with the
     * "isChatNotification" key calls RefreshStatusBar(true). runOnUiThread keeps the WebView on
     * the UI thread whichever thread delivers the push.
     */
    @Override
    public void didPlayServiceReceiverReceiveMessage(Bundle bundle) {
        Set<String> keys = bundle.keySet();
        if (MyApplication.getApplication(MainActivity.this).isTablet() == false) {
            final String js = "javascript:RefreshStatusBar(" + keys.contains("isChatNotification") + ")";
            runOnUiThread(new Runnable() {
                public void run() {
                    _webView.loadUrl(js);
                }
            });
        }
        runOnUiThread(new Runnable() {
            public void run() {
                showNotificationSettingPopUp();
            }
        });
    }

    /**
     * Reads the two prompt flags from preferences and logs them with page progress and pause
     * state. The combined condition requires the prompt not yet shown, the flag for showing it
     * next time set, a fully loaded first page and a resumed instance.
     */
    private void showNotificationSettingPopUp(){

        String KEY_RecieverIsShown = "ReceiveNotificationPromptViewShown";
        String KEY_isApiReturnTrue = "ReceiveNotificationPromptViewShowOnNext";

        SharedPreferences sharedPreferences = getSharedPreferences("2Date", Context.MODE_PRIVATE);
        Boolean recieverPromptShown = sharedPreferences.getBoolean(KEY_RecieverIsShown, false);
        Boolean showOnNext = sharedPreferences.getBoolean(KEY_isApiReturnTrue, false);
        String showTextLog = !recieverPromptShown + ":" + showOnNext + ":" + _webView.getProgress() + ":" + !_ActivityPaused;
        Log.v("2Date:Test:", showTextLog);

        if(!recieverPromptShown && showOnNext && _webView.getProgress() >= 100 && !_ActivityPaused && _webViewFirstLoaded) {
        }
    }

    /**
     * Lowers the splash alpha by 0.05 and reposts itself 1 ms later while alpha is above 0. From 1
     * this takes about 20 steps.
     */
    private final Runnable hiddenSplash = new Runnable() {
        @Override
        public void run() {
            if (_viewSplashScreen.getAlpha() > 0.0F) {
                setSplashScreenAlpha(_viewSplashScreen.getAlpha() - 0.05f);
                _handlerSplashScreen.postDelayed(this, 1);
            }
        }
    };

    /**
     * Back is handled here and never passed to super. Every key code and event is first logged to
     * FirebaseCrash.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            FirebaseCrash.log("KeyDownCrashReprot:LogKeyCodet:" + keyCode);
            FirebaseCrash.log("KeyDownCrashReprot:LogKeyCodet:" + event);

        }
        catch (Exception ex)
        {
            FirebaseCrash.log("KeyDownCrashReprot:LogError:" + ex);
        }


        if (keyCode == KeyEvent.KEYCODE_BACK) {


            // Hides the keyboard before navigating, so it does not stay open over the previous
            // page.
            hideSoftInput(this);

            // Looks the WebView up by id again. This local variable shadows the field and refers
            // to the same view.
            WebView _webView = (WebView) findViewById(R.id.mainWebView);
            if (_webView.canGoBack()) {
                WebBackForwardList currentList = _webView.copyBackForwardList();
                // Going back into the login or register page is blocked once a token is selected,
                // and the exit sequence starts instead. Without a token the user goes back
                // normally.
                if (currentList.getCurrentIndex() > 0) {
                    String prevURL = currentList.getItemAtIndex(currentList.getCurrentIndex() - 1).getUrl();

                    String loginUrl = "Account/Login";
                    String registerUrl = "Account/Register";

                    if (prevURL.contains(loginUrl) || prevURL.contains(registerUrl)) {
                        if (TokenHelper.Selected_TokenInfo == null) {
                            _webView.goBack();
                        } else {
                            _doExitFlow = true;
                        }
                    } else {
                        _webView.goBack();
                    }
                } else {
                    _webView.goBack();
                }
            } else {
                // With no history, Back from the login or register page closes this instance at
                // once, skipping the two-press sequence.
                if (_webView.getUrl() != null && (_webView.getUrl().contains("Account/Login") || _webView.getUrl().contains("Account/Register"))) {
                    finish();
                } else if (getIntent().hasExtra(CREATE_NEW_WEB_VIEW)) {//新開的VIEW，要直接回到原始VIEW
                    finish();
                } else {
                    _doExitFlow = true; //沒網頁可以回，就要關閉APP
                }
            }

            // Two-press exit. Starting from the home page with no history, the first press sets
            // _doExitFlow and shows the toast while arming _canExitApp. The second press sends the
            // user to the home screen, which is the launcher.
            if (_canExitApp) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                } catch (Exception ex) {
                    // If the home intent cannot be started, the process is ended instead.
                    System.exit(0);
                }
            } else if (_doExitFlow) {
                _canExitApp = true;
                Toast.makeText(this, getResources().getString(R.string.LandingActivity_CloseApp), Toast.LENGTH_SHORT)
                        .show();
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * statusType 2 asks for an email and resends the Facebook login with it. Type 3 asks for a
     * password and logs in with it. The buttons are labelled "OK" and "Cancel". Cancel ends the
     * Facebook session and hides the layer.
     */
    public void showInputAlertView(String title, String message, String placeholder, String cancelButton, String confirmButton, int statusType) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        final EditText input = new EditText(this);
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.LTGRAY);
        final int type = statusType;
        if(statusType == 2)
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        else
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        input.setHint(placeholder);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(type == 2)
                    _webViewRequest.requestFacebookLogin(getApplicationContext(), _fbAccessToken, input.getText().toString());
                else if(type == 3)
                    _webViewRequest.requestFacebookLoginWithPassword(getApplicationContext(), _fbAccessToken, input.getText().toString());
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                FacebookSDKHelper.logoutApp(MainActivity.this);
                _viewProgress.setVisibility(View.GONE);
            }
        });

        alert.show();
    }


    /**
     * The first label goes on the positive button, which opens password entry (type 3). The second
     * goes on the neutral button, which asks for a different email (type 2). The dialog cannot be
     * cancelled.
     */
    public void showEmailExistView(String title, String message, String cancelButton, String confirmButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setPositiveButton(cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String title = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Title);
                        String message = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Message);
                        String placeholder = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Text);
                        String cancelButton = getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
                        String confirmButton = getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
                        int type = 3;
                        showInputAlertView(title, message, placeholder, cancelButton, confirmButton, type);
                    }
                }).setNeutralButton(confirmButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String title = getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title);
                        String message = getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message);
                        String placeholder = getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_PlaceHolder);
                        String cancelButton = getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
                        String confirmButton = getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
                        int type = 2;
                        showInputAlertView(title, message, placeholder, cancelButton, confirmButton, type);
                    }
                }).setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The confirm label opens password entry again (type 3). The cancel label only hides the layer
     * and leaves the Facebook session in place.
     */
    public void showPasswordInvalidView(String title, String message, String cancelButton, String confirmButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String title = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Title);
                        String message = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Message);
                        String placeholder = getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_InputField_Text);
                        String cancelButton = getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
                        String confirmButton = getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
                        int type = 3;
                        showInputAlertView(title, message, placeholder, cancelButton, confirmButton, type);
                    }
                }).setNeutralButton(cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _viewProgress.setVisibility(View.GONE);
                    }
                }).setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Stores the WebView's back/forward state in the bundle so onRestoreInstanceState can restore
     * the history.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _webView.restoreState(savedInstanceState);
    }

    public String validationURL(String url) {

        /**
         * 解決快取問題 AppTime
         */
        if (!url.contains("AppTime=")) {
            if (url.contains("?")) {
                url += "&AppTime=" + new Date().getTime();
            } else {
                url += "?AppTime=" + new Date().getTime();
            }
        }

        /**
         * 解決APP版本號 AppVersion
         */
        if (!url.contains("AppVersion=")) {
            if (url.contains("?")) {
                url += "&AppVersion=" + DeviceInfo.getVersionName(this);
            } else {
                url += "?AppVersion=" + DeviceInfo.getVersionName(this);
            }
        }

        /**
         * 解決Android OS
         */
        if (!url.contains("AppOS=")) {
            if (url.contains("?")) {
                url += "&AppOS=GooglePlay";
            } else {
                url += "?AppOS=GooglePlay";
            }
        }

        return url;
    }

    /**
     * Single entry point for code-driven loads. It adds the app parameters and sends the headers
     * from ConnectionBase.mapForWebView with the request.
     */
    public void aLoadURL(String url) {
        String newURL = validationURL(url);
        Log.e("newURL", "newURL:" + newURL);
        Log.e("newURL", "_webView:" + _webView);
        _webView.loadUrl(newURL, ConnectionBase.mapForWebView());
    }

    /**
     * Returns without doing anything when there is no window or window token, so calling it from a
     * detached activity has no effect.
     */
    public static void hideSoftInput(Activity activity) {
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null || activity.getWindow().getDecorView().getWindowToken() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Wraps the base context through LocalizationHelper before onCreate runs, so resources load in
     * the app's chosen locale.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocalizationHelper.getDefaultContextWrapper(context));
    }
}
