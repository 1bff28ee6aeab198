// Stand-in for AMap's search SDK: see ../core/LatLonPoint.java.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.Places;

/**
 * Names a point by the nearest place: its district and street, and the place itself when the
 * point lies within the query's radius of it.
 */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        Places.Place nearest = Places.byDistance(query.point).get(0);
        String address = nearest.address() + (nearest.distanceTo(query.point) <= query.radius ? nearest.name + "附近" : "");
        final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(address, nearest.city));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
