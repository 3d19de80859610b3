package com.soltetia.mmgl.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

public class ApkUtil {

    /**
     * versionName of this app, or null when it cannot be read.
     */
    public static String getAppVersionName() {
        try {
            Context context = ContextHolder.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.logError("ApkUtil", "getAppVersionName error:" + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Opens the system installer for the apk at path, shared through the FileProvider.
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProviderHelper.getUriForFile(context, new File(path)),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the uri. NEW_TASK allows a non-activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when the package has ApplicationInfo.FLAG_SYSTEM; false when it is not installed.
     */
    public static boolean isSystemPackage(String packageName) {
        try {
            ApplicationInfo info = ContextHolder.getAppContext().getPackageManager()
                    .getApplicationInfo(packageName, 0);
            // Checks only FLAG_SYSTEM.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the package com.tencent.mm is installed.
     */
    public static boolean isWeChatInstalled() {
        try {
            ContextHolder.getAppContext().getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
