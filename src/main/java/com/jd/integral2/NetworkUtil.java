/*
 * Works out whether requests on the current mobile network must go through a carrier WAP gateway.
 * It then rewrites a URL so that its host points at that gateway and returns the original host
 * separately.
 */
package com.jd.integral2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {

    /**
     * Returns the URL routed through the carrier WAP proxy (cmwap/uniwap/ctwap) together with
     * the original host, or null when no proxy is needed.
     */
    public static String[] resolveProxy(final Context context, final String inputUrl) {

        String[] newUrl = null;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi or an unrecognised APN leaves the result null. Any exception, such as no active
        // network or missing extra info, is swallowed and also gives null.
        try {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (!"wifi".equals(activeNetwork.getTypeName().toLowerCase())) {
                String apn = activeNetwork.getExtraInfo().toLowerCase();
                if ("cmwap".equalsIgnoreCase(apn) || "uniwap".equalsIgnoreCase(apn)) {
                    newUrl = rewriteUrlHost(inputUrl, "10.0.0.172:80");
                } else if ("ctwap".equalsIgnoreCase(apn)) {
                    newUrl = rewriteUrlHost(inputUrl, "10.0.0.200:80");
                }
            }
        } catch (Exception ex) {
        }
        return newUrl;
    }

    public static String[] rewriteUrlHost(final String inputUrl, final String host) {
        String[] newUrl = null;
        int p = inputUrl.indexOf("//");
        p = p + 2;
        int p2 = inputUrl.indexOf('/', p);
        if (p2 != -1) {

            newUrl = new String[]{inputUrl.substring(0, p) + host + inputUrl.substring(p2), inputUrl.substring(p, p2)};
            Log.d("push", p + p2 + inputUrl + host + newUrl[0] + newUrl[1]);
        }
        return newUrl;
    }

}
