package com.soltetia.mmgl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.soltetia.mmgl.debug.SettingDialogHelper;
import com.soltetia.mmgl.debug.WifiSettingDialogHelper;
import com.soltetia.mmgl.downloader.utils.NetworkUtils;
import com.soltetia.mmgl.server.SocketServerManager;
import com.soltetia.mmgl.server.WebRequestHandler;
import com.soltetia.mmgl.updateapp.AppUpdateManager;
import com.soltetia.mmgl.utils.LogUtil;
import com.soltetia.mmgl.webview.CustomViewCallback;
import com.soltetia.mmgl.webview.CustomX5WebView;
import com.soltetia.mmgl.webview.JsExtension;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.IOException;

/**
 * The app's only screen: the page in an X5 web view, with its JS bridge and local HTTP server.
 */
public class MainActivity extends Activity implements SettingDialogHelper.Callback, CustomViewCallback {
    private CustomX5WebView webView;
    RelativeLayout highlightToolbar;
    private WebRequestHandler webServer;
    private SettingDialogHelper settings;
    private long loadStartTime;
    private long pauseTime;

    /**
     * Updates the model on every connectivity broadcast and shows the Wi-Fi dialog only while
     * offline.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean online = NetworkUtils.isNetworkConnected();
            AppController.getInstance().model.setNetworkOnline(online);
            AppController.getInstance().model.onNetworkStateChanged(
                    online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            if (online) {
                WifiSettingDialogHelper.getInstance(MainActivity.this).dismiss();
            } else {
                WifiSettingDialogHelper.getInstance(MainActivity.this).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = SettingDialogHelper.getInstance(this, this);
        // Runs before the web view below is created so that the chosen core applies to it.
        if (settings.isUseChrome()) {
            QbSdk.forceSysWebView();
        } else {
            QbSdk.unForceSysWebView();
        }

        RelativeLayout layout = new RelativeLayout(this);
        webView = new CustomX5WebView(this);
        layout.addView(webView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.initClients(getWindow(), layout, this);
        // The page reaches this bridge as window.JsExtension.
        webView.addJavascriptInterface(new JsExtension(webView), "JsExtension");

        // Inflated against layout for its layout params but not attached yet. It is added after
        // the web view, so it draws on top.
        highlightToolbar = (RelativeLayout) getLayoutInflater().inflate(R.layout.action_toolbar, layout, false);
        highlightToolbar.setVisibility(View.INVISIBLE);
        highlightToolbar.findViewById(R.id.action_highlight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.evaluateJavascript("highlightSelection()", null);
                highlightToolbar.setVisibility(View.INVISIBLE);
            }
        });
        highlightToolbar.findViewById(R.id.action_cancelhighlight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.evaluateJavascript("cancelHighlightSelection()", null);
                highlightToolbar.setVisibility(View.INVISIBLE);
            }
        });
        layout.addView(highlightToolbar);
        setContentView(layout);

        // init comes before loadPage so the bridge has the web view and start time once the page
        // calls in.
        AppController.getInstance().init(this, webView);
        loadPage(settings.getBaseUrl());

        // A failed server start is only logged, and the page still loads.
        webServer = new WebRequestHandler(webView);
        try {
            webServer.start();
        } catch (IOException e) {
            LogUtil.logError("MainActivity", "web server start error:" + Log.getStackTraceString(e));
        }
        // Registered here and unregistered in onDestroy; the two must stay paired.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        AppUpdateManager.getInstance().checkUpdate(this, false);
    }

    private void loadPage(String url) {
        // Start time for the loadCost that onPageFinished computes.
        loadStartTime = System.currentTimeMillis();
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            settings.show();
            return true;
        }
        // Back goes back in the page only when the page allows it and there is history. Otherwise
        // the default handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && AppController.getInstance().canGoBack && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSettingsSaved(boolean needRefresh) {
        // Reloads the base URL whatever needRefresh says.
        loadPage(settings.getBaseUrl());
    }

    /**
     * Answers the page's file input: request 0 is the gallery pick, 1 the camera capture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ValueCallback<Uri> callback = AppController.getInstance().model.getUriCallback();
        if (callback == null) {
            return;
        }
        // A cancelled or unknown result passes null, which tells the page that no file was chosen.
        Uri result = null;
        if (resultCode == RESULT_OK) {
            if (requestCode == 0 && data != null) {
                result = data.getData();
            } else if (requestCode == 1) {
                result = AppController.getInstance().model.getImageUri();
            }
        }
        callback.onReceiveValue(result);
        // Cleared so that each callback is answered exactly once.
        AppController.getInstance().setFileCallback(null);
    }

    @Override
    public void onPageFinished() {
        AppController.getInstance().loadCost = System.currentTimeMillis() - loadStartTime;
        AppController.getInstance().model.onPageLoaded();
    }

    @Override
    public void onShowCustomView() {
        webView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onHideCustomView() {
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTime = System.currentTimeMillis();
        AppController.getInstance().model.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pauseTime is 0 when there was no pause since the last resume.
        if (pauseTime > 0) {
            // Whole seconds are added per pause, e.g. a 2500 ms pause adds 2.
            AppController.getInstance().backgroundTime += (System.currentTimeMillis() - pauseTime) / 1000;
            pauseTime = 0;
        }
        AppController.getInstance().model.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the receiver, HTTP server and sockets before the super call.
        unregisterReceiver(networkReceiver);
        webServer.stop();
        SocketServerManager.getInstance().closeAll();
        super.onDestroy();
    }
}
