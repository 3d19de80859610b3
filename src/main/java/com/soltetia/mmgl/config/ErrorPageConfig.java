package com.soltetia.mmgl.config;

import android.text.TextUtils;

/**
 * HTML shown when a page fails to load. The two settings: links are handled by X5WebViewClient.
 */
public class ErrorPageConfig {

    public static String buildErrorPage(String description) {
        // description is HTML-escaped, e.g. "<" becomes "&lt;". The settings: links only act
        // through X5WebViewClient.
        return "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>网络错误</title></head>"
                + "<body style=\"text-align:center;padding-top:30%;font-family:sans-serif;\">"
                + "<h3>网络错误</h3>"
                + "<p>" + TextUtils.htmlEncode(description) + "</p>"
                + "<p><a href=\"settings:wifi\">设置网络</a>&nbsp;&nbsp;&nbsp;&nbsp;"
                + "<a href=\"settings:refresh\">刷新</a></p>"
                + "</body></html>";
    }
}
