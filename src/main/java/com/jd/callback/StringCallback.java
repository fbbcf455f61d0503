/*
 * Callback interface that hands one string result to its caller.
 */
package com.jd.callback;

public interface StringCallback {
    void onResult(String result);
}
