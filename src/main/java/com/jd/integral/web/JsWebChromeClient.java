/*
 * Chrome client bound to a JsWebView; its progress override only calls the default handling, so
 * progress changes have no extra effect.
 */
package com.jd.integral.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class JsWebChromeClient extends WebChromeClient {

    final JsWebView webView;

    JsWebChromeClient(JsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }
}
