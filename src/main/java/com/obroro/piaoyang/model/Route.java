/*
 * An immutable history row whose five fields are all strings, fixed at construction.
 */
package com.obroro.piaoyang.model;

/**
 * One row of the ride history.
 */
public class Route {
    private final String routeId;
    private final String bikeNo;
    private final String startTime;
    private final String rideTime;
    private final String cost;

    public Route(String routeId, String bikeNo, String startTime, String rideTime, String cost) {
        this.routeId = routeId;
        this.bikeNo = bikeNo;
        this.startTime = startTime;
        this.rideTime = rideTime;
        this.cost = cost;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getBikeNo() {
        return bikeNo;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getRideTime() {
        return rideTime;
    }

    public String getCost() {
        return cost;
    }

    /**
     * Joins the fields in constructor order, e.g. Route{7, 12, 900, 15, 2}; a null field prints as
     * null.
     */
    @Override
    public String toString() {
        return "Route{" + routeId + ", " + bikeNo + ", " + startTime + ", " + rideTime + ", " + cost + "}";
    }
}
