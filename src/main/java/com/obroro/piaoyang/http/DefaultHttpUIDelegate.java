/*
 * Default HttpUIDelegate for a screen: it shows a single reused CustomAlertDialog while a request
 * runs, turns failed responses into a short error toast and supplies the handler that results are
 * posted on. The dialog is built once with the first message, and later calls only show it again.
 * The last shown message is remembered so that hideDialog closes the dialog only for the request
 * that opened it. The Toast is kept in a Refer holder, so repeated errors reuse one Toast instead
 * of stacking new ones.
 */
package com.obroro.piaoyang.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.obroro.piaoyang.App;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseActivity;
import com.obroro.piaoyang.common.BaseFragmentActivity;
import com.obroro.piaoyang.common.BaseHandler;
import com.obroro.piaoyang.controller.map.CustomAlertDialog;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.util.Refer;

public class DefaultHttpUIDelegate implements HttpUIDelegate {
	private CustomAlertDialog customAlertDialog;
	Context context;
	Refer<Toast> toast;
	ProgressDialog progressDialog;
	String message;
	BaseHandler mHandler;
	public DefaultHttpUIDelegate(Context context, Refer<Toast> toast) {
		this.context = context;
		this.toast = toast;
	}
	
	public void setToast(Refer<Toast> toast){
		this.toast = toast;
	}
	
	@Override
	public void showDialog(String message) {
		if(customAlertDialog == null) {
			customAlertDialog = new CustomAlertDialog(context, message);
		}
		customAlertDialog.show();
		this.message = message;
	}

	@Override
	public void hideDialog(HttpResponse response, String message) {
		// A different message, or one already cleared, leaves the dialog open.
		if(customAlertDialog != null && this.message != null) {
			if(this.message.equals(message)){
				customAlertDialog.dismiss();
				this.message = null;
			}
		}
	}

	@Override
	public void end(HttpResponse response) {
		if (!response.isSuccessful()) {
			// Status -1 gets the no-network text, 500 and above the service text, and any other
			// failure the client text; a successful response shows nothing.
			if (response.getStatusCode() == -1) {
				toastText(R.string.error_not_network);
			} else {
				if (response.getStatusCode() >= 500) {
					toastText(R.string.error_service);
				} else {
					toastText(R.string.error_client);
				}
			}
		}
	}
	
	public void toastText(@StringRes int text) {
		if (toast.obj == null) {
			toast.obj = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			toast.obj.show();
		} else {
			toast.obj.setText(text);
			toast.obj.show();
		}
	}
	
	@Override
	public BaseHandler getResultHandler() {
		// Built once and cached: an activity's own handler is tried first, and the application
		// handler serves any other context.
		if(mHandler==null){
			if (context instanceof BaseActivity) {
				mHandler = ((BaseActivity) context).makeHandler(BaseHandler.NULL);
			}
			if (mHandler == null && context instanceof BaseFragmentActivity) {
				mHandler = ((BaseFragmentActivity) context).makeHandler(BaseHandler.NULL);
			}
			if (mHandler == null) {
				mHandler = App.self().getHandler();
			}
		}
		return mHandler;
	}
}
