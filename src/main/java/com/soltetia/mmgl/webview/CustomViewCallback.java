/*
 * Notifications for custom-view show and hide and for page load completion.
 */
package com.soltetia.mmgl.webview;

public interface CustomViewCallback {
    void onShowCustomView();

    void onPageFinished();

    void onHideCustomView();
}
