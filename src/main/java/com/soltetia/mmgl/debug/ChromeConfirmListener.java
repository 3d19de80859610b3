/*
 * Handles the OK button of the kernel prompt: saves the switch value as use_chrome, closes the
 * prompt, then posts a RestartRunnable one second later on the switch's view.
 */
package com.soltetia.mmgl.debug;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.soltetia.mmgl.AppController;

/**
 * 确认切换内核，保存后重启app
 */
class ChromeConfirmListener implements DialogInterface.OnClickListener {

    final ChromeConfirmRunnable runnable;

    ChromeConfirmListener(ChromeConfirmRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.listener.helper.useChrome = runnable.checked;
        SharedPreferences.Editor editor = runnable.listener.helper.prefs.edit();
        editor.putBoolean("use_chrome", runnable.listener.helper.useChrome);
        // commit writes synchronously, so the choice is stored before the restart is scheduled.
        editor.commit();
        dialog.dismiss();
        // 直接重启app
        AppController.getInstance().showToast("app即将重启...");
        runnable.listener.helper.chromeSwitch.postDelayed(new RestartRunnable(this), 1000);
    }
}
