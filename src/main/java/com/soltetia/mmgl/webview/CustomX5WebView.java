/*
 * Builds a web view on the X5 library with the same settings as CustomActionWebView, plus
 * databases, geolocation and autoplay media. Every constructor leads into the four-argument one.
 * That constructor reads the X5 core version before initSettings, so the version is ready to
 * report. initClients must be called afterwards; it attaches X5WebViewClient and
 * X5WebChromeClient, which share one CustomViewCallback, and hides the keyboard on touch. In debug
 * builds, each child draw overlays the load time and the engine version.
 */
package com.soltetia.mmgl.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.soltetia.mmgl.AppConfig;
import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.KeyboardUtil;
import com.soltetia.mmgl.utils.LogUtil;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomX5WebView extends WebView {
    /**
     * The TBS core version, read once at construction. It is reported as "X5-" followed by this
     * number and also appears in the debug overlay.
     */
    private int coreVersion;

    public CustomX5WebView(Context context) {
        this(context, null);
    }

    public CustomX5WebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomX5WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, false);
    }

    /**
     * The shorter constructors pass attrs null, defStyle 0 and privateBrowsing false.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CustomX5WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        coreVersion = WebView.getTbsCoreVersion(context);
        initSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        // The start time feeds the cost log at the end, which runs even when a setting throws.
        long startTime = System.currentTimeMillis();
        // Any Throwable from the settings is logged and swallowed. The view is still constructed,
        // but settings after the failing call stay at their defaults.
        try {
            WebSettings webSetting = this.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setPluginState(WebSettings.PluginState.ON);

            webSetting.setAllowFileAccess(true);

            webSetting.setDomStorageEnabled(true);

            webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

            webSetting.setLoadWithOverviewMode(true);
            webSetting.setUseWideViewPort(true);

            //缓存策略
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
            //缓存路径
            webSetting.setAppCachePath(ContextHolder.getAppContext().getCacheDir().getAbsolutePath());

            webSetting.setAppCacheEnabled(true);
            // 134,217,728 bytes, a 128 MiB cap.
            webSetting.setAppCacheMaxSize(128 * 1024 * 1024);

            setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
            setVerticalScrollBarEnabled(true);
            setHorizontalScrollBarEnabled(false);
            webSetting.setSupportMultipleWindows(false);

            webSetting.setDatabaseEnabled(true);

            // getDir returns a private app directory and creates it if absent. Geolocation gets a
            // separate directory below.
            webSetting.setDatabasePath(this.getContext().getDir(
                    "databases", android.content.Context.MODE_PRIVATE).getPath());

            webSetting.setGeolocationEnabled(true);
            webSetting
                    .setGeolocationDatabasePath(this.getContext().getDir("geolocation",
                            android.content.Context.MODE_PRIVATE).getPath());

            // This later ON_DEMAND call replaces the ON set near the top, so ON_DEMAND is the
            // plugin state that stays in effect.
            webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);

            webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);

            webSetting.setMediaPlaybackRequiresUserGesture(false);

            webSetting.setAllowFileAccessFromFileURLs(true);

            // createInstance has to run before getInstance is called.
            CookieSyncManager.createInstance(getContext());
            CookieSyncManager.getInstance().sync();

            setBackgroundColor(Color.TRANSPARENT);
            // The wrapper and the inner view returned by getView are both set transparent, so
            // neither paints an opaque background.
            getView().setBackgroundColor(Color.TRANSPARENT);
            // A non-null extension is taken to mean the X5 core is in use; with coreVersion 1234
            // the reported value is "X5-1234". Otherwise the Chrome token from the user agent is
            // stored. If that token is missing, nothing is stored and nothing is logged.
            if (getX5WebViewExtension() != null) {
                AppController.getInstance().setCoreVersion("X5-"+coreVersion);
            } else {
                String userAgent = this.getSettings().getUserAgentString();
                Pattern pattern = Pattern.compile("Chrome/\\d+\\.\\d+\\.\\d+\\.\\d+");
                Matcher matcher = pattern.matcher(userAgent);
                if (matcher.find()) {
                    LogUtil.logDebugMessage("CustomX5WebView", "get chrome version = " + matcher.group(0));
                    AppController.getInstance().setCoreVersion(matcher.group(0));
                }
            }
            // Web contents debugging is turned on process-wide, so it covers every web view, and
            // only in debug builds.
            if (AppConfig.DEBUG) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } catch (Throwable e){
            LogUtil.logError("CustomX5WebView", "initSettings ERROR:"+Log.getStackTraceString(e));
        }
        LogUtil.logDebugMessage("CustomX5WebView", "initSettings cost:"+(System.currentTimeMillis()-startTime));
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Children are drawn first so the debug text appears on top. save and restore bracket the
        // overlay.
        boolean r = super.drawChild(canvas, child, drawingTime);
        if(AppConfig.DEBUG) {
            canvas.save();
            Paint paint = new Paint();
            // 0x7fff0000 is red at about half opacity (alpha 0x7f = 127 of 255). The load cost is
            // drawn at y=100 and the engine label at y=150, both 10 px from the left.
            paint.setColor(0x7fff0000);
            paint.setTextSize(24.f);
            paint.setAntiAlias(true);
            canvas.drawText(AppController.getInstance().getLoadCost() + "ms", 10, 100, paint);
            if (getX5WebViewExtension() != null) {
                canvas.drawText("X5内核:" + coreVersion, 10, 150, paint);
            } else {
                canvas.drawText(AppController.getInstance().getChromeVersion(), 10, 150, paint);
            }
            canvas.restore();
        }
        return r;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        LogUtil.logDebugMessage("CustomX5WebView", "startActionMode -- TYPE=" + type);
        ActionMode actionMode = super.startActionMode(callback, type);
        // As in CustomActionWebView, the selection menu is emptied but the mode is returned.
        actionMode.getMenu().clear();
        return actionMode;
    }

    /**
     * Loads the app's current URL again.
     */
    public void refresh() {
        loadUrl(AppController.getInstance().getCurrentUrl());
    }

    public void loadErrorPage(String html, String baseUrl) {
        // Loads the given HTML as if it were served from baseUrl, so relative links resolve
        // against that address. No history URL is passed.
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    public void initClients(final Window window, final RelativeLayout layout, CustomViewCallback viewCallback) {
        this.setWebViewClient(new X5WebViewClient(this, viewCallback));
        this.setWebChromeClient(new X5WebChromeClient(window, this, viewCallback));

        // On a finger-down, a visible soft keyboard is hidden; the cast requires the view's
        // context to be an Activity. Returning false leaves the event to the web view, so
        // scrolling and taps still work.
        setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (KeyboardUtil.isSoftInputShowing(getContext())) {
                            KeyboardUtil.hideSoftInput((Activity) getContext());
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }
}
