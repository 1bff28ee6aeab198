/*
 * Wraps an AlertDialog.Builder whose only button is OK. setMessage returns this so callers can
 * chain it into show, which builds and displays a new dialog each time.
 */
package com.obroro.piaoyang.common;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message with an OK button.
 */
public class PromptDialog {
    private final AlertDialog.Builder builder;

    public PromptDialog(Context context) {
        builder = new AlertDialog.Builder(context).setPositiveButton(android.R.string.ok, null);
    }

    public PromptDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public void show() {
        builder.show();
    }
}
