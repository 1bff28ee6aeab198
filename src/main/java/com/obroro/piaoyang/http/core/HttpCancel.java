package com.obroro.piaoyang.http.core;

/**
 * The handle of a request under way: cancel() drops it, and its callback is not called.
 */
public interface HttpCancel {
    void cancel();
}
