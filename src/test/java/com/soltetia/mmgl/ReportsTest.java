package com.soltetia.mmgl;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.model.AppData;
import com.soltetia.mmgl.network.NetworkQueue;
import com.soltetia.mmgl.updateapp.PackageReceiver;
import com.soltetia.mmgl.webview.JsExtension;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReportsTest extends AppTestBase {
    /**
     * Copy-on-write lets the queue listener add entries while the test thread reads them, with no
     * locking.
     */
    private final List<Request<?>> queued = new CopyOnWriteArrayList<>();
    private ShadowApplication app;

    @Override
    protected void beforeStart() {
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private void watchQueue() throws Exception {
        // requestQueue is private, so reflection reaches it to listen for every request added from
        // here on.
        Field f = NetworkQueue.class.getDeclaredField("requestQueue");
        f.setAccessible(true);
        ((RequestQueue) f.get(NetworkQueue.getInstance())).addRequestEventListener((r, e) -> {
            // Only the queued event is kept, so each request is recorded once, whatever happens to
            // it later.
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(r);
        });
    }

    private void send(String action, String pkg) {
        // Robolectric registers manifest receivers without their data scheme: name the receiver.
        Application a = RuntimeEnvironment.getApplication();
        a.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).setClass(a, PackageReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    private JSONObject body(int i) throws Exception {
        Request<?> r = queued.get(i);
        assertEquals(Request.Method.POST, r.getMethod());
        assertEquals("https://api.example/padApp/record", r.getUrl());
        // The POST body is JSON whose "json" field holds the report as a string, so it is parsed
        // twice.
        return new JSONObject(new JSONObject(new String(r.getBody(), "utf-8")).getString("json"));
    }

    /**
     * This drains every started activity and returns the last one, or null when there is none.
     * Older starts therefore never leak into later asserts.
     */
    private Intent nextActivity() {
        Intent i;
        Intent last = null;
        while ((i = app.getNextStartedActivity()) != null) last = i;
        return last;
    }

    /** Installs of the service package start the remote service, of this app MainActivity. */
    @Test
    public void ownPackagesRestartServiceOrActivity() {
        // This drops the activity start from the launch itself, so only starts made by the
        // receiver remain.
        nextActivity();
        for (String action : new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED}) {
            send(action, "com.soltetia.service");
            assertEquals("com.soltetia.service", app.getNextStartedService().getPackage());
            send(action, "com.soltetia.mmgl");
            assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        }
        // A removal starts nothing for either package.
        send(Intent.ACTION_PACKAGE_REMOVED, "com.soltetia.service");
        send(Intent.ACTION_PACKAGE_REMOVED, "com.soltetia.mmgl");
        assertNull(app.getNextStartedService());
        assertNull(nextActivity());
    }

    /** On a special device a foreign install is reported and the app comes back after 5 s. */
    @Test
    public void foreignInstallOnSpecialDeviceIsReported() throws Exception {
        watchQueue();
        nextActivity();
        // A system-flagged package is installed. Even so, a foreign install before the model is
        // set still reports nothing.
        PackageInfo sys = new PackageInfo();
        sys.packageName = "com.vendor.sys";
        sys.applicationInfo = new ApplicationInfo();
        sys.applicationInfo.packageName = sys.packageName;
        sys.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sys);
        send(Intent.ACTION_PACKAGE_ADDED, "com.other.app");
        assertTrue(queued.isEmpty());

        // With the model set to X1, adding the system package or removing a foreign one still
        // reports nothing. Only the foreign replace queues a report.
        ShadowBuild.setModel("X1");
        send(Intent.ACTION_PACKAGE_ADDED, "com.vendor.sys");
        send(Intent.ACTION_PACKAGE_REMOVED, "com.other.app");
        assertTrue(queued.isEmpty());
        send(Intent.ACTION_PACKAGE_REPLACED, "com.other.app");
        assertEquals(1, queued.size());
        JSONObject json = body(0);
        assertEquals("install invalid app:com.other.app", json.getString("error"));
        assertEquals("X1", json.getString("deviceModel"));
        assertEquals("1.0.0", json.getString("versionName"));
        assertEquals("unknownClub", json.getString("clubName"));
        assertTrue(json.has("deviceID"));
        // After 4.9 s there is still no restart. Another 0.2 s crosses the 5 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(nextActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /** The page's getOpenInstallParams queues the status report, the club name as the page stored it. */
    @Test
    public void statusReportCarriesDeviceState() throws Exception {
        watchQueue();
        JsExtension js = (JsExtension) page().getJavascriptInterface("JsExtension");
        // The $, backslash and quote are special to replacement patterns and to JS and JSON
        // escaping. They must come back unchanged.
        js.setSharedInfo("clubName", "Club $1 \\ \"A\"");
        js.getOpenInstallParams();
        JSONObject json = body(0);
        assertEquals("Club $1 \\ \"A\"", json.getString("clubName"));
        for (String key : new String[] {"versionName", "deviceID", "deviceModel", "clubName", "phoneNumber",
                "runningTime", "backgroundTime", "batteryLevel", "chromeVersion", "usbDebug", "address", "networkDelay",
                "memoryAvailable", "cpuUsage"}) {
            assertTrue(key, json.has(key));
        }
        assertTrue(json.getString("memoryAvailable").endsWith("K"));
        // rss is present exactly when cpuUsage was measured rather than reported as "error".
        assertEquals(json.getString("cpuUsage").equals("error"), !json.has("rss"));
    }

    private String installEvent() {
        JsExtension js = (JsExtension) page().getJavascriptInterface("JsExtension");
        js.registerNativeCallback();
        js.registerEvent("openInstall", "cb");
        page().getWebViewClient().onPageFinished((android.webkit.WebView) webView().getView(), "https://mobile.example");
        // Two seconds of main-looper time lets anything posted after onPageFinished run before the
        // script is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return page().getLastEvaluatedJavascript();
    }

    /** The first finished page hands the install record to the page's openInstall callback. */
    @Test
    public void installDataReachesPage() {
        OpenInstall.setInstall(new AppData("ch1", "{\"room\":\"7\"}"));
        // The channel code is merged into the install data's own JSON. The whole object reaches cb
        // as one escaped JS string.
        assertEquals("cb(\"{\\\"channelCode\\\":\\\"ch1\\\",\\\"room\\\":\\\"7\\\"}\")", installEvent());
    }

    @Test
    public void emptyInstallRecordGivesNullChannel() {
        OpenInstall.setInstall(new AppData(null, null));
        // A null channel becomes the string "null", and null data adds no keys.
        assertEquals("cb(\"{\\\"channelCode\\\":\\\"null\\\"}\")", installEvent());
    }
}
