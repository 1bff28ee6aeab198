package com.obroro.piaoyang.model;

import java.io.Serializable;

/**
 * A place picked in the search screen.
 */
public class PositionItem implements Serializable {
    private final String name;
    private final String address;
    private final double latitue;
    private final double longitude;

    public PositionItem(String name, String address, double latitue, double longitude) {
        this.name = name;
        this.address = address;
        this.latitue = latitue;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitue() {
        return latitue;
    }

    public double getLongitude() {
        return longitude;
    }
}
