package com.soltetia.mmgl;

import android.app.*;
import android.content.Context;
import android.location.*;
import android.media.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.view.*;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.soltetia.mmgl.download.DownloadManager;
import com.soltetia.mmgl.network.NetworkQueue;
import com.soltetia.mmgl.utils.SystemUtil;
import com.soltetia.mmgl.webview.JsExtension;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import static android.app.WallpaperManager.FLAG_LOCK;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class JsExtensionTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private JsExtension js;

    @Before
    public void takeBridge() {
        js = (JsExtension) page().getJavascriptInterface("JsExtension");
    }

    private Object service(String name) {
        return app.getSystemService(name);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a toast from background work. */
    private static void awaitToast(String text) throws Exception {
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            idle(10);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Override
    protected void beforeStart() {
        // the alarm sound the bridge plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void deviceFacts() throws Exception {
        // the app reads Build.SERIAL, which ShadowBuild.setSerial leaves alone
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER123");
        ShadowBuild.setModel("Pixel");
        assertEquals("U0VSMTIz", js.getDeviceId()); // Base64
        assertEquals("78e035de3a979e7efd3de8bdbb70e455", js.getDeviceIdMd5());
        assertEquals("Pixel", js.getDeviceModel());
        assertFalse(js.isOnlinePad());
        ShadowBuild.setModel("P80X-2");
        assertTrue(js.isOnlinePad());
        assertTrue(js.getLocalIP().matches("(\\d+\\.){3}\\d+|"));
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        assertEquals(2, js.getWifiSignalLevel());
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, js.getNetworkType());
        cm.setActiveNetworkInfo(null);
        assertEquals(0, js.getNetworkType());
        assertEquals(8989, js.getHttpPort());
        ShadowBatteryManager battery = shadowOf((BatteryManager) service(Context.BATTERY_SERVICE));
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        battery.setIsCharging(true);
        assertEquals(42, js.getBatteryCapacity());
        assertEquals(1, js.getBatteryChargingState());
        assertEquals(0, js.getMobileSignalLevel());
        Location place = new Location("gps");
        place.setLatitude(22.5);
        place.setLongitude(114.0);
        shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", place);
        assertEquals("22.5,114.0", js.getLocationInfo());
        assertFalse(js.isX5Core());
        assertFalse(js.hasInstallWechat());
        assertTrue(js.getAppVersion(), js.getAppVersion().matches(
                (AppConfig.DEBUG ? "debug" : "release") + "1\\.0\\.0;Chrome/\\S+;\\d+ms"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(js.checkBluetoothValid());
        awaitToast("你的设备不具备蓝牙功能");
    }

    @Test
    public void pageStorage() throws Exception {
        String json = "{\"latestVersion\":\"1.0.1\"}";
        js.setSharedInfo("androidAppVersion", json);
        assertEquals(json, js.getLatestVersion());
        js.setSharedInfo("clubName", "Club A");
        js.setSharedInfo("phoneNumber", "123");
        assertEquals("Club A", SystemUtil.getClubName());
        assertEquals("123", SystemUtil.getPhoneNumber());
        // the download folder, moved off the host's /sdcard
        String sdcard = ReflectionHelpers.getStaticField(DownloadManager.class, "rootDir");
        ReflectionHelpers.setStaticField(DownloadManager.class, "rootDir", Files.createTempDirectory("mmgl") + "/");
        try {
            File apk = new File(DownloadManager.getInstance().getDownloadDir(), "old.apk");
            Files.write(apk.toPath(), new byte[] {1});
            js.clearCache();
            idle(10);
            assertEquals("", js.getLatestVersion());
            assertEquals("unknownClub", SystemUtil.getClubName());
            assertEquals("unknown", SystemUtil.getPhoneNumber());
            assertFalse(apk.exists());
        } finally {
            ReflectionHelpers.setStaticField(DownloadManager.class, "rootDir", sdcard);
        }
    }

    @Test
    public void eventsToThePage() {
        js.registerNativeCallback();
        js.registerEvent("appStateChange", "onState");
        page().getWebViewClient().onPageFinished((WebView) webView().getView(), "https://mobile.example");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(999));
        assertNotEquals("onState(\"0\")", page().getLastEvaluatedJavascript());
        looper.runOneTask(); // the delayed state report
        looper.runOneTask();
        assertEquals("onState(\"0\")", page().getLastEvaluatedJavascript());
        idle(10);
        assertEquals("onState(\"-1\")", page().getLastEvaluatedJavascript());
        js.unregisterNativeCallback();
        AppController.getInstance().sendEvent("appStateChange", "2");
        idle(10);
        assertEquals("onState(\"-1\")", page().getLastEvaluatedJavascript());
    }

    @Test
    public void clipboardScreenSoundVibration() throws Exception {
        js.setPasteText("copied");
        assertEquals("copied", js.getPasteText());
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        assertEquals(77, js.getScreenBrightness());
        js.setScreenBrightness(128);
        idle(10);
        assertEquals(128, js.getScreenBrightness());
        js.vibrate(300);
        assertEquals(300, shadowOf((Vibrator) service(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Ringtone ringtone = ReflectionHelpers.getField(js, "ringtone");
        ((AudioManager) service(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        js.playAudio();
        assertTrue(ringtone.isPlaying());
        js.stopAudio();
        assertFalse(ringtone.isPlaying());
    }

    @Test
    public void navigation() {
        webView().loadUrl("https://mobile.example/other");
        js.refresh();
        idle(10);
        assertEquals("https://mobile.example", page().getLastLoadedUrl());
        js.clearWebViewHistory();
        idle(10);
        assertTrue(page().wasClearHistoryCalled());
        js.enterSysSetting();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        js.enterWifiSetting();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        page().setCanGoBack(true);
        KeyEvent back = new KeyEvent(ACTION_DOWN, KEYCODE_BACK);
        js.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KEYCODE_BACK, back));
        assertEquals(1, page().getGoBackInvocations());
        js.setCanGoBack(false);
        back = new KeyEvent(ACTION_DOWN, KEYCODE_BACK);
        activity.onKeyDown(KEYCODE_BACK, back);
        assertEquals(1, page().getGoBackInvocations());
        assertNotEquals(0, back.getFlags() & FLAG_START_TRACKING); // Activity's own back
    }

    @Test
    public void appActions() throws Exception {
        js.updateApp();
        idle(10);
        assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());

        View toolbar = (View) activity.findViewById(R.id.action_highlight).getParent();
        js.selectionCallback("  ", "", 3);
        idle(10);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        for (int id : new int[] {R.id.action_highlight, R.id.action_cancelhighlight}) {
            js.selectionCallback("abc", "", 3);
            idle(10);
            assertEquals(View.VISIBLE, toolbar.getVisibility());
            activity.findViewById(id).performClick();
            assertEquals(View.INVISIBLE, toolbar.getVisibility());
            assertEquals(id == R.id.action_highlight ? "highlightSelection()" : "cancelHighlightSelection()",
                    page().getLastEvaluatedJavascript());
        }

        List<Object> queued = new ArrayList<>();
        ((RequestQueue) ReflectionHelpers.getField(NetworkQueue.getInstance(), "requestQueue")).addRequestEventListener(
                (r, event) -> { if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(r.getUrl()); });
        js.getOpenInstallParams();
        assertEquals("https://api.example/padApp/record", queued.get(0));

        byte[] png = Files.readAllBytes(new File("src/main/assets/share_logo.png").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
            js.savePhoto(url);
            awaitToast("已保存到相册");
            ShadowContentResolver resolver = shadowOf(app.getContentResolver());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
            assertTrue(resolver.getDeletedUris().isEmpty()); // written, not dropped
            ShadowWallpaperManager wall = shadowOf(WallpaperManager.getInstance(app));
            js.setLockImage(url);
            for (int i = 0; i < 200 && wall.getBitmap(FLAG_LOCK) == null; i++) Thread.sleep(25);
            assertEquals(120, wall.getBitmap(FLAG_LOCK).getWidth());
            js.resetLockImage(); // within 10 s: ignored
            assertEquals(120, wall.getBitmap(FLAG_LOCK).getWidth());
            ReflectionHelpers.setField(js, "lastLockImageTime", System.currentTimeMillis() - 10_001); // 10 s on
            js.resetLockImage();
            assertEquals(480, wall.getBitmap(FLAG_LOCK).getWidth()); // the default lock image
        } finally {
            server.stop(0);
        }

        js.recovery();
        PendingIntent restart = shadowOf((AlarmManager) service(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        assertEquals(MainActivity.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void helpers() {
        assertEquals("abc", js.decodeData("\u0016&6"));
        assertEquals("room 9", js.decodeData("'\u00f6\u00f6\u00d6\u0002\u0093")); // bytes past 0x7f
        assertEquals("桌 12", js.decodeData("n\u001a\u00c8\u0002\u0013#")); // UTF-8 E6 A1 8C
        assertNull(js.decodeData(""));
        assertTrue(js.detectApi("wechatPay"));
        assertFalse(js.detectApi("other"));
        js.log("hello");
        js.gc();
        js.onVideoEnterFullScreen(true);
        assertTrue(ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.toList())
                .containsAll(Arrays.asList("console log:hello", "gc", "onVideoEnterFullScreen = true")));
    }
}
