/*
 * Builds the user-facing dialogs that the X5 web view needs for a geolocation permission request
 * and an HTTP authentication challenge. Each helper ends by calling the callback or handler it was
 * given, so the page's pending request is always resolved.
 */
package com.soltetia.mmgl.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.sdk.WebView;

public class WebViewDialogs {

    public static void showGeolocationPrompt(final String origin,
                                             final GeolocationPermissionsCallback callback, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("定位提示");
        builder.setMessage("是否允许" + origin + "定位：");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The third argument retains the decision, so the origin is not prompted again for
                // the same choice.
                callback.invoke(origin, true, true);
            }
        });
        // Both the neutral button and a back-press cancel deny the request and retain that denial.
        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, false, true);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.invoke(origin, false, true);
            }
        });
        builder.show();
    }

    public static void showHttpAuthDialog(final Context context, final WebView webView, final HttpAuthHandler handler, final String host, final String realm) {
        String username = null;
        String password = null;

        // Stored credentials are reused only when the handler allows it and a web view is
        // available to look them up.
        boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

        if (reuseHttpAuthUsernamePassword && webView != null) {
            String[] credentials = webView.getHttpAuthUsernamePassword(host, realm);
            // Only a two-element result is trusted as username and password; anything else falls
            // through to the prompt.
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            InputDialog dialog = new InputDialog(context, host, realm);

            dialog.setConfirmListener(new InputDialog.ConfirmListener() {
                @Override
                public void onConfirm(String host, String realm, String username, String password) {
                    // The entered credentials answer the challenge first and are then saved on the
                    // web view, so a later challenge for the same host and realm can reuse them.
                    handler.proceed(username, password);
                    webView.setHttpAuthUsernamePassword(host, realm, username, password);
                }
            });

            dialog.setCancelListener(new InputDialog.CancelListener() {
                @Override
                public void onCancel() {
                    // Cancelling the dialog cancels the handler, so the request fails instead of
                    // staying pending.
                    handler.cancel();
                }
            });

            dialog.show();
        }
    }
}
