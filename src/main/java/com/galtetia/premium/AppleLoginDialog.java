package com.galtetia.premium;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.framework.Pixel.AppPixel;

/**
 * Sign in with Apple. Shows the page at the "url" extra (the signInWithAppleUrl the server gave on
 * start) and watches the pages it goes to. The sign-in ends on a page whose query (or fragment)
 * carries Apple's "id_token" and "code", or an "error". The result goes back to
 * AccountHelper.onAppleActivityResult (request code AccountHelper.APPLE_REQUEST_CODE) in the
 * extras "result" (boolean), "errorState" (int, one of the ErrorState constants), "code" and
 * "token". Closing the screen returns no data, which AccountHelper takes as a cancel.
 */
public class AppleLoginDialog extends AppCompatActivity {

    public static final int ErrorState_None = 0;
    /** The sign-in page answered with an error (for example the user declined). */
    public static final int ErrorState_SignInError = 1;
    /** The sign-in page could not be loaded. */
    public static final int ErrorState_LoadError = 2;

    private View mProgressView;
    /** Set once a result is handed back, so a later page event cannot send a second one. */
    private boolean mFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apple_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mProgressView = findViewById(R.id.apple_progress);

        WebView webView = (WebView) findViewById(R.id.wvAppleLogin);
        WebSettings webSettings = webView.getSettings();
        // Apple's sign-in page runs on JavaScript and keeps its state in DOM storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new AppleWebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "AppleLoginDialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when the URL ends the sign-in: it carries a token (success) or an error.
     */
    boolean checkSignInResult(String url) {
        if (mFinished || url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // With response_mode "fragment" the values come after "#" instead of "?".
        Uri fragment = Uri.parse("?" + (uri.getFragment() == null ? "" : uri.getFragment()));

        String token = parameter(uri, fragment, "id_token");
        String code = parameter(uri, fragment, "code");
        String error = parameter(uri, fragment, "error");

        if (!TextUtils.isEmpty(token)) {
            sendResult(true, ErrorState_None, code, token);
            return true;
        } else if (!TextUtils.isEmpty(error)) {
            sendResult(false, ErrorState_SignInError, "", "");
            return true;
        }
        return false;
    }

    private static String parameter(Uri uri, Uri fragment, String name) {
        String value = uri.isHierarchical() ? uri.getQueryParameter(name) : null;
        return value != null ? value : fragment.getQueryParameter(name);
    }

    private void sendResult(boolean result, int errorState, String code, String token) {
        mFinished = true;
        Intent data = new Intent();
        data.putExtra("result", result);
        data.putExtra("errorState", errorState);
        data.putExtra("code", code == null ? "" : code);
        data.putExtra("token", token);
        setResult(RESULT_OK, data);
        finish();
    }

    class AppleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return checkSignInResult(url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressView.setVisibility(View.VISIBLE);
            checkSignInResult(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressView.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (!mFinished) {
                sendResult(false, ErrorState_LoadError, "", "");
            }
        }
    }
}
