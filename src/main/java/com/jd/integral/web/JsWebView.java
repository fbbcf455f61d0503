/*
 * WebView that starts with an emptied cache, turns on JavaScript and file access, and sends page,
 * navigation and download events to the single JsBridgeListener it is given. Its chrome client,
 * view client and download listener each hold the view and read its package-private bridge and
 * firstLoad fields.
 */
package com.jd.integral.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class JsWebView extends WebView {

    JsBridgeListener bridge;
    /**
     * Stays true until the first page finishes loading; JsWebViewClient passes it to the bridge
     * and then clears it.
     */
    boolean firstLoad = true;

    private WebChromeClient chromeClient = new JsWebChromeClient(this);
    private WebViewClient webViewClient = new JsWebViewClient(this);
    private DownloadListener downloadListener = new JsDownloadListener(this);

    public JsWebView(Context context, JsBridgeListener bridge) {
        super(context);
        this.bridge = bridge;

        // Passing true also deletes the cached disk files, not just the in-memory cache, before
        // the clients are attached.
        clearCache(true);
        setup();
    }

    private void setup() {
        configureSettings();
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setWebChromeClient(this.chromeClient);
        setWebViewClient(this.webViewClient);
        setDownloadListener(this.downloadListener);
        if (Build.VERSION.SDK_INT >= 17) { // before 17 every public method, getClass() too, is open to the page
            addJavascriptInterface(this.bridge, "jdsdk");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = getSettings();
        // Cached resources are used even when they have expired, and the network is used only when
        // nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setLightTouchEnabled(true);
        settings.setSavePassword(false);
    }
}
