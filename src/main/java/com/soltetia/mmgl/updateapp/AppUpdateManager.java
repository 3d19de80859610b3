/*
 * checkUpdate is the entry point: it compares the local version number with the latest, forced and
 * reminded version numbers from RemoteConfig, then shows nothing, a toast, or the update dialog
 * with or without its cancel button. The dialog is built lazily and kept in the singleton's
 * fields. Its update button calls downloadApp, which hands the download URL to DownloadManager.
 * The downloaded file is installed only if a value computed from it matches an embedded constant;
 * otherwise it is deleted. Both the cancel button and downloadApp call RemoteConfig.markReminded,
 * and checkUpdate reads that state back through getRemindedVersion.
 */
package com.soltetia.mmgl.updateapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.config.RemoteConfig;
import com.soltetia.mmgl.download.DownloadListener;
import com.soltetia.mmgl.download.DownloadManager;
import com.soltetia.mmgl.utils.ApkUtil;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.LogUtil;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;

/**
 * Process-wide singleton that checks versions against RemoteConfig and shows an update dialog,
 * reused while the same activity asks.
 */
public class AppUpdateManager {
    /**
     * Created lazily by the synchronized getInstance and never cleared, so the dialog fields below
     * live as long as the process.
     */
    private static AppUpdateManager instance = null;
    private Dialog dialog = null;
    /**
     * The context the current dialog was built with; passing any other context makes
     * showUpdateDialog build a new dialog, and until then this reference is held.
     */
    private Context dialogContext = null;
    /**
     * Both buttons come from the most recently inflated layout; cancelButton's visibility is set
     * again on every show.
     */
    private Button updateButton = null;
    private Button cancelButton = null;

    public static synchronized AppUpdateManager getInstance() {
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        return instance;
    }

    /**
     * Drops every dot from the trimmed version name and parses the rest, e.g. " 2.3.1 " gives
     * "231" and then 231. Any exception, such as a null name or "2.3-beta" (which becomes
     * "23-beta"), yields -1.
     */
    private int getCurrentVersion() {
        String currentVersion = ApkUtil.getAppVersionName();
        try {
            return Integer.parseInt(currentVersion.trim().replace(".", ""));
        } catch (Exception err) {
            return -1;
        }
    }

