/*
 * Shows a bottom-anchored dialog that cannot be cancelled, offering three choices. It reports the
 * tapped choice through SelectCallback and then closes itself.
 */
package com.soltetia.mmgl.webview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.soltetia.mmgl.R;

public class SelectDialog extends Dialog implements View.OnClickListener {

    /**
     * May be null; every click checks it before calling.
     */
    private SelectCallback callback;

    public interface SelectCallback {
        void onSelectFirst();

        void onSelectSecond();

        void onSelectCancel();
    }

    public SelectDialog(Context context, SelectCallback callback) {
        super(context, R.style.DialogStyle);
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select);
        // The back key and outside taps cannot close the dialog. Each of the three buttons
        // dismisses it, so they are the only way out.
        setCancelable(false);

        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.tv_saveas).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        // Full width, content height and bottom gravity anchor the dialog along the screen's lower
        // edge. DialogAnim supplies the window animations.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
        getWindow().setWindowAnimations(R.style.DialogAnim);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // tv_save, tv_saveas and tv_cancel map to onSelectFirst, onSelectSecond and
        // onSelectCancel. The callback runs before dismiss.
        case R.id.tv_save:
            if (callback != null)
                callback.onSelectFirst();
            dismiss();
            break;
        case R.id.tv_saveas:
            if (callback != null)
                callback.onSelectSecond();
            dismiss();
            break;
        case R.id.tv_cancel:
            if (callback != null)
                callback.onSelectCancel();
            dismiss();
            break;
        default:
            break;
        }
    }
}
