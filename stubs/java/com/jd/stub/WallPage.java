/*
 * Stand-in for the wall's web page under Robolectric, whose WebView runs no script: this WebView shadow keeps each
 * javascript: call that the SDK makes on the page (getad, rigthjf, getAdError, notifyAlter, notifyActive, ...).
 */
package com.jd.stub;

import android.webkit.WebView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WallPage extends ShadowWebView {
    private static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            calls.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url);
    }

    /** the decoded calls of one page function, oldest first, as "name('arg','arg')" */
    public static List<String> calls(String function) {
        List<String> found = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(function + "(")) {
                found.add(URLDecoder.decode(call, StandardCharsets.UTF_8));
            }
        }
        return found;
    }

    public static void clear() {
        calls.clear();
    }
}
