// Stand-in for AMap's map SDK: see LatLng.java.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A marker's picture: a bitmap, or a drawable resource read once a map has given the SDK a context.
 */
public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        this.bitmap = bitmap;
        this.resId = resId;
    }

    public Bitmap getBitmap() {
        if (bitmap == null && BitmapDescriptorFactory.context != null) {
            bitmap = BitmapFactory.decodeResource(BitmapDescriptorFactory.context.getResources(), resId);
        }
        return bitmap;
    }
}
