/*
 * Background thread that rebuilds the activity's ad list from its cached JSON. It filters the
 * cache by a stored preference, publishes the result as adJson, and posts one handler message
 * before the work and another after it.
 */
package com.jd.integral;

import com.jd.integral2.JsonUtil;
import com.jd.integral2.Prefs;

class CacheLoadThread extends Thread {
    final ShowJdActivity activity;

    CacheLoadThread(ShowJdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.sendEmptyMessage(50002);

        String showSelfAd = Prefs.getString(ShowJdActivity.activityContext, "jdwebCache", "isCacheFirstSelfPn");
        activity.cachedAdJson = JsonUtil.filterApps(ShowJdActivity.activityContext, activity.cachedAdJson, showSelfAd);
        activity.adJson = activity.cachedAdJson;

        activity.handler.sendEmptyMessage(40000);
    }
}
