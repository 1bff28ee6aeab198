// Stand-in for Umeng's share SDK: see ../bean/SHARE_MEDIA.java.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
