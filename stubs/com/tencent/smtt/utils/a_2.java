/*
 * Stand-in for an old X5 SDK helper that tbssdk 44286 no longer has: reads the signing
 * certificate of an APK file.
 */
package com.tencent.smtt.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class a_2 {
    /** The hex string of the APK's signing certificate, null when it cannot be read. */
    public static String b(Context context, File apk) {
        PackageInfo info = context.getPackageManager()
                .getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return null;
        }
        return info.signatures[0].toCharsString();
    }
}
