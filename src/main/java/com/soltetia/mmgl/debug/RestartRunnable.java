/*
 * Posted by ChromeConfirmListener; when run, asks AppController to restart the app.
 */
package com.soltetia.mmgl.debug;

import com.soltetia.mmgl.AppController;

/**
 * 重启app
 */
class RestartRunnable implements Runnable {

    RestartRunnable(ChromeConfirmListener listener) {
    }

    @Override
    public void run() {
        AppController.getInstance().restartApp(0, 100);
    }
}
