/*
 * Runs the earning paths of the wall against the stub server: a download ad through install,
 * launch and reward; a download that is not an APK; an ad app already installed; a web ad
 * activated by a matching page; a sign-in ad; and a reward refused when repeated. Before each test
 * a fresh server serves the sample APK, WallPage's recorded calls are cleared and a score listener
 * is set that writes what it hears into a shared list. Tests open the wall, play a download
 * message with an ad read from the data file, then move Android and the clock through AndroidHost.
 * Waits poll the server's reported actions or the listener's list.
 */
package com.jd.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import android.view.ViewGroup;

import com.jd.callback.JdAddScoreListener;
import com.jd.integral.web.JsWebView;
import com.jd.integral2.Prefs;
import com.jd.stub.AdServerStub;
import com.jd.stub.AndroidHost;
import com.jd.stub.WallPage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// instrumented, the SDK reads Robolectric's clock, which the tests move on
@Config(shadows = WallPage.class, instrumentedPackages = "com.jd.integral")
public class EarningTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener may add from another thread while the test thread reads, so a copy-on-write
     * list is used.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private AdServerStub server;

    @Before
    public void startServer() throws Exception {
        server = Wall.startServer();
        // The ads' download URL ends in files/earnapp.apk, so this built APK is what the SDK
        // fetches.
        server.serve("files/earnapp.apk", new File("target/android/sample.apk"));
        // Drops JavaScript calls recorded in earlier tests, so indexes such as get(0) refer to
        // this test.
        WallPage.clear();
        JdAdManager.setAddScoreListener(app, new JdAddScoreListener() {
            public void jdAddScoreSucceed(int code, int score, String userId, String title, String currentway) {
                heard.add("added " + code + " " + score);
            }

            public void jdAddScoreFaild(String erroCode, String erroMsg, String userId) {
                heard.add("refused " + erroCode + " " + erroMsg);
            }
        });
    }

    @After
    public void stopServer() {
        // Stopped after every test, so the next one starts with its own server and reports.
        server.stop();
    }

    /**
     * Reads the ad with that id from the data file's list for the test app. The index is id minus
     * 101, so "103" gives index 2, which needs the ads in id order from 101. The {base}
     * placeholder becomes this server's URL, so the ad's links reach it.
     */
    private String ad(String id) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/ad-server-data.json").toPath()), "UTF-8"))
                .getJSONObject("apps").getJSONArray(Wall.APP_ID).getJSONObject(Integer.parseInt(id) - 101).toString()
                .replace("{base}", server.url());
    }

    @Test
    public void downloadAdRunsFromTheClickToTheReward() throws Exception {
        AndroidHost.foreground(app.getPackageName());
        ShowJdActivity wall = Wall.open();
        Wall.callBack(wall, "download", ad("101"));
        // Action 2 (download) is reported once the APK is saved.
        AndroidHost.until(() -> server.reportedActions().contains("2"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The page is told the package and that it was downloaded.
        assertEquals("notifyAlter('com.example.earnapp','downLoad')", WallPage.calls("notifyAlter").get(0));

        AndroidHost.install("com.example.earnapp");
        AndroidHost.pass(3);
        // After the three seconds the install is reported as action 3 and the app is launched.
        AndroidHost.until(() -> server.reportedActions().contains("3"));
        assertEquals("com.example.earnapp", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        AndroidHost.foreground("com.example.earnapp");
        AndroidHost.pass(8);
        AndroidHost.until(() -> heard.size() == 1);
        // No show report (0) is expected, since no showids message was played.
        assertEquals(Arrays.asList("1", "2", "3", "4"), server.reportedActions());
        // The listener hears code 30 and the new total, 130 = 100 + 30, which the server's balance
        // confirms.
        assertEquals("added 30 130", heard.get(0));
        assertEquals(130, server.balance(Wall.USER));
        assertEquals("恭喜您获得30金币", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the wall makes the SDK tell the page which package is active.
        Wall.controller.pause().resume();
        AndroidHost.idle();
        assertEquals("notifyActive('com.example.earnapp#100000')", WallPage.calls("notifyActive").get(0));
    }

    @Test
    public void downloadThatIsNoApkIsDroppedWithAToastAndNoReport() throws Exception {
        // The APK path now serves the JSON data file, so the download is not a valid package.
        server.serve("files/earnapp.apk", new File("stubs/ad-server-data.json"));
        ShowJdActivity wall = Wall.open();
        Wall.callBack(wall, "download", ad("101"));
        AndroidHost.until(() -> "[Earn App]下载失败".equals(ShadowToast.getTextOfLatestToast()));
        String url = server.url() + "files/earnapp.apk";
        // The failed download's file, named by the hash of its URL, is not left behind.
        assertFalse(ApkDownloadTask.getDownloadFile(String.valueOf(url.hashCode())).exists());
        assertFalse(ApkDownloadTask.isRunning("101"));
        // Only the click was reported: no download, install or activation.
        assertEquals(Arrays.asList("1"), server.reportedActions());
        assertTrue(WallPage.calls("notifyAlter").isEmpty());
    }

    @Test
    public void installedAdAppIsLaunchedWatchedAndActivated() throws Exception {
        AndroidHost.install("com.example.installedapp");
        // Recorded as installed through the wall but not activated, so the download message
        // launches the app at once.
        Prefs.installedPackages(app, "com.example.installedapp"); // installed through the wall, not yet activated
        ShowJdActivity wall = Wall.open();
        Wall.callBack(wall, "download", ad("104"));
        assertEquals("com.example.installedapp", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        AndroidHost.foreground("com.example.installedapp");
        AndroidHost.pass(6);
        AndroidHost.until(() -> heard.size() == 1);
        // The app was already there, so only click and activation are reported, after six seconds
        // in front.
        assertEquals(Arrays.asList("1", "4"), server.reportedActions());
        assertEquals("added 10 110", heard.get(0));
    }

    /**
     * The web ad opens inside the wall's loading dialog; its web view is the first child of the
     * first child of the dialog's content view.
     */
    private JsWebView openWebAd() throws Exception {
        ShowJdActivity wall = Wall.open();
        Wall.callBack(wall, "download", ad("102"));
        ViewGroup content = ShowJdActivity.loadingDialog.findViewById(android.R.id.content);
        return (JsWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void webAdOpensItsUrlAndOnlyAMatchingPageActivatesIt() throws Exception {
        JsWebView page = openWebAd();
        assertTrue(ShowJdActivity.loadingDialog.isShowing());
        assertEquals(server.url() + "web/sale.html", shadowOf(page).getLastLoadedUrl());
        assertFalse(page.getSettings().getSavePassword());

        // The landing page itself does not activate the ad; the fixed sleep gives a wrong report
        // time to arrive before only the click is checked.
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url() + "web/sale.html");
        Thread.sleep(300);
        assertEquals(Arrays.asList("1"), server.reportedActions());
        // A URL under sale/done, query included, matches and is reported as activation of ad 102.
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url() + "web/sale/done?order=1");
        AndroidHost.until(() -> server.reportedActions().size() == 2);
        assertEquals("4", server.reportedActions().get(1));
        assertEquals("102", server.reports().get(1).getString("adid"));
    }

    @Test
    public void signInAdReportsOnlyTheActivationAndKeepsItsCountAndDate() throws Exception {
        // Installed, but not through the wall, so only the sign-in activation is reported.
        AndroidHost.install("com.example.signapp");
        ShowJdActivity wall = Wall.open();
        Wall.callBack(wall, "download", ad("103"));
        AndroidHost.foreground("com.example.signapp");
        AndroidHost.pass(6);
        AndroidHost.until(() -> heard.size() == 1);
        assertEquals(Arrays.asList("4"), server.reportedActions());
        // A first sign-in stores a count of 1 and today's date in the "sign" file.
        assertEquals(1, Prefs.getInt(app, "sign", "signCount"));
        assertEquals(Prefs.today(), Prefs.getString(app, "sign", "signDate"));
        assertTrue(Prefs.signedPackages(app, null).contains("com.example.signapp"));
    }

    @Test
    public void listenerHearsARewardThenTheRefusalOfARepeat() throws Exception {
        JsWebView page = openWebAd();
        // The first finish on the done page earns 5, making the balance 105.
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url() + "web/sale/done");
        AndroidHost.until(() -> heard.size() == 1);
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url() + "web/sale/done");
        AndroidHost.until(() -> heard.size() == 2);
        // The repeat is refused: the listener gets "refused" as the code and the ad id as the
        // message, and the balance stays 105.
        assertEquals(Arrays.asList("added 5 105", "refused refused 102"), heard);
        assertEquals(105, server.balance(Wall.USER));
    }
}