    private void showUpdateDialog(Context context, boolean forceUpdate) {
        // The dialog and its listeners are built once for each context, such as a new activity.
        // Later calls with that context only change the cancel button's visibility and show the
        // dialog again.
        if(dialog == null || dialogContext != context) {
            dialogContext = context;
            dialog = new Dialog(context);
            // With cancelling disabled, back presses and outside touches do not close the dialog,
            // so it closes only through one of the two buttons.
            dialog.setCancelable(false);
            View dialog_content = LayoutInflater.from(context).inflate(com.soltetia.mmgl.R.layout.update_app_layout, null);
            dialog.setContentView(dialog_content);
            updateButton = dialog_content.findViewById(com.soltetia.mmgl.R.id.update_btn);
            cancelButton = dialog_content.findViewById(com.soltetia.mmgl.R.id.cancel_btn);

            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // downloadApp runs before the dismiss, so the download has been requested by
                    // the time the dialog closes.
                    downloadApp();
                    dialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recording the reminder lets a later checkUpdate without showMsg skip the
                    // optional dialog through its getRemindedVersion comparison.
                    RemoteConfig.getInstance().markReminded();
                    dialog.dismiss();
                }
            });

            // This R resolves to the imported design-library R, not the app R used for the layout
            // and buttons above.
            TextView content = dialog_content.findViewById(R.id.content);
            // The text is set only while the dialog is being built, so new remote content appears
            // only after a rebuild with another context.
            content.setText(RemoteConfig.getInstance().getUpdateContent());

            Window dialogWindow = dialog.getWindow();
            // A transparent window background leaves only the inflated layout's own background
            // visible, while the window behind is dimmed at 0.75.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.dimAmount = 0.75f;
            dialogWindow.setAttributes(lp);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // force update
        if (forceUpdate) {
            // In a forced update, hiding cancel and having cancelling disabled leave the update
            // button as the only way out of the dialog.
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }

        dialog.show();

    }

    /**
     * Fetches the remote download URL, passes it to DownloadManager with a listener that logs and
     * toasts progress and checks the finished file, and then records the reminder.
     */
    private void downloadApp() {
        String url =  RemoteConfig.getInstance().getDownloadUrl();
        DownloadManager.getInstance().download(url, new DownloadListener() {
            @Override
            public void onSuccess(String file, Bundle resultData) {
                LogUtil.logDebugMessage("AppUpdateManager", "onDownloadSucess,file=" + file);
                File f = new File(file);

                // Compared case-insensitively with the value computed from the downloaded file;
                // any mismatch means the file is deleted instead of installed.
                String expectedValue = "3082038130820269a0030201020204240ff5e1300d06092a864886f70d01010b05003071310f300d0603550406130635313830303031123010060355040813096775616e67646f6e673111300f060355040713087368656e7a68656e31153013060355040a130c636f6d2e636875372e636f6d310d300b060355040b1304636875373111300f060355040313086f64696e7a686f75301e170d3139303830353131313032385a170d3434303732393131313032385a3071310f300d0603550406130635313830303031123010060355040813096775616e67646f6e673111300f060355040713087368656e7a68656e31153013060355040a130c636f6d2e636875372e636f6d310d300b060355040b1304636875373111300f060355040313086f64696e7a686f7530820122300d06092a864886f70d01010105000382010f003082010a0282010100975bdc08f87e3f52e1c5f4158e1f60e4f6e77b009c26edb18055f9a8e811f2ccdd50fcbbed0c171da3aecae58c00cc9229d868034fed08c171a3c7d1e9862256dc0228c9b4f7a3a78fdac91d1f9f5b06f2b7d03e91141e20ede1ca0ff7865c6533c5571f646d51bf665917811a083f16b5c99e1496ca268e0d3910334cb627bf5fa01c2b2fe4848e1cc246737af801aa9365f774c835bcee04fbf5084e68cf18bb0f4a7d04d0a727b2de8b1ad827b602bae2a7a2172ee9d0c208d4a2565bfea7420c4d072fff5cb179c597eca28131a816b21e75edac28c4667db715c69d34ee14ccda50d422552f38a633cc7bc14844817d2a1e6b9e388a82640530dfa6e3250203010001a321301f301d0603551d0e04160414cb38f9cf9bcbc02d60844fe580653fc70579b993300d06092a864886f70d01010b05000382010100252651b76f5afd9b56d92987b7a4a1d2cc9d45b57f0df8014b4843fdf02cef1e097ff8c5b3d076e02790d8d88a189e1809075b9e4b250206ff3c1eaef1fde83880c689167cfc6460f4eed3d4e210d90c9ee98358d235dbd711a53fffbd1188224420468b7c88979fb1281c6c8afa6217f63ffc7fe52c356cecf92da03cf69013a48f8815e6d1e0a96f743fa84798b0f0814d987ef4d7c39cef542ed0ba68437f83593a8b58fcf141ad2d4d267b717cea70a7a743bb75a3cc28660f1ef73c67dc8a2b3a69c29156fbd7b92975e80c31d658311a8c0806ce156618906e81ab1b803dc614dd873cbc4439718249c838e53f69d53a017abd353982b15885fc41c21d";

                // A null result fails the equalsIgnoreCase check below and therefore also leads to
                // deletion.
                String fileValue = com.tencent.smtt.utils.b.a(ContextHolder.getAppContext(), false, f);
                if(expectedValue.equalsIgnoreCase(fileValue)) {
                    // QbSdk.reset is called before installApk, both with the application context
                    // rather than the dialog's context.
                    QbSdk.reset(ContextHolder.getAppContext());
                    ApkUtil.installApk(ContextHolder.getAppContext(), file);
                } else {
                    AppController.getInstance().showToast("安装包解析错误，请重新尝试");
                    // The return value of delete is ignored, so a file that cannot be removed
                    // stays in place silently.
                    f.delete();
                }
            }

            @Override
            public void onError(Bundle resultData) {

            }

            @Override
            public void onStart() {
                AppController.getInstance().showToast("开始下载...");
                LogUtil.logDebugMessage("AppUpdateManager", "onDownloadStart");
            }

            @Override
            public void onProgress(int progress) {
                LogUtil.logDebugMessage("AppUpdateManager", "mmgl download progress=" + progress);
                // One toast per progress callback, each showing the latest percentage.
                AppController.getInstance().showToast("已下载"+progress+"%");
            }
        });

        // This call does not depend on any listener callback, so the reminder is recorded however
        // the download ends.
        RemoteConfig.getInstance().markReminded();
    }


    /**
     * Example: with current 231, latest 240 and forced 235, the forced dialog opens. With forced
     * 200 and reminded 240, the call returns quietly when showMsg is false and shows the optional
     * dialog when it is true.
     */
    public void checkUpdate(Context context, boolean showMsg) {
        final int currentVersion = getCurrentVersion();
        final int latestVersion = RemoteConfig.getInstance().getLatestVersion();
        final int forceUpdateAppVersion = RemoteConfig.getInstance().getForceUpdateVersion();

        LogUtil.logDebugMessage("AppUpdateManager", "AppUpdateManager currentVersion = " + currentVersion
                + ", latestVersion=" + latestVersion + ", forceUpdateAppVersion=" + forceUpdateAppVersion);

        // A current version above the latest also counts as up to date, and only then does showMsg
        // produce a toast.
        if (latestVersion <= currentVersion) {
            if(showMsg) {
                AppController.getInstance().showToast("当前已经是最新版本");
            }
            return;
        }

        // Checked only after a newer version is known to exist, so a forced dialog never appears
        // when the app is already current.
        if (currentVersion < forceUpdateAppVersion) {
            showUpdateDialog(context, true);
            LogUtil.logDebugMessage("AppUpdateManager", "AppUpdateManager force update...");
            return;
        }

        if (currentVersion < RemoteConfig.getInstance().getRemindedVersion() && !showMsg) {
            // already reminded; only a check with showMsg shows the dialog again
            LogUtil.logDebugMessage("AppUpdateManager", "AppUpdateManager already remind user...");
            return;
        }

        // Reached for an optional update that has not been reminded yet, or whenever showMsg is
        // true.
        showUpdateDialog(context, false);

    }
}
