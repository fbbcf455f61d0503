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

import com.jd.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowJdActivityTest {
    private AdServerStub server;

    @Before
    public void startServer() throws Exception {
        server = Wall.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static View child(ShowJdActivity wall, int index) {
        ViewGroup content = wall.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void offlineWallShowsTheMessageAndItsTwoButtons() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ShowJdActivity wall = Wall.open();

        assertEquals("请检查您的网络是否连接正常！", ((TextView) child(wall, 0)).getText().toString());
        Button settings = (Button) child(wall, 1);
        assertEquals("设置网络", settings.getText().toString());
        settings.performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(wall).getNextStartedActivity().getAction());

        Button back = (Button) child(wall, 2);
        assertEquals("返回", back.getText().toString());
        back.performClick();
        Wall.idle();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void pageCallsDriveTheDialogsToastsAndClose() throws Exception {
        ShowJdActivity wall = Wall.open();
        assertTrue(wall.mainDialog.isShowing());

        Wall.callBack(wall, "pageItem", "http://item/1");
        assertTrue(wall.itemDialog.isShowing());
        assertEquals("javascript:showUrl('http://item/1')", shadowOf(wall.itemWebView).getLastLoadedUrl());
        Wall.callBack(wall, "closedItem", "");
        assertFalse(wall.itemDialog.isShowing());

        Wall.callBack(wall, "loadingfinsh", "");
        assertFalse(wall.mainDialog.isShowing());
        Wall.callBack(wall, "loadingstart", "1");
        assertTrue(wall.mainDialog.isShowing());

        Wall.callBack(wall, "getpn", "");
        assertEquals("javascript:notifyAllPN('" + Wall.APP_ID + "')", shadowOf(wall.mainWebView).getLastLoadedUrl());
        Wall.callBack(wall, "toast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        wall.alert("careful");
        Wall.idle();
        assertEquals("careful", ShadowToast.getTextOfLatestToast());

        Wall.callBack(wall, "closed", "");
        assertFalse(wall.mainDialog.isShowing());
        assertTrue(wall.isFinishing());
    }
}
