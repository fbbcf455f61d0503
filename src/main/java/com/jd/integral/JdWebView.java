/*
 * WebView for ad pages. The constructor may first clear the cache, then setup wires the chrome
 * client, page client and download listener, which all report through jsCallback. setup also
 * exposes jsInterface to page scripts as "callBackSDK". A "mainpage" view creates and shows one
 * progress dialog held in the static progressDialog; JdWebChromeClient updates it and
 * ShowJdHandler clears it. firstLoad stays true until the first page finishes.
 */
package com.jd.integral;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jd.integral2.Prefs;

public final class JdWebView extends WebView {
    private WebChromeClient chromeClient;
    private WebViewClient webViewClient;
    private DownloadListener downloadListener;
    private JsCall jsInterface;
    private Context context;
    JdWebCallback jsCallback;
    String pageType;
    /**
     * Static, so all main pages share one dialog; a new one is created only while this is null.
     */
    static ProgressDialog progressDialog;

    boolean firstLoad = true;

    public JdWebView(Context context, JdWebCallback jsCallback, JsCall jsInterface, String pageType) {
        super(context);
        chromeClient = new JdWebChromeClient(this);
        webViewClient = new JdWebViewClient(this);
        downloadListener = new JdDownloadListener(this);
        this.jsCallback = jsCallback;
        this.jsInterface = jsInterface;
        this.context = context;
        this.pageType = pageType;
        // isclearCache is written by AdRequestTask.parseResponse from the server's cache version.
        boolean flag = Prefs.getBoolean(context, "jdwebCache", "isclearCache");
        System.out.println("jd: " + pageType + flag);
        if (flag)
            clearCache(flag);
        setup();
    }

    private void setup() {
        if (pageType.equals("mainpage") && progressDialog == null) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setProgress(0);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog.show();
        }
        configureSettings();
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setWebChromeClient(chromeClient);
        setWebViewClient(webViewClient);
        setDownloadListener(downloadListener);
        // Page scripts reach jsInterface under this name; it is added before any page is loaded so
        // the first page already sees it.
        addJavascriptInterface(jsInterface, "callBackSDK");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = getSettings();
        // Cached copies are used whenever present, even stale ones, and the network only
        // otherwise, so clearing the cache is what forces fresh content.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setLightTouchEnabled(true);
        settings.setSavePassword(false);
    }
}
