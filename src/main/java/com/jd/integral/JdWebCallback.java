/*
 * Events a JdWebView reports to its owner: downloads, intercepted links, and page start and
 * finish.
 */
package com.jd.integral;

public interface JdWebCallback {
    void onDownload(String url);

    void onUrlOverride(String url);

    void onPageStart(String url);

    void onPageFinish(boolean pageStart, String url);
}
