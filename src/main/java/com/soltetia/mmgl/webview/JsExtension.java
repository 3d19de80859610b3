/*
 * Exposes native device, account, sharing and window features to page script through
 * @JavascriptInterface methods on an object built around one CustomX5WebView. Most methods forward
 * to singletons (AppController, WxLoginProxy, SystemUtil, DownloadManager and others) and return
 * their result unchanged. Work that touches the window, the web view or the share proxy is handed
 * to the UI thread via runOnUiThread or webView.post. The web view's context must be an Activity
 * for those paths, since it is cast without a check. Instance fields hold the state shared between
 * calls: the alarm ringtone, the vibrator, the bitmap being shared and the lock-image throttle
 * timestamp.
 */
package com.soltetia.mmgl.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.soltetia.mmgl.AppConfig;
import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.download.DownloadManager;
import com.soltetia.mmgl.account.AccountManager;
import com.soltetia.mmgl.account.WxLoginProxy;
import com.soltetia.mmgl.upload.UploadManager;
import com.soltetia.mmgl.utils.ActivityUtil;
import com.soltetia.mmgl.utils.ApkUtil;
import com.soltetia.mmgl.utils.BatteryUtil;
import com.soltetia.mmgl.utils.BitmapUtil;
import com.soltetia.mmgl.utils.CipherUtil;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.LogUtil;
import com.soltetia.mmgl.utils.Md5Util;
import com.soltetia.mmgl.utils.NetworkInfoUtil;
import com.soltetia.mmgl.utils.NetworkUtil;
import com.soltetia.mmgl.utils.SystemUtil;
import com.tencent.smtt.sdk.QbSdk;

import java.nio.charset.StandardCharsets;

public class JsExtension {
    private CustomX5WebView webView;
    /**
     * Alarm ringtone resolved once in the constructor; playAudio and stopAudio both act on this
     * same instance, so a stop ends a sound started by an earlier play.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * Bitmap written by loadSharedBitmap on the calling thread, then read and recycled by the
     * UI-thread runnable of the share methods.
     */
    private Bitmap sharedBitmap = null;
    /**
     * Timestamp of the last accepted setLockImage or resetLockImage call. Both methods share it,
     * and it starts at 0 so the first call always passes the throttle.
     */
    private long lastLockImageTime = 0;

    public JsExtension(CustomX5WebView v) {
        webView = v;
        vibrator = (Vibrator) ContextHolder.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);

