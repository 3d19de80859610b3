/*
 * After the delay set by ChromeSwitchListener, shows a non-cancelable prompt asking whether to
 * switch kernel, but only while chromeChanged is still true. OK goes to ChromeConfirmListener,
 * which reads checked and listener from this object, and cancel reverts the switch.
 */
package com.soltetia.mmgl.debug;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 延迟1秒确认是否切换chrome
 */
class ChromeConfirmRunnable implements Runnable {

    final ChromeSwitchListener listener;
    final boolean checked;

    ChromeConfirmRunnable(ChromeSwitchListener listener, boolean checked) {
        this.listener = listener;
        this.checked = checked;
    }

    @Override
    public void run() {
        if (listener.helper.chromeChanged) {
            String dialogTitle = checked ? "真的要切换到chrome内核么" : "真的要切换到X5内核么";
            // The cancel button closes the prompt and turns the switch back to useChrome, without
            // a new prompt.
            new AlertDialog.Builder(listener.helper.context).setTitle(dialogTitle)
                .setCancelable(false)
                .setPositiveButton("确定", new ChromeConfirmListener(this))
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.helper.chromeSwitch.setChecked(listener.helper.useChrome);
                        // setChecked above fires ChromeSwitchListener again when the state flips,
                        // which sets chromeChanged and posts another runnable; clearing the flag
                        // after it makes that runnable skip its prompt.
                        listener.helper.chromeChanged = false;
                    }
                }).show();
        }
    }
}
