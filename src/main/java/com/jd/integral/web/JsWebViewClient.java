/*
 * View client that reports every page start, page finish and URL navigation to the view's bridge.
 */
package com.jd.integral.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressWarnings("deprecation")
class JsWebViewClient extends WebViewClient {
    final JsWebView webView;

    JsWebViewClient(JsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView.bridge.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.bridge.onPageFinished(webView.firstLoad, url);
        // Cleared after the first report, so only the first finished page is reported with true.
        if (webView.firstLoad) {
            webView.firstLoad = false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        webView.bridge.onUrlOverride(url);
        // Returning true stops the WebView from loading the URL itself, so the page stays as it is
        // unless the bridge acts.
        return true;
    }
}
