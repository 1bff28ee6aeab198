/*
 * Captures the display's pixel width and height once, at construction. The values are not
 * refreshed, so a later rotation or size change is not reflected.
 */
package com.obroro.piaoyang.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels.
 */
public class WindowInfo {
    private final int width;
    private final int height;

    public WindowInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
