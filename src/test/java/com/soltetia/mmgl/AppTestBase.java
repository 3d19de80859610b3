package com.soltetia.mmgl;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.model.AppData;
import com.soltetia.mmgl.utils.SystemUtil;
import com.soltetia.mmgl.webview.CustomX5WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does and stops it after each test. The app's singletons
 * outlive a test in Robolectric's class loader, so they are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static {
        // Requests to outside hosts go to a closed local port, so they fail at once without
        // leaving the machine; 127.* stays direct for the tests' own servers.
        for (String scheme : new String[] {"http", "https"}) {
            // Set in a static block so these JVM-wide properties are in place before any test code
            // opens a connection.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "1");
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Cleared before every start, so each test builds its singletons afresh.
        for (String name : new String[] {"AppController", "debug.SettingDialogHelper",
                "debug.WifiSettingDialogHelper", "updateapp.AppUpdateManager", "account.WxLoginProxy",
                "account.AccountManager", "network.NetworkQueue", "download.DownloadManager",
                "config.RemoteConfig", "config.ConfigManager", "upload.UploadManager"}) {
            // Every listed class needs a static field named instance, or setup throws.
            Field field = Class.forName("com.soltetia.mmgl." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The cached serial, club name and phone number would otherwise carry over from an earlier
        // test.
        SystemUtil.testSerialLoaded = false;
        for (String cached : new String[] {"clubName", "phoneNumber"}) {
            Field field = SystemUtil.class.getDeclaredField(cached);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Each test starts from the same empty install data.
        OpenInstall.setInstall(new AppData(null, null));
        beforeStart();
        open();
    }

    /** Starts MainActivity as the launcher does, in the process as it is: singletons are kept. */
    protected void open() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.soltetia.mmgl");
        // setup() drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Runs posted start-up work so the page and any update dialog exist before the test body.
        ShadowLooper.idleMainLooper();
    }

    /** Runs before the app starts; a test class may set up the device here. */
    protected void beforeStart() throws Exception {
    }

    @After
    public void stopApp() {
        // Also called by tests mid-way; it always stops whichever controller open() made last.
        controller.pause().stop().destroy();
    }

    protected CustomX5WebView webView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the layout: the web view is the first child of the content view's first child.
        return (CustomX5WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    protected ShadowWebView page() {
        return shadowOf((WebView) webView().getView());
    }
}
