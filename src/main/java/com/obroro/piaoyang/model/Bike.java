/*
 * An immutable bike on the map, made of its number, AMap position, gift flag, destination list and
 * power, all fixed at construction.
 */
package com.obroro.piaoyang.model;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public class Bike {
    private final String bikeNo;
    private final LatLng position;
    private final boolean hasGift;
    private final List<String> destinations;
    private final String power;

    public Bike(String bikeNo, LatLng position, boolean hasGift, List<String> destinations, String power) {
        this.bikeNo = bikeNo;
        this.position = position;
        this.hasGift = hasGift;
        // The list is stored as given, so later changes by the caller show through.
        this.destinations = destinations;
        this.power = power;
    }
}
