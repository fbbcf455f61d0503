package com.jd.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jd.callback.JdAddScoreListener;
import com.jd.callback.JdSpendScoreListener;
import com.jd.config.ApiConfig;
import com.jd.integral.JdAdManager;
import com.jd.integral.ShowJdActivity;
import com.jd.stub.AdServerStub;
import com.jd.stub.WallPage;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shortest host-app run of the SDK, with Robolectric as Android and the stand-in ad server of stubs/:
 * mvn test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallPage.class)
public class HostAppExample {
    private volatile boolean answered;

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub(new File("stubs/ad-server-data.json"));
        ApiConfig.baseUrl = server.url();
        server.useAsHttpProxy();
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
        JdAdManager.showAdOffers(app);

        // Android starts the wall it asked for; the page asks for its first page of ads
        Intent intent = shadowOf(app).getNextStartedActivity();
        ShowJdActivity wall = Robolectric.buildActivity(ShowJdActivity.class, intent).setup().get();
        wall.callBack("{\"type\":\"page\",\"data\":\"1\",\"data3\":\"first\",\"data4\":\"\"}");
        waitFor(() -> !WallPage.calls("rigthjf").isEmpty());
        System.out.println("[page] " + WallPage.calls("getad").get(0));
        System.out.println("[page] " + WallPage.calls("rigthjf").get(0));

        JdAdManager.getAsyncAllScore(app, score -> {
            System.out.println("[host] total score: " + score);
            answered = true;
        });
        waitFor(() -> answered);
        answered = false;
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
        waitFor(() -> answered);
        server.stop();
    }

    /** lets Android's main thread run until the answer is in */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
