/*
 * Hosts the app's web pages in one WebView and turns certain links into native actions: photo
 * upload, store purchase and restore, social login, mail and store intents. Every load goes
 * through aLoadURL, which adds AppTime, AppVersion and AppOS query parameters, and the
 * WebViewClient sends same-host links that lack them back through it. Results come back through
 * the WebViewRequest and ETIabHelperV2 delegate callbacks and through onActivityResult. Static
 * flags (isFacebookConnecing, isFileSelecting, openedActivity, isAlertShown) are shared by every
 * instance of this activity, because it can launch copies of itself. These flags decide when
 * onStart asks for the app status and when onResume hides the progress overlay.
 */
package com.galtetia.premium;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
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
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.content.webView.request.WebViewRequest;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.ImagePicker.ImagePicker;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.premium.framework.facebook.FacebookSDKHelper;
import com.galtetia.premium.framework.gcm.PlayServiceHelper;
import com.galtetia.premium.framework.gcm.shortcutbadger.ShortcutBadger;
import com.galtetia.premium.framework.google.ETIabHelperV2;
import com.galtetia.premium.framework.permission.FloatWindowManager;
import com.galtetia.premium.framework.webview.ETWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the delegate for both WebViewRequest (upload, token, app status and social login
 * results) and ETIabHelperV2 (purchase and restore results), so the results of those background
 * requests arrive through the did* methods below.
 */
public class MainActivity extends AppCompatActivity implements WebViewRequest.WebViewRequestDelegate,ETIabHelperV2.ETIabHelperDelegate {
    private String uploadImageUrl;
    private String uploadType;
    /**
     * Intent extra key that carries a URL for a new MainActivity instance; onCreate loads that URL
     * straight away with the splash hidden.
     */
    private static final String CREATE_NEW_WEB_VIEW = "CREATE_NEW_WEB_VIEW";
    /**
     * Replaced by a fresh UploadHandler on every file chooser request; onActivityResult forwards
     * request code 4 to it.
     */
    UploadHandler mUploadHandler;
    /**
     * Static so that only one app-status dialog is open at a time across instances; either dialog
     * button sets it back to false.
     */
    private static boolean isAlertShown = false;
    /**
     * Until this moment, status 3 (skippable update) dialogs are suppressed; the skip button sets
     * it to now plus Force_Update_Igrone_Second.
     */
    private static Calendar forceUpdateIgroneTime = null;
    /**
     * Length of the skip window in seconds: 86400 s is 24 hours, so skipping at 10:00 suppresses
     * the dialog until 10:00 the next day.
     */
    private static final int Force_Update_Igrone_Second = 86400;
    /**
     * Set when a facebook.com link starts the login flow; while it is true, onStart skips the
     * app-status request and onResume keeps the overlay visible, because the login screen sends
     * this activity through stop and resume. onResume clears it.
     */
    private static boolean isFacebookConnecing = false;
    /**
     * Same role as isFacebookConnecing, but for returning from a file picker, camera or gallery;
     * set by the chooser and the result handlers and cleared in onResume.
     */
    private static boolean isFileSelecting = false;
    private static ArrayList<Message> WebViewMessage = new ArrayList<Message>();

    /**
     * Returned by FacebookSDKHelper.loginApp; onActivityResult passes every result to it so the
     * SDK can complete the login and call facebookCallBack.
     */
    private CallbackManager mCallbackManager;
    /**
     * Gives UploadHandler the hosting activity; FILE_SELECTED (4) is the request code that
     * onActivityResult checks to route results back to mUploadHandler.
     */
    class Controller {
        final static int FILE_SELECTED = 4;
        Activity getActivity() {
            return MainActivity.this;
        }
    }

    /**
     * Handles file chooser requests from the WebView and returns the picked file.
     */
    class UploadHandler {
        /**
         * Absolute path of the photo file that the camera intent was told to write; set each time
         * createCameraIntent runs, and the default chooser runs it as well.
         */
        private String mCameraFilePath;
        /**
         * True after the first startActivityForResult failed and the fallback chooser was
         * launched; a cancel from that fallback is then dropped without calling mUploadMessage.
         */
        private boolean mCaughtActivityNotFoundException;
        private boolean mHandled;
        /**
         * The WebView's callback for this request; openFileChooser accepts it only while it is
         * still null, so a single handler delivers at most one value.
         */
        private ValueCallback<Uri> mUploadMessage;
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
         * Delivers the result to the WebView. It takes the picked Uri from the intent when the
         * result is OK. When there is no intent, it uses the camera file if one exists, and
         * otherwise it delivers null, which the WebView treats as cancelled.
         */
        void onResult(int resultCode, Intent intent) {
            if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
                mCaughtActivityNotFoundException = false;
                return;
            }
            // A non-OK result, or a missing intent, gives null here; for example, a cancel gives
            // null, and the camera flow with EXTRA_OUTPUT returns OK with a null intent.
            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();

