/*
 * Whole-input regex test: the pattern is compiled on each call and must match all of the input,
 * not just part of it. Each call prints a marker to stdout.
 */
package com.jd.integral2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {
    public static boolean matches(final String regex, final String input) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        if (matcher.matches()) {
            System.out.println("pp");
            return true;
        } else {
            System.out.println("npp");
            return false;
        }

    }
    
}
