/*
 * Receiver for the web view's events, also exposed to page scripts as jdsdk.
 */
package com.jd.integral.web;

public interface JsBridgeListener {
    void onDownload(String url);

    void onUrlOverride(String url);

    void onPageStarted(String url);

    void onPageFinished(boolean firstLoad, String url);
}
