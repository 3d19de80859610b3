package com.soltetia.mmgl;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.*;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.soltetia.mmgl.webview.CustomActionWebView;
import com.soltetia.mmgl.webview.JsExtension;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import static android.app.Activity.*;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web view's clients and dialogs, driven through tbssdk's system wrappers of the started app. */
@Config(shadows = WebViewClientsTest.Page.class)
public class WebViewClientsTest extends AppTestBase {
    /**
     * The debug overlay and getChromeVersion are both checked against the Chrome token of this
     * string.
     */
    static final String UA = "Mozilla/5.0 (Linux; Android 15) Chrome/120.0.6099.43 Mobile";

    /** The system web view, with the credential store and user agent a device has, and every script run kept. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * The key is host and realm joined with no separator, so ("h", "r") and ("hr", "") share
         * one entry.
         */
        Map<String, String[]> auth = new HashMap<>();
        List<String> js = new ArrayList<>();

        @Implementation protected WebSettings getSettings() {
            WebSettings s = super.getSettings();
            // The user agent is reset on every fetch, so it stays UA even after the app sets its
            // own.
            s.setUserAgentString(UA);
            return s;
        }
        @Implementation protected void setHttpAuthUsernamePassword(String h, String r, String u, String p) {
            auth.put(h + r, new String[] {u, p});
        }
        @Implementation protected String[] getHttpAuthUsernamePassword(String h, String r) {
            return auth.get(h + r);
        }
        @Implementation protected void evaluateJavascript(String s, ValueCallback<String> cb) {
            // Delegates after recording, so getLastEvaluatedJavascript and its callback still
            // work.
            js.add(s);
            super.evaluateJavascript(s, cb);
        }
    }

    /**
     * Records the outcome as "user:password" or "cancel". Returning true lets the client use saved
     * credentials.
     */
    static class Auth extends HttpAuthHandler {
        String got;
        @Override public boolean useHttpAuthUsernamePassword() { return true; }
        @Override public void proceed(String u, String p) { got = u + ":" + p; }
        @Override public void cancel() { got = "cancel"; }
    }

    WebView v() { return (WebView) webView().getView(); }
    WebViewClient client() { return page().getWebViewClient(); }
    WebChromeClient chrome() { return page().getWebChromeClient(); }
    /**
     * Advances the fake clock and runs every delayed task that falls due within ms.
     */
    static void idle(long ms) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void loadError(boolean mainFrame) {
        client().onReceivedError(v(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://mobile.example"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        idle(100);
    }

    /** A failed image or script keeps the page; a failed page shows the error page. */
    @Test
    public void loadErrorShowsErrorPageWhoseLinksWork() {
        loadError(false);
        // A failed subresource must not replace the page.
        assertNull(page().getLastLoadDataWithBaseURL());
        loadError(true);
        ShadowWebView.LoadDataWithBaseURL page = page().getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("<p>net::ERR_NAME_NOT_RESOLVED</p>"));
        assertEquals("text/html", page.mimeType);
        // "settings:" links on the error page are handled by the app; "wifi" opens the system
        // Wi-Fi settings.
        assertTrue(client().shouldOverrideUrlLoading(v(), "settings:wifi"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(client().shouldOverrideUrlLoading(v(), "https://mobile.example/next"));
        // A false return leaves the load to the web view, so the test performs it itself.
        v().loadUrl("https://mobile.example/next"); // the web view goes on with it
        assertTrue(client().shouldOverrideUrlLoading(v(), "settings:refresh"));
        // "refresh" reloads the URL that failed, not the page loaded after it.
        assertEquals("https://mobile.example", page().getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstFinishedPageSendsStateAndInstallDataOnce() {
        JsExtension bridge = (JsExtension) page().getJavascriptInterface("JsExtension");
        // Handlers must be registered before the page finishes, or no events are sent.
        bridge.registerNativeCallback();
        bridge.registerEvent("appStateChange", "onState");
        bridge.registerEvent("openInstall", "onInstall");
        Page p = Shadow.extract(v());
        client().onPageFinished(v(), "https://mobile.example");
        // Nothing is sent until 1000 ms after the first finished page.
        idle(999);
        assertEquals(Collections.emptyList(), p.js);
        idle(1);
        // The order is state "0", then the current state, then install data. The stub's install
        // record has no channel, which shows up as the text "null".
        assertEquals(Arrays.asList("onState(\"0\")", "onState(\"" + AppController.getInstance().getAppState() + "\")",
                "onInstall(\"{\\\"channelCode\\\":\\\"null\\\"}\")"), p.js);
        // A later finished page sends nothing, even after 2000 ms.
        client().onPageFinished(v(), "https://mobile.example");
        idle(2000);
        assertEquals(3, p.js.size());
    }

    @Test
    public void httpAuthUsesSavedOrAskedCredentials() {
        // Saved credentials for h and r are used without a dialog.
        webView().setHttpAuthUsernamePassword("h", "r", "u", "p");
        Auth a = new Auth();
        client().onReceivedHttpAuthRequest(v(), a, "h", "r");
        assertEquals("u:p", a.got);
        client().onReceivedHttpAuthRequest(v(), a = new Auth(), "host", "realm");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt ends with host and realm joined with no separator.
        assertEquals("请输入用户名和密码：hostrealm", shadowOf(d).getTitle().toString());
        ((EditText) d.findViewById(R.id.dialog_input_primary)).setText("me");
        ((EditText) d.findViewById(R.id.dialog_et_otherfile_name)).setText("pw");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("me:pw", a.got);
        // Credentials that were asked for are saved under their host and realm.
        assertArrayEquals(new String[] {"me", "pw"}, webView().getHttpAuthUsernamePassword("host", "realm"));
        client().onReceivedHttpAuthRequest(v(), a = new Auth(), "x", "y");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("cancel", a.got);
    }

    @Test
    public void geolocationPrompt() {
        List<String> got = new ArrayList<>();
        GeolocationPermissions.Callback cb = (o, allow, retain) -> got.add(o + allow);
        // 0 stands for pressing back. Only the positive button allows; the neutral button and back
        // both deny.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, 0}) {
            chrome().onGeolocationPermissionsShowPrompt("https://m", cb);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (button == 0) d.onBackPressed(); else d.getButton(button).performClick();
            idle(0);
        }
        assertEquals(Arrays.asList("https://mtrue", "https://mfalse", "https://mfalse"), got);
    }

    /**
     * One entry is added per chooser answer; null means nothing was chosen.
     */
    List<Uri[]> files = new ArrayList<>();

    ShadowActivity.IntentForResult choose(int choice) {
        chrome().onShowFileChooser(v(), files::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        // Null when the chosen item starts no activity.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void fileInputByCameraOrGallery() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        // Without an app that resolves the capture intent, the camera item starts nothing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowActivity.IntentForResult capture = choose(R.id.tv_save);
        // Request code 1 is the camera and 0 the gallery.
        assertEquals(1, capture.requestCode);
        Uri image = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(image);
        // The camera result carries no data, so the file is the EXTRA_OUTPUT uri.
        shadowOf(activity).receiveResult(capture.intent, RESULT_OK, null);
        ShadowActivity.IntentForResult pick = choose(R.id.tv_saveas);
        assertEquals(0, pick.requestCode);
        Uri picked = Uri.parse("content://media/picked/7");
        shadowOf(activity).receiveResult(pick.intent, RESULT_OK, new Intent().setData(picked));
        // Cancel starts no activity but still answers the callback, with null.
        assertNull(choose(R.id.tv_cancel));
        shadowOf(activity).receiveResult(choose(R.id.tv_saveas).intent, RESULT_CANCELED, null);
        // Each of the four choosers is answered exactly once.
        assertEquals(4, files.size());
        assertArrayEquals(new Uri[] {image}, files.get(0));
        assertArrayEquals(new Uri[] {picked}, files.get(1));
        assertNull(files.get(2));
        assertNull(files.get(3));
    }

    @Test
    public void fullScreenCustomView() {
        View custom = new View(activity);
        // An array, so the lambda can increment it.
        int[] hidden = {0};
        chrome().onShowCustomView(custom, () -> hidden[0]++);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        assertNotNull(custom.getParent());
        assertEquals(View.INVISIBLE, webView().getVisibility());
        // A second hide changes nothing and does not call the callback again.
        for (int i = 0; i < 2; i++) {
            chrome().onHideCustomView();
            assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
            assertNull(custom.getParent());
            assertEquals(View.VISIBLE, webView().getVisibility());
            assertEquals(1, hidden[0]);
        }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.LEGACY) // the canvas keeps the texts drawn on it
    public void debugBuildDrawsLoadTimeAndKernel() {
        client().onPageFinished(v(), "https://mobile.example");
        AppConfig.DEBUG = true;
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        webView().draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // The load time is drawn first, then the Chrome token from the user agent.
        assertEquals(AppController.getInstance().getLoadCost() + "ms", drawn.getDrawnTextEvent(0).text);
        assertEquals("Chrome/120.0.6099.43", drawn.getDrawnTextEvent(1).text);
    }

    @Test
    public void customActionWebView() {
        // Even with core version "none", the Chrome version is read from the user agent.
        AppController.getInstance().setCoreVersion("none");
        CustomActionWebView view = new CustomActionWebView(activity);
        RelativeLayout toolbar = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.action_toolbar, null);
        view.setToolbar(toolbar);
        WebSettings s = view.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getAllowFileAccess() && s.getUseWideViewPort());
        assertEquals("Chrome/120.0.6099.43", AppController.getInstance().getChromeVersion());
        Page p = Shadow.extract(view);
        // The toolbar is made visible before each click because every click hides it.
        for (int id : new int[] {R.id.action_highlight, R.id.action_cancelhighlight}) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.findViewById(id).performClick();
            assertEquals(View.INVISIBLE, toolbar.getVisibility());
        }
        // Each action runs its script on this view, in click order.
        assertEquals(Arrays.asList("highlightSelection()", "cancelHighlightSelection()"), p.js);
    }
}
