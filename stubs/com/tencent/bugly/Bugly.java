// Stand-in for Tencent Bugly's upgrade SDK, whose upgrade server can't be reached here: it holds
// the latest published version in beta/latest.txt and compares the installed one with it. See
// README.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    public static Context applicationContext;

    public static void init(Context context, String appId, boolean isDebug) {
        applicationContext = context.getApplicationContext();
    }
}
