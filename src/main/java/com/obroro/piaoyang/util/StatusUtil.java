/*
 * Sets the window's status bar colour and, on API 23 and later, switches the bar's icons between
 * dark and light.
 */
package com.obroro.piaoyang.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar, with dark icons on a light colour.
 */
public class StatusUtil {
    public static void setStatus(Activity activity, String color, boolean darkIcons) {
        // parseColor takes "#RRGGBB" or "#AARRGGBB" and named colours; other text throws
        // IllegalArgumentException.
        setStatus(activity, Color.parseColor(color), darkIcons);
    }

    public static void setStatus(Activity activity, int color, boolean darkIcons) {
        Window window = activity.getWindow();
        // The window must draw the system bar backgrounds for the colour set next to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // The light-status-bar flag exists only from API 23; on older versions only the colour
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // OR to set, AND-NOT to clear, so every other system UI flag already on the decor view
            // is kept.
            flags = darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }
}
