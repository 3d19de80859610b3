package com.soltetia.mmgl.utils;

import android.content.Context;

/**
 * Holds the application context, set once by MainApplication at start-up.
 */
public class ContextHolder {
    /**
     * Null until setAppContext runs; getWifiSignalLevel then fails and returns 0.
     */
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
