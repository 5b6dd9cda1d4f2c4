/*
 * Builds an alert dialog with a text field and OK and Cancel buttons, both wired to this object's
 * onClick. OK hands the entered text to the subclass's onOkClicked and calls dismiss only when
 * that returns true. Any other button goes to onCancelClicked, which dismisses.
 */
package com.seldetra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * An AlertDialog wrapper
 */
public abstract class StoryPromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    /**
     * This is the dialog's only body view, and its text is read only when the positive button is
     * pressed.
     */
    private final EditText input;

    public StoryPromptDialog(Context context, int title, int message) {
        super(context);
        setTitle(title);
        setMessage(message);

        /* Add EditText view for input */
        input = new EditText(context);
        setView(input);

        /* Add ok and cancel button */
        setPositiveButton(R.string.dialog_ok, this);
        setNegativeButton(R.string.dialog_cancel, this);
    }

    /* Subclass should implement according actions when ok clicked */
    public abstract boolean onOkClicked(String input);

    public void onCancelClicked(DialogInterface dialog) {
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (onOkClicked(input.getText().toString())) {
                dialog.dismiss();
            }
        } else {
            onCancelClicked(dialog);
        }
    }
}
