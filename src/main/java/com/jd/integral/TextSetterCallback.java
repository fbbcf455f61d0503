package com.jd.integral;

import com.jd.callback.UrlListener;

class TextSetterCallback implements UrlListener {
    final ShowJdActivity activity;

    TextSetterCallback(ShowJdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setClickFlag(String clickFlag) {
        this.activity.clickFlag = clickFlag;
    }
}
