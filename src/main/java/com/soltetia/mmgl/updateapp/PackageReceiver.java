/*
 * Handles package broadcasts by the package in the intent's data string. Adding or replacing the
 * service package starts the remote service, and adding or replacing the app's own package starts
 * its main activity. Removal of either package is only logged. For any other package, on a special
 * device with install checking enabled, adding or replacing a non-system package is logged,
 * reported through UploadManager and passed to AppController.handleInvalidAppInstall.
 */
package com.soltetia.mmgl.updateapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.soltetia.mmgl.AppConfig;
import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.upload.UploadManager;
import com.soltetia.mmgl.utils.ActivityUtil;
import com.soltetia.mmgl.utils.ApkUtil;
import com.soltetia.mmgl.utils.LogUtil;
import com.soltetia.mmgl.utils.SystemUtil;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is the intent's data URI as a string, for example "package:com.soltetia.service". It
        // may be null, which the case-insensitive equals calls below tolerate.
        String packageName = intent.getDataString();
        // Calling equalsIgnoreCase on the literal lets a null data string fall through to the
        // final else branch.
        if ("package:com.soltetia.service".equalsIgnoreCase(packageName)) {
            // Adding and replacing both start the remote service, and removal is only logged.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                LogUtil.logDebugMessage("PackageReceiver", "PackageReceiver -- " + packageName + " has been installed");
                ActivityUtil.startRemoteService();
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                LogUtil.logDebugMessage("PackageReceiver", "PackageReceiver -- " + packageName + " has been reinstalled");
                ActivityUtil.startRemoteService();
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                LogUtil.logError("PackageReceiver", "PackageReceiver -- " + packageName + " has been removed");
            }
        } else if ("package:com.soltetia.mmgl".equalsIgnoreCase(packageName)) {
            // Adding and replacing the app's own package both start the main activity.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                LogUtil.logDebugMessage("PackageReceiver", "PackageReceiver -- " + packageName + " has been installed");
                ActivityUtil.startMainActivity();
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                LogUtil.logDebugMessage("PackageReceiver", "PackageReceiver -- " + packageName + " has been reinstalled");
                ActivityUtil.startMainActivity();
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                LogUtil.logError("PackageReceiver", "PackageReceiver -- " + packageName + " has been removed");
            }
        } else {
            LogUtil.logError("PackageReceiver", "PackageReceiver -- " + packageName + ":" + intent.getAction());

            // The isEmpty check also covers null. substring(8) removes the eight characters of
            // "package:", e.g. "package:org.example.game" becomes "org.example.game".
            if(!TextUtils.isEmpty(packageName) && packageName.startsWith("package:")) {
                packageName = packageName.substring(8);
                LogUtil.logError("PackageReceiver", "PackageReceiver install app=" + packageName);

                // All four conditions must hold, so removals, system packages and devices that are
                // not special never reach the report.
                if (SystemUtil.isSpecialDevice() && AppConfig.isInstallCheckEnabled() && !ApkUtil.isSystemPackage(packageName)
                        && (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))) {
                    LogUtil.logError("PackageReceiver", "PackageReceiver -- install invalid app:" + packageName);
                    UploadManager.getInstance().reportError("install invalid app:" + packageName);
                    // 5*1000 is the value 5000 passed to handleInvalidAppInstall.
                    AppController.getInstance().handleInvalidAppInstall(5*1000);
                }

            }

        }
    }
}
