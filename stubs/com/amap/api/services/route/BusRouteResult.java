// Stand-in for AMap's search SDK: see ../core/LatLonPoint.java. Only walking routes are planned.
package com.amap.api.services.route;

public class BusRouteResult {
}
