/*
 * Parameter map whose TreeMap order gives sorted keys for both URLs and hmac signing.
 */
package com.obroro.piaoyang.http;

import java.util.Map;
import java.util.TreeMap;

public final class HttpRequestParams extends TreeMap<String, Object> implements
		Map<String, Object> {
	private static final long serialVersionUID = -4044035001627388074L;
}
