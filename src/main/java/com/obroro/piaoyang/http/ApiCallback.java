/*
 * Delivers an API result to the two-argument hook only while the receiving screen is not
 * destroyed.
 */
package com.obroro.piaoyang.http;

import android.annotation.SuppressLint;

import com.obroro.piaoyang.http.core.HttpResponse;

@SuppressLint("InlinedApi")
public class ApiCallback<T> {

	public void onApiCallback(HttpResponse response, T data, boolean isDestroy) {
		if (!isDestroy) {
			onApiCallback(response, data);
		}
	}

	protected void onApiCallback(HttpResponse response, T data) {

	}
}
