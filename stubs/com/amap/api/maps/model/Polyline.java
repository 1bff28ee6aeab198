// Stand-in for AMap's map SDK: see LatLng.java.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final Marker.Owner owner;
    private final PolylineOptions options;

    public Polyline(Marker.Owner owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public float getWidth() {
        return options.width;
    }

    public int getColor() {
        return options.color;
    }

    public void remove() {
        owner.remove(this);
    }
}
