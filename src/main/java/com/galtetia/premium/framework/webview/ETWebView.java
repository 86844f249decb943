package com.galtetia.premium.framework.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the web-mode screens (layouts activity_main and activity_main_webapp, id
 * mainWebView). The screens drive it only through the WebView API, so it adds the constructors
 * that inflation from XML and code need.
 */
public class ETWebView extends WebView {

    public ETWebView(Context context) {
        super(context);
    }

    public ETWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ETWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
