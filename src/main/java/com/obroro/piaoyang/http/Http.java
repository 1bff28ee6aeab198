/*
 * Static entry points for API requests. get and post wrap the callback in ApiHttpCallbackWarpper,
 * show the delegate's dialog and hand the request to HttpWrapper; when the device is offline they
 * report HttpResponse.NULL at once instead. cacheApi adds a cache keyed by method, url and onlyKey
 * in DataSaveManager: it can answer from a stored model instead of making a request, and through
 * mCacheApi it stores good responses for later. With isNeedHmac set, getParamHmac signs the params
 * with the stored access token, and the result is added as the hmac param before sending.
 */
package com.obroro.piaoyang.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.obroro.piaoyang.App;
import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.data.DataSaveManager;
import com.obroro.piaoyang.http.core.HttpCancel;
import com.obroro.piaoyang.http.core.HttpCannerWrapper;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.http.core.HttpWrapper;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.MD5;
import com.obroro.piaoyang.util.NetUtil;

public abstract class Http {

	private static String logPath = " Http    ";
	
	public static <T> HttpCancel get(Context context, String url,
			HttpRequestParams params, HttpUIDelegate delegate, String message,
			boolean isNeedHmac, final Class<T> clazz, ApiCallback<T> callback) {
		ApiHttpCallbackWarpper<T> httpCallbackWarpper = new ApiHttpCallbackWarpper<T>(
				clazz, context, delegate, message, callback);
		HttpCancel httpCancel = null;
		if (NetUtil.isNetConnected(context)) {
			if (delegate != null && !TextUtils.isEmpty(message)) {
				delegate.showDialog(message);
			}
			
			httpCancel = HttpWrapper.get(getUrl(url, params, isNeedHmac),
					httpCallbackWarpper);
		} else {
			// With no connection nothing is sent: the wrapper posts HttpResponse.NULL through its
			// handler like any other response, and null is returned, so callers get no cancel
			// handle.
			httpCallbackWarpper.onCallback(HttpResponse.NULL);
			httpCancel = null;
		}
		return httpCancel;
	}

	public final static <T> HttpCancel post(
			final Context context, final String url,
			final HttpRequestParams params, final HttpUIDelegate delegate,
			final String message, final boolean isNeedHmac, final Class<T> clazz,
			final ApiCallback<T> callback) {
		final ApiHttpCallbackWarpper<T> httpCallbackWarpper = new ApiHttpCallbackWarpper<T>(
				clazz, context, delegate, message, callback);
		HttpCancel httpCancel = null;
		if (NetUtil.isNetConnected(context)) {
			if (delegate != null && !TextUtils.isEmpty(message)) {
				delegate.showDialog(message);
			}
			// The hmac is computed before it is added, so it covers only the caller's params;
			// params is changed in place.
			if (isNeedHmac) {
				String hmac = getParamHmac(params);
				if (hmac != null) {
					params.put("hmac", hmac);
				}
			}
			httpCancel = HttpWrapper.post(aUrl(url), params, httpCallbackWarpper);
		} else {
			httpCallbackWarpper.onCallback(HttpResponse.NULL);
			httpCancel = null;
		}
		return httpCancel;
	}

