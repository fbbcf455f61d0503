/*
 * Relays page events of a JdWebView to its JdWebCallback and takes over every link the page
 * follows, so navigation happens only if the callback loads the URL itself. On a load error the
 * view shows a fixed message asking the user to check the network and try again.
 */
package com.jd.integral;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class JdWebViewClient extends WebViewClient {
    final JdWebView webView;

    JdWebViewClient(JdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView.jsCallback.onPageStart(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // firstLoad is true only for the first finished page, then cleared, so later pages report
        // false.
        webView.jsCallback.onPageFinish(webView.firstLoad, url);
        if (webView.firstLoad) {
            webView.firstLoad = false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        webView.jsCallback.onUrlOverride(url);
        // Returning true cancels the WebView's own navigation to the link.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.loadData("亲，加载数据出了点问题,请您检查网络连接后,再重新打开试试", "text/html; charset=UTF-8", null);
    }
}
