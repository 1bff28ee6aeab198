/*
 * Shows the four rows of the service_popup_window layout as a menu. Any tap dismisses the dialog
 * and passes the tapped row to the caller's back(v), which tells the rows apart by id.
 */
package com.obroro.piaoyang.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obroro.piaoyang.R;

public class ServiceDialog extends Dialog implements View.OnClickListener{

	private OnClickDialogListener onClickDialogListener;
	private LinearLayout mLayUnlock;
	private LinearLayout mLayTrouble;
	private LinearLayout mLayPark;
	private LinearLayout mLayMore;
	
	
	/**
	 * The listener is stored as given and called on every tap, so it must not be null.
	 */
	public ServiceDialog(Context context,OnClickDialogListener onClickDialogListener) {
		super(context, R.style.custom_dialog);
		this.onClickDialogListener=onClickDialogListener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.service_popup_window);
		initView();
	}
	private void initView() {
		mLayUnlock=(LinearLayout)findViewById(R.id.layout_unlocking);
		mLayTrouble=(LinearLayout)findViewById(R.id.layout_trouble);
		mLayPark=(LinearLayout)findViewById(R.id.layout_illegally_park);
		mLayMore=(LinearLayout)findViewById(R.id.layout_more);
		mLayUnlock.setOnClickListener(this);
		mLayTrouble.setOnClickListener(this);
		mLayPark.setOnClickListener(this);
		mLayMore.setOnClickListener(this);
	}


	public interface OnClickDialogListener{
		public void back(View v);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.layout_unlocking:
			// Each case dismisses before calling back, the reverse of the order MyCustomDialog
			// uses.
			dismiss();
			onClickDialogListener.back(v);
			break;
		case R.id.layout_trouble:
			dismiss();
			onClickDialogListener.back(v);
			break;
		case R.id.layout_illegally_park:
			dismiss();
			onClickDialogListener.back(v);
			break;
		case R.id.layout_more:
			
			dismiss();
			onClickDialogListener.back(v);
			
			break;
		}
		
	}
	
	
}
