/*
 * Connects X5 page events to the app through CustomX5WebView and CustomViewCallback. Every
 * finished page notifies the callback, and only the first one schedules startup reporting. A
 * failed main-frame load swaps in a generated error page shortly afterwards. HTTP auth requests
 * open a dialog.
 */
package com.soltetia.mmgl.webview;

import android.graphics.Bitmap;

import com.soltetia.mmgl.config.ErrorPageConfig;
import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.upload.UploadManager;
import com.soltetia.mmgl.utils.ActivityUtil;
import com.soltetia.mmgl.utils.LogUtil;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Web view client: starts app state reporting once on the first finished page, shows an error page
 * when a page fails to load and intercepts settings: URLs.
 */
public class X5WebViewClient extends WebViewClient {
	/**
	 * Guards the one-time startup work in onPageFinished; nothing resets it, so reloads and later
	 * pages skip that work.
	 */
	private boolean firstPageLoaded = false;
	/**
	 * The app's own view wrapper, used for loadErrorPage, refresh and the dialog context; the
	 * callbacks also receive the raw WebView.
	 */
	private CustomX5WebView webView;

	private CustomViewCallback callback;

	public X5WebViewClient(CustomX5WebView webView, CustomViewCallback callback) {
        this.webView = webView;
        this.callback = callback;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		callback.onPageFinished();
		if (!firstPageLoaded) {
            // Runs one second after the first finished page: it sends appStateChange with 0, then
            // with the current app state, then fetches install data.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppController.getInstance().sendEvent("appStateChange", "0");
                    AppController.getInstance().sendEvent("appStateChange", "" + AppController.getInstance().getAppState());
                    UploadManager.getInstance().fetchInstallData();
                }
            }, 1000);
            // Set at once rather than inside the runnable, so pages that finish within that second
            // do not schedule the work again.
            firstPageLoaded = true;
		}
	}

	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onDetectedBlankScreen(String s, int i) {

	}

	@Override
	public void onReceivedError(final WebView view,
                                WebResourceRequest request, WebResourceError error) {
		LogUtil.logError("X5WebViewClient", "CustomActionWebView -- onReceivedError,code="+error.getErrorCode()+",description="+error.getDescription());
		super.onReceivedError(view,request, error);
		// A failed image or script leaves the page; only a failed page shows the error page.
		if (!request.isForMainFrame()) {
			return;
		}
        // The description is read now, so the delayed runnable needs only the string.
        String description = error.getDescription().toString();
		// The error page is posted 100 ms later through CustomX5WebView instead of being loaded
		// inside the error callback.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.loadErrorPage(ErrorPageConfig.buildErrorPage(description), null);
			}
		}, 100);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
		// The parameter webView hides the field; the dialog takes its context from the field and
		// the request from the parameter.
		WebViewDialogs.showHttpAuthDialog(this.webView.getContext(), webView, httpAuthHandler, host, realm);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest resourceRequest) {
		return super.shouldInterceptRequest(webView, resourceRequest);
	}

	/**
	 * 判断需要加载的页面
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		LogUtil.logDebugMessage("X5WebViewClient", "shouldOverrideUrlLoading - URL = " + url);
		boolean handled = false;
		// Only settings:wifi and settings:refresh, matched without regard to case, are handled and
		// return true; any other URL returns false and loads normally.
		if ("settings:wifi".equalsIgnoreCase(url)) {
			handled = true;
			ActivityUtil.openWifiSettings(webView.getContext());
		} else if("settings:refresh".equalsIgnoreCase(url)) {
			handled = true;
			this.webView.refresh();
		}
		return handled;
	}
}
