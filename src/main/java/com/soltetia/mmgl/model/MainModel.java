package com.soltetia.mmgl.model;

import android.app.WallpaperManager;
import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.config.ConfigManager;
import com.soltetia.mmgl.task.AbstractTask;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.LogUtil;
import com.soltetia.mmgl.utils.SystemUtil;
import com.tencent.smtt.sdk.ValueCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Main module model
 */
public class MainModel extends BaseObservable {
    private int mode = -1;
    private int subMode = 1;
    private int token = 654321;
    private boolean connected = false;
    private long lastNetworkChangeTime = 0;
    private Map<String, String> extras = new HashMap<>();

    private long startTime = 0;

    private int installProgress = 1;
    private boolean enabled = true;
    private String chromeVersion = "Chrome/known";
    private int appState = -1;
    private int delay = 0;
    private ValueCallback<Uri> uriCallback;
    private boolean ready = false;
    private boolean lockImageEnabled = true;
    private Uri imageUri = null;

    private AbstractTask listener;

    public void applyLockImage() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(ContextHolder.getAppContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Bitmap lockBitmap = ConfigManager.getInstance().getLockImage();
                if (lockBitmap != null) {
                    wallpaperManager.setBitmap(lockBitmap, null, true, WallpaperManager.FLAG_LOCK);
                }
            } catch (Throwable t) {
                LogUtil.logError("MainModel", "setLockImg error:" + Log.getStackTraceString(t));
            }
        }
    }

    public void setAppState(int appState) {
        this.appState = appState;
        LogUtil.logDebugMessage("MainModel", "setAppState = " + appState);
        AppController.getInstance().sendEvent("appStateChange", "" + appState);
    }

    public void setMode(int mode) {
        this.mode = mode;
        notifyPropertyChanged(3);
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void setLockImageEnabled(boolean enabled) {
        this.lockImageEnabled = enabled;
    }

    public void setChromeVersion(String version) {
        chromeVersion = version;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setInstallProgress(int progress) {
        installProgress = progress;
        LogUtil.logDebugMessage("MainModel", "setInstallProgress = " + progress);
        notifyPropertyChanged(12);
    }

    public void setLockImage(Bitmap img) {
        LogUtil.logDebugMessage("MainModel", "setLockImg=" + img);
        if (img == null) {
            return;
        }
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(ContextHolder.getAppContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                wallpaperManager.setBitmap(img, null, true, WallpaperManager.FLAG_LOCK);
            } catch (Throwable t) {
                LogUtil.logError("MainModel", "setLockImg error:" + Log.getStackTraceString(t));
            }
        }
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUriCallback(ValueCallback<Uri> callback) {
        uriCallback = callback;
    }

    public void setNetworkOnline(boolean connected) {
        this.connected = connected;
        if (!connected) {
            notifyPropertyChanged(7);
        } else {
            notifyPropertyChanged(8);
        }
    }

    public void onNetworkStateChanged(NetworkInfo.State state) {
        long currentTime = System.currentTimeMillis();
        if (state == NetworkInfo.State.CONNECTED) {
            notifyPropertyChanged(10);
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            if (SystemUtil.isSpecialDevice()) {
                if (currentTime - lastNetworkChangeTime >= 5000) {
                    lastNetworkChangeTime = currentTime;
                    AppController.getInstance().showToast("网络不稳定");
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public boolean isLockImageEnabled() {
        return lockImageEnabled;
    }

    public void refresh() {
        if (listener != null) {
            listener.execute();
        }
        if (SystemUtil.isSpecialDevice()) {
            applyLockImage();
        }
    }

    public int getAppState() {
        return appState;
    }

    public int getRunningTime() {
        if (appState == 2) {
            return 0;
        }
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    public int getSubMode() {
        return subMode;
    }

    public int getMode() {
        return mode;
    }

    public String getChromeVersion() {
        return chromeVersion;
    }

    public int getInstallProgress() {
        return installProgress;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public int getDelay() {
        return delay;
    }

    public int getToken() {
        return token;
    }

    public ValueCallback<Uri> getUriCallback() {
        return uriCallback;
    }

    public boolean isReady() {
        return ready;
    }

    public void onIgnoredText(String text) {
    }

    public void onIgnoredLabel(String label) {
    }

    public void onIgnoredInt(int intValue) {
    }

    public void onPageStarted() {
        notifyPropertyChanged(11);
    }

    public void onPageLoaded() {
        notifyPropertyChanged(9);
    }

    public void onPause() {
        notifyPropertyChanged(4);
    }

    public void onResume() {
        notifyPropertyChanged(5);
    }

    public void onError(int type, int errorCode) {
        notifyPropertyChanged(6);
    }

    public String getDeviceInfo() {
        return "not support";
    }

    public String getNetworkInfo() {
        return "not support";
    }
}
