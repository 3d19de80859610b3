/*
 * Shows a two-field text prompt in an AlertDialog and hands the typed values back through listener
 * interfaces. The dialog is built in the constructor. Listeners can be attached any time before
 * the user taps a button, because they are read only at click time. OK returns subject and suffix
 * unchanged together with the text of both fields. The Cancel button and dismissal by back key or
 * outside tap all lead to CancelListener.onCancel.
 */
package com.soltetia.mmgl.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.soltetia.mmgl.R;

public class InputDialog {
    private final Context context;
    private final String subject;
    private final String suffix;
    private ConfirmListener confirmListener;
    private CancelListener cancelListener;
    private AlertDialog dialog;
    private TextView primaryInput;
    private TextView secondaryInput;

    public InputDialog(Context context, String subject, String suffix) {
        this.context = context;
        this.subject = subject;
        this.suffix = suffix;
        buildDialog();
    }

    private void buildDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_input, null);
        primaryInput = view.findViewById(R.id.dialog_input_primary);
        secondaryInput = view.findViewById(R.id.dialog_et_otherfile_name);
        // Pressing Done on the keyboard in the second field clicks OK, so it follows the same
        // confirm path. dialog is assigned below, but that happens before any key event can
        // arrive.
        secondaryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        // The title joins the input_message text with subject and suffix. Subject "report" and
        // suffix ".txt" give the prompt text followed by "report.txt".
        String title = context.getText(R.string.input_message) + subject + suffix;

        dialog  = new AlertDialog.Builder(context).setTitle(title)
                                                  .setIconAttribute(android.R.attr.alertDialogIcon)
                .setView(view).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, OK only closes the dialog. Empty fields arrive as
                        // empty strings.
                        if (null != confirmListener) {
                            confirmListener.onConfirm(subject, suffix, getPrimaryInput(), getSecondaryInput());
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != cancelListener) {
                            cancelListener.onCancel();
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != cancelListener) {
                            cancelListener.onCancel();
                        }
                    }
                }).create();

        // Asks for the soft keyboard to open as soon as the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    private String getSecondaryInput() {
        return secondaryInput.getText().toString();
    }

    private String getPrimaryInput() {
        return primaryInput.getText().toString();
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public interface ConfirmListener {
        void onConfirm(String subject, String suffix, String primaryInput, String secondaryInput);
    }

    public interface CancelListener {
        void onCancel();
    }

    public void show() {
        dialog.show();
        // Focus is requested after show, once the view is attached, so typing starts in the
        // primary field.
        primaryInput.requestFocus();
    }
}
