/*
 * Checks, on Robolectric's application context, how JsonUtil filters an ad list against packages
 * stored through Prefs and how it copes with ad JSON that lacks fields or is not JSON.
 */
package com.jd.integral2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String ads = "[{\"id\":\"1\",\"packagename\":\"com.a\"},{\"id\":\"2\",\"packagename\":\"com.b\"},"
            + "{\"id\":\"3\",\"packagename\":\"com.c\"}]";

    @Test
    public void activatedAppsAreLeftOutUnlessTheServerAllowsThem() throws Exception {
        Prefs.activatedPackages(context, "com.a");
        Prefs.activatedPackages(context, "com.b");
        // com.a is activated and not allowed, so it is dropped; com.b is activated but allowed, so
        // it stays; com.c was never marked. That leaves ids 2 and 3, in their original order.
        JSONArray shown = new JSONArray(JsonUtil.filterAppsByKey(context, "{\"cc\":" + ads + "}", "cc", "com.b"));
        assertEquals(2, shown.length());
        assertEquals("2", shown.getJSONObject(0).getString("id"));
        assertEquals("3", shown.getJSONObject(1).getString("id"));
        // The bare-array form must give exactly the same text as the keyed form.
        assertEquals(shown.toString(), JsonUtil.filterApps(context, ads, "com.b"));
    }

    @Test
    public void adJsonWithoutClickTypeOrNotJsonAtAllGivesNoAdAndNoCrash() {
        assertEquals(0, JsonUtil.parseAppInfo("{\"id\":\"101\",\"packagename\":\"com.a\"}", context).getClickType());
        // Empty input still yields an ad object with click type 0 instead of throwing.
        assertEquals(0, JsonUtil.parseAppInfo("", context).getClickType());
        assertNull(JsonUtil.filterAppsByKey(context, "", "cc", ""));
    }
}
