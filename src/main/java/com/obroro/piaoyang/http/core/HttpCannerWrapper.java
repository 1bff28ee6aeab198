package com.obroro.piaoyang.http.core;

/**
 * A handle given out before the real request exists; the request's own handle is set later.
 */
public class HttpCannerWrapper implements HttpCancel {
    private HttpCancel warpper;
    private boolean canceled;

    public synchronized void setWarpper(HttpCancel warpper) {
        this.warpper = warpper;
        if (canceled && warpper != null) {
            warpper.cancel();
        }
    }

    @Override
    public synchronized void cancel() {
        canceled = true;
        if (warpper != null) {
            warpper.cancel();
        }
    }
}
