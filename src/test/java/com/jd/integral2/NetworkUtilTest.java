/*
 * Checks that rewriteUrlHost swaps a URL's host for the proxy when the URL has a path, returning
 * the original host as well, and returns null for a host-only URL.
 */
package com.jd.integral2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    @Test
    public void proxyRewritesTheHostOfAUrlWithAPathAndLeavesAHostOnlyUrl() {
        assertArrayEquals(new String[]{"http://proxy:80/a?b=1", "ads.example"},
                NetworkUtil.rewriteUrlHost("http://ads.example/a?b=1", "proxy:80"));
        assertNull(NetworkUtil.rewriteUrlHost("http://ads.example", "proxy:80"));
    }
}
