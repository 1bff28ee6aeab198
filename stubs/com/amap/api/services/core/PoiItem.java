// Stand-in for AMap's search SDK: see LatLonPoint.java.
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;
    private final String typeDes;
    private final LatLonPoint point;

    public PoiItem(String title, String snippet, String typeDes, LatLonPoint point) {
        this.title = title;
        this.snippet = snippet;
        this.typeDes = typeDes;
        this.point = point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTypeDes() {
        return typeDes;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }
}