        // The default alarm sound is used rather than a notification sound, despite the variable
        // name.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ringtone = RingtoneManager.getRingtone(ContextHolder.getAppContext(), notification);
    }

    @JavascriptInterface
    public boolean isX5Core(){
        return webView.getX5WebViewExtension() != null;
    }

    @JavascriptInterface
    public void registerNativeCallback() {
        // This only flips a flag on AppController; which events are then delivered to the page is
        // decided there.
        AppController.getInstance().setNativeCallbackEnabled(true);
        LogUtil.logDebugMessage("JsExtension", "registerNativeCallback --- ");
    }

    @JavascriptInterface
    public void unregisterNativeCallback() {
        AppController.getInstance().setNativeCallbackEnabled(false);
        LogUtil.logDebugMessage("JsExtension", "unregisterNativeCallback --- ");
    }

    @JavascriptInterface
    public void setCanGoBack(boolean flag) {
        AppController.getInstance().setCanGoBack(flag);
        LogUtil.logDebugMessage("JsExtension", "setCanGoBack --- flag = " + flag);
    }

    @JavascriptInterface
    public void registerEvent(String event, String callback) {
        AppController.getInstance().registerEvent(event, callback);
        LogUtil.logDebugMessage("JsExtension", "registerEvent --- ");
    }

    @JavascriptInterface
    public void log(String msg) {
        LogUtil.logDebugMessage("JsExtension", "log --- ");
        LogUtil.logDebug("console log:" + msg);
    }

    @JavascriptInterface
    public void stopAudio() {
        ringtone.stop();
        LogUtil.logDebugMessage("JsExtension", "stopAudio --- ");
    }

    @JavascriptInterface
    public void playAudio() {
        // Returns early so a second play request does not restart a ringtone that is already
        // sounding.
        if (ringtone.isPlaying()) {
            return; // 已经在播放
        }
        ringtone.play();
        LogUtil.logDebugMessage("JsExtension", "playAudio --- ");
    }

    @JavascriptInterface
    public void shareMessageToWechat(String url) {
        ((Activity)webView.getContext()).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                WxLoginProxy.getInstance().shareText(url);
            }
        });
    }

    @JavascriptInterface
    public void loginWechat() {
        ((Activity)webView.getContext()).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                WxLoginProxy.getInstance().login();
            }
        });
    }

    @JavascriptInterface
    public void logoutWechat() {
        ((Activity)webView.getContext()).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                WxLoginProxy.getInstance().logout();
            }
        });
    }

    @JavascriptInterface
    public void wechatPay(String orderInfo) {
        ((Activity)webView.getContext()).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                WxLoginProxy.getInstance().pay(orderInfo);
            }
        });
    }

    @JavascriptInterface // called by js
    public String getUserInfo() {
        return AccountManager.getInstance().getUserInfoJson();
    }

    @JavascriptInterface
    public void vibrate(int milliseconds) {
        // Duration is passed straight to the Vibrator; no range check is made here.
        vibrator.vibrate(milliseconds);
        LogUtil.logDebugMessage("JsExtension", "vibrate --- ");
    }

    @JavascriptInterface
    public void refresh() {
        LogUtil.logDebugMessage("JsExtension", "refresh --- ");
        // refresh is posted to the view's message queue so it runs on the UI thread rather than on
        // the bridge thread that called this method.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.refresh();
            }
        });
    }

    @JavascriptInterface
    public String getLocalIP() {
        String ret = NetworkInfoUtil.getLocalIp();
        LogUtil.logDebugMessage("JsExtension", "getLocalIP --- ret = " + ret);
        return ret;
    }

    @JavascriptInterface
    public int getWifiSignalLevel() {
        return NetworkInfoUtil.getWifiSignalLevel();
    }

    @JavascriptInterface
    public int getHttpPort() {
        LogUtil.logDebugMessage("JsExtension", "getHttpPort --- ");
        return AppConfig.getHttpPort();
    }

    @JavascriptInterface
    public void openMiniProgram(String wxUserName, String path) {
        ((Activity)webView.getContext()).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                WxLoginProxy.getInstance().launchMiniProgram(wxUserName, path);
            }
        });
    }

    @JavascriptInterface
    public String getDeviceModel() {
        String ret = SystemUtil.getModel();
        LogUtil.logDebugMessage("JsExtension", "getDeviceModel = " + ret);
        return ret;
    }

    @JavascriptInterface
    public String getDeviceId() {
        String serialNumber = SystemUtil.getSerialNumber();
        // The serial bytes (default charset) go through CipherUtil.encode and are turned back into
        // a String with the default charset, so the page receives the encoded form and never the
        // raw serial.
        String id = new String(CipherUtil.encode(serialNumber.getBytes()));
        LogUtil.logDebugMessage("JsExtension", "getDeviceId = " + id);
        return id;
    }

    @JavascriptInterface
    public String getDeviceIdMd5() {
        String serialNumber = SystemUtil.getSerialNumber();
        // Unlike getDeviceId, this returns an MD5 digest of the same serial, so the two ids differ
        // for one device.
        String id = Md5Util.md5(serialNumber);
        LogUtil.logDebugMessage("JsExtension", "getDeviceIdMd5 = " + id);
        return id;
    }

    @JavascriptInterface
    public void enterSysSetting() {
        LogUtil.logDebugMessage("JsExtension", "JsExtensions -- enterSysSetting()");
        ActivityUtil.openSettings(webView.getContext());
    }

    @JavascriptInterface
    public void enterWifiSetting() {
        LogUtil.logDebugMessage("JsExtension", "JsExtensions -- enterWifiSetting()");
        ActivityUtil.openWifiSettings(webView.getContext());
    }

    @JavascriptInterface
    public void setScreenBrightness(final int brightnessValue) {
        LogUtil.logDebugMessage("JsExtension", "setScreenBrightness , brightnessValue="+brightnessValue);
        // 需在主线程调用
        webView.post(new Runnable() {
            @Override
            public void run() {
                Window mWindow = ((Activity)webView.getContext()).getWindow();
                WindowManager.LayoutParams lp = mWindow.getAttributes();
                // Maps the page's 0–255 scale onto the window's 0–1 scale, e.g. 128 becomes about
                // 0.502. The call must run on the UI thread, hence the post.
                lp.screenBrightness = brightnessValue / 255.0f;
                mWindow.setAttributes(lp);
            }
        });
    }

    @JavascriptInterface
    public int getScreenBrightness() {
        // A window value of -1.0 (no override) becomes -255 here, so the check below falls through
        // to the system setting.
        int currentBright = getActivityScreenBrightness();
        LogUtil.logDebugMessage("JsExtension", "getScreenBrightness = " + currentBright);
        // 如果当前窗口亮度不为负（程序动态调整的亮度有效值范围是0~1）时，不读取系统的值
        if(currentBright >= 0) {
            return currentBright;
        }
        // 如果没有给WindowManager.LayoutParam的screenBrightness属性重新赋值，那么它的值是-1.0
        return getSysScreenBrightness();
    }

    @JavascriptInterface
    public boolean isOnlinePad() {
        return SystemUtil.isSpecialDevice();
    }

    @JavascriptInterface
    public int getBatteryChargingState() {
        return AppController.getInstance().getBatteryChargingState();
    }

    @JavascriptInterface
    public int getBatteryCapacity() {
        return BatteryUtil.getBatteryLevel();
    }

    @JavascriptInterface
    public String getLatestVersion() {
        LogUtil.logDebugMessage("JsExtension", "getLatestVersion = " + SystemUtil.getValue("androidAppVersion"));
        // Reads the stored "androidAppVersion" property, not the installed version; getAppVersion
        // reports the installed one.
        return SystemUtil.getValue("androidAppVersion");
    }

    @JavascriptInterface
    public String getLocationInfo() {
        return AppController.getInstance().getLocation();
    }

    @JavascriptInterface
    public boolean hasInstallWechat() {
        return ApkUtil.isWeChatInstalled();
    }

    @JavascriptInterface
    public void updateApp() {
        AppController.getInstance().updateApp(true);
    }

    @JavascriptInterface
    public void recovery() {
        AppController.getInstance().restartApp(0, 100);
    }

    @JavascriptInterface
    public void gc() {
        LogUtil.logDebugMessage("JsExtension", "gc");
        System.gc();
    }

    @JavascriptInterface
    public void clearCache() {
        LogUtil.logDebugMessage("JsExtension", "clearCache");
        DownloadManager.getInstance().clearCache();
        SystemUtil.clearProperties();

        // clear x5 cache
        ((Activity)webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 清空所有缓存
                QbSdk.clearAllWebViewCache(ContextHolder.getAppContext(), true);
            }
        });
    }

    @JavascriptInterface
    public void clearWebViewHistory() {
        AppController.getInstance().clearWebViewHistory();
    }

    @JavascriptInterface
    public void resetLockImage() {
        long currTime = System.currentTimeMillis();
        // Any call within 10000 ms of the last accepted lock-image change is dropped silently,
        // e.g. a call at t=5000 ms after one at t=0 is ignored.
        if((currTime - lastLockImageTime) <= 10000) {
            return; // 过快
        }
        LogUtil.logDebugMessage("JsExtension", "JsExtension lock_image resetLockImage -- -- -- -- -- -- -- -- -- -- ");
        lastLockImageTime = System.currentTimeMillis();
        AppController.getInstance().resetLockImage();
    }

    @JavascriptInterface
    public void setLockImage(String url) {
        long currTime = System.currentTimeMillis();
        // Shares the same throttle timestamp as resetLockImage, so a set followed by a reset
        // within 10 s drops the reset.
        if((currTime - lastLockImageTime) <= 10000) {
            return; // 过快
        }
        LogUtil.logDebugMessage("JsExtension", "JsExtension lock_image setLockImage -- -- -- -- -- -- -- -- -- -- ");
        lastLockImageTime = System.currentTimeMillis();
        AppController.getInstance().setLockImage(url);
    }

    @JavascriptInterface
    public void getOpenInstallParams() {
        UploadManager.getInstance().uploadStats();
    }

    @JavascriptInterface
    public void shareToWechat(String title, String desc, String url, String imgUrl) {
        // The bitmap is loaded synchronously on the bridge thread before the UI work is queued. If
        // loading throws, the exception is only logged and the share still runs.
        loadSharedBitmap(imgUrl);
        ((Activity)webView.getContext()).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // false selects the session target; shareToWechatTimeline passes true. The bitmap
                // is recycled and cleared right after the share call, so each share consumes its
                // own loaded image.
                WxLoginProxy.getInstance().shareWebpage(false, title, desc, url, sharedBitmap);
                recycleSharedBitmap();
            }
        });
    }

    @JavascriptInterface
    public void shareToWechatTimeline(String title, String desc, String url, String imgUrl) {
        loadSharedBitmap(imgUrl);
        ((Activity)webView.getContext()).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                WxLoginProxy.getInstance().shareWebpage(true, title, desc, url, sharedBitmap);
                recycleSharedBitmap();
            }
        });
    }

    @JavascriptInterface
    public void shareImageToWechat(String fileUrl) {
        // Unlike the other share methods, this calls WxLoginProxy directly on the bridge thread
        // without posting to the UI thread.
        WxLoginProxy.getInstance().shareImage(fileUrl);
    }

    @JavascriptInterface
    public int getNetworkType() {
        // The switch only logs: 1 wifi, 4/3/2 for 4G/3G/2G, 0 none, -1 error. Any other value is
        // returned without a log line.
        int type = NetworkUtil.getNetworkType(ContextHolder.getAppContext());

        switch(type) {
            case 1:
                LogUtil.logDebug("当前网络为wifi");
                break;
            case 4:
                LogUtil.logDebug("当前网络为4G移动网络");
                break;
            case 3:
                LogUtil.logDebug("当前网络为3G移动网络");
                break;
            case 2:
                LogUtil.logDebug("当前网络为2G移动网络");
                break;
            case 0:
                LogUtil.logDebug("当前没有网络");
                break;
            case -1:
                // 获取网络类型错误
                LogUtil.logError("JsExtension", "获取当前网络类型错误");
                break;
        }
        return type;
    }

    @JavascriptInterface
    public int getMobileSignalLevel() {
        return AppController.getInstance().getMobileSignalLevel();
    }

    @JavascriptInterface
    public String decodeData(String encryptedData) {
        if(TextUtils.isEmpty(encryptedData)) return null;

        // ISO-8859-1 turns each char 0–255 into exactly one byte, so the input is treated as one
        // char per raw byte.
        byte[] cipher_buffer = encryptedData.getBytes(StandardCharsets.ISO_8859_1);
        for(int i=0; i<cipher_buffer.length; i++) {
            // Swaps the high and low 4-bit halves of each byte. Example: 0x4A gives
            // y=0x4A0&0xff=0xA0 and z=0x04, so t=0xA4. For a negative byte such as 0xC3, masking
            // removes the sign bits, giving 0x30|0x0C=0x3C.
            int y = cipher_buffer[i] << 4;
            y = y & 0xff;
            int z = (cipher_buffer[i] & 0xff) >> 4;
            z = z & 0xff;

            int t = y | z;
            cipher_buffer[i] = (byte) t;
        }

        // The swapped bytes are read as UTF-8, so the decoded text may contain multi-byte
        // characters.
        return new String(cipher_buffer, StandardCharsets.UTF_8);
    }

    @JavascriptInterface
    public void setSharedInfo(final String key, final String json) {
        SystemUtil.saveProperty(key, json);
        LogUtil.logDebugMessage("JsExtension", "setSharedInfo --- key = " + key + ", value = " + json);
    }

    @JavascriptInterface
    public void onVideoEnterFullScreen(final boolean isFullScreen) {
        LogUtil.logDebugMessage("JsExtension", "onVideoEnterFullScreen = " + isFullScreen);
    }

    @JavascriptInterface
    public void selectionCallback(String selection, String error, int textareaId) {
        LogUtil.logDebugMessage("JsExtension", "JsExtensions selectionCallback:" + selection +",error="+error);
        // Empty or null selections stop here; the error argument is only logged and never checked.
        if(TextUtils.isEmpty(selection)) return;

        // Only the trimmed length is forwarded, e.g. "  ab " reports 2. A whitespace-only
        // selection is not reported.
        int selectionLen = selection.trim().length();
        if(selectionLen > 0) {
            LogUtil.logDebugMessage("JsExtension", "JsExtensions selectionCallback:mSelectionCount=" + selectionLen);
            AppController.getInstance().onTextSelected(selectionLen, textareaId);
        }
    }

    @JavascriptInterface
    public String getPasteText() {
        ClipboardManager cm = (ClipboardManager) webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Each link of the chain is checked so an empty clipboard or a non-text first item returns
        // "" instead of throwing.
        if (cm != null && cm.getPrimaryClip() != null &&
                cm.getPrimaryClip().getItemAt(0) != null &&
                cm.getPrimaryClip().getItemAt(0).getText() != null) {
            return cm.getPrimaryClip().getItemAt(0).getText().toString();
        }
        return "";
    }

    @JavascriptInterface
    public void setPasteText(final String text) {
        ClipboardManager cm = (ClipboardManager) webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is fixed; only the text matters to readers of the clipboard.
        ClipData cd = ClipData.newPlainText("Label", text);
        cm.setPrimaryClip(cd);
    }

    @JavascriptInterface
    public String getAppVersion() {
        // Result format is build type + version name + ";" + chrome version + ";" + load cost +
        // "ms", with no separator between the build type and the version name.
        String appType = AppConfig.DEBUG ? "debug" : "release";
        return appType + ApkUtil.getAppVersionName() + ";" + AppController.getInstance().getChromeVersion() + ";" + AppController.getInstance().getLoadCost() + "ms";
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * 获取当前窗口亮度
     */
    private int getActivityScreenBrightness() {
        // Stays -1 if reading the window attributes throws, which again makes getScreenBrightness
        // fall back to the system value.
        int currentBright = -1;
        try {
            float tmpBright = ((Activity) webView.getContext()).getWindow().getAttributes().screenBrightness;
            // Truncating cast: 0.5 gives 127, not 128.
            currentBright = (int) (tmpBright * 255);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("JsExtension", "getActivityScreenBrightness ERROR:" + Log.getStackTraceString(e));
        }
        return currentBright;
    }

    /**
     * 获得系统当前亮度(0-255)
     */
    private int getSysScreenBrightness() {
        // 100 is returned both when the setting is absent and when the read throws.
        int defaultBright = 100;
        try {
            defaultBright = Settings.System.getInt(webView.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("JsExtension", "getSysScreenBrightness ERROR:" + Log.getStackTraceString(e));
        }
        return defaultBright;
    }

    private void loadSharedBitmap(final String url) {
        try {
            // A failure leaves the field holding its previous value; recycleSharedBitmap normally
            // clears it to null after each share.
            sharedBitmap = BitmapUtil.loadBitmap(url);

        } catch(Exception e) {
            LogUtil.logError("JsExtension", "getSharedBitmap ERROR:" + Log.getStackTraceString(e));
        }
    }

    private void recycleSharedBitmap() {
        // The null check keeps a double recycle from happening when a share runs without a loaded
        // bitmap.
        if(null != sharedBitmap) {
            sharedBitmap.recycle();
            sharedBitmap = null;
        }
    }

    @JavascriptInterface
    public boolean detectApi(String params) {
        if (TextUtils.isEmpty(params)) return false;
        int tag = -1;
        // Only these six names set a tag from 0 to 5; any other string leaves it at -1.
        switch (params) {
            case "testtest" :
                tag = 0;
                break;
            case "wechatPay" :
                tag = 1;
                break;
            case "savePhoto" :
                tag = 2;
                break;
            case "shareImageToWechat" :
                tag = 3;
                break;
            case "getOpenInstallParams" :
                tag = 4;
                break;
            case "onVideoEnterFullScreen" :
                tag = 5;
                break;
        }

        // True for exactly the six names matched above, so the page can probe whether a bridge
        // method is supported.
        return tag == 0 || tag == 1 || tag == 2 || tag == 3 || tag == 4 || tag == 5;
    }

    @JavascriptInterface
    public boolean checkBluetoothValid() {
        return SystemUtil.isBluetoothEnabled();
    }

    @JavascriptInterface
    public void savePhoto(final String imageUrl) {
        // Loading and saving run on a new thread so the network or disk work does not block the
        // bridge thread.
        new Thread("savePhoto"){
            @Override
            public void run() {
                Bitmap bmToSave = BitmapUtil.loadBitmap(imageUrl);
                // A null bitmap from loadBitmap is reported to the user as a failed save;
                // otherwise the image is written to the gallery and a success toast is shown.
                if(null == bmToSave) {
                    AppController.getInstance().showToast("保存图片失败");
                } else {
                    BitmapUtil.saveToGallery(ContextHolder.getAppContext(), bmToSave);
                    AppController.getInstance().showToast("已保存到相册");
                }

            }
        }.start();
    }
}
