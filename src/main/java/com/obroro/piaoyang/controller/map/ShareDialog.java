/*
 * Shows a dialog with the share_popup_window layout in the custom_dialog style and four clickable
 * icon views. A tap on any of them closes the dialog and passes the tapped view to the
 * OnClickDialogListener given to the constructor, so the caller tells the icons apart by view id.
 */
package com.obroro.piaoyang.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obroro.piaoyang.R;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private LinearLayout mLayMore;
    private LinearLayout mLayUnlock;
    private LinearLayout mLayPark;
    private LinearLayout mLayTrouble;
    private OnClickDialogListener onClickDialogListener;

    /**
     * The listener must not be null, because every icon tap calls it without a check.
     */
    public ShareDialog(Context context, OnClickDialogListener listener) {
        super(context, R.style.custom_dialog);
        onClickDialogListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_popup_window);
        initView();
    }

    private void initView() {
        // Runs from onCreate, so the icons only respond once the dialog has been shown for the
        // first time.
        findViewById(R.id.iv_weixin).setOnClickListener(this);
        findViewById(R.id.iv_pengyou).setOnClickListener(this);
        findViewById(R.id.iv_qq).setOnClickListener(this);
        findViewById(R.id.iv_qq_zone).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_weixin:
                // The dialog is dismissed before the callback, so the listener always sees it
                // already closed.
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.iv_pengyou:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.iv_qq:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.iv_qq_zone:
                dismiss();
                onClickDialogListener.back(v);
                break;
        }
    }

    public interface OnClickDialogListener {
        public void back(View v);

    }
}
