// Stand-in for Umeng's share SDK: see ../bean/SHARE_MEDIA.java.
package com.umeng.socialize.utils;

import android.content.Context;

/**
 * The application context that the SDK keeps from its set-up.
 */
public class ContextUtil {
    private static Context context;

    public static void setContext(Context context) {
        ContextUtil.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
