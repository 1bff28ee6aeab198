/*
 * Reads the app's own version name from the package manager.
 */
package com.obroro.piaoyang.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VerUtil {
    /**
     * The app's versionName.
     */
    public static String getVer(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string, not null, when the package cannot be found.
            return "";
        }
    }
}
