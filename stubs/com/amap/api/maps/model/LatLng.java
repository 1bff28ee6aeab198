// Stand-in for AMap's map SDK (com.amap.api.maps), which draws through native code and AMap's servers:
// a plain map that keeps what the app adds and calls its listeners. See README.
package com.amap.api.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point in the map's coordinates (GCJ-02).
 */
public final class LatLng implements Parcelable {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
        @Override
        public LatLng createFromParcel(Parcel in) {
            return new LatLng(in.readDouble(), in.readDouble());
        }

        @Override
        public LatLng[] newArray(int size) {
            return new LatLng[size];
        }
    };
}
