// Stand-in for AMap's map SDK: see model/LatLng.java.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * A move of the camera: a new target, a new zoom, or both (null keeps the current one); or a box
 * to fit into the view less its paddings (left, right, top, bottom).
 */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int[] padding;

    CameraUpdate(LatLng target, Float zoom) {
        this(target, zoom, null, null);
    }

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds != null) {
            double[] sw = AMap.world(bounds.southwest, 1), ne = AMap.world(bounds.northeast, 1);
            double scale = Math.min((width - padding[0] - padding[1]) / (ne[0] - sw[0]),
                    (height - padding[2] - padding[3]) / (sw[1] - ne[1]));
            float zoom = (float) Math.max(3, Math.min(20, Math.log(scale / (256 * density)) / Math.log(2)));
            double size = 256 * density * Math.pow(2, zoom);
            // the middle of the box shows in the middle of the room that the paddings leave
            return new CameraPosition(AMap.fromWorld((sw[0] + ne[0]) / 2 * size - (padding[0] - padding[1]) / 2.0,
                    (sw[1] + ne[1]) / 2 * size - (padding[2] - padding[3]) / 2.0, size), zoom, 0, 0);
        }
        return new CameraPosition(target != null ? target : current.target, zoom != null ? zoom : current.zoom, 0, 0);
    }
}