	public final static <T> HttpCancel cacheApi(final Context context,
			final boolean isPost, final String url, final HttpRequestParams params, final HttpUIDelegate delegate, final String message,
            final boolean isNeedHmac, final boolean isCacheBack, final boolean isReadCache, final String onlyKey, final Class<T> clazz, final long valid,
			final ApiCallback<T> callback) {
		
		HttpCancel httpCancel = null;
		if (isReadCache) {
			// The cache read runs on a background thread, so an empty HttpCannerWrapper is
			// returned at once and receives the real request handle later through setWarpper if
			// the cache misses.
			final HttpCannerWrapper finalCancel = new HttpCannerWrapper();
			httpCancel = finalCancel;
			App.getBackExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// For example, a GET of "user/info" with onlyKey "7" reads key "guser/info7";
					// mCacheApi builds the same key when it writes.
					String key = (isPost ? "p" : "g");
					
					if(onlyKey != null) {
						key += (url + onlyKey);
					} else {
						key += url;
					}
					// The 2 and valid are passed to DataSaveManager unchanged. On a null result
					// the request is started from this background thread, and isCacheBack decides
					// whether the reply is stored.
					final T model = DataSaveManager.MANAGER.get(key, 2, valid, clazz);
					if (model != null) {
						final ApiHttpCallbackWarpper<T> wrapper = new ApiHttpCallbackWarpper<>(clazz, context, delegate, message, callback);
						// On a hit no request is sent and the dialog is never shown; the
						// delegate's end still sees HttpResponse.CACHE.
						wrapper.callApiCallBack(HttpResponse.CACHE, model);
					} else {
						if(isCacheBack) {
							finalCancel.setWarpper(mCacheApi(context, isPost, url, params, delegate, message, isNeedHmac, onlyKey, clazz, callback));
                        } else {
                            finalCancel.setWarpper(isPost ?
									post(context, url, params, delegate, message, isNeedHmac, clazz, callback) :
									get(context, url, params, delegate, message, isNeedHmac, clazz, callback));
						}
					}
				}
			});
			
		} else {
			httpCancel = isCacheBack ? mCacheApi(context, isPost, url, params, delegate, message, isNeedHmac, onlyKey, clazz, callback) :
				isPost ? post(context, url, params, delegate, message, isNeedHmac, clazz, callback) :
				get(context, url, params, delegate, message, isNeedHmac, clazz, callback);
		}

		return httpCancel;
	}

	private final static <T> HttpCancel mCacheApi(final Context context,
			final boolean isPost, final String url, final HttpRequestParams params, final HttpUIDelegate delegate, final String message,
			final boolean isNeedHmac, final String onlyKey, final Class<T> clazz, final ApiCallback<T> callback) {
		ApiCallback<T> cacheCallback = new ApiCallback<T>() {
			@Override
			public void onApiCallback(HttpResponse response, final T data, boolean isDestroy) {
				// The caller's callback runs first with the flag unchanged; storing below happens
				// even if the screen is already destroyed.
				callback.onApiCallback(response, data, isDestroy);
				if (response.isSuccessful()) {
					// Only a successful response whose model code is "10000" is written, and the
					// write runs on the background executor rather than on the handler thread.
					if(data instanceof BaseDTOModel && "10000".equals(((BaseDTOModel) data).code)) {
						App.getBackExecutor().execute(new Runnable() {
							@Override
							public void run() {
								String key = (isPost ? "p" : "g");

								if(onlyKey != null) {
									key += (url + onlyKey);
								} else {
									key += url;
								}
								DataSaveManager.MANAGER.put(key, data, 2);
							}
						});
					}
				}
			}
		};
		return isPost ? post(context, url, params, delegate, message, isNeedHmac, clazz, cacheCallback) : get(context, url, params, delegate, message, isNeedHmac, clazz, cacheCallback);
	}
	
	private final static String aUrl(String url) {
		return Config.BASE_URL + url;
	}

	private static String getUrl(String url, HttpRequestParams params,
			boolean isNeedMd5) {
		// Builds the GET URL as BASE_URL, url, "&", then the key=value pairs. For example, "list?"
		// with {page=2, q="a b"} gives BASE_URL + "list?&page=2&q=a%20b", with the trailing "&"
		// dropped.
		StringBuilder str = new StringBuilder(Config.BASE_URL);
		str.append(url).append("&");
		// The hmac is put into params as post does, so it is sent with the others.
		if (isNeedMd5) {
			String hmac = getParamHmac(params);
			if (hmac != null) {
				params.put("hmac", hmac);
			}
		}
		// HttpRequestParams is a TreeMap, so keys come out sorted; values are URL-encoded and
		// non-scalars are sent as JSON.
		for (String key : params.keySet()) {
			str.append(key).append("=");
			Object v = params.get(key);
			if (v instanceof String ) {
				str.append(Uri.encode(params.get(key).toString()));
			} else if (v instanceof Number ) {
				str.append(params.get(key).toString());
			} else {
				str.append(Uri.encode(JSON.toJSONString(params.get(key))));
			}
			str.append("&");
		}
		if (!params.isEmpty()) {
			str.deleteCharAt(str.length() - 1);
		}
		return str.toString();
	}

	/**
	 * Joins the non-empty params as key=value&..., appends the stored access token
	 * and returns the upper-case MD5 of it; null when there is no token.
	 *
	 * @param params
	 * @return
	 */
	protected static String getParamHmac(HttpRequestParams params) {
		String result = null;
		StringBuilder hmacBuffer = new StringBuilder();
		if (null != params) {
			for (String key : params.keySet()) {
				// Null and empty values are skipped: {a=1, b="", c="x"} with token t hashes
				// "a=1&c=x&token=t".
				if (params.get(key) == null || TextUtils.isEmpty(params.get(key).toString())) {
					continue;
				}
				hmacBuffer.append(key).append("=");
				Object v = params.get(key);
				if (v instanceof String) {
					hmacBuffer.append(params.get(key).toString());
				} else if (v instanceof Number) {
					hmacBuffer.append(params.get(key).toString());
				} else {
					hmacBuffer.append(JSON.toJSONString(params.get(key)));
				}
				hmacBuffer.append("&");
			}
			// The length check means that when every value is empty nothing is deleted, and the
			// hashed text becomes "&token=t".
			if (!params.isEmpty() && hmacBuffer.length() > 0) {
				hmacBuffer.deleteCharAt(hmacBuffer.length() - 1);
			}
			String token = ACache.get(App.self().getApplicationContext()).getAsString("access_token");
			if (!TextUtils.isEmpty(token)) {
				hmacBuffer.append("&token=").append(token);
				result = MD5.md5Php(hmacBuffer.toString()).toUpperCase();
			}
		}
		return result;
	}

}
