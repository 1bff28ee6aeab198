/*
 * Formats walking time and distance for display, choosing the larger unit past an hour or a
 * kilometre.
 */
package com.obroro.piaoyang.util;

/**
 * Walking times and distances as the route pop-up shows them.
 */
public class AMapUtil {
    public static String getFriendlyTime(int seconds) {
        if (seconds >= 3600) {
            // Leftover seconds are dropped: 3725 s gives 1 hour and 125 s, 2 minutes, so "1小时2分钟".
            return seconds / 3600 + "小时" + (seconds % 3600) / 60 + "分钟";
        }
        // Rounds up to whole minutes with at least one: 0 s gives 1, 60 s gives 1, 61 s gives 2.
        return Math.max(1, (seconds + 59) / 60) + "分钟";
    }

    public static String getFriendlyLength(int metres) {
        if (metres >= 1000) {
            // US locale forces a dot as the decimal sign: 1530 m gives "1.5公里".
            return String.format(java.util.Locale.US, "%.1f公里", metres / 1000.0);
        }
        return metres + "米";
    }
}
