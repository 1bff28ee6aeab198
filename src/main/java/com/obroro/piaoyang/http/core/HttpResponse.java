package com.obroro.piaoyang.http.core;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

/**
 * The status and body of an answer. NULL stands for no network, CACHE for an answer read from the
 * disk cache.
 */
public class HttpResponse {
    public static final HttpResponse NULL = new HttpResponse(-1, null);
    public static final HttpResponse CACHE = new HttpResponse(200, null);

    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * The HTTP status, or -1 when no request could be made.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The body read as JSON into the class; null for an empty body.
     */
    public <T> T bodyJson(Class<T> clazz) throws IOException {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(body, clazz);
        } catch (RuntimeException e) {
            throw new IOException("not a " + clazz.getSimpleName() + ": " + body, e);
        }
    }
}
