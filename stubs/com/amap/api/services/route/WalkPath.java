// Stand-in for AMap's search SDK: see ../core/LatLonPoint.java.
package com.amap.api.services.route;

import java.util.List;

public class WalkPath {
    private final float distance;
    private final long duration;
    private final List<WalkStep> steps;

    WalkPath(float distance, long duration, List<WalkStep> steps) {
        this.distance = distance;
        this.duration = duration;
        this.steps = steps;
    }

    /** metres */
    public float getDistance() {
        return distance;
    }

    /** seconds */
    public long getDuration() {
        return duration;
    }

    public List<WalkStep> getSteps() {
        return steps;
    }
}
