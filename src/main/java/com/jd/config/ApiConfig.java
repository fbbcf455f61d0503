/*
 * Holds the server base URL as a mutable public static that any code can read.
 */
package com.jd.config;

public class ApiConfig {
    public static String baseUrl = "http://203.0.113.10/";

}
