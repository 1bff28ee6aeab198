// Stand-in for AMap's trace correction (com.amap.api.trace), a service of AMap's servers: it
// works its answer out from the points it is given. See README.
package com.amap.api.trace;

public class TraceLocation {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
