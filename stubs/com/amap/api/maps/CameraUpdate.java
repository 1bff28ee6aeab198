// Stand-in for AMap's map SDK: see model/LatLng.java.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * A move of the camera: a new target, a new zoom, or both (null keeps the current one); or a box
 * to fit into the view less a padding.
 */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom) {
        this(target, zoom, null, 0);
    }

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds != null) {
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            double spanX = Math.max(1e-6, (bounds.northeast.longitude - bounds.southwest.longitude) / 360);
            double spanY = Math.max(1e-6, (bounds.northeast.latitude - bounds.southwest.latitude) / 180);
            double room = Math.max(1, Math.min(width, height) - 2 * padding) / (256.0 * density);
            float fit = (float) (Math.log(room / Math.max(spanX, spanY)) / Math.log(2));
            return new CameraPosition(center, Math.max(3, Math.min(20, fit)), 0, 0);
        }
        return new CameraPosition(target != null ? target : current.target, zoom != null ? zoom : current.zoom, 0, 0);
    }
}
