package com.obroro.piaoyang.util;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.obroro.piaoyang.App;

/**
 * Converts between GPS coordinates (WGS-84), which the server keeps, and the map's (GCJ-02).
 */
public class GCJ2WGS {
    public static LatLng gps84_To_Gcj02(double lat, double lng) {
        return new CoordinateConverter(App.self()).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(lat, lng)).convert();
    }

    /**
     * {lat, lng} in GPS coordinates: the point less the offset found at it.
     */
    public static double[] gcj02_To_Gps84(double lat, double lng) {
        LatLng shifted = gps84_To_Gcj02(lat, lng);
        return new double[]{2 * lat - shifted.latitude, 2 * lng - shifted.longitude};
    }
}
