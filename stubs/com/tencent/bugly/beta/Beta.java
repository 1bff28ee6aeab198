// Stand-in for Tencent Bugly's upgrade SDK: see ../Bugly.java.
package com.tencent.bugly.beta;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.tencent.bugly.Bugly;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Beta {
    public static void checkUpgrade() {
        checkUpgrade(true, false);
    }

    /**
     * Compares the installed versionName with the latest published one (latest.txt beside this
     * file). A check that the user asked for says whether a newer version is out or the app is up
     * to date; the start-up check speaks only of a newer version; a silent check says nothing.
     */
    public static void checkUpgrade(boolean isManual, boolean isSilence) {
        Context context = Bugly.applicationContext;
        if (isSilence || context == null) {
            return;
        }
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String latest = latest();
        if (newer(latest, installed)) {
            Toast.makeText(context, "发现新版本 " + latest, Toast.LENGTH_LONG).show();
        } else if (isManual) {
            Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }

    private static String latest() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Beta.class.getResourceAsStream("latest.txt"), StandardCharsets.UTF_8))) {
            String latest = null;
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    latest = line.trim();
                }
            }
            return latest;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** whether a version such as 1.10 is later than one such as 1.9, part by part */
    private static boolean newer(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
