// Stand-in for AMap's search SDK: see ../core/LatLonPoint.java. Only reverse geocoding is done.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
