/*
 * Download listener that passes only the URL of each download the web view starts to the view's
 * bridge and drops the other details.
 */
package com.jd.integral.web;

import android.webkit.DownloadListener;

class JsDownloadListener implements DownloadListener {

    final JsWebView webView;

    JsDownloadListener(JsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        webView.bridge.onDownload(url);
    }

}
