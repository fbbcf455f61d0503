/*
 * Reports a download's end: package and ad on success, else failure.
 */
package com.jd.callback;

import com.jd.model.AdItem;

public interface DownloadCallback {
    void onSuccess(String packageName, AdItem item);
    void onFailure();
}
