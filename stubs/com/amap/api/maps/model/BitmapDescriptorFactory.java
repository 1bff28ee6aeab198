// Stand-in for AMap's map SDK: see LatLng.java.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    /** set when a map is made, as the SDK does */
    public static Context context;

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(null, resId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0);
    }
}
