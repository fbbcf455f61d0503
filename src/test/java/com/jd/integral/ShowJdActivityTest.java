/*
 * Opens the wall with Wall.open and checks what the SDK does for each message the page sends
 * through callBack. It checks the URLs the main and item web views load, the dialogs they show,
 * the offline view with its two buttons, and the JavaScript calls WallPage records. It also covers
 * ads and score line for a page, error reporting for an unknown app id, the day's cache of a page,
 * show reports, and the daily location fetch carried in requests. A stub server is started before
 * each test and stopped after it, and recorded page calls are cleared first.
 */
package com.jd.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jd.integral2.Prefs;
import com.jd.stub.AdServerStub;
import com.jd.stub.AndroidHost;
import com.jd.stub.WallPage;

import java.util.List;

import org.json.JSONArray;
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
@Config(shadows = WallPage.class)
public class ShowJdActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AdServerStub server;

    @Before
    public void startServer() throws Exception {
        server = Wall.startServer();
        WallPage.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The wall's content view holds one view group; index picks its child in the order the wall
     * added them.
     */
    private static View child(ShowJdActivity wall, int index) {
        ViewGroup content = wall.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void showAdOffersOpensTheMainAndItemPagesBehindTheLoadingDialog() {
        ShowJdActivity wall = Wall.open();
        // Both pages are loaded with the app id as pkey.
        assertEquals(server.url() + "jdIntegral/indexjd.html?pkey=" + Wall.APP_ID,
                shadowOf(wall.mainWebView).getLastLoadedUrl());
        assertEquals(server.url() + "jdIntegral/itemjd.html?pkey=" + Wall.APP_ID,
                shadowOf(wall.itemWebView).getLastLoadedUrl());
        // The main dialog stays up until the page says loading is finished.
        assertTrue(wall.mainDialog.isShowing());
        assertFalse(wall.mainWebView.getSettings().getSavePassword());
    }

    @Test
    public void offlineWallShowsTheMessageAndItsTwoButtons() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the wall shows the offline view in place of the pages.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShowJdActivity wall = Wall.open();

        assertEquals("请检查您的网络是否连接正常！", ((TextView) child(wall, 0)).getText().toString());
        Button settings = (Button) child(wall, 1);
        assertEquals("设置网络", settings.getText().toString());
        settings.performClick();
        // The settings button opens the wireless settings screen.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(wall).getNextStartedActivity().getAction());

        Button back = (Button) child(wall, 2);
        assertEquals("返回", back.getText().toString());
        back.performClick();
        // Running the main looper lets the back button's finish take effect.
        AndroidHost.idle();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void pageCallBringsTheAppsAdsLessActivatedOnesAndTheScoreLine() throws Exception {
        // An app marked as activated is left out of the ads sent to the page.
        Prefs.activatedPackages(app, "com.example.signapp");
        ShowJdActivity wall = Wall.open();
        Wall.callBack(wall, "page", "1", "data3", "first", "data4", "");
        AndroidHost.until(() -> !WallPage.calls("rigthjf").isEmpty());

        String getad = WallPage.calls("getad").get(0);
        // The first getad argument is a JSON array, cut out between "getad('" and the "','" that
        // starts the next argument.
        JSONArray ads = new JSONArray(getad.substring("getad('".length(), getad.indexOf("','")));
        assertEquals(3, ads.length());
        assertEquals("101", ads.getJSONObject(0).getString("id"));
        assertFalse(getad.contains("com.example.signapp"));
        String line = WallPage.calls("rigthjf").get(0);
        // The score line's JSON sits between "rigthjf('" and the closing "')", two characters from
        // the end.
        JSONObject score = new JSONObject(line.substring("rigthjf('".length(), line.length() - 2));
        assertEquals("100", score.getString("c"));
        assertEquals("金币", score.getString("unit"));
        // The progress dialog is not left showing once the page has its ads.
        assertFalse(JdWebView.progressDialog != null && JdWebView.progressDialog.isShowing());
    }

    @Test
    public void unknownAppIdEndsInGetAdError() throws Exception {
        ShowJdActivity wall = Wall.open();
        // Changed after opening, so the page request uses an app id the server does not know.
        Prefs.setAppId(app, "app-x");
        Wall.callBack(wall, "page", "1", "data3", "first", "data4", "");
        AndroidHost.until(() -> !WallPage.calls("getAdError").isEmpty());
        // The page is told the app id and the server's error message, and gets no ads.
        assertEquals("getAdError('app-x','unknown appid app-x')", WallPage.calls("getAdError").get(0));
        assertTrue(WallPage.calls("getad").isEmpty());
    }

    @Test
    public void secondPageIsShownFromTheDaysCacheOnTheNextOpening() throws Exception {
        ShowJdActivity wall = Wall.open();
        Wall.callBack(wall, "page", "1", "data3", "second", "data4", "");
        AndroidHost.until(() -> WallPage.calls("getad").size() == 1);
        wall.finish();

        // With the server down, the second opening can only be served from the day's cache, so
        // both getad calls must be equal.
        server.stop();
        ShowJdActivity again = Wall.open();
        Wall.callBack(again, "page", "1", "data3", "second", "data4", "");
        AndroidHost.until(() -> WallPage.calls("getad").size() == 2);
        assertEquals(WallPage.calls("getad").get(0), WallPage.calls("getad").get(1));
    }

    @Test
    public void pageCallsDriveTheDialogsToastsAndClose() throws Exception {
        ShowJdActivity wall = Wall.open();
        assertTrue(wall.mainDialog.isShowing());

        Wall.callBack(wall, "pageItem", "http://item/1");
        assertTrue(wall.itemDialog.isShowing());
        // A page item shows the item dialog and hands the URL to the item page's showUrl.
        assertEquals("javascript:showUrl('http://item/1')", shadowOf(wall.itemWebView).getLastLoadedUrl());
        Wall.callBack(wall, "closedItem", "");
        assertFalse(wall.itemDialog.isShowing());

        Wall.callBack(wall, "loadingfinsh", "");
        assertFalse(wall.mainDialog.isShowing());
        // loadingstart shows the main dialog again after loadingfinsh hid it.
        Wall.callBack(wall, "loadingstart", "1");
        assertTrue(wall.mainDialog.isShowing());

        Wall.callBack(wall, "getpn", "");
        // The page asks for the app id and gets it through notifyAllPN.
        assertEquals("notifyAllPN('" + Wall.APP_ID + "')", WallPage.calls("notifyAllPN").get(0));
        Wall.callBack(wall, "toast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        wall.alert("careful");
        // The toast of alert is only shown after the main looper runs.
        AndroidHost.idle();
        assertEquals("careful", ShadowToast.getTextOfLatestToast());

        // closed hides the main dialog and finishes the wall.
        Wall.callBack(wall, "closed", "");
        assertFalse(wall.mainDialog.isShowing());
        assertTrue(wall.isFinishing());
    }

    @Test
    public void shownAdIsReportedToTheServer() throws Exception {
        ShowJdActivity wall = Wall.open();
        // The shown ad's id goes to the server as a show report (action 0) together with the user.
        Wall.callBack(wall, "showids", "101", "data2", "101");
        AndroidHost.until(() -> server.reportedActions().contains("0"));
        JSONObject report = server.reports().get(0);
        assertEquals("101", report.getString("adid"));
        assertEquals(Wall.USER, report.getString("userid"));
    }

    @Test
    public void openingTheWallFetchesTheLocationOnceADayAndRequestsCarryIt() throws Exception {
        Wall.open();
        // Opening the wall fetches the location and stores it under "locationdataNew" in the
        // "location" file.
        AndroidHost.until(() -> !Prefs.getString(app, "location", "locationdataNew").isEmpty());
        JSONObject params = new JSONObject(AdRequestParams.buildParams(app, null));
        // Requests carry the fetched location with two decimals, unlike a position set by the
        // host.
        assertEquals("39.90", params.getString("latitude"));
        assertEquals("116.40", params.getString("longitude"));
        assertEquals("北京", params.getString("position_province"));

        Wall.open();
        // A second opening on the same day does not fetch again; the sleep gives any second
        // request time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, server.locationRequests());
    }
}
