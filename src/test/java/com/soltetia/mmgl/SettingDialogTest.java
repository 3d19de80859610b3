package com.soltetia.mmgl;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.soltetia.mmgl.utils.SystemUtil;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingDialogTest extends AppTestBase {
    /**
     * A Chrome token for the user agent. The kernel test expects exactly this part back as the
     * Chrome version.
     */
    static final String CHROME = "Chrome/120.0.6099.230";

    private AlertDialog menu() {
        // Idling runs whatever the key press posts before the latest dialog is read.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private <T extends View> T v(AlertDialog d, int id) {
        // The cast is unchecked, so a wrong type fails only where the caller uses the view.
        return (T) d.findViewById(id);
    }

    private void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        // The dialog keeps its settings in this preferences file.
        return activity.getSharedPreferences("debug_settings", Context.MODE_PRIVATE);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The menu key shows the title and device info; only the local env shows its rows. */
    @Test
    public void menuKeyOpensDialog() {
        AlertDialog d = menu();
        assertTrue(d.isShowing());
        String title = shadowOf(d).getTitle().toString();
        // The title must carry both the version name and the device serial.
        assertTrue(title, title.contains("1.0.0") && title.contains(Build.SERIAL));
        String info = ((TextView) v(d, R.id.infoText)).getText().toString();
        System.out.println(title + "\n" + info);
        for (String s : new String[] {"https://mobile.example", "手机型号", "操作系统", "cpu 核心数",
                "最大频率", "运行内存", "存储空间", "分辨率", "摄像头", "当前位置", "网络延迟"}) {
            assertTrue(s, info.contains(s));
        }
        View row = v(d, R.id.localPortRow);
        // The local port row is hidden unless the local environment is picked, and hides again
        // when another is picked.
        assertEquals(View.GONE, row.getVisibility());
        v(d, R.id.envLocal).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
        v(d, R.id.envTest).performClick();
        assertEquals(View.GONE, row.getVisibility());
    }

    /** OK saves and loads the new base URL, a bad port as 0; cancel drops edits but keeps the serial switch. */
    @Test
    public void okSavesAndLoadsCancelDrops() {
        AlertDialog d = menu();
        v(d, R.id.envLocal).performClick();
        ((EditText) v(d, R.id.localAddressInput)).setText("127.0.0.1");
        ((EditText) v(d, R.id.portInput)).setText("8080");
        ((EditText) v(d, R.id.pathInput)).setText("/#/");
        press(d, BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:8080/#/login", page().getLastLoadedUrl());
        // The local environment is stored as index 0.
        assertEquals(0, prefs().getInt("env_index", -1));
        assertEquals("127.0.0.1", prefs().getString("local_address", null));

        d = menu();
        ((EditText) v(d, R.id.portInput)).setText("80a");
        press(d, BUTTON_POSITIVE);
        assertEquals(0, prefs().getInt("local_port", -1));

        d = menu();
        ((EditText) v(d, R.id.externalUrlInput)).setText("ext.example/a");
        ((EditText) v(d, R.id.portInput)).setText("8081");
        press(d, BUTTON_POSITIVE);
        assertEquals("http://ext.example/a", page().getLastLoadedUrl());

        d = menu();
        ((EditText) v(d, R.id.externalUrlInput)).setText("");
        ((EditText) v(d, R.id.portInput)).setText("");
        // With both fields empty, the port is saved as 0 and the default mobile URL loads.
        press(d, BUTTON_POSITIVE);
        assertEquals(0, prefs().getInt("local_port", -1));
        assertEquals("https://mobile.example", page().getLastLoadedUrl());

        d = menu();
        v(d, R.id.envTest).performClick();
        v(d, R.id.testSerialSwitch).performClick();
        // Cancel keeps env_index and the loaded page. The serial switch was already saved by its
        // own click.
        press(d, BUTTON_NEGATIVE);
        assertEquals(0, prefs().getInt("env_index", -1));
        assertTrue(prefs().getBoolean("use_test_serial_num", false));
        assertEquals("https://mobile.example", page().getLastLoadedUrl());
    }

    /** A rotation keeps the one activity, and a new activity its own dialog: OK loads the visible web view. */
    @Test
    public void rotationKeepsActivity() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change must not recreate the activity, so the dialog below still
        // belongs to it.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        AlertDialog d = menu();
        v(d, R.id.envTest).performClick();
        press(d, BUTTON_POSITIVE);
        assertEquals("https://test.pad.example", page().getLastLoadedUrl());

        stopApp();
        open(); // a new activity in the same process: its menu loads its own web view
        d = menu();
        v(d, R.id.envFormal).performClick();
        press(d, BUTTON_POSITIVE);
        assertEquals("https://mobile.example", page().getLastLoadedUrl());
    }

    /** The test-serial switch gives the test serial at once in a debug build only. */
    @Test
    public void testSerialSwitch() {
        AppConfig.DEBUG = true;
        AlertDialog d = menu();
        v(d, R.id.testSerialSwitch).performClick();
        assertEquals("T123456GB18480880332", SystemUtil.getSerialNumber());
        // With DEBUG off, the switch that is still on gives back Build.SERIAL.
        AppConfig.DEBUG = false;
        assertEquals(Build.SERIAL, SystemUtil.getSerialNumber());
    }

    /** "清除缓存" empties the download folder and the web view's cache and cookies. */
    @Test
    public void clearCache() throws Exception {
        // The download folder is placed under the app cache dir, and DownloadManager's static
        // rootDir is pointed there.
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sd");
        File file = new File(root, "download/a.apk");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        Field f = Class.forName("com.soltetia.mmgl.download.DownloadManager").getDeclaredField("rootDir");
        f.setAccessible(true);
        Object sdcard = f.get(null);
        f.set(null, root.getPath() + "/");
        CookieManager.getInstance().setCookie("https://mobile.example", "a=1");
        AlertDialog d = menu();
        v(d, R.id.btnClearCache).performClick();
        ShadowLooper.idleMainLooper();
        // rootDir is restored before the asserts, so a failing assert can't leave it pointing here
        // for later tests.
        f.set(null, sdcard);
        assertFalse(file.exists());
        assertNull(CookieManager.getInstance().getCookie("https://mobile.example"));
        assertEquals("缓存清除成功", ShadowToast.getTextOfLatestToast());
    }

    /** The kernel switch asks after 1 s, saves, restarts, and the next start uses the system core. */
    @Test
    public void kernelSwitch() throws Exception {
        // The default user agent carries the Chrome token the version is read from. It is reset at
        // the end.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 " + CHROME + " Mobile");
        AlertDialog d = menu();
        v(d, R.id.chromeSwitch).performClick();
        // The confirm dialog appears only after a 1 s delay.
        idle(1000);
        Dialog c = ShadowDialog.getLatestDialog();
        assertEquals("真的要切换到chrome内核么", shadowOf((AlertDialog) c).getTitle().toString());
        press(c, BUTTON_NEGATIVE);
        // Declining leaves use_chrome unset.
        assertFalse(prefs().getBoolean("use_chrome", false));

        press(d, BUTTON_NEGATIVE);
        d = menu(); // the refill turns the switch back off without asking
        assertFalse(((android.widget.Switch) v(d, R.id.chromeSwitch)).isChecked());
        // 1.5 s pass and no confirm dialog appears for the refill.
        idle(1500);
        assertSame(d, ShadowDialog.getLatestDialog());

        v(d, R.id.chromeSwitch).performClick();
        idle(1000);
        c = ShadowDialog.getLatestDialog();
        press(c, BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("use_chrome", false));
        assertEquals("app即将重启...", ShadowToast.getTextOfLatestToast());
        // The process is not killed at once. One second later a restart alarm for MainActivity is
        // set and the process is killed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        idle(1000);
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        stopApp();
        // The fresh start reads use_chrome and forces the system web view.
        startApp();
        assertTrue(QbSdk.getIsSysWebViewForcedByOuter());
        assertEquals(CHROME, AppController.getInstance().getChromeVersion());
        // The default user agent is static, so it is cleared so later tests don't inherit it.
        ShadowWebSettings.setDefaultUserAgent(null);
    }

    /** Losing the network shows the WiFi dialog, a new activity's own; its button opens WiFi settings; back online hides it. */
    @Test
    public void wifiDialog() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A null active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Dialog w = ShadowDialog.getLatestDialog();
        assertTrue(w.isShowing());
        // Back can't dismiss the dialog while the device is offline.
        assertFalse(shadowOf(w).isCancelable());
        // MainModel's private connected flag follows the connectivity broadcast.
        Field f = Class.forName("com.soltetia.mmgl.model.MainModel").getDeclaredField("connected");
        f.setAccessible(true);
        assertFalse((Boolean) f.get(AppController.getInstance().model));
        w.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // Coming back online hides the same dialog instead of showing another.
        assertFalse(w.isShowing());
        assertTrue((Boolean) f.get(AppController.getInstance().model));

        stopApp();
        open(); // a new activity in the same process shows its own dialog
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The dialog of the stopped activity is not reused.
        assertNotSame(w, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
