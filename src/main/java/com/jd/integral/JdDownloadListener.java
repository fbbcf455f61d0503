/*
 * Forwards each download started in a JdWebView to that view's JdWebCallback.onDownload with only
 * the URL; user agent, content disposition, MIME type and length are dropped.
 */
package com.jd.integral;

import android.webkit.DownloadListener;

class JdDownloadListener implements DownloadListener {
    final JdWebView webView;

    JdDownloadListener(JdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        webView.jsCallback.onDownload(url);
    }
}
