/*
 * Fetches the total score on its own thread through JdAdManager.getAllscore and passes it straight
 * to jdGetTotalSore, so the callback runs on this worker thread rather than the UI thread.
 */
package com.jd.integral;

import android.content.Context;

import com.jd.callback.JdTotalScoreListenter;

final class TotalScoreThread extends Thread {
    final JdTotalScoreListenter listener;
    final Context context;

    TotalScoreThread(JdTotalScoreListenter jdTotalScoreListenter, Context context) {
        this.listener = jdTotalScoreListenter;
        this.context = context;
    }

    @Override
    public void run() {
        listener.jdGetTotalSore(JdAdManager.getAllscore(context));
    }
}
