package com.soltetia.mmgl.utils;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log.
 */
public class LogUtil {
    /**
     * Used only by logDebug; the other methods take the caller's tag.
     */
    private static final String TAG = "mmgl";

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logDebugMessage(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
