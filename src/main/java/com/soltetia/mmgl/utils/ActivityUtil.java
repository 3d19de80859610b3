package com.soltetia.mmgl.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.soltetia.mmgl.MainActivity;

public class ActivityUtil {

    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // NEW_TASK lets callers pass a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openWifiSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Uses the app context, so it works without a visible activity.
     */
    public static void startMainActivity() {
        Context context = ContextHolder.getAppContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the service of the companion package "com.soltetia.service"; a failure is only
     * logged.
     */
    public static void startRemoteService() {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.soltetia.service");
            ContextHolder.getAppContext().startService(intent);
        } catch (Exception e) {
            LogUtil.logError("ActivityUtil", "startRemoteService error:" + Log.getStackTraceString(e));
        }
    }
}
