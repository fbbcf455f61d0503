/*
 * Callbacks a web page's script makes into native code, implemented by ShowJdActivity.
 */
package com.jd.integral;

public interface JsCall {

    void alert(String message);

    void callBack(String json);

}