            // Camera returns no data; use the file it was told to write to
            if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
                File cameraFile = new File(mCameraFilePath);
                if (cameraFile.exists()) {
                    result = Uri.fromFile(cameraFile);
                    // Asks the media scanner to index the new photo so it shows up in the gallery.
                    mController.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                }
            }
            mUploadMessage.onReceiveValue(result);
            mHandled = true;
            mCaughtActivityNotFoundException = false;
        }

        void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            String mediaSource = "filesystem";
            if (mUploadMessage != null) {
                return;
            }
            mUploadMessage = uploadMsg;

            String[] params = acceptType.split(";");
            String mimeType = params[0];
            // A non-empty capture argument replaces the default source; the parameters inside
            // acceptType are read only when capture is exactly "filesystem".
            if (capture.length() > 0) {
                mediaSource = capture;
            }
            if (capture.equals("filesystem")) {
                for (String p : params) {
                    String[] keyValue = p.split("=");
                    if (keyValue.length == 2 && "capture".equals(keyValue[0])) {
                        mediaSource = keyValue[1];
                    }
                }
            }
            // Cleared so that a path left from an earlier request is not reused when the chosen
            // intent does not capture a photo.
            mCameraFilePath = null;

            if (mimeType.equals("image/*")) {
                if (mediaSource.equals("camera")) {
                    startActivity(createCameraIntent());
                    return;
                }
                // The chooser lists the camera as an extra option and uses the openable image
                // picker as its main intent.
                Intent chooser = createChooserIntent(createCameraIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
                startActivity(chooser);
                return;
            }
            if (mimeType.equals("video/*")) {
                if (mediaSource.equals("camcorder")) {
                    startActivity(createCamcorderIntent());
                    return;
                }
                Intent chooser = createChooserIntent(createCamcorderIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
                startActivity(chooser);
                return;
            }
            if (mimeType.equals("audio/*")) {
                if (mediaSource.equals("microphone")) {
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
         * Launches with FILE_SELECTED. If no app handles the intent, it retries once with the
         * generic chooser, and if that also fails it shows a toast.
         */
        private void startActivity(Intent intent) {
            try {
                mController.getActivity().startActivityForResult(intent, Controller.FILE_SELECTED);
            } catch (ActivityNotFoundException e) {
                try {
                    // Set before the fallback launch so that onResult can tell a cancel from the
                    // fallback apart.
                    mCaughtActivityNotFoundException = true;
                    mController.getActivity().startActivityForResult(createDefaultOpenableIntent(), Controller.FILE_SELECTED);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(mController.getActivity(), R.string.uploads_disabled, Toast.LENGTH_LONG).show();
                }
            }
        }

        private Intent createDefaultOpenableIntent() {
            Intent openable = new Intent(Intent.ACTION_GET_CONTENT);
            openable.addCategory(Intent.CATEGORY_OPENABLE);
            openable.setType("*/*");

            Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(),
                    createSoundRecorderIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, openable);
            return chooser;
        }

        /**
         * The varargs array becomes EXTRA_INITIAL_INTENTS, which are shown next to the main
         * EXTRA_INTENT that callers add afterwards.
         */
        private Intent createChooserIntent(Intent... intents) {
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
            chooser.putExtra(Intent.EXTRA_TITLE,
                    mController.getActivity().getResources().getString(R.string.choose_upload));
            return chooser;
        }

        private Intent createOpenableIntent(String type) {
            Intent openable = new Intent(Intent.ACTION_GET_CONTENT);
            openable.addCategory(Intent.CATEGORY_OPENABLE);
            openable.setType(type);
            return openable;
        }

        /**
         * Side effect: creates DCIM/browser-photos if needed and stores a new file path named
         * after the current time in milliseconds in mCameraFilePath, which onResult reads back
         * later.
         */
        private Intent createCameraIntent() {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
            cameraDataDir.mkdirs();
            mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
            return cameraIntent;
        }

        private Intent createCamcorderIntent() {
            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        private Intent createSoundRecorderIntent() {
            return new Intent("android.provider.MediaStore.RECORD_SOUND");
        }
    }

    /**
     * Shows JavaScript alert and confirm calls as native dialogs, sends page file inputs to
     * UploadHandler, and closes the activity when the page closes its window.
     */
    class MyWebChromeClient extends WebChromeClient {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        private String getTitleFromUrl(String urlStr)
        {
            try {
                URL url = new URL(urlStr);
                String hostStr = url.getHost();
                String result = urlStr;
                if (hostStr != null && !hostStr.isEmpty())
                    result = url.getProtocol() + "://"+hostStr;
                else if (urlStr.startsWith("file:"))
                {
                    String filePath = url.getFile();
                    if (filePath!=null && !filePath.isEmpty())
                        result = filePath;
                }
                return result;
            }
            catch (Exception ex)
            {
                return urlStr;
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
            // The dialog cannot be cancelled, so result.confirm() always runs once; returning true
            // tells the WebView that the app handles the dialog.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getTitleFromUrl(url))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        };


        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            // OK confirms and Cancel cancels the JsResult; with no cancel-by-back, the page's
            // confirm() always gets exactly one answer.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getTitleFromUrl(url))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    result.cancel();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        };

        /**
         * Older openFileChooser entry points; an empty acceptType leaves the MIME type as "", so
         * the generic chooser is used.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

            openFileChooser(uploadMsg, acceptType, "filesystem");
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.e("openFileChooser", this+":");
            Log.e("openFileChooser", uploadMsg+":"+acceptType+":"+capture);
            // Each request gets a new handler, so the single-use guard in UploadHandler applies
            // per request; isFileSelecting keeps onStart and onResume from treating the return as
            // a fresh start.
            mUploadHandler = new UploadHandler(new Controller());
            mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
            isFileSelecting = true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, android.webkit.ValueCallback<Uri[]> filePathCallback, android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
            Log.e("openFileChooser", webView+":"+filePathCallback+":"+fileChooserParams);
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            String orgAcceptType = "";
            for (int i=0; i<acceptTypes.length; i++)
            {
                String s = acceptTypes[i];
                if (s!=null && s.length()!=0)
                    orgAcceptType += s+ ";";
            }
            if (orgAcceptType.length()==0)
                orgAcceptType = "*/*";
            final android.webkit.ValueCallback<Uri[]> finalFilePathCallback = filePathCallback;
            // Adapts the single-Uri callback to the array callback; a null Uri is passed on as
            // null so that the WebView sees a cancel.
            MyWebChromeClient.this.openFileChooser(new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri uri) {
                    Uri[] results = uri!=null?new Uri[]{uri}:null;
                    finalFilePathCallback.onReceiveValue(results);
                }
            }, orgAcceptType, "filesystem");
            // Returning true means this client now owns filePathCallback and must call it, which
            // onResult does.
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            MainActivity.this.finish();
        }
    }
    /**
     * Request codes for selectImage's camera and gallery results; they differ from
     * Controller.FILE_SELECTED (4), which the WebView chooser uses.
     */
    int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    @Override
    public void didUploadPhoto(WebViewRequest p, int type, String error) {
        if (type == 0) {
            _viewProgress.setVisibility(View.GONE);
            Toast.makeText(MainActivity.this, "未能上載檔案,請重新嘗試.", Toast.LENGTH_LONG).show();

        } else {
            // The like-and-chat upload opens the member listing and shows a confirmation dialog
            // over it.
            if (uploadType == "likeandchat_photo") {

                aLoadURL(AppGlobal.Server_App+"/Member/Listing");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).
                        setTitle("您的緣份之旅已成功開始").
                        setMessage("現在先嘗試主動尋找心儀對象吧").
                        setCancelable(false);

                builder.setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (uploadType == "register_photo") {
                // Registration uploads continue to the profile edit page with Reg=true.
                aLoadURL(AppGlobal.Server_App + "/Manage/Edit?Reg=true");
            } else {
                aLoadURL(AppGlobal.Server_App+"/Photo");
            }
        }
        // bm is only set when a large camera photo was decoded; recycling it here frees its pixels
        // once the upload request has finished.
        if (bm!=null && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
    }

    @Override
    public void didTokenError(boolean result) {
        Toast.makeText(MainActivity.this, "與伺服器同步失敗, 請先重新登入.", Toast.LENGTH_LONG).show();
        aLoadURL(AppGlobal.Server_App+"/Account/LogOff");
    }

    @Override
    public void didRequestAppStatus(WebViewRequest p, int status, String error) {
        if (status != 0 && !isAlertShown) {
            boolean isReturn = false;
            if (status == 3)
            {
                if (isAlertShown) isReturn = true;
                else if (forceUpdateIgroneTime !=null)
                {
                    Calendar nowDate = Calendar.getInstance();
                    // Example: a skip at 10:00 stores 10:00 the next day, so any status 3 received
                    // before then returns early.
                    Calendar compareDate = forceUpdateIgroneTime;
                    if (compareDate.getTimeInMillis() > nowDate.getTimeInMillis())
                        isReturn = true;
                }
            }
            else canChangeSplashScreen = false;
            if (isReturn) return;
            // Statuses 2 and 3 get an upgrade label; the others get a plain confirm label.
            String btnTitle = (status==2||status==3)?"立即升級":"確定";
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("2Date")
                    .setMessage(error)
                    .setCancelable(false);

            builder.setPositiveButton(btnTitle,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            isAlertShown = false;
                            if (status==2||status==3)
                            {
                                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                myIntent.setData(Uri.parse("market://details?id="+getPackageName()));
                                startActivity(myIntent);
                            }
                            // Every status except 3 ends the process after the button is tapped,
                            // with or without the store.
                            if (status != 3) {
                                System.exit(1);
                            }
                        }
                    });
            // Only status 3 gets the neutral skip button, which starts the 24-hour skip window.
            if (status == 3)
            {
                builder.setNeutralButton("略過",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isAlertShown = false;
                                if (status==2||status==3)
                                {
                                    forceUpdateIgroneTime = Calendar.getInstance();
                                    forceUpdateIgroneTime.add(Calendar.SECOND, Force_Update_Igrone_Second);
                                }
                            }
                        });
            }
            builder.setIcon(R.mipmap.ic_launcher);
            builder.create().show();
            // Set after show(), so later status callbacks are ignored while this dialog is open.
            isAlertShown = true;
        }
    }


    /**
     * Full-screen dim view shown while a page, upload, login or purchase is in progress; its empty
     * click listener in onCreate swallows taps.
     */
    private RelativeLayout _viewProgress;
    private RelativeLayout _viewSplashScreen;
    private ImageView _ivLogo;
    private ImageView _ivBG;
    private ETWebView _webView;
    /**
     * Runs hiddenSplash, the splash fade, on the main thread.
     */
    private Handler _handlerSplashScreen = new Handler();
    /**
     * Starts true and becomes false in the first onResume; onPause does not set it back, so only
     * the first onCreate in a process shows the splash for url-extra launches.
     */
    private static boolean _isPaused = true;
    /**
     * Runs hiddenLoadingRunable; kept so that a pending hide can be removed.
     */
    private final Handler _handlerViewLoading = new Handler();
    WebViewRequest _webViewRequest;
    /**
     * Kept from the social login success so that the email or password prompts can send it again
     * with the extra field.
     */
    private String _fbAccessToken;
    /**
     * Number of started MainActivity instances. It is incremented in onStart and decremented in
     * onStop, so a value of 0 in onStart means the app is coming to the foreground.
     */
    private static int openedActivity = 0;
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears the launcher badge; any exception from the badge helper is ignored so that
        // startup continues.
        super.onCreate(savedInstanceState);
        try {ShortcutBadger.setBadge(this, 0);} catch (Exception ex) {}
        setContentView(R.layout.activity_main);
        _webView = findViewById(R.id.mainWebView);
        _viewProgress = findViewById(R.id.layoutDimView);
        _viewSplashScreen = findViewById(R.id.layoutSplashView);
        _ivLogo = findViewById(R.id.imageView);
        _ivBG = findViewById(R.id.ivBG);
        // An empty listener still makes the overlay consume taps, so the WebView underneath cannot
        // be used while it shows.
        _viewProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The logo is half the shorter screen side; for example, 1080x1920 gives a width of 540
        // px.
        int maxSize = size.x<size.y?size.x:size.y;
        _ivLogo.getLayoutParams().width = maxSize/2;
        // Keep the logo's aspect ratio
        _ivLogo.getLayoutParams().height = (int)(_ivLogo.getLayoutParams().width * 1.0717592592592593);

        _ivBG.getLayoutParams().width = size.x;
        _ivBG.getLayoutParams().height = size.y;

        // Helpers are set up before any page loads: the SDK logs out of any previous session, and
        // the saved token is loaded so that intercepted links can check
        // TokenHelper.Selected_TokenInfo.
        _webViewRequest = new WebViewRequest(this);
        FacebookSDKHelper.sdkInitialize(this);
        FacebookSDKHelper.logoutApp(this);
        PlayServiceHelper.initHelper(this);
        initIAB();
        TokenHelper.sharedHelper().init(getApplicationContext(), AppGlobal.Server_Api+"/api/Login");
        TokenHelper.LoadSelectedToken(this);
        String startUrl = null;

        Intent startIntent = getIntent();
        if (startIntent.hasExtra("url")) {
            // A url extra that contains "http" is used as is; otherwise it is treated as a path
            // under Server_App. For example, "Chat" becomes Server_App + "/Chat".
            startUrl = (startIntent.getStringExtra("url").contains("http") ? "" : AppGlobal.Server_App + "/") + startIntent.getStringExtra("url");

        }
        else if (startIntent.hasExtra("isChatNotification")){
            startUrl = AppGlobal.Server_App + "/Chat?showType=3";
        }

        if (startUrl != null) {
            initWebView(_webView);
            // The splash is shown only before the process has ever resumed and when the launch is
            // not flagged fromAppLanding; otherwise the page is shown at once.
            if (_isPaused && (
                    !startIntent.hasExtra("fromAppLanding") ||
                    !startIntent.getBooleanExtra("fromAppLanding", false)
            ))
            {
                setSplashScreenAlpha(1f);
                createCountDownSplashTimer();
            }
            else setSplashScreenAlpha(0);
            aLoadURL(startUrl);
        }
        else {
            initWebView(_webView);
            // Instances started from the userProfileEncrypt link carry their URL in this extra and
            // open without the splash.
            if (startIntent.hasExtra(CREATE_NEW_WEB_VIEW)) {
                setSplashScreenAlpha(0);
                aLoadURL(startIntent.getStringExtra(CREATE_NEW_WEB_VIEW));
            } else {
                setSplashScreenAlpha(1f);
                createCountDownSplashTimer();
                aLoadURL(AppGlobal.Server_App);
            }
        }
    }

    /**
     * Does nothing once didRequestAppStatus has frozen the splash.
     */
    public void setSplashScreenAlpha(float alpha) {
        if (!canChangeSplashScreen) return;
        _viewSplashScreen.setAlpha(alpha);
    }

    /**
     * A 10-second fallback: when it ends, the splash fade starts even if no page ever reaches 100%
     * progress.
     */
    public void createCountDownSplashTimer() {
        new CountDownTimer(1000*10, 1000){
            int tickCount = 0;
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                _handlerSplashScreen.postDelayed(hiddenSplash,0);
            }
        }.start();
    }

    @Override
    public void onStart() {
        // The app-status check runs only when the app comes to the foreground and not when it
        // returns from the login or file picker flows.
        super.onStart();
        if (openedActivity == 0 && !isFacebookConnecing && !isFileSelecting)_webViewRequest.requestAppStatus(DeviceInfo.getVersionName(this), getPackageName());
        openedActivity+=1;
    }
    @Override
    public void onStop() {
        super.onStop();
        openedActivity-=1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isPaused = false;
        FacebookSDKHelper.activateApp(this);

        // onActivityResult runs before this, so the flags set there keep the overlay visible
        // during an upload that has just started; both flags are then cleared so that later
        // resumes hide it normally.
        if (_webView.getProgress() == 100 && !isFacebookConnecing && !isFileSelecting) _viewProgress.setVisibility(View.GONE);
        isFileSelecting = false;
        isFacebookConnecing = false;
        // Fetches the billing helper again on each resume; the delegate and lifecycle observer are
        // attached only in initIAB.
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
    }

    private void initIAB(){
        // Attached as a lifecycle observer so that the helper follows this activity's lifecycle;
        // its results come back through the didETIabHelper* methods.
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
        etIabHelperV2.mDelegate = this;
        getLifecycle().addObserver(etIabHelperV2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FacebookSDKHelper.disactivateApp(this);
    }



    /**
     * A hide is delayed by 500 ms, and a show cancels any pending hide. Example: progress reaches
     * 100 and a redirect reports 30 within 500 ms, so the queued hide is removed and the overlay
     * stays.
     */
    public void hiddenLoadingView(boolean isHidden)
    {
        if (isHidden)
            _handlerViewLoading.postDelayed(hiddenLoadingRunable, 500);
        else
        {
            _handlerViewLoading.removeCallbacks(hiddenLoadingRunable);
            _viewProgress.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Cleared by didRequestAppStatus for blocking statuses; setSplashScreenAlpha checks it.
     */
    public boolean canChangeSplashScreen = true;
    private Runnable hiddenLoadingRunable = new Runnable() {
        @Override
        public void run() {
            _viewProgress.setVisibility(View.GONE);
        }
    };

    private void initWebView(ETWebView webView) {

        // A transparent background color plus a drawable, so the drawable shows until the page
        // paints.
        webView.setBackgroundColor(0x00000000);
        webView.setBackgroundResource(R.drawable.webview_bg);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(false);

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

        // Called through reflection because these setters may not exist on the running API level;
        // methodInvoke ignores the failure when a method is missing.
        methodInvoke(webSettings, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
        methodInvoke(webSettings, "setPluginState", new Class[]{WebSettings.PluginState.class}, new Object[]{WebSettings.PluginState.ON});
        methodInvoke(webSettings, "setPluginsEnabled", new Class[]{boolean.class}, new Object[]{true});
        methodInvoke(webSettings, "setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});
        methodInvoke(webSettings, "setAllowFileAccessFromFileURLs", new Class[]{boolean.class}, new Object[]{false});

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.clearHistory();
        webView.clearFormData();
        // Page progress drives the overlay: below 100 shows it, and 100 or more schedules the
        // delayed hide.
        webView.setWebChromeClient(new MyWebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >=100) {
                    hiddenLoadingView(true);
                } else {
                    hiddenLoadingView(false);
                }
            }
        });

        final Activity activity = this;
        webView.setWebViewClient(new WebViewClient(){
            // loadingFinished and redirect let onPageFinished tell a real page finish apart from a
            // finish caused by a redirect that shouldOverrideUrlLoading saw mid-load.
            Boolean loadingFinished = true;
            Boolean redirect = false;

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error, the page is replaced by an inline offline page with the
                // packaged logo and a link back to Server_App.
                _viewProgress.setVisibility(View.GONE);
                String custom404Page = "<html>" +
                        "<head>" +
                        "<meta http-equiv='Content-Type' content='text/html; charset='utf-8' />" +
                        "<meta http-equiv='X-UA-Compatible' content='IE=edge' />";
                custom404Page += "" +
                        "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>";
                custom404Page += "" +
                        "</head>" +
                        "<body style='background: #4AA0F3;'>" +
                        "<br>" +
                        "<br>";

                //PNG圖檔
                custom404Page += "<p style='align:center;text-align:center;'>" +
                        "<img src='file:///android_res/drawable/logo.png' width=300px />" +
                        "</p>";

                custom404Page += "<p style='color: WHITE;font-size:20px;text-align:center;'>很抱歉, 你暫時未能連線至我們的伺服器. 請檢查你的網絡狀態是否正常</p>";
                custom404Page += "<p style='color: WHITE;font-size:20px;text-align:center;'>" +
                        "<a href='"+AppGlobal.Server_App+"'>你或可按此重試</a>" +
                        "</p>";
                custom404Page += "" +
                        "</body></html>";
                view.loadDataWithBaseURL(null, custom404Page, "text/html", "utf-8", null);
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.e("chkPerfermonance", "start shouldOverrideUrlLoading : "+url);
                // A new URL while a page is still loading means this navigation is a redirect.
                if (!loadingFinished) {
                    redirect = true;
                }

                _canExitApp = false;
                if (url.contains("market://") || url.contains("play.google.com/"))
                {
                    Intent openMarket = new Intent(Intent.ACTION_VIEW);
                    openMarket.setData(Uri.parse(url));
                    startActivity(openMarket);

                    return true;
                } else if (url.contains("mailto")) {
                    Intent sendEmail = new Intent(Intent.ACTION_SENDTO);
                    sendEmail.setData(Uri.parse(url));
                    startActivity(sendEmail);
                    return true;
                } else if (url.contains("facebook.com")) {
                    isFacebookConnecing = true;
                    _viewProgress.setVisibility(View.VISIBLE);
                    FacebookSDKHelper.logoutApp(MainActivity.this);
                    // Requests email, birthday, photos and gender permissions; the returned
                    // CallbackManager receives the result in onActivityResult.
                    mCallbackManager =FacebookSDKHelper.loginApp(activity, Arrays.asList("email","user_birthday","user_photos","user_gender"), facebookCallBack);
                    return true;
                } else if (url.contains("Landing")) {
                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    startActivity(intent);
                    // Starts SplashActivity and also lets this WebView go on loading the Landing
                    // URL.
                    return super.shouldOverrideUrlLoading(view, url);
                }
                else if(url.contains("Member/userProfileEncrypt")){
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // Opens the profile in a new MainActivity with open=true changed to open=false
                    // in its URL.
                    intent.putExtra(CREATE_NEW_WEB_VIEW, url.replace("open=true", "open=false"));
                    startActivity(intent);
                    return true;
                }
                else if (url.contains("photoupload://4.4")||url.contains("likeandchat_photoUpload://4.4")||url.contains("register_photoUpload://4.4")) {
                    if (url.contains("likeandchat_photoUpload://4.4")) {
                        uploadType = "likeandchat_photo";
                    } else if (url.contains("register_photoUpload://4.4")) {
                        uploadType = "register_photo";
                    } else {
                        uploadType = "photo";
                    }

                    // Uploading needs a saved token; without one, the login page is loaded
                    // instead.
                    if (TokenHelper.Selected_TokenInfo != null) {
                        selectImage();
                    } else {
                        Toast.makeText(MainActivity.this, "請先重新登入.", Toast.LENGTH_LONG).show();
                        aLoadURL(AppGlobal.Server_App + "/Account/Login");
                    }
                    // The overlay stays up until the picker is cancelled or didUploadPhoto runs.
                    _viewProgress.setVisibility(View.VISIBLE);
                    return true;
                }
                else if (url.contains("GooglePurchase")) {
                    if (TokenHelper.Selected_TokenInfo != null) {
                        mHelperPurchase = true;
                        mHelperRestore = false;
                        // The product id is the last path segment; for example,
                        // ".../GooglePurchase/abc" gives "abc". It is kept in mHelperSKU for the
                        // retry button.
                        String[] urlArray = url.split("/");

                        String productId = urlArray[urlArray.length - 1];
                        _viewProgress.setVisibility(View.VISIBLE);
                        etIabHelperV2.doPurchase(productId);
                        mHelperSKU = productId;
                    } else {
                        Toast.makeText(MainActivity.this, "請先重新登入.", Toast.LENGTH_LONG).show();
                        aLoadURL(AppGlobal.Server_App+"/Account/LogOff");
                    }
                    return true;
                }
                else if (url.contains("GoogleRestore")) {
                    mHelperPurchase = false;
                    mHelperRestore = true;
                    _viewProgress.setVisibility(View.VISIBLE);
                    String[] urlArray = url.split("/");
                    // A non-empty last segment replaces mSkuList before the restore starts.
                    String skuList = urlArray[urlArray.length - 1];
                    if (skuList.length() != 0)
                        mSkuList = skuList;
                    etIabHelperV2.doRestore();
                    return true;
                }
                else if (url.contains("LogOff")) {
                    // Clears the saved token and logs out of the SDK, then falls through so that
                    // the host check below still handles the LogOff URL.
                    _viewProgress.setVisibility(View.VISIBLE);
                    TokenHelper.ClearSavedToken(activity);
                    FacebookSDKHelper.logoutApp(MainActivity.this);
                }

                // Same-host links without all three app parameters are loaded again through
                // aLoadURL, which adds them. When the new request comes back here it has all
                // three, so the WebView loads it. A URL with no host gives null here, and the
                // comparison is false.
                if (Uri.parse(AppGlobal.Server_App).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                    if (!(
                            url.contains("AppTime=") &&
                                    url.contains("AppVersion=") &&
                                    url.contains("AppOS=")
                    )) {
                        // URL 驗證
                        aLoadURL(url);
                    }
                    else
                    {
                        // URL 已經驗證
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Marks a load in progress, so a URL that shouldOverrideUrlLoading sees before the
                // finish is counted as a redirect.
                loadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if(!redirect){
                    loadingFinished = true;
                }
                // At full progress, a non-empty userKey cookie means the site has a signed-in
                // user. The AT, RT and EI cookies are then copied into a new saved TokenInfo, but
                // only when AT is non-empty. The splash fade then starts.
                if (view.getProgress() == 100)
                {
                    String host = getCookie(url, "userKey");
                    if (host.length() > 0)
                    {
                        String tokenAccessToken = getCookie(url, "AT");
                        String tokenRefreshToken = getCookie(url, "RT");
                        String tokenExpiresIn = getCookie(url, "EI");
                        TokenInfo tokenInfo = new TokenInfo();
                        if (!tokenAccessToken.isEmpty()) {
                            tokenInfo.mAccessToken = tokenAccessToken;
                            tokenInfo.mTokenType = "bearer";
                            tokenInfo.mAccessToken_expires = tokenExpiresIn;
                            tokenInfo.mRefreshToken = tokenRefreshToken;
                            TokenHelper.Selected_TokenInfo = tokenInfo;
                            TokenHelper.SaveSelectedToken(activity);
                        }
                    }
                    _handlerSplashScreen.postDelayed(hiddenSplash,0);
                }
                // The first page that finishes for real with no back history becomes AppStartURL;
                // it is static, so later instances keep the first value.
                if (loadingFinished && !redirect) {
                    if (!view.canGoBack() && AppStartURL == null)
                            AppStartURL = url;
                    super.onPageFinished(view, url);
                } else{
                    redirect = false;
                }
            };

            @Override
            public void onLoadResource(WebView view, String url) {
            }

        });
    }
    /**
     * Lowers the splash alpha by 0.05 per pass and posts itself again after 1 ms, about 20 passes
     * from 1.0, and stops once the alpha is no longer above 0.
     */
    private final Runnable hiddenSplash = new Runnable() {
        @Override
        public void run() {
            if (_viewSplashScreen.getAlpha()>0) {
                setSplashScreenAlpha(_viewSplashScreen.getAlpha() - 0.05f);
                _handlerSplashScreen.postDelayed(this, 1);
            }
        }
    };
    /**
     * Offers camera, gallery or cancel. The camera writes to app-specific external pictures
     * storage and remembers the path in uploadImageUrl. Cancel, or backing out of the dialog,
     * hides the overlay that the upload link showed.
     */
    private void selectImage() {
        final CharSequence[] items = { "相機", "圖片庫", "取消" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("上載相片");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("相機")) {



                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File outputDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File outputDirPath = new File(outputDir.getAbsolutePath()+ File.separator+"browser-photos");
                    outputDirPath.mkdirs();
                    // onCaptureImageResult reads this path back, because the camera returns no
                    // data when EXTRA_OUTPUT is set.
                    uploadImageUrl = outputDirPath.getAbsolutePath()+File.separator+(System.currentTimeMillis()) + ".jpg";
                    intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uploadImageUrl)));

                        startActivityForResult(intent, REQUEST_CAMERA);
                } else if (items[item].equals("圖片庫")) {


                    // Picks from external image media; the result comes back with SELECT_FILE.
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    );
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE
                    );
                } else if (items[item].equals("取消")) {
                    _viewProgress.setVisibility(View.GONE);
                    dialog.dismiss();
                }

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                _viewProgress.setVisibility(View.GONE);
            }
        });
        builder.show();
    }

    /**
     * Finds a public method by name and parameter types and calls it. Any exception, including a
     * missing method, is printed and ignored, and the method always returns null.
     */
    public Object methodInvoke(Object obj, String mStr, Class<?>[] pramtypes,
                               Object[] params) {
        try {
            Method mothod = obj.getClass().getMethod(mStr,
                    pramtypes);
            mothod.invoke(obj, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads one cookie for the URL's host. For example, with "userKey=u; AT=x=y" and the name
     * "AT", it returns "x=y", because the value is everything after the first '='. A name that is
     * only a prefix, such as "ATX", does not match. It returns "" when the cookie is absent or the
     * URL is malformed.
     */
    public String getCookie(String siteName, String CookieName)
    {
        try {
            String CookieValue = "";
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager == null) return null;
            URL url = new URL(siteName);
            String host = url.getHost();
            String cookies = cookieManager.getCookie(host);
            if (cookies != null) {
                for (String c : cookies.split(";")) {
                    Log.e("getCookie", "Cookie:" + c.split("=")[0].trim());
                    if (c.trim().startsWith(CookieName)) {
                        String[] temp = c.split("=");
                        // startsWith narrows the candidates, and the exact compare on the trimmed
                        // key stops names that share a prefix from matching.
                        if (temp[0].trim().equals(CookieName)) {
                            if (temp.length >= 2) {
                                CookieValue = c.substring(c.indexOf('=') + 1).trim();
                            }
                            break;
                        }
                    }
                }
            }

            return CookieValue;
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4) {
            if (null != mUploadHandler) {
                mUploadHandler.onResult(resultCode, data);
            }
        }else if (requestCode == SELECT_FILE) {
            if (resultCode == RESULT_OK)
                onSelectFromGalleryResult(data);
        }
        else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                onCaptureImageResult(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Downscaled camera bitmap that stays alive until didUploadPhoto recycles it.
     */
    private Bitmap bm;

    /**
     * Files over 10,240,000 bytes are decoded at a power-of-two sample size so that both sides are
     * at most 3200. Example: 6000x4000 needs size 2 (3000x2000). Smaller files are uploaded as the
     * file itself. The EXIF rotation goes along in both cases.
     */
    private void onCaptureImageResult(Intent data) {
        File imgFile = new  File(uploadImageUrl);
        int orientation = ImagePicker.getRotationFromFile(MainActivity.this, Uri.fromFile(imgFile));
        if(imgFile.exists()) {

            if (imgFile.length()>10240000)
            {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uploadImageUrl, opt);
                int inSampleSize = 1;
                while (opt.outWidth/inSampleSize > 3200 || opt.outHeight/inSampleSize > 3200)
                {
                    inSampleSize*=2;
                }
                opt.inSampleSize = inSampleSize;
                opt.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(uploadImageUrl, opt);
                _webViewRequest.doUploadPhoto(bm, uploadType, orientation, getPackageName());
            }
            else
                _webViewRequest.doUploadPhoto(imgFile, uploadType, orientation, getPackageName());
            _viewProgress.setVisibility(View.VISIBLE);
        }else
        {
            Toast.makeText(MainActivity.this, "未能上載檔案, 請重新嘗試.", Toast.LENGTH_LONG).show();
        }
        // Keeps the following onResume from hiding the overlay while the upload runs.
        isFileSelecting = true;
    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        Uri selectedImageUri = data.getData();
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = managedQuery(selectedImageUri, projection, null, null, null);
        String selectedImagePath = null;
        if (cursor != null && cursor.moveToFirst()) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.MediaColumns.DATA);
            if (column_index >= 0)
                selectedImagePath = cursor.getString(column_index);
        }
        if (selectedImagePath == null) {
            Toast.makeText(MainActivity.this, "未能上載檔案, 請重新嘗試.", Toast.LENGTH_LONG).show();
            isFileSelecting = true;
            return;
        }
        File imgFile = new  File(selectedImagePath);
        int orientation = ImagePicker.getRotationFromFile(MainActivity.this, Uri.fromFile(imgFile));
        if(imgFile.exists()){
            if (imgFile.length()>10240000) {
                Toast.makeText(MainActivity.this, "上載檔案必須小於10MB, 請重新嘗試.", Toast.LENGTH_LONG).show();
            }
            else {
                _viewProgress.setVisibility(View.VISIBLE);
                _webViewRequest.doUploadPhoto(imgFile, uploadType, orientation, getPackageName());

            }
        }else
        {
            Toast.makeText(MainActivity.this, "未能上載檔案, 請重新嘗試.", Toast.LENGTH_LONG).show();
        }
        isFileSelecting = true;
    }

    ETIabHelperV2 etIabHelperV2;
    /**
     * Record whether the last billing call was a purchase or a restore, so that the retry button
     * can repeat it.
     */
    boolean mHelperPurchase = false, mHelperRestore = false;
    /**
     * Product id of the last purchase, reused by the retry button.
     */
    String mHelperSKU = "";
    /**
     * Comma-separated product ids; a GoogleRestore link with a non-empty last segment replaces
     * them.
     */
    private static String mSkuList =
            "com.galtetia.premium.vip.1mth_sub_v1,com.galtetia.premium.vip.1mth_sub_v2," +
                    "com.galtetia.premium.vip.3mth_sub_v1,com.galtetia.premium.vip.3mth_sub_v2," +
                    "com.galtetia.premium.vip.6mth_sub_v1,com.galtetia.premium.vip.6mth_sub_v2," +
                    "com.galtetia.premium.vip.12mth_sub_v1,com.galtetia.premium.vip.12mth_sub_v2," +
                    "com.galtetia.premium.vip.1mth_oneoff,com.galtetia.premium.vip.3mth_oneoff,"+
                    "com.galtetia.premium.vip.6mth_oneoff,com.galtetia.premium.vip.12mth_oneoff";

    @Override
    public void didETIabHelperDoRestore() {

    }
    @Override
    public void didETIabHelperResult(int status, String message,String redirect,String extraInfo,boolean showServerErrorMsg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _viewProgress.setVisibility(View.VISIBLE);
                // A one-element array, so that the click listener, which can only capture final
                // variables, can read the value set in the switch.
                final boolean[] doRedirect = {true};
                String alertTitle = getResources().getString(R.string.Confirm);
                String alertButton1 = null;
                String alertMessage;
                // Map the billing helper status to the dialog text and buttons
                switch (status)
                {
                    case 0:
                        AppPixel.LogGooglePlayPurchase(MainActivity.this);
                        alertMessage = getResources().getString(R.string.status_PurchaseSuccess);
                        // Adds the reference number. Example: redirect "...?InternalRefNum=ABC" is
                        // searched in lower case, and +15 skips the 15 characters of
                        // "internalrefnum=", giving "ABC" in its original case.
                        if (redirect!=null&&!redirect.trim().isEmpty() && redirect.toLowerCase().indexOf("internalrefnum=")>-1)
                            alertMessage += "\n\n" + getResources().getString(R.string.internal_ref_num) + redirect.substring(redirect.toLowerCase().indexOf("internalrefnum=") + 15);
                        break;
                    case 1:
                        alertMessage = getResources().getString(R.string.status_HelperIsNull);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.Retry);
                        doRedirect[0] = false;
                        break;
                    case 2:
                        alertMessage = getResources().getString(R.string.status_PurchaseFailure);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.status_PurchaseFailure_Contact);
                        doRedirect[0] = false;
                        break;
                    case 3:
                    case 6:
                        alertMessage = getResources().getString(R.string.status_LoadInventoryFailure);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.Retry);
                        doRedirect[0] = false;
                        break;
                    case 4:
                        alertMessage = getResources().getString(R.string.status_PurchaseIsPurchased);
                        doRedirect[0] = false;
                        break;
                    case 5:
                        alertMessage = getResources().getString(R.string.status_RestoreSuccess);
                        if (redirect!=null&&!redirect.trim().isEmpty() && redirect.toLowerCase().indexOf("internalrefnum=")>-1)
                            alertMessage += "\n\n" + getResources().getString(R.string.internal_ref_num) + redirect.substring(redirect.toLowerCase().indexOf("internalrefnum=") + 15);
                        break;
                    case 7:
                        alertMessage = getResources().getString(R.string.status_RestoreNoPurchasedItem);
                        doRedirect[0] = false;
                        break;
                    case 8:
                        alertMessage = getResources().getString(R.string.status_RestorePurchaseUsed);
                        doRedirect[0] = false;
                        break;
                    case 9:
                        alertMessage = getResources().getString(R.string.status_HelperPurchasing);
                        doRedirect[0] = false;
                        break;
                    case 10:
                        alertMessage = getResources().getString(R.string.status_HelperRestoring);
                        doRedirect[0] = false;
                        break;
                    case 11:
                        alertMessage = getResources().getString(R.string.status_HelperVerifing);
                        doRedirect[0] = false;
                        break;
                    case 14:
                    case 15:
                        alertMessage = getResources().getString(R.string.status_HelperCheckoutFailure);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.Retry);
                        doRedirect[0] = false;
                        break;
                    case 19:
                        alertMessage = getResources().getString(R.string.status_GoogleNeedLogin);
                        doRedirect[0] = false;
                        break;
                    case 20:
                        // Shows only the status number, "20".
                        alertMessage = "" + status;
                        doRedirect[0] = false;
                        break;
                    case 22:
                        alertMessage = getResources().getString(R.string.NoNetwork_Error)+"\n(Error: 1013)";
                        doRedirect[0] = false;
                        alertTitle = getResources().getString(R.string.Close);
                        break;
                    case 23:
                        // The helper's message is shown only when it is non-empty and
                        // showServerErrorMsg is true; otherwise a generic text with a contact
                        // button is shown.
                        if (TextUtils.isEmpty(message) ||!showServerErrorMsg){
                            alertMessage = getResources().getString(R.string.status_VerifyFailure)+"\n(Error: 1014)";
                            alertButton1 = getResources().getString(R.string.status_PurchaseFailure_Contact);
                        }else {
                            alertMessage = message;
                        }
                        doRedirect[0] = false;
                        alertTitle = getResources().getString(R.string.Close);
                        break;
                    case 99:
                        alertMessage = getResources().getString(R.string.status_PurchaseDisconnected)+"\n(Error: 1018)";
                        doRedirect[0] = false;
                        break;
                    case 100:
                        alertMessage = getResources().getString(R.string.status_SkuNotFound)+"\n(Error: 1016)";
                        doRedirect[0] = false;
                        break;
                    case 102:
                    case 105:
                        alertMessage = getResources().getString(R.string.status_UserCancelled);
                        doRedirect[0] = false;
                        break;
                    case 104:
                        alertMessage = getResources().getString(R.string.status_GoogleReturnNullData);
                        alertTitle = getResources().getString(R.string.Close);
                        alertButton1 = getResources().getString(R.string.goto_setting);
                        doRedirect[0] = false;
                        break;
                    case 109:
                        alertMessage = getResources().getString(R.string.status_PurchaseIsNull)+"\n(Error: 1017)";
                        doRedirect[0] = false;
                        break;
                    case 110:
                        alertMessage = getResources().getString(R.string.status_GoogleNeedLogin)+"\n(Error: 1015)";
                        doRedirect[0] = false;
                        break;
                    case 111:
                        alertMessage = getResources().getString(R.string.status_BillingNotSupport)+"\n(Error: 1019)";
                        doRedirect[0] = false;
                        break;
                    default:
                        // Any status not listed shows the helper's message as it is.
                        alertMessage = message;
                        doRedirect[0] = false;
                        break;
                }

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog)
                        .setTitle(getResources().getString(R.string.purchase_information))
                        .setMessage(alertMessage);

                // The positive label is Confirm or Close. With doRedirect, it returns to
                // DemoActivity with CLEAR_TOP and SINGLE_TOP and a finishedPayment extra;
                // otherwise it only hides the overlay.
                builder.setPositiveButton(alertTitle,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (doRedirect[0]) {
                                    Intent intent = new Intent(MainActivity.this, DemoActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("finishedPayment", "true");
                                    startActivity(intent);
                                }
                                else {
                                    _viewProgress.setVisibility(View.GONE);
                                }
                            }
                        });
                // Neutral button: retry, contact support or open settings, depending on the status
                if (alertButton1 != null) {
                    builder.setNeutralButton(alertButton1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Statuses 1, 3, 6 and 14 repeat the last operation; 2 and 15
                                    // open an email to support with the helper message; 104 opens
                                    // settings.
                                    switch (status) {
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
                                        case 2:
                                        case 15:
                                            {
                                            StringBuilder sb = new StringBuilder();
                                            // The email body wraps the helper message between two
                                            // marker lines from the string resources.
                                            sb.append("***" + getResources().getString(R.string.wrong_information) + "***\n");
                                            sb.append("Reference Message:" + message + "\n");
                                            sb.append("***" + getResources().getString(R.string.dun_del_above_information) + "***");


                                            String userEmailFrom = "support@app-support.example";
                                            // The subject uses the member's mPkey as a reference,
                                            // or an empty string when there is no member.
                                            String userDisplayName = AppGlobal.mMember() != null ? AppGlobal.mMember().mPkey : "";
                                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                            emailIntent.setData(Uri.parse("mailto:" + userEmailFrom));
                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.buy_vip_fail) + " (Reference Key: " + userDisplayName + ")");
                                            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                                            startActivity(emailIntent);
                                            }
                                            break;
                                        case 104:
                                            _viewProgress.setVisibility(View.GONE);
                                            FloatWindowManager.getInstance().gotToSetting(MainActivity.this);
                                            break;
                                    }

                                }
                            });
                }
                    builder.setCancelable(false)
                        .create()
                        .show();
            }
        }, 500);
    }

    @Override
    public void didETIabHelperTokenError(boolean result) {
        // Same handling as didTokenError: a toast, then the log-off page.
        Toast.makeText(MainActivity.this, "與伺服器同步失敗, 請先重新登入.", Toast.LENGTH_LONG).show();
        aLoadURL(AppGlobal.Server_App+"/Account/LogOff");
    }
    /**
     * URL of the first root page; the back key is handled only after it is set.
     */
    private static String AppStartURL;
    /**
     * Cleared on every intercepted navigation.
     */
    private boolean _canExitApp = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && AppStartURL != null) {
            WebView webView = (WebView)findViewById(R.id.mainWebView);
            if(webView.canGoBack()){
                webView.goBack();
            }
            else{
                Intent intent = getIntent();
                String url = webView.getUrl();
                if (AppStartURL.equals(url)){
                    if (TokenHelper.Selected_TokenInfo != null) {
                        AppGlobal.showConfirmAlertCloasApp(MainActivity.this);

                    }else
                        finish();
                }else{
                    finish();
                }
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * On success, sends the SDK access token to the server as a social login and keeps it for the
     * email and password prompts; cancel or error hides the overlay.
     */
    private FacebookCallback facebookCallBack = new FacebookCallback<LoginResult>(){

        @Override
        public void onSuccess(LoginResult result) {

            _webViewRequest.requestSocialMediaLogin(getApplicationContext(), result.getAccessToken().getToken(), "", "", "","Facebook");
            _fbAccessToken = result.getAccessToken().getToken();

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
    @Override
    public void didRequestFacebookLogin(WebViewRequest p, int type, boolean isRegister,TokenInfo tokenInfo,String redirectUrl) {

    }
    @Override
    public void didRequestUpdateDeviceToken(WebViewRequest p, int type) {

    }
    /**
     * 顯示輸入内容框的AlertView
     */
    public void showInputAlertView(String title,final String inputHint,String leftTitle,String rightTitle,final int type){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        final EditText input = new EditText(this);
        if (type==2)
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        else
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(inputHint);
        builder.setView(input);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type==2){
                    _webViewRequest.requestSocialMediaLogin(getApplicationContext(), _fbAccessToken, "", input.getText().toString(), "","Facebook");
                }else if (type==3){
                    _webViewRequest.requestSocialMediaLogin(getApplicationContext(), _fbAccessToken, "", "", input.getText().toString(),"Facebook");
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                FacebookSDKHelper.logoutApp(MainActivity.this);
                _viewProgress.setVisibility(View.GONE);
            }
        });

        builder.show();
    }

    public void showEmailExistView(String title,String message,String leftTitle,String rithtTitle){

        // The left button asks for the member password (type 3) and the right button asks for an
        // email address (type 2); the dialog cannot be cancelled.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(leftTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showInputAlertView("請輸入您的2Date會員密碼以完成確認程序:","密碼","取消","確定",3);
                    }
                })
                .setNeutralButton(rithtTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showInputAlertView("請輸入您的電郵地址以完成註冊程序:","電郵地址","取消","確定",2);
                    }
                })
                .setCancelable(false)
                .create()
                .show();

    }

    public void showPasswordInvalidView(String title,String message,String leftTitle,String rithtTitle){

        // Here the button roles are swapped: the right button asks for the password again, and the
        // left one only hides the overlay.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(rithtTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showInputAlertView("請輸入您的2Date會員密碼以完成確認程序:","密碼","取消","確定",3);
                    }
                })
                .setNeutralButton(leftTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _viewProgress.setVisibility(View.GONE);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * WebViewState State Save
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // 把 WebView state 保留
        _webView.saveState(outState);
    }


    /**
     * WebViewState State Restore
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        _webView.restoreState(savedInstanceState);      // 回復 WebView
    }

    public String validationURL(String url){
        String startURL = url;
        if (!startURL.contains("AppTime=")) {
            if (startURL.contains("?")) {
                startURL += "&AppTime=" + (new Date()).getTime();
            } else {
                startURL += "?AppTime=" + (new Date()).getTime();
            }
        }
        if (!startURL.contains("AppVersion=")) {
            if (startURL.contains("?")) {
                startURL += "&AppVersion=" + DeviceInfo.getVersionName(this);
            } else {
                startURL += "?AppVersion=" + DeviceInfo.getVersionName(this);
            }
        }
        if (!startURL.contains("AppOS=")) {
            if (startURL.contains("?")) {
                startURL += "&AppOS=GooglePlay";
            } else {
                startURL += "?AppOS=GooglePlay";
            }
        }



        return startURL;
    }
    /**
     * 载入指定的URL，同时添加AppTime、AppVersion、AppOS参数
     * @param url 要载入的URL
     */
    public void aLoadURL(String url){
        String newURL = validationURL(url);

        Log.e("newURL", "newURL:"+newURL);

        // Loads with the extra request headers from ConnectionBase.mapForWebView, so that every
        // navigation started here carries them.
        _webView.loadUrl(newURL, ConnectionBase.mapForWebView());
    }

    /**
     * 强制Android系统不使用用户手机上设置的字体大小，而是一直使用默认字体大小
     * @return 更新过配置的Resources
     */
    @Override
    public Resources getResources() {
        // Updates the configuration only when the scale differs from 1; the dialogs and strings
        // built in this class read their text through this override.
        Resources res = super.getResources();
        android.content.res.Configuration config = res.getConfiguration();

        if (config.fontScale != 1) {
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

}
