/*
 * Turns a raw HTTP callback into a typed ApiCallback result. onCallback parses a successful body
 * into clazz, and callApiCallBack posts the delivery onto a BaseHandler so the result arrives on
 * that handler's thread. That handler comes from the delegate when one is given, otherwise from
 * the application. On delivery it may first clear the stored session and open the login screen. It
 * then calls the callback with the handler's destroyed flag and, if the screen is still alive,
 * lets the delegate close its dialog and report errors.
 */
package com.obroro.piaoyang.http;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obroro.piaoyang.App;
import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.common.BaseHandler;
import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.http.core.HttpCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.pref.ACache;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class ApiHttpCallbackWarpper<T>
		implements HttpCallback {
	private String logPath = "    ApiHttpCallbacjWrapper  ";

	Context context;
	Class<T> clazz;

	HttpUIDelegate delegate;
	String message;
	BaseHandler handler;
	ApiCallback<T> callback;

	public ApiHttpCallbackWarpper(Class<T> clazz, Context context,
			HttpUIDelegate delegate, String message, ApiCallback<T> callback) {
		this.clazz = clazz;
		this.context = context;
		this.delegate = delegate;
		this.message = message;
		this.handler = delegate != null ? delegate.getResultHandler() : App.self().getHandler();
		this.callback = callback;
	}

	@Override
	public void onCallback(final HttpResponse response) {
		// Stays null for a failed response or an unreadable body, because the IOException is
		// swallowed, so every callback must accept null data.
		T obj = null;
		try {
			if (response.isSuccessful()) {
				obj = response.bodyJson(clazz);
			}
		} catch (IOException e) {
		}
		
		callApiCallBack(response, obj);

	}

	public void callApiCallBack(final HttpResponse response, final T data) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// code 10001: session is no longer valid, clear the stored login and go to the login screen
				if (data != null && data instanceof BaseDTOModel && "10001".equals(((BaseDTOModel)data).code)) {
					ACache mACache = ACache.get(context);
					mACache.remove("user_id");
					mACache.remove("user_phone");
					mACache.remove("user_info");
					mACache.remove("access_token");
					mACache.remove("0");
					mACache.remove("foregift");
					mACache.remove("coupon_size");
					mACache.remove(Config.p2_LogId);
					try {
						context.startActivity(new Intent(context, LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
					} catch (RuntimeException e) {
						Log.i(EventBus.TAG, "run: " + e);
					}
				}
				// Runs even when the handler is destroyed; the flag is passed so the callback can
				// skip work, while the dialog and error toast below are skipped here.
				callback.onApiCallback(response, data, handler.isDestroy);
				if (delegate != null && !handler.isDestroy) {
					if (!TextUtils.isEmpty(message)) {
						delegate.hideDialog(response, message);
					}
					delegate.end(response);
				}
			}

		});
	}
}
