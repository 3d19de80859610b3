/*
 * Configures a platform WebView as each instance is built, records the browser engine version in
 * AppController, and offers a highlight toolbar. All three constructors run the same setup.
 * setToolbar must be called before highlighting can work. It stores the toolbar and registers this
 * view as the click listener of its two buttons. Each button runs a JavaScript function in the
 * loaded page and then hides the toolbar. Selection count and position are plain values that
 * callers set and read.
 */
package com.soltetia.mmgl.webview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.R;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.LogUtil;

import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomActionWebView extends WebView implements OnClickListener {
    private RelativeLayout toolbar;
    private Timer timer = new Timer();
    /**
     * Selection count and position are only stored and returned by the getters and setters below.
     * Nothing in this class reads them.
     */
    private int selectionCount = 0;
    private int selectionPosition = 0;

    public CustomActionWebView(Context context) {
        super(context);
        initWebSettings();
    }

    public CustomActionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebSettings();
    }

    public CustomActionWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebSettings();
    }

    /**
     * Enables JavaScript, DOM storage, file access and the wide-viewport overview layout, and sets
     * up an app cache in the app's cache directory.
     */
    private void initWebSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCachePath(ContextHolder.getAppContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);
        // 128 * 1024 * 1024 = 134,217,728 bytes, a 128 MiB cap on the app cache.
        settings.setAppCacheMaxSize(128 * 1024 * 1024);

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);

        String userAgent = settings.getUserAgentString();
        // Finds a four-part Chrome build number in the user agent. For "... Chrome/74.0.3729.136
        // Mobile ..." group(0) is "Chrome/74.0.3729.136", prefix included, and that whole string
        // becomes the core version.
        Pattern pattern = Pattern.compile("Chrome/\\d+\\.\\d+\\.\\d+\\.\\d+");
        Matcher matcher = pattern.matcher(userAgent);
        if (matcher.find()) {
            LogUtil.logDebugMessage("CustomActionWebView", "get chrome version = " + matcher.group(0));
            AppController.getInstance().setCoreVersion(matcher.group(0));
        } else {
            LogUtil.logError("CustomActionWebView", "can not get chrome core version");
        }

        // A transparent background lets whatever is behind the view show through wherever the page
        // draws nothing.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Keeps the toolbar and makes this view the listener of its highlight buttons.
     */
    public void setToolbar(RelativeLayout toolbar) {
        this.toolbar = toolbar;
        toolbar.findViewById(R.id.action_highlight).setOnClickListener(this);
        toolbar.findViewById(R.id.action_cancelhighlight).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both buttons call a page function with a null result callback, so the result is dropped.
        // The page must define highlightSelection and cancelHighlightSelection. The toolbar is
        // hidden in either case.
        switch (view.getId()) {
            case R.id.action_highlight:
                evaluateJavascript("highlightSelection()", null);
                toolbar.setVisibility(INVISIBLE);
                break;
            case R.id.action_cancelhighlight:
                evaluateJavascript("cancelHighlightSelection()", null);
                toolbar.setVisibility(INVISIBLE);
                break;
            default:
                break;
        }
    }

    public int getSelectionCount() {
        return this.selectionCount;
    }

    public int getSelectionPosition() {
        return this.selectionPosition;
    }

    public void setSelectionCount(int count) {
        this.selectionCount = count;
    }

    public void setSelectionPosition(int position) {
        this.selectionPosition = position;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        LogUtil.logDebugMessage("CustomActionWebView", "startActionMode -- TYPE=" + type);
        ActionMode actionMode = super.startActionMode(callback, type);
        // Clearing the menu leaves the selection action mode with no items, so the system's
        // text-selection choices do not appear. The mode itself is still returned.
        actionMode.getMenu().clear();
        return actionMode;
    }

}
