/*
 * Spends points on a worker thread. For a positive score it sends the negated amount as "score" in
 * the standard parameter set, encrypted with Prefs.requestKey, to the score-reduction endpoint.
 * Code "500000" in field a counts as success, with the new balance read from c; any other code, a
 * null reply or an exception goes to jdConsumptionLose. A zero or negative score sends nothing and
 * fires no callback.
 */
package com.jd.integral;

import android.content.Context;

import com.jd.config.ApiConfig;
import com.jd.crypto.Crypto;
import com.jd.integral2.JsonUtil;
import com.jd.integral2.Prefs;

import java.util.HashMap;

final class ConsumeScoreThread extends Thread {
    final int score;
    final Context context;

    ConsumeScoreThread(int score, Context context) {
        this.score = score;
        this.context = context;
    }

    @Override
    public void run() {
        String data = null;
        HashMap params = new HashMap();
        if (score > 0) {
            // e.g. spending 30 sends "-30"; buildParams adds it after its own keys.
            params.put("score", -score + "");
            data = AdRequestParams.buildParams(context, params);
            try {
                String result = HttpUtil.post(context, ApiConfig.baseUrl + JdAdManager.REDUCESCORE, Crypto.encryptToBytes(data, Prefs.requestKey));
                if (result != null) {
                    String jsonCode = JsonUtil.optJsonString(result, "a");
                    if ("500000".equals(jsonCode)) {
                        int balance = Integer.parseInt(JsonUtil.optJsonString(result, "c"));
                        JdAdManager.sListener.jdConsumptionSuccess(balance, score);
                    } else {
                        JdAdManager.sListener.jdConsumptionLose(jsonCode);
                    }
                } else {
                    JdAdManager.sListener.jdConsumptionLose("");
                }
            } catch (Exception e) {
                e.printStackTrace();
                JdAdManager.sListener.jdConsumptionLose(e.toString());
            }
        }
    }
}
