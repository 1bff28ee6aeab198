package com.obroro.piaoyang.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.obroro.piaoyang.R;

/**
 * The loading dialog shown while a request is under way.
 */
public class CustomAlertDialog extends Dialog {
    public CustomAlertDialog(Context context, String message) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.tv_loading)).setText(message);
        setCancelable(false);
    }
}
