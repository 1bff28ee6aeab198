/*
 * An immutable reservation that implements Serializable, so it can be written out whole with its
 * start point, target point and expiry timestamp.
 */
package com.obroro.piaoyang.model;

import java.io.Serializable;

/**
 * A reservation: the bike, the walk from the user's place to it, and when it runs out (ms).
 */
public class BookRoute implements Serializable {
    private final String bikeNo;
    private final double mStartlatitue;
    private final double mStartlongitude;
    private final double mTargetlatitue;
    private final double mTargetlongitude;
    /**
     * Compare this with the current time in milliseconds to tell whether the reservation has run
     * out.
     */
    private final long timeStamp;

    /**
     * Argument order is start latitude, start longitude, target latitude, target longitude;
     * swapping a pair silently moves a point.
     */
    public BookRoute(String bikeNo, double mStartlatitue, double mStartlongitude,
                     double mTargetlatitue, double mTargetlongitude, long timeStamp) {
        this.bikeNo = bikeNo;
        this.mStartlatitue = mStartlatitue;
        this.mStartlongitude = mStartlongitude;
        this.mTargetlatitue = mTargetlatitue;
        this.mTargetlongitude = mTargetlongitude;
        this.timeStamp = timeStamp;
    }

    public double getmStartlatitue() {
        return mStartlatitue;
    }

    public double getmStartlongitude() {
        return mStartlongitude;
    }

    public double getmTargetlatitue() {
        return mTargetlatitue;
    }

    public double getmTargetlongitude() {
        return mTargetlongitude;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
