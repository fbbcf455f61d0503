package com.jd.integral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jd.config.ApiConfig;
import com.jd.stub.AdServerStub;
import com.jd.stub.AndroidHost;

import java.io.File;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the host app's and the wall page's part around the SDK, against the stand-in ad server */
final class Wall {
    static final String APP_ID = "app-1";
    static final String USER = "user-7";
    /** the last wall opened, to move it through Android's lifecycle */
    static ActivityController<ShowJdActivity> controller;

    /**
     * The SDK is pointed at the stub through ApiConfig.baseUrl, and its plain http calls to the
     * location service are pointed at it through the JVM proxy settings. AdServerStub.stop()
     * clears those proxy settings again.
     */
    static AdServerStub startServer() throws Exception {
        AdServerStub server = new AdServerStub(new File("stubs/ad-server-data.json"));
        ApiConfig.baseUrl = server.url();
        server.useAsHttpProxy();
        return server;
    }

    /** as a host app: app id and user set, the wall opened, and Android starting the activity it asked for */
    static ShowJdActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        JdAdManager.setAPPID(app, APP_ID);
        JdAdManager.setUserID(app, USER);
        JdAdManager.showAdOffers(app);
        // If showAdOffers started no activity, this gives null, and the next line fails with a
        // NullPointerException rather than an assertion.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowJdActivity.class.getName(), intent.getComponent().getClassName());
        // Kept static so that a test can later move this same wall through pause or destroy.
        controller = Robolectric.buildActivity(ShowJdActivity.class, intent).setup();
        return controller.get();
    }

    /** the page's script calling callBackSDK.callBack(json) */
    static void callBack(ShowJdActivity wall, String type, String data, String... more) throws Exception {
        JSONObject json = new JSONObject().put("type", type).put("data", data);
        // The extras are key/value pairs, and an odd last key is dropped: ("k1", "v1", "k2") adds
        // only k1.
        for (int i = 0; i + 1 < more.length; i += 2) {
            json.put(more[i], more[i + 1]);
        }
        wall.callBack(json.toString());
        // Runs what callBack posted to the main thread, so its effects can be seen once this
        // returns.
        AndroidHost.idle();
    }
}
