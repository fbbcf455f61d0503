/*
 * Receives an AdRequestTask result: the item payload with bonus, theme, hint and the silent flag.
 */
package com.jd.integral;

interface ScoreResultListener {
    void onResult(String adHtml, boolean showAd, int bonus, String theme, String hint, boolean silent);
}
