/*
 * Shows a dialog whose one button opens the system wifi settings; callers drive it only through
 * show and dismiss. getInstance keeps one helper and builds a new one, with a new dialog, when the
 * context differs by identity.
 */
package com.soltetia.mmgl.debug;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.soltetia.mmgl.R;
import com.soltetia.mmgl.utils.ActivityUtil;
import com.soltetia.mmgl.utils.LogUtil;

/**
 * 自定义wifi设置弹窗
 */
public class WifiSettingDialogHelper {

    /**
     * Singleton; the dialog is built with the context first passed and reused until another
     * context, such as a new activity, asks for it.
     */
    private static WifiSettingDialogHelper instance = null;
    /**
     * Built once in the constructor and not cancelable, so the back key does not close it; only
     * dismiss does.
     */
    private Dialog dialog;
    private Context context;

    private WifiSettingDialogHelper(Context context) {
        LogUtil.logDebugMessage("SettingDialogHelper", "init WifiSettingDialogHelper");
        this.context = context;
        dialog = new Dialog(this.context);
        dialog.setCancelable(false);
        View dialogView = LayoutInflater.from(this.context)
            .inflate(R.layout.dialog_wifi_setting, null);
        dialog.setContentView(dialogView);
        dialogView.findViewById(R.id.wifiSettingsButton)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the helper's context, the same one the dialog was built with.
                    ActivityUtil.openWifiSettings(WifiSettingDialogHelper.this.context);
                }
            });

        Window window = dialog.getWindow();
        // 去掉默认背景
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 背景半透明的遮罩效果
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims what lies behind the dialog by 0.75 on a scale from 0 (none) to 1 (black); it has
        // effect only together with FLAG_DIM_BEHIND added below.
        params.dimAmount = 0.75f;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static synchronized WifiSettingDialogHelper getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new WifiSettingDialogHelper(context);
        }
        return instance;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

}
