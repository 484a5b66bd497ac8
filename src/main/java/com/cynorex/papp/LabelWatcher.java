/*
 * Changes the positive button label of a dialog as text is typed. Any text gives the
 * take-and-forward label, and empty text gives the only-forward label.
 */
package com.cynorex.papp;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

class LabelWatcher implements TextWatcher {

    final AlertDialog dialog;

    LabelWatcher(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * This runs on every edit, so deleting back to empty restores the only-forward label.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.btnTakeAndForward);
        } else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.btnOnlyForward);
        }
    }
}
