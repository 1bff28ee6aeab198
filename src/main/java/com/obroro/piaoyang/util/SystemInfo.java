/*
 * Lazily built singleton that measures the screen once, from the application context, and hands
 * out that WindowInfo. Later calls ignore their context and return the same sizes.
 */
package com.obroro.piaoyang.util;

import android.content.Context;

public class SystemInfo {
    private static SystemInfo instance;
    private final WindowInfo windowInfo;

    private SystemInfo(Context context) {
        windowInfo = new WindowInfo(context);
    }

    public static synchronized SystemInfo getInstance(Context context) {
        if (instance == null) {
            // Holding the application context, not the caller's, keeps an activity from being
            // retained by the static instance.
            instance = new SystemInfo(context.getApplicationContext());
        }
        return instance;
    }

    public WindowInfo getWindowInfo() {
        return windowInfo;
    }
}
