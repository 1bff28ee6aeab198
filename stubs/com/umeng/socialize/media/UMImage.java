// Stand-in for Umeng's share SDK: see ../bean/SHARE_MEDIA.java.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public UMImage(Context context, int resId) {
    }
}
