package com.galtetia.premium.content;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;

import com.galtetia.premium.AboutUsActivity;
import com.galtetia.premium.ChatDetailActivity;
import com.galtetia.premium.DemoActivity;
import com.galtetia.premium.EditContactInfoActivity;
import com.galtetia.premium.LoverCriteriaActivity;
import com.galtetia.premium.MemberProfileActivity;
import com.galtetia.premium.MyApplication;
import com.galtetia.premium.PaymentPlanActivity;
import com.galtetia.premium.R;
import com.galtetia.premium.SettingActivity;
import com.galtetia.premium.TermsActivity;
import com.galtetia.premium.UploadPhotoActivity;
import com.galtetia.premium.UserBCChatActivity;
import com.galtetia.premium.UserCommentActivity;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ETConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WebPromptHelper implements WebPromptRequest.WebPromptRequestDelegate{
    /**
     * Lazily created shared instance; the static entry points do nothing until it exists and holds
     * an activity context.
     */
    private static WebPromptHelper sWebPromptHelper = null;
    /**
     * The first caller's context is the one the WebPromptRequest keeps; later contexts are ignored
     * here and reach mActivityContext only through setActivityContext.
     */
    public static WebPromptHelper SharedHelper(Context activityContext) {
        if(sWebPromptHelper == null){
            sWebPromptHelper = new WebPromptHelper(activityContext);
        }
        return sWebPromptHelper;
    }

    /**
     * True from the prompt request until either delegate callback arrives, so overlapping requests
     * are not started.
     */
    private boolean mIsRequesting;
    private WebPromptRequest mWebPromptRequest;
    private boolean mIsPopupShown;
    /**
     * Used to inflate the popup, read resources and start activities; it is replaced on every
     * setActivityContext call.
     */
    public Context mActivityContext;

    private int mRequestingAction;
    /**
     * When true, the next readiness check fails once and resets it, so exactly one prompt attempt
     * is skipped.
     */
    public static boolean isDisabledOnce = false;

    /**
     * Action codes sent to the server; an answered Login or OpenApp request both mark the app-open
     * prompt as done.
     */
    public static int WebPromptAction_Login = 3;
    public static int WebPromptAction_ReActive = 2;
    public static int WebPromptAction_OpenApp = 1;
    public static int WebPromptAction_NoSpecific = 0;

    /**
     * Once true, later OpenApp requests are dropped for this instance's lifetime, while other
     * actions still go through.
     */
    private boolean mIsAppOpenCalled;

    /**
     * Makes itself the request's delegate, so replies for every action come back to this instance.
     */
    public WebPromptHelper(Context context){
        mWebPromptRequest = new WebPromptRequest(context);
        mWebPromptRequest.mDelegate = this;

        mIsRequesting = false;

        mIsAppOpenCalled = false;
        mRequestingAction = WebPromptAction_NoSpecific;
    }

    public static void setActivityContext(Context context){
        WebPromptHelper helper = SharedHelper(context);
        helper.mActivityContext = context;
    }

    /**
     * Requests are skipped, not queued, when the helper is not ready, when one is already in
     * flight, or while the popup is up. For example, an OpenApp call after an answered Login
     * prompt is dropped.
     */
    static public void showPromptViewWithAction(int action){
        if(isWebPromptHelperReady()){
            if(!sWebPromptHelper.mIsRequesting && !sWebPromptHelper.mIsPopupShown){

                // Don't show the App Open prompt more than once when landing the app
                if(!sWebPromptHelper.mIsAppOpenCalled || action != WebPromptAction_OpenApp) {
                    sWebPromptHelper.mIsRequesting = true;
                    sWebPromptHelper.mRequestingAction = action;
                    sWebPromptHelper.mWebPromptRequest.requestWebPromptWithAction(action);
                }
            }
        }
    }

    /**
     * Bypasses the request and busy flags and shows the popup directly, but still uses up a
     * pending isDisabledOnce.
     */
    static public void showPromptView(String title, String url){
        if(isWebPromptHelperReady()){
            if(isWebPromptHelperReady()){
                sWebPromptHelper.showWebViewPopUp(title, url);
            }
        }
    }

    /**
     * Fails when there is no shared instance, no activity context, or the one-shot disable flag is
     * set. Every failure clears that flag, so a disable set before the instance is ready is used
     * up by the first check.
     */
    static public boolean isWebPromptHelperReady(){
        if(sWebPromptHelper == null || WebPromptHelper.isDisabledOnce || sWebPromptHelper.mActivityContext == null){
            WebPromptHelper.isDisabledOnce = false;
            return false;
        }
        return true;
    }

    // region Layout Methods

    public void hiddenWebView() {
        // Acts only while the popup is showing, so a second call does nothing. The showing window
        // is checked, not mIsPopupShown, which is cleared 5 s after showing.
        if(pw != null && pw.isShowing()){
            GeneralHelper.isDisablePromptView = false;
            mIsPopupShown = false;
            GeneralHelper.dismissPopupView(pw);
        }
    }

    /**
     * The most recently shown popup; the close paths and hiddenWebView all act on it.
     */
    public PopupWindow pw;
    /**
     * Builds and shows the popup at once, dismissing other tracked popups first; mActivityContext
     * must be non-null, since the inflater and resources come from it.
     */
    public void showWebViewPopUp(String title, String url) {
        GeneralHelper.dismissAllPopUp();
        // Blocks other prompt views while this one is open; every close path and the five-second
        // timer below reset it.
        GeneralHelper.isDisablePromptView = true;

        // After five seconds both flags are cleared even if the popup is still open, so a new
        // prompt request may then go through and replace it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GeneralHelper.isDisablePromptView = false;
                mIsPopupShown = false;
            }
        }, 5000L);

        final LayoutInflater inflater = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.webview_popup, null, false);

        // Focusable, so the content view can receive the Back key handled below.
        pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // The sub-panel window type layers the popup as a panel attached to the anchor view's
        // window.
        PopupWindowCompat.setWindowLayoutType(pw, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
        GeneralHelper.addPopupView(pw);

        // Two string resources read up front for the load-error page: the first is shown as its
        // message, the second as the label of a link to the failed URL.
        String colorHex = mActivityContext.getResources().getString(R.string.MainActivity_ConnectionFail_Message);
        String textColorHex = mActivityContext.getResources().getString(R.string.MainActivity_ConnectionFail_Retry);

        // set close btn
        ImageButton closeBtn = (ImageButton) layout.findViewById(R.id.btnClose);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralHelper.isDisablePromptView = false;
                mIsPopupShown = false;
                GeneralHelper.dismissPopupView(pw);
            }
        });

        LinearLayout poptBg = (LinearLayout) layout.findViewById(R.id.popup_bg);
        // Tapping the dimmed background closes the popup the same way as the close button.
        poptBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralHelper.isDisablePromptView = false;
                mIsPopupShown = false;
                GeneralHelper.dismissPopupView(pw);
            }
        });

        LinearLayout popupParent = (LinearLayout) layout.findViewById(R.id.popup_parent);
        // Setting even a null listener makes the view clickable, so taps inside the content are
        // consumed here instead of reaching popup_bg and closing the popup.
        popupParent.setOnClickListener(null);

        pw.getContentView().setFocusableInTouchMode(true);
        // Returns true for every key, so all key events are consumed while the popup has focus,
        // and only Back closes it.
        pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    GeneralHelper.isDisablePromptView = false;
                    mIsPopupShown = false;
                    GeneralHelper.dismissPopupView(pw);
                }
                return true;
            }
        });

        // Marks the popup as shown on the shared instance, which is this object when reached
        // through showPromptView.
        sWebPromptHelper.mIsPopupShown = true;

        ((TextView) layout.findViewById(R.id.tvPopUpTitle)).setText(title);

        WebView webView = (WebView)layout.findViewById(R.id.wvContent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        final View viewLoading = layout.findViewById(R.id.vLoading);
        // The empty listener makes the loading overlay absorb taps while a page loads.
        viewLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // to disable click
            }
        });
        viewLoading.setVisibility(View.VISIBLE);
        
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Replaces the failed page with inline HTML showing the logo, the message and a
                // link to the HTML-escaped failed URL. Tapping that link goes through
                // shouldOverrideUrlLoading like any other link, so it loads the URL again.
                super.onReceivedError(view, errorCode, description, failingUrl);
                viewLoading.setVisibility(View.GONE);
                String data = "<html><head><meta http-equiv='Content-Type' content='text/html; charset='utf-8' />" +
                        "<meta http-equiv='X-UA-Compatible' content='IE=edge' />";
                        data += "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>";
                        data += "</head><body style='background: #4AA0F3;'><br><br>";
                        data += "<p style='align:center;text-align:center;'><img src='file:///android_res/drawable/logo.png' width=300px /></p>";
                        data += "<p style='color: WHITE;font-size:20px;text-align:center;'>" + colorHex + "</p>";
                        data += "<p style='color: WHITE;font-size:20px;text-align:center;'><a href='" + (failingUrl != null ? TextUtils.htmlEncode(failingUrl) : null) + "'>" + textColorHex + "</a></p>";
                        data += "</body></html>";
                    view.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // mailto links are handed to a mail app with ACTION_SENDTO and are never loaded in
                // the WebView.
                if("mailto".equalsIgnoreCase(Uri.parse(url).getScheme())){
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse(url));
                    mActivityContext.startActivity(emailIntent);
                    return true;
                }
                if(url.startsWith("action://")){
                    String[] temps = url.split("action://");
                    // A URL with nothing after the prefix, or with the prefix repeated, is not
                    // parsed and loads normally.
                    if(temps.length == 2){
                        String[] splitArray = temps[1].split("&");
                        Map<String, String> paramMap = new HashMap<String, String>();
                        for(String s: splitArray){
                            String[] splitParam = s.split("=");
                            if(splitParam.length == 2){
                                paramMap.put(splitParam[0], Uri.decode(splitParam[1]));
                            }
                            else{
                                // A value that itself contains '=' is rejoined, so a=b=c stores
                                // key a with value b=c before URL-decoding.
                                if(splitParam.length > 2){
                                    ArrayList<String> list = new ArrayList<String>(Arrays.asList(splitParam));
                                    list.remove(0);
                                    StringBuilder valueBuilder = new StringBuilder();
                                    for (int i = 0; i < list.size(); i++) {
                                        String split = list.get(i);
                                        valueBuilder.append(split);
                                        if(i != list.size() - 1){
                                            valueBuilder.append("=");
                                        }
                                    }
                                    paramMap.put(splitParam[0],  Uri.decode(valueBuilder.toString()));
                                }
                            }
                        }
                        // Links that doLinkAction does not handle fall through and load in the
                        // WebView like ordinary links.
                        if(doLinkAction(paramMap)){
                            return true;
                        }
                    }
                }
                // Shows the loading overlay for any URL the WebView goes on to load;
                // onPageFinished hides it again.
                viewLoading.setVisibility(View.VISIBLE);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                viewLoading.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Measures the page body height through JavaScript. This runs only on KitKat
                    // and later, where evaluateJavascript exists, so older devices keep the
                    // layout's own height.
                    view.evaluateJavascript("document.body.offsetHeight", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            WindowManager wm = (WindowManager) mActivityContext.getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            int height = display.getHeight();

                            // fit the popup to the page content, within 20% to 80% of the screen height
                            int contentHeight = Integer.valueOf(value);
                            // Example: a 400 body on a density-2 screen 1920 px tall gives
                            // (400+16)*2 = 832, inside the 384 to 1536 range, so 832 is kept; a
                            // 1000 body gives 2032 and is capped at 1536. Integer.valueOf throws
                            // if the script returns anything but a plain integer.
                            contentHeight = dpToPx(contentHeight + 16);
                            contentHeight = (int) Math.min(height * 0.8, contentHeight);
                            contentHeight = (int) Math.max(contentHeight, height * 0.2);

                            View webViewLayout = layout.findViewById(R.id.rlWebView);

                            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
                            webViewLayout.setLayoutParams(layoutParams);
                        }

                        public int pxToDp(int px) {
                            return (int) (px / Resources.getSystem().getDisplayMetrics().density);
                        }

                        // Scales by the system display density, not the activity's resources.
                        public int dpToPx(int dp) {

                            return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
                        }

                    });
                }
            }
        });

        // Loading starts after the client is set, so its callbacks cover the first page as well.
        webView.loadUrl(url);
    }


    /**
     * Acts only on maps with type=redirect, in any case. It either switches DemoActivity in place
     * and returns true, or builds an Intent for the page, closes the popup unless close says
     * otherwise, and starts the Intent. It returns false when nothing is started.
     */
    public boolean doLinkAction(Map<String, String> params){
        if(params.size() == 0){
            return false;
        }

        if(!params.containsKey("type")){
            return false;
        }

        if(!params.get("type").equalsIgnoreCase("redirect")){
            return false;
        }

        // page must be present, since a switch on a null String throws NullPointerException.
        String page = params.get("page");
        String pkey = params.get("pkey");
        String randomKey = params.get("randomKey");

        Intent intent = null;
        switch (page) {
            case "memberlisting":
            case "hotmemberlisting":
                // When DemoActivity is not in front, a new one is started with page and index
                // extras; when it is, its static instance is switched directly and no Intent is
                // built.
                if(MyApplication.getApplication().mCurrentActivity.getClass() != DemoActivity.class) {

                    intent = new Intent(this.mActivityContext, DemoActivity.class);
                    // Each "page" extra matches the changeFunction index used in the in-place
                    // branch: 1 for member lists, 2 for chat, 3 for blogs, 4 for browse records.
                    // Keep the two in step.
                    intent.putExtra("page", 1);
                    if (page.equalsIgnoreCase("memberlisting")) {
                        intent.putExtra("index", 0);
                    } else if (page.equalsIgnoreCase("hotmemberlisting")) {
                        intent.putExtra("index", 0);
                    }

                } else {
                    // If DemoActivity is in front but its static instance is null, no Intent is
                    // built, and the method returns false after the close handling below.
                    if (DemoActivity.sMainContentActivity != null) {
                        if (page.equalsIgnoreCase("memberlisting")) {
                            DemoActivity.sMainContentActivity.changeMemberListType(0);
                        } else if (page.equalsIgnoreCase("hotmemberlisting")) {
                            DemoActivity.sMainContentActivity.changeMemberListType(1);
                        }
                        DemoActivity.sMainContentActivity.changeFunction(1);
                        hiddenWebView();
                        return true;
                    }
                }
                break;
            case "yesnolisting":
                if(MyApplication.getApplication().mCurrentActivity.getClass() != DemoActivity.class) {

                    intent = new Intent(this.mActivityContext, DemoActivity.class);
                    intent.putExtra("page", 0);
                    intent.putExtra("index", 1);

                } else {
                    if (DemoActivity.sMainContentActivity != null) {
                        DemoActivity.sMainContentActivity.changeFunction(0);
                        hiddenWebView();
                        return true;
                    }
                }
                break;
            case "matchedlisting":
            case "chatfavourite":
            case "chatlisting":
                if(MyApplication.getApplication().mCurrentActivity.getClass() != DemoActivity.class) {
                    intent = new Intent(this.mActivityContext, DemoActivity.class);
                    intent.putExtra("page", 2);
                } else {
                    if (DemoActivity.sMainContentActivity != null) {
                        if (page.equalsIgnoreCase("matchedlisting")) {
                            DemoActivity.sMainContentActivity.changeChatListType(1);
                        } else if (page.equalsIgnoreCase("chatfavourite")) {
                            DemoActivity.sMainContentActivity.changeChatListType(2);
                        } else {
                            DemoActivity.sMainContentActivity.changeChatListType(0);
                        }
                        DemoActivity.sMainContentActivity.changeFunction(2);
                        hiddenWebView();
                        return true;
                    }
                }

                break;
            case "browserecordlisting":
                if(MyApplication.getApplication().mCurrentActivity.getClass() != DemoActivity.class) {
                    intent = new Intent(this.mActivityContext, DemoActivity.class);
                    intent.putExtra("page", 4);
                } else {
                    if (DemoActivity.sMainContentActivity != null) {
                        DemoActivity.sMainContentActivity.changeFunction(4);
                        hiddenWebView();
                        return true;
                    }
                }
                break;
            case "bloglisting":
            case "selfbloglisting":
            case "blognoticeslisting":
                if(MyApplication.getApplication().mCurrentActivity.getClass() != DemoActivity.class) {
                    intent = new Intent(this.mActivityContext, DemoActivity.class);
                    intent.putExtra("page", 3);
                } else {
                    if (DemoActivity.sMainContentActivity != null) {
                        if (page.equalsIgnoreCase("memberlisting")) {
                            DemoActivity.sMainContentActivity.changeBlogListType(0);
                        } else if (page.equalsIgnoreCase("hotmemberlisting")) {
                            DemoActivity.sMainContentActivity.changeBlogListType(1);
                        }
                        DemoActivity.sMainContentActivity.changeFunction(3);
                        hiddenWebView();
                        return true;
                    }
                }
                break;
            case "editprofile":
                // Hands the signed-in member's data to MemberProfileActivity through its static
                // setter before the Intent starts.
                MemberProfileActivity.setTempMemberData(AppGlobal.mMember());
                intent = new Intent(this.mActivityContext, MemberProfileActivity.class);
                intent.putExtra("userKey", AppGlobal.mMember().mPkey);
                intent.putExtra("randomKey", AppGlobal.mMember().mRandomKey);
                break;
            case "uploadphoto":
                intent = new Intent(this.mActivityContext, UploadPhotoActivity.class);
                break;
            case "notificationsetting":
            case "setting":
                intent = new Intent(this.mActivityContext, SettingActivity.class);
                intent.putExtra("NotificationSetting", true);
                break;
            case "userbcchat":
                intent = new Intent(this.mActivityContext, UserBCChatActivity.class);
                intent.putExtra("comeFrom", String.valueOf(-1));
                break;
            case "usercomment":
                intent = new Intent(this.mActivityContext, UserCommentActivity.class);
                intent.putExtra("comeFrom", "faq");
                break;
            case "aboutus":
                intent = new Intent(this.mActivityContext, AboutUsActivity.class);
                intent.putExtra("comFrom", "landing");
                break;
            case "term":
            case "privacy":
                intent = new Intent(this.mActivityContext, TermsActivity.class);
                break;
            case "becomevip":
                intent = new Intent(this.mActivityContext, PaymentPlanActivity.class);
                break;
            case "chatdetail":
                intent = new Intent(this.mActivityContext, ChatDetailActivity.class);
                // pkey and randomKey come straight from the link and are null when the link omits
                // them.
                intent.putExtra("memberKey", pkey);
                intent.putExtra("randomKey", randomKey);
                break;
            case "memberprofile":
                intent = new Intent(this.mActivityContext, MemberProfileActivity.class);
                intent.putExtra("userKey", pkey);
                intent.putExtra("randomKey", randomKey);
                break;
            case "editcontact":
                intent = new Intent(this.mActivityContext, EditContactInfoActivity.class);
                break;
            case "editlovercriteria":
                intent = new Intent(this.mActivityContext, LoverCriteriaActivity.class);
                intent.putExtra("ageFrom", AppGlobal.mMember().mAgeFrom);
                intent.putExtra("ageFromKey", AppGlobal.mMember().mAgeFromKey);

                intent.putExtra("ageTo", AppGlobal.mMember().mAgeTo);
                intent.putExtra("ageToKey", AppGlobal.mMember().mAgeToKey);

                intent.putExtra("heightFrom", AppGlobal.mMember().mHeightFrom);
                intent.putExtra("heightFromKey", AppGlobal.mMember().mHeightFromKey);

                intent.putExtra("heightTo", AppGlobal.mMember().mHeightTo);
                intent.putExtra("heightToKey", AppGlobal.mMember().mHeightToKey);

                intent.putExtra("loverCriteria", AppGlobal.mMember().mLoverCriteria);
                intent.putExtra("loverCriteriaKey", AppGlobal.mMember().mLoverCriteriaKey);

                break;
        }



        // close defaults to true; Boolean.valueOf treats any value except "true" in any case as
        // false, so close=0 also keeps the popup open.
        boolean closePop = true;
        if(params.containsKey("close")){
            closePop = Boolean.valueOf(params.get("close"));
        }

        if(closePop){
            // An unknown page still closes the popup here, even though nothing is started.
            hiddenWebView();
        }

        if(intent != null) {
            this.mActivityContext.startActivity(intent);
            return true;
        }

        return false;
    }
    // endregion

    // region WebPromptRequest Delegate
    public void didWebPromptRequest_RequestShowWebViewFinished(int actionID, String randKey, String title, String content){
        // Cleared before showing. showPromptView still runs the readiness check, so a pending
        // isDisabledOnce can suppress the popup; content is loaded as the popup's URL.
        mIsRequesting = false;
        showPromptView(title, content);

        // The app-open flag is set only after a successful reply, so a failed OpenApp or Login
        // request can be tried again.
        if(mRequestingAction == WebPromptAction_OpenApp || mRequestingAction == WebPromptAction_Login){
            mIsAppOpenCalled = true;
        }
    }

    public void didWebPromptRequest_Error(WebPromptRequest webPromptRequest, int requestType, String connectionErrorMessage, ETConnection.ConnectionErrorType errorType, int errorCode){
        // A failure only clears the busy flag: nothing is shown, and mIsAppOpenCalled stays
        // unchanged.
        mIsRequesting = false;
    }

    // endregion
}
