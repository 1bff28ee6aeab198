/*
 * Builds GET or form-encoded POST requests over HttpURLConnection and runs each one on a shared
 * pool. get and post both lead into send, which submits the work and returns an HttpCancel.
 * execute does the blocking exchange, and read collects the body as UTF-8 text. Every outcome,
 * including an I/O failure, becomes an HttpResponse that is handed to the callback on the pool
 * thread. A null form string is what marks a request as GET, so post always sends a POST, even
 * when it has no pairs.
 */
package com.obroro.piaoyang.http.core;

import com.alibaba.fastjson.JSON;
import com.obroro.piaoyang.http.HttpRequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends requests on a pool of network threads and hands each answer to its callback there.
 */
public class HttpWrapper {
    /**
     * Applied separately to connecting and to each read, so a slow answer can take longer than 15
     * s in total.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Shared by every request; with four threads, a fifth concurrent request waits in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);

    public static HttpCancel get(String url, HttpCallback callback) {
        // The null form is what makes execute skip the body and method setup.
        return send(url, null, callback);
    }

    /**
     * Posts the params as a form.
     */
    public static HttpCancel post(String url, HttpRequestParams params, HttpCallback callback) {
        StringBuilder form = new StringBuilder();
        // Null values are skipped. Strings and numbers go as toString, and anything else goes as
        // fastjson JSON, e.g. ids=[1,2] becomes ids=%5B1%2C2%5D.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object v = entry.getValue();
            if (v == null) {
                continue;
            }
            String text = v instanceof String || v instanceof Number ? v.toString() : JSON.toJSONString(v);
            // The separator is added only once a pair exists, so skipped nulls never leave a
            // leading or doubled &.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(encode(entry.getKey())).append('=').append(encode(text));
        }
        return send(url, form.toString(), callback);
    }

    /**
     * UTF-8 is always supported, so the checked exception is only rethrown unchecked.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpCancel send(final String url, final String form, final HttpCallback callback) {
        // A one-element array lets both anonymous classes share a mutable flag, and it also serves
        // as the lock that guards the flag.
        final boolean[] canceled = {false};
        final Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = execute(url, form);
                // Checked after the blocking call returns, so a cancel during the request
                // suppresses the callback, but a cancel after this check does not.
                synchronized (canceled) {
                    if (canceled[0]) {
                        return;
                    }
                }
                callback.onCallback(response);
            }
        });
        return new HttpCancel() {
            @Override
            public void cancel() {
                synchronized (canceled) {
                    canceled[0] = true;
                }
                future.cancel(true);
            }
        };
    }

    private static HttpResponse execute(String url, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Statuses of 400 and up read the error stream, which may be null; that gives a null
            // body, not a failure.
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(status, in == null ? null : read(in));
        } catch (IOException e) {
            return HttpResponse.NULL;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole body is collected before decoding, so a UTF-8 character split across two reads
        // still decodes correctly.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
