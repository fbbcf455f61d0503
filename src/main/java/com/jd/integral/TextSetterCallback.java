/*
 * String callback that stores each result on the activity as its clickFlag, replacing any earlier
 * value.
 */
package com.jd.integral;

import com.jd.callback.StringCallback;

class TextSetterCallback implements StringCallback {
    final ShowJdActivity activity;

    TextSetterCallback(ShowJdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String clickFlag) {
        this.activity.clickFlag = clickFlag;
    }
}
