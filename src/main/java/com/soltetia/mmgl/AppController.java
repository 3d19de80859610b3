package com.soltetia.mmgl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.soltetia.mmgl.debug.SettingDialogHelper;
import com.soltetia.mmgl.model.MainModel;
import com.soltetia.mmgl.ui.ToastUtils;
import com.soltetia.mmgl.updateapp.AppUpdateManager;
import com.soltetia.mmgl.utils.ActivityUtil;
import com.soltetia.mmgl.utils.BitmapUtil;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.LogUtil;
import com.soltetia.mmgl.webview.CustomX5WebView;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide controller that joins the main activity, its web view and the MainModel.
 */
public class AppController {
    /**
     * Created lazily by getInstance and holds whichever activity was last passed to init.
     */
    private static AppController instance;
    final MainModel model = new MainModel();
    /**
     * Main-looper handler: callers may be off the main thread, so web view and view calls are
     * posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps an event name to a JS function name; registering the same event again replaces its
     * callback.
     */
    private final Map<String, String> events = new HashMap<>();
    private MainActivity activity;
    private CustomX5WebView webView;
    /**
     * Off until the page turns it on; while false, sendEvent drops every event.
     */
    private boolean nativeCallbackEnabled = false;
    boolean canGoBack = false;
    /** ms of the last page load, set by MainActivity when the page finishes. */
    long loadCost = 0;
    /** seconds spent paused, counted by MainActivity. */
    long backgroundTime = 0;

    public static synchronized AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    public void init(MainActivity activity, CustomX5WebView webView) {
        this.activity = activity;
        this.webView = webView;
        model.setStartTime(System.currentTimeMillis());
    }

    public void showToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(ContextHolder.getAppContext(), text, Toast.LENGTH_SHORT);
            }
        });
    }

    public void registerEvent(String event, String callback) {
        events.put(event, callback);
    }

    public void setNativeCallbackEnabled(boolean enabled) {
        nativeCallbackEnabled = enabled;
    }

    /**
     * Runs the page's callback registered for the event with the data as its string argument.
     */
    public void sendEvent(String event, String data) {
        final String callback = events.get(event);
        // Drops the event when callbacks are off, nothing is registered for it, or init has not
        // run yet.
        if (!nativeCallbackEnabled || callback == null || webView == null) {
            return;
        }
        // The data goes between double quotes as it is, e.g. callback "onNet" with data "1" gives
        // onNet("1").
        final String js = callback + "(\"" + data + "\")";
        LogUtil.logDebugMessage("AppController", "sendEvent " + js);
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    /**
     * The URL the app loads: the base URL of the debug settings.
     */
    public String getCurrentUrl() {
        // Depends on init having run, since activity is passed as both the context and the
        // callback.
        return SettingDialogHelper.getInstance(activity, activity).getBaseUrl();
    }

    /**
     * Last known location as "lat,lng", "" when none is known or allowed.
     */
    public String getLocation() {
        try {
            LocationManager lm = (LocationManager) ContextHolder.getAppContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // Enabled providers are tried in the returned order, and the first one with a fix
            // wins.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location.getLatitude() + "," + location.getLongitude();
                }
            }
        } catch (SecurityException e) {
            // Missing location permission ends here, and the method returns "".
            LogUtil.logError("AppController", "getLocation error:" + Log.getStackTraceString(e));
        }
        return "";
    }

    public int getNetworkDelay() {
        return model.getDelay();
    }

    public int getAppState() {
        return model.getAppState();
    }

    public int getRunningTime() {
        return model.getRunningTime();
    }

    public String getChromeVersion() {
        return model.getChromeVersion();
    }

    public void setCoreVersion(String version) {
        model.setChromeVersion(version);
    }

    public long getLoadCost() {
        return loadCost;
    }

    public long getBackgroundTime() {
        return backgroundTime;
    }

    public int getBatteryChargingState() {
        BatteryManager bm = (BatteryManager) ContextHolder.getAppContext()
                .getSystemService(Context.BATTERY_SERVICE);
        // 1 while charging, 0 otherwise.
        return bm.isCharging() ? 1 : 0;
    }

    /**
     * Mobile signal level 0-4, 0 when unknown.
     */
    public int getMobileSignalLevel() {
        TelephonyManager tm = (TelephonyManager) ContextHolder.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength strength = tm.getSignalStrength();
        return strength == null ? 0 : strength.getLevel();
    }

    public boolean isX5Core() {
        // A non-null extension means the X5 kernel backs this view rather than the system WebView.
        return webView.getX5WebViewExtension() != null;
    }

    public int getX5Core() {
        return WebView.getTbsCoreVersion(ContextHolder.getAppContext());
    }

    public void updateApp(final boolean showMsg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUpdateManager.getInstance().checkUpdate(activity, showMsg);
            }
        });
    }

    /**
     * Schedules MainActivity to start after delayMs, then ends this process.
     */
    public void restartApp(int requestCode, long delayMs) {
        Context context = ContextHolder.getAppContext();
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the app context has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CANCEL_CURRENT replaces an earlier pending restart with the same requestCode. IMMUTABLE
        // is required for PendingIntents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm uses wall-clock time and does not wake the device, so the start can come
        // later than delayMs.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pendingIntent);
        // The process dies right after scheduling, so nothing after this call runs.
        Process.killProcess(Process.myPid());
    }

    /**
     * Brings MainActivity back to the front after delayMs.
     */
    public void handleInvalidAppInstall(long delayMs) {
        // Each call schedules another start, and earlier ones are not cancelled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityUtil.startMainActivity();
            }
        }, delayMs);
    }

    public void clearWebViewHistory() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }

    public void setLockImage(final String url) {
        // The download runs off the main thread, and the model receives null when loading fails.
        new Thread("setLockImage") {
            @Override
            public void run() {
                model.setLockImage(BitmapUtil.loadBitmap(url));
            }
        }.start();
    }

    public void resetLockImage() {
        model.applyLockImage();
    }

    public void setFileCallback(ValueCallback<Uri> callback) {
        model.setUriCallback(callback);
    }

    public void setImageUri(Uri uri) {
        model.setImageUri(uri);
    }

    /**
     * Shows the highlight toolbar for a text selection in the page.
     */
    public void onTextSelected(int count, int textareaId) {
        // count and textareaId are not used; only the toolbar's visibility changes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.highlightToolbar.setVisibility(View.VISIBLE);
            }
        });
    }
}
