/*
 * Bridges an ApiCallback to a jdeferred Deferred. Each delivered result is wrapped with its
 * response in a DeferredModel and then either resolves or rejects the promise. The deferred is
 * either passed in or created here and handed to a builder, which can attach handlers before any
 * result arrives. Because the base class forwards only when the screen is not destroyed, a
 * destroyed screen leaves the promise pending.
 */
package com.obroro.piaoyang.http;

import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;

import org.jdeferred.Deferred;
import org.jdeferred.impl.DeferredObject;

public class DeferredCallback<T extends BaseDTOModel> extends ApiCallback<T> {
	public static class DeferredModel<T> {
		public HttpResponse response;
		public T data;

		public DeferredModel(HttpResponse response, T data) {
			this.response = response;
			this.data = data;
		}
	}

	public interface DeferredBuilder<T> {
		public void build(Deferred<DeferredModel<T>, DeferredModel<T>, DeferredModel<T>> deferred);
	}

	private Deferred<DeferredModel<T>, DeferredModel<T>, DeferredModel<T>> deferred;

	public DeferredCallback(Deferred<DeferredModel<T>, DeferredModel<T>, DeferredModel<T>> deferred) {
		this.deferred = deferred;
	}

	public DeferredCallback(DeferredBuilder<T> deferredBuilder) {
		deferred = new DeferredObject<DeferredModel<T>, DeferredModel<T>, DeferredModel<T>>();
		deferredBuilder.build(deferred);
	}

	@Override
	public void onApiCallback(HttpResponse response, T data, boolean isDestroy) {
		super.onApiCallback(response, data, isDestroy);
	}

	@Override
	protected void onApiCallback(HttpResponse response, T data) {
		// Resolves only for a successful response with data whose code is "10000"; anything else,
		// including null data, rejects with the same wrapper.
		if (response.isSuccessful() && data != null && "10000".equals(data.code)) {
			deferred.resolve(new DeferredModel<T>(response, data));
		} else {
			deferred.reject(new DeferredModel<T>(response, data));
		}
	}
}
