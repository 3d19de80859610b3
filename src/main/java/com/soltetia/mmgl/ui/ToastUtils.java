/*
 * Shows a toast with the given text and duration, anchored at the bottom of the screen and raised
 * 40 pixels.
 */
package com.soltetia.mmgl.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String text, int time) {
        Toast toast = Toast.makeText(context, text, time);
        toast.setGravity(Gravity.BOTTOM, 0, 40);
        toast.show();
    }
}
