/*
 * Handles an X5 web view's file-upload requests and full-screen custom views. onShowFileChooser
 * saves the page's Uri[] callback and chooser params, then shows a SelectDialog whose callbacks
 * come back here: the first option takes a photo, the second opens an image picker, and cancel
 * answers null. Both picking paths wrap the single Uri result into an array and store the wrapping
 * callback on AppController. onShowCustomView and onHideCustomView attach and detach a full-screen
 * view on the window and notify both the X5 callback and the app's CustomViewCallback. Geolocation
 * prompts go to WebViewDialogs.
 */
package com.soltetia.mmgl.webview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.soltetia.mmgl.AppController;
import com.soltetia.mmgl.ui.ToastUtils;
import com.soltetia.mmgl.utils.ContextHolder;
import com.soltetia.mmgl.utils.FileProviderHelper;
import com.soltetia.mmgl.utils.LogUtil;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class X5WebChromeClient extends WebChromeClient implements SelectDialog.SelectCallback {

    /**
     * App-level listener told when a full-screen view is shown or hidden; it is separate from
     * customViewCallback, which belongs to X5.
     */
    private CustomViewCallback callback;
    private SelectDialog fileChooserDialog;
    private CustomX5WebView _cwebView;
    /**
     * Full-screen view now attached to the window, or null when none is shown.
     */
    private View customView = null;
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    private Window _window;
    /**
     * Set by onShowFileChooser and read by the dialog callbacks, so a chooser must have been
     * opened before any of them runs; each new request overwrites both fields.
     */
    private WebChromeClient.FileChooserParams fileChooserParams;
    private ValueCallback<Uri[]> fileCallback;

    public X5WebChromeClient(Window window,
                             CustomX5WebView webview,
                             CustomViewCallback callback) {
        _window = window;
        _cwebView = webview;
        this.callback = callback;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType,
                                String capture) {
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
    }

    private void startFileChooser(ValueCallback<Uri> uploadFile, boolean isAccept,
                                  String acceptType, boolean isUnite, String from) {
        // _memo only feeds the debug log below: with isAccept a video, image or audio prefix adds
        // a fixed label, otherwise a non-empty acceptType is appended as is.
        String _memo = (isUnite ? "多选" : "单选");

        if (isAccept) {
            if (acceptType.startsWith("video"))
                _memo += "录像文件";
            else if (acceptType.startsWith("image"))
                _memo += "拍照文件";
            else if (acceptType.startsWith("audio"))
                _memo += "录音文件";
        } else {
            if (!TextUtils.isEmpty(acceptType))
                _memo += acceptType + "文件";
        }
        LogUtil.logDebugMessage("X5WebChromeClient", "enterFileChooser:" + from + _memo);
        AppController.getInstance().setFileCallback(uploadFile);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        ((Activity) _cwebView.getContext()).startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
    }

    private File createImageFile() throws IOException {
        // The pattern gives names with second precision and no extension, so two captures within
        // the same second share one file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()); //按设备当前的地区设置格式化当前时间
        File storageDir = ContextHolder.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File tmpFile = new File(storageDir, timeStamp);
        // Gives null when the storage holding the file is not mounted, which onSelectFirst treats
        // as a failure to create the file.
        String state = EnvironmentCompat.getStorageState(tmpFile);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        return tmpFile;
    }

    private Uri createImageUri() {
        // Inserts an empty row into MediaStore images, on external storage when mounted and
        // internal storage otherwise, and returns its content Uri for the camera to write into.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return ContextHolder.getAppContext().
                    getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new ContentValues());
        } else {
            return ContextHolder.getAppContext().
                    getContentResolver().insert(
                            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                            new ContentValues());
        }
    }

    @Override
    public void onSelectFirst() {
        // Camera path for the first dialog option; every outcome that does not start the camera
        // answers the page with null so its file request is not left open.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(ContextHolder.getAppContext().getPackageManager()) != null) {
            Uri uri = null;
            // From API 10 on the target is a MediaStore entry; older releases fall back to a
            // timestamped file in the app's pictures directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                uri = createImageUri();
            } else {
                File file = null;
                try {
                    file = createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProviderHelper.getUriForFile(ContextHolder.getAppContext(), file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                }
            }
            if (uri != null) {
                // With EXTRA_OUTPUT the camera writes the full image to uri, and the write grant
                // lets it do so through a content Uri.
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ((Activity) this._cwebView.getContext()).startActivityForResult(intent, 1);
                // Wraps the single Uri into the Uri[] the page callback expects; a null result
                // (cancelled) is passed on as null.
                ValueCallback<Uri> uriCallback = new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri uri) {
                        Uri[] uris = new Uri[1];
                        uris[0] = uri;
                        fileCallback.onReceiveValue(uri == null ? null : uris);
                    }
                };
                // The callback and the output Uri are stored together, since with EXTRA_OUTPUT the
                // photo is found at that Uri rather than in the result data.
                AppController.getInstance().setFileCallback(uriCallback);
                AppController.getInstance().setImageUri(uri);
            } else {
                fileCallback.onReceiveValue(null);
                ToastUtils.showToast(ContextHolder.getAppContext(), "创建文件失败...", Toast.LENGTH_LONG);
            }
        } else {
            fileCallback.onReceiveValue(null);
            ToastUtils.showToast(ContextHolder.getAppContext(), "没有相机...", Toast.LENGTH_LONG);
        }
    }

    /**
     * 图库图片选择
     */
    @Override
    public void onSelectSecond() {
        // Gallery path: capture-enabled becomes startFileChooser's isAccept and mode 1 counts as
        // multi-select, but both only change the logged text.
        String acceptType = this.fileChooserParams.getAcceptTypes().toString();
        boolean isCapture = this.fileChooserParams.isCaptureEnabled();
        boolean isMore = this.fileChooserParams.getMode() == 1;
        // Same single Uri to Uri[] wrapping as the camera path, with a null result passed on as
        // null.
        ValueCallback<Uri> uriCallback = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                Uri[] uris = new Uri[1];
                uris[0] = uri;
                fileCallback.onReceiveValue(uri == null ? null : uris);
            }
        };
        startFileChooser(uriCallback, isCapture, acceptType, isMore, "unite:");
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissionsCallback callback) {
        WebViewDialogs.showGeolocationPrompt(origin, callback, _cwebView.getContext());
    }

    @Override
    public void onHideCustomView() {
        try {
            // Returns early when nothing is shown, so a repeated hide call does nothing.
            if (customView == null)
                return;
            // Reverses onShowCustomView: the fullscreen flag is cleared and the view detached
            // before either callback is told.
            _window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Hide the custom view.
            ((ViewGroup) customView.getParent()).removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
            // Notify the callback that the custom view is hidden.
            callback.onHideCustomView();
            super.onHideCustomView();
        } catch (Exception e) {
            LogUtil.logError("X5WebChromeClient", "onHideCustomView error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * 取消选择文件，在选择过程中.
     */
    @Override
    public void onSelectCancel() {
        // Answers the stored page callback with null, so the page sees a cancelled selection.
        fileCallback.onReceiveValue(null);
    }

    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        try {
            // A view still attached from an earlier show is detached first, so at most one custom
            // view sits on the window.
            if (customView != null)
                ((ViewGroup) customView.getParent()).removeView(customView);
            customView = view;
            this.customViewCallback = customViewCallback;
            _window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The new view fills the whole window content, centred, on top of the existing layout.
            _window.addContentView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            callback.onShowCustomView();
        } catch (Exception e) {
            LogUtil.logError("X5WebChromeClient", "onShowCustomView error:" + Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooseParams) {
        // Saved for the dialog's callbacks, which answer the page later; returning true tells the
        // web view that this client takes the request and will call valueCallback.
        this.fileCallback = valueCallback;
        this.fileChooserParams = fileChooseParams;
        // The dialog is built once, with this client as its SelectCallback, and reused for later
        // requests.
        if (fileChooserDialog == null) {
            fileChooserDialog = new SelectDialog(webView.getContext(), this);
        }
        fileChooserDialog.show();//在选择过程中
        return (true);
    }
}
