package com.obroro.piaoyang.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A screen's handler: answers to its requests are posted here, and isDestroy tells them that the
 * screen is gone.
 */
public class BaseHandler extends Handler {
    /** the callback of the shared handler that handles no messages of its own */
    public static final Handler.Callback NULL = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };

    final Handler.Callback callback;
    public boolean isDestroy;

    public BaseHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
        this.callback = callback;
    }

    public BaseHandler(Handler.Callback callback) {
        super(callback);
        this.callback = callback;
    }
}
