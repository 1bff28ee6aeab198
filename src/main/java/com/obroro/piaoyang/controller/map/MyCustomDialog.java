/*
 * Shows a title, a message and one or two buttons from the clear_dialog layout. The constructor
 * stores the texts, and onCreate puts them on screen. A click on either button calls the caller's
 * back(v) and then dismisses, so the caller tells the buttons apart by the view's id or by the
 * CANCEL and CONFIRMD tags. Back dismisses only after setCanDismiss(true) has been called.
 */
package com.obroro.piaoyang.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obroro.piaoyang.R;

public class MyCustomDialog extends Dialog implements android.view.View.OnClickListener{

	public final static int CONFIRMD=1;
	public final static int CANCEL=2;

	
	private OnCustomDialogListener customDialogListener;
	private String title;
	private String content;
	private String[] button;
	private Button mBtnConfirm;
	private TextView mTvTitle;
	private TextView mContentTx;
	private boolean canDismiss=false;//为true时点击back键dismiss掉dialog

	
	public void setCanDismiss(boolean canDismiss) {
		this.canDismiss = canDismiss;
	}
	private  Button mBtnCancel;
	
	public MyCustomDialog(Context context,String btnText[],String title,String contetn,OnCustomDialogListener customDialogListener) {
		super(context,R.style.custom_dialog_no_exist);
		this.customDialogListener=customDialogListener;
		this.button=btnText;
		this.content=contetn;
		this.title=title;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.clear_dialog);
	    initView();
	}
	
	private void initView() {
		mTvTitle=(TextView)findViewById(R.id.tv_dialog_title);
		mContentTx=(TextView)findViewById(R.id.content_tx);
		mBtnCancel=(Button)findViewById(R.id.btn_canceld);
		mBtnConfirm=(Button)findViewById(R.id.btn_confirmd);

		mBtnCancel.setTag(CANCEL);
		mBtnConfirm.setTag(CONFIRMD);
		mTvTitle.setText(title);
		mContentTx.setText(content);
		// With two or more texts, the first labels cancel and the second labels confirm, and any
		// further texts are ignored. With one text, only confirm is shown. With none, both buttons
		// keep the layout's own visibility and text.
		if(button.length>1){
			mBtnConfirm.setVisibility(View.VISIBLE);
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnCancel.setText(button[0]);
			mBtnConfirm.setText(button[1]);
		}
		if(button.length==1){
			mBtnConfirm.setVisibility(View.VISIBLE);
			mBtnCancel.setVisibility(View.GONE);
			mBtnConfirm.setText(button[0]);
		}
		mBtnCancel.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	}


	@Override
	public void onBackPressed() {
		// super is not called, so while canDismiss is false the Back key leaves the dialog open.
		if(canDismiss){
			dismiss();
		}
	}


	public interface OnCustomDialogListener{
		public abstract void back(View v);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_canceld:
				// The listener runs before dismiss, while the dialog is still showing.
				customDialogListener.back(v);
				dismiss();
				break;
			case R.id.btn_confirmd:
				customDialogListener.back(v);
				dismiss();
				break;
		}
	}

}
