/*
 * Stand-in for the OpenInstall install-attribution SDK (no registry serves it): it answers
 * getInstall with the install record it holds. With no attribution the record is empty (no
 * channel, no data); only a test's own call to setInstall fills it.
 */
package com.fm.openinstall;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.model.AppData;

public class OpenInstall {
    private static AppData install = new AppData(null, null);

    public static void getInstall(AppInstallAdapter callback) {
        callback.onInstall(install);
    }

    public static void setInstall(AppData record) {
        install = record;
    }
}
