/*
 * Score callback that logs the score it receives and then posts message 10 to the activity's
 * handler; it makes no other use of the value.
 */
package com.jd.integral;

import android.util.Log;

import com.jd.callback.ScoreCallback;

class NetworkStatusCallback implements ScoreCallback {

    final ShowJdActivity activity;

    NetworkStatusCallback(ShowJdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScore(int score) {
        Log.d("jd:  ", "np: " + score);
        activity.handler.sendEmptyMessage(10);
    }
}
