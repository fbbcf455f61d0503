package com.jd.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class JdAdManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesAppIdUserAndPositionAndSendsThem() throws Exception {
        try {
            AdRequestParams.buildParams(context, null);
            fail("no app id set");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Publisher ID is not set"));
        }
        JdAdManager.setAPPID(context, "app-1");
        JdAdManager.setUserID(context, "user-7");
        JdAdManager.setPosition(context, "39.9,116.4#北京市,北京市");
        assertEquals("user-7", JdAdManager.getUserID(context));

        HashMap extra = new HashMap();
        extra.put("start", "0");
        JSONObject params = new JSONObject(AdRequestParams.buildParams(context, extra));
        assertEquals("app-1", params.getString("appid"));
        assertEquals("user-7", params.getString("userid"));
        assertEquals("39.9", params.getString("latitude"));
        assertEquals("116.4", params.getString("longitude"));
        assertEquals("北京", params.getString("position_province"));
        assertEquals("0", params.getString("start"));
    }
}
