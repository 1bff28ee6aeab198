// Stand-in for AMap's map SDK: see LatLng.java.
package com.amap.api.maps.model;

import android.graphics.Point;

/**
 * A marker on the map. One placed by pixels stays at that point of the view while the map moves.
 */
public final class Marker {
    /** the map that holds the marker: it places pixel markers and redraws */
    public interface Owner {
        LatLng fromScreen(Point point);

        void remove(Object overlay);

        void invalidate();
    }

    private final Owner owner;
    final MarkerOptions options;
    private LatLng position;
    private Point pixels;
    private boolean visible = true;
    private boolean clickable = true;
    private float zIndex;
    private float rotateAngle;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
        this.position = options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }

    public LatLng getPosition() {
        return pixels != null ? owner.fromScreen(pixels) : position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        pixels = null;
        owner.invalidate();
    }

    public void setPositionByPixels(int x, int y) {
        pixels = new Point(x, y);
        owner.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.invalidate();
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setInfoWindowEnable(boolean enable) {
        options.infoWindowEnable = enable;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        owner.invalidate();
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
        owner.invalidate();
    }

    public void remove() {
        owner.remove(this);
    }
}
