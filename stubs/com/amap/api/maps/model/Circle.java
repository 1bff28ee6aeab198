// Stand-in for AMap's map SDK: see LatLng.java.
package com.amap.api.maps.model;

public final class Circle {
    private final Marker.Owner owner;
    private final CircleOptions options;
    private boolean visible = true;

    public Circle(Marker.Owner owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public void setCenter(LatLng center) {
        options.center = center;
        owner.invalidate();
    }

    public double getRadius() {
        return options.radius;
    }

    public void setRadius(double radius) {
        options.radius = radius;
        owner.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.invalidate();
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }
}
