/*
 * Shows a full-screen scratch card with the given text and reports back to the caller when it
 * closes. The card's completion callback sets a flag, and the claim button reads that flag. Every
 * outcome dismisses the dialog first and then calls the listener with 1 for a claim or 2 for a
 * close.
 */
package com.obroro.piaoyang.controller.lock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.widget.GuaGuaKa;

public class GiftDialog extends Dialog implements View.OnClickListener,GuaGuaKa.OnGuaGuaKaCompleteListener{
    private Context context;
    private final String content;

    private GuaGuaKa mGuaGuaKa;
    private ImageView mIvClose;
    private ImageView mIvGet;

    /**
     * Stays false until complete() runs, so a claim tap before the card is finished never reaches
     * the listener.
     */
    private boolean isComplete=false;
    private OnCustomDialogListener customDialogListener;

    public interface OnCustomDialogListener{
        /**
         * Receives 1 after a claim on a finished card and 2 after the close button.
         */
        void back(int tpee);
    }

    public GiftDialog(Context context,String content,OnCustomDialogListener customDialogListener){
        super(context,R.style.custom_dialog);
        this.context=context;
        this.customDialogListener=customDialogListener;
        this.content=content;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_dialog);
        initView();
    }

    private void initView() {
        // These lookups only find the views once setContentView has run in onCreate, so initView
        // must follow it.
        mGuaGuaKa= (GuaGuaKa) findViewById(R.id.id_guaguaka);
        mIvClose= (ImageView) findViewById(R.id.iv_close);
        mIvGet= (ImageView) findViewById(R.id.iv_get);

        mGuaGuaKa.setText(content);

        mIvClose.setOnClickListener(this);
        mIvGet.setOnClickListener(this);
        mGuaGuaKa.setOnGuaGuaKaCompleteListener(this);

    }

    @Override
    public void complete() {
        isComplete=true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close:
                dismiss();
                customDialogListener.back(2);
                break;
            case R.id.iv_get:
                // On an unfinished card, claim shows a toast asking the user to finish scratching
                // and leaves the dialog open.
                if(isComplete){
                    dismiss();
                    customDialogListener.back(1);
                }else {
                    Toast.makeText(context,"请刮完后再领取",Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }
}
