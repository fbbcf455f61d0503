/*
 * Checks JdAdManager's stored values and its calls to the server. The app id, user and position
 * are stored, and AdRequestParams builds a request from them that fails until an app id is set.
 * The total score is read from the server and stored for the score line. Spending takes score off
 * the server's balance or is refused, and a zero spend sends nothing. Server answers come back on
 * the listeners and are awaited by polling a shared list of answers.
 */
package com.jd.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jd.callback.JdSpendScoreListener;
import com.jd.integral2.Prefs;
import com.jd.stub.AdServerStub;
import com.jd.stub.AndroidHost;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JdAdManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AdServerStub server;
    /**
     * Listeners may add from another thread, so a copy-on-write list is used.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = Wall.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void storesAppIdUserAndPositionAndSendsThem() throws Exception {
        try {
            // Called before any app id is stored, so building request parameters throws.
            AdRequestParams.buildParams(context, null);
            fail("no app id set");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Publisher ID is not set"));
        }
        JdAdManager.setAPPID(context, "app-1");
        JdAdManager.setUserID(context, "user-7");
        // The position is given as latitude,longitude#province,city and is split into separate
        // request fields below.
        JdAdManager.setPosition(context, "39.9,116.4#北京市,北京市");
        assertEquals("user-7", JdAdManager.getUserID(context));

        // Extra entries are merged into the request parameters as given.
        HashMap extra = new HashMap();
        extra.put("start", "0");
        JSONObject params = new JSONObject(AdRequestParams.buildParams(context, extra));
        assertEquals("app-1", params.getString("appid"));
        assertEquals("user-7", params.getString("userid"));
        assertEquals("39.9", params.getString("latitude"));
        assertEquals("116.4", params.getString("longitude"));
        // The province comes back shortened, as asserted.
        assertEquals("北京", params.getString("position_province"));
        assertEquals("0", params.getString("start"));
    }

    @Test
    public void totalScoreComesFromTheServerAndIsStoredForTheScoreLine() throws Exception {
        JdAdManager.setAPPID(context, Wall.APP_ID);
        JdAdManager.setUserID(context, Wall.USER);
        JdAdManager.getAsyncAllScore(context, score -> answers.add("total " + score));
        AndroidHost.until(() -> answers.contains("total 100"));
        // After the async answer the sync call returns the same total without waiting.
        assertEquals(100, JdAdManager.getSyncAllScore(context));
        assertEquals("100", Prefs.getStored(context, "allScore"));
        assertEquals("金币", Prefs.getStored(context, "unit"));
    }

    @Test
    public void spendingTakesScoreOffOrIsRefusedAndNothingIsSentForZero() throws Exception {
        JdAdManager.setAPPID(context, Wall.APP_ID);
        JdAdManager.setUserID(context, Wall.USER);
        JdSpendScoreListener listener = new JdSpendScoreListener() {
            public void jdConsumptionSuccess(int errorCode, int totalScore) {
                answers.add("spent " + errorCode + " " + totalScore);
            }

            public void jdConsumptionLose(String erroMsg) {
                answers.add("refused " + erroMsg);
            }
        };
        // A zero spend gets no answer, so after the 30 spend the list holds exactly one entry.
        JdAdManager.spendScore(context, 0, listener);
        JdAdManager.spendScore(context, 30, listener);
        AndroidHost.until(() -> answers.size() == 1);
        assertEquals(70, server.balance(Wall.USER));
        // The success callback's first argument carries the new balance: 100 - 30 = 70.
        assertTrue(answers.get(0), answers.get(0).startsWith("spent 70"));

        // 71 is more than the 70 left, so the server refuses and the balance stays as it was.
        JdAdManager.spendScore(context, 71, listener);
        AndroidHost.until(() -> answers.size() == 2);
        assertEquals("refused 500001", answers.get(1));
        assertEquals(70, server.balance(Wall.USER));
    }
}
