/*
 * Mirrors load progress of a "mainpage" JdWebView onto the shared static progress dialog; the
 * final value of 100 is not pushed, and nothing happens once the dialog has been cleared to null.
 */
package com.jd.integral;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class JdWebChromeClient extends WebChromeClient {
    final JdWebView webView;

    JdWebChromeClient(JdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (webView.pageType.equals("mainpage") && newProgress != 100 && JdWebView.progressDialog != null) {
            JdWebView.progressDialog.setProgress(newProgress);
        }

        super.onProgressChanged(view, newProgress);
    }
}
