package com.obroro.piaoyang.http.core;

/**
 * Gets the answer of a request, on a network thread.
 */
public interface HttpCallback {
    void onCallback(HttpResponse response);
}
