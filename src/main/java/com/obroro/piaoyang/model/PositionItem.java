/*
 * An immutable latitude and longitude pair that implements Serializable, so it can be written out
 * whole.
 */
package com.obroro.piaoyang.model;

import java.io.Serializable;

/**
 * A place picked in the search screen.
 */
public class PositionItem implements Serializable {
    private final double latitue;
    private final double longitude;

    /**
     * Latitude comes first, then longitude.
     */
    public PositionItem(double latitue, double longitude) {
        this.latitue = latitue;
        this.longitude = longitude;
    }

    public double getLatitue() {
        return latitue;
    }

    public double getLongitude() {
        return longitude;
    }
}
