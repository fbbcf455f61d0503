/*
 * Empty checks on strings, where null and "" both count as empty.
 */
package com.jd.integral2;

public class StringUtil {

    public static boolean isEmpty(final String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(final String text) {
        return !isEmpty(text);
    }
}
