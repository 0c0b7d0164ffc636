/*
 * Wraps a Context so a caller can show a plain dialog with one message and an OK button that only
 * dismisses it.
 */
package com.renvotia.applock100.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Shows a message in an alert dialog.
 */
public class AlertMessages {

    private Context context;

    public AlertMessages(Context context) {
        this.context = context;
    }

    public void showCutomMessage(String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
