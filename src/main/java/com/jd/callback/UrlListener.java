package com.jd.callback;

import com.jd.model.AdItem;

public interface UrlListener {
    void onResult(String filepath, AdItem item);
    void onFinished();
}
