/*
 * Drives one full earning run of the SDK the way a host app would. A stub ad server is started
 * from the stubs data file and set as the SDK's base URL. The host then registers its app id, user
 * and score listener and opens the wall. The wall activity is built from the intent the SDK
 * started, and the page's calls are played through callBack while WallPage records the JavaScript
 * the SDK sends back. AndroidHost installs the app, brings it to the front and moves the clock, so
 * the download ad is installed, launched and activated. The answered flag, reset between waits,
 * lets the score query and the spend be awaited in turn.
 */
package com.jd.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jd.callback.JdAddScoreListener;
import com.jd.callback.JdSpendScoreListener;
import com.jd.config.ApiConfig;
import com.jd.integral.JdAdManager;
import com.jd.integral.ShowJdActivity;
import com.jd.stub.AdServerStub;
import com.jd.stub.AndroidHost;
import com.jd.stub.WallPage;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A host-app run of the SDK, with Robolectric as Android and the stand-ins of stubs/ as the ad server and the device:
 * mvn test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
// instrumented, the SDK reads Robolectric's clock, which AndroidHost.pass moves on
@Config(shadows = WallPage.class, instrumentedPackages = "com.jd.integral")
public class HostAppExample {
    /**
     * Set by the SDK's callbacks and polled by AndroidHost.until; volatile so a write made on
     * another thread is seen by the polling condition.
     */
    private volatile boolean answered;

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub(new File("stubs/ad-server-data.json"));
        // Must be set before any SDK call, so every request of the run goes to the stub.
        ApiConfig.baseUrl = server.url();
        server.useAsHttpProxy();
        // The download ad's URL ends in files/earnapp.apk, so the download fetches this built APK.
        server.serve("files/earnapp.apk", new File("target/android/sample.apk"));
        Application app = RuntimeEnvironment.getApplication();

        // the host app
        JdAdManager.setAPPID(app, "app-1");
        JdAdManager.setUserID(app, "user-7");
        JdAdManager.setAddScoreListener(app, new JdAddScoreListener() {
            public void jdAddScoreSucceed(int code, int score, String userId, String title, String currentway) {
                System.out.println("[host] score added: " + code + ", total " + score);
            }

            public void jdAddScoreFaild(String erroCode, String erroMsg, String userId) {
                System.out.println("[host] score refused: " + erroCode);
            }
        });
        // Starts the wall activity; Robolectric only records the intent, which the next step picks
        // up.
        JdAdManager.showAdOffers(app);

        // Android starts the wall it asked for; the page asks for its first page of ads
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() runs create, start and resume, so the wall's pages are loaded before the first
        // callBack.
        ShowJdActivity wall = Robolectric.buildActivity(ShowJdActivity.class, intent).setup().get();
        // Plays the page's request for page 1 of its ads, as the JSON message the wall's callBack
        // takes.
        wall.callBack("{\"type\":\"page\",\"data\":\"1\",\"data3\":\"first\",\"data4\":\"\"}");
        // The score line is awaited; the first getad call is then read as well.
        AndroidHost.until(() -> !WallPage.calls("rigthjf").isEmpty());
        System.out.println("[page] " + WallPage.calls("getad").get(0));
        System.out.println("[page] " + WallPage.calls("rigthjf").get(0));

        // the user taps the download ad: the SDK downloads the APK and asks Android to install it
        JSONObject downloadAd = new JSONArray(WallPage.calls("getad").get(0).split("'")[1]).getJSONObject(0);
        // The ad is the first element of the JSON array quoted as getad's first argument, sent
        // back whole as the download message's data.
        wall.callBack(new JSONObject().put("type", "download").put("data", downloadAd.toString()).toString());
        AndroidHost.until(() -> !WallPage.calls("notifyAlter").isEmpty());
        // This started activity is the install request, whose data is the downloaded APK.
        System.out.println("[android] asked to install: " + shadowOf(app).getNextStartedActivity().getData());
        AndroidHost.install(downloadAd.getString("packagename"));
        // Three seconds on Robolectric's clock let the SDK see the install and launch the app.
        AndroidHost.pass(3);
        System.out.println("[android] launched: " + shadowOf(app).getNextStartedActivity().getComponent());
        // the user keeps the app in front for reportOpenTime seconds
        AndroidHost.foreground(downloadAd.getString("packagename"));
        // Eight seconds in front cover the ad's required open time, after which activation (action
        // 4) is reported.
        AndroidHost.pass(8);
        AndroidHost.until(() -> server.reportedActions().contains("4"));
        System.out.println("[server] reports (0 show, 1 click, 2 download, 3 install, 4 activate): "
                + server.reportedActions());
        System.out.println("[user] toast: " + ShadowToast.getTextOfLatestToast());

        JdAdManager.getAsyncAllScore(app, score -> {
            System.out.println("[host] total score: " + score);
            answered = true;
        });
        AndroidHost.until(() -> answered);
        // Reset so the next wait is not satisfied by the score answer.
        answered = false;
        // Both outcomes set answered, so the wait below ends whether the spend succeeds or is
        // refused.
        JdAdManager.spendScore(app, 20, new JdSpendScoreListener() {
            public void jdConsumptionSuccess(int errorCode, int totalScore) {
                System.out.println("[host] spent 20: " + errorCode + ", " + totalScore);
                answered = true;
            }

            public void jdConsumptionLose(String erroMsg) {
                System.out.println("[host] spending refused: " + erroMsg);
                answered = true;
            }
        });
        AndroidHost.until(() -> answered);
        server.stop();
    }
}
