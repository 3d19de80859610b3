package com.soltetia.mmgl.utils;

public class UrlUtil {

    /**
     * Trims the url and prepends "http://" when it has no scheme, so "10.0.0.2:8080/" becomes
     * "http://10.0.0.2:8080/".
     */
    public static String normalize(String url) {
        String result = url.trim();
        // Any "://" in the string counts as a scheme, even inside a query.
        if (!result.contains("://")) {
            result = "http://" + result;
        }
        return result;
    }
}
