// Stand-in for Tencent Bugly's upgrade SDK: see ../Bugly.java.
package com.tencent.bugly.beta;

import android.widget.Toast;

import com.tencent.bugly.Bugly;

public class Beta {
    public static void checkUpgrade() {
        checkUpgrade(true, false);
    }

    /**
     * A check that the user asked for, and that is not silent, says that the app is up to date.
     */
    public static void checkUpgrade(boolean isManual, boolean isSilence) {
        if (isManual && !isSilence && Bugly.applicationContext != null) {
            Toast.makeText(Bugly.applicationContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }
}
