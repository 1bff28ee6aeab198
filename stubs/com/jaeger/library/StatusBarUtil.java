// Stand-in for StatusBarUtil (com.jaeger.library), which no registry here serves. See README.
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.WindowManager;

public class StatusBarUtil {
    /**
     * Colours the status bar, darkened by statusBarAlpha (0 to 255).
     */
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        float a = 1 - statusBarAlpha / 255f;
        int shaded = Color.rgb((int) (Color.red(color) * a), (int) (Color.green(color) * a), (int) (Color.blue(color) * a));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(shaded);
    }
}
