// Stand-in for AMap's search SDK: see LatLonPoint.java.
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;
    private final LatLonPoint point;

    public PoiItem(String title, String snippet, LatLonPoint point) {
        this.title = title;
        this.snippet = snippet;
        this.point = point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }
}
