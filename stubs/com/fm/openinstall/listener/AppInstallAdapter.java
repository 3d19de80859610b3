/*
 * Stand-in for the OpenInstall SDK's install-data callback (see com.fm.openinstall.OpenInstall).
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppInstallAdapter {
    /** Receives the install record. */
    public abstract void onInstall(AppData appData);
}
