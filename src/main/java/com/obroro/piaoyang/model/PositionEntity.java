package com.obroro.piaoyang.model;

/**
 * A place on the map (AMap's coordinates) with its city and address.
 */
public class PositionEntity {
    public double latitue;
    public double longitude;
    public float accuracy;
    public String city;
    public String address;

    public PositionEntity() {
    }
}
