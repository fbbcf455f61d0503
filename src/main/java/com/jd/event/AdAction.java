/*
 * Ad event kinds, each carrying the string code that getValue returns.
 */
package com.jd.event;

public enum AdAction {
    SHOW("0"),
    CLICK("1"),
    DOWNLOAD("2"),
    INSTALL("3"),
    ACTIVATE("4");

    private final String value;

    public String getValue() {
        return value;
    }

    private AdAction(String v) {
        value = v;
    }

}
