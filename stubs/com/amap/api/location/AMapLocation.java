// Stand-in for AMap's location SDK (com.amap.api.location), which locates the device: it reports
// the fix that Android's LocationManager has, in the map's coordinates. See README.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** no permission to read the device's position */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String city, district, street, aoiName;

    public AMapLocation(Location location) {
        super(location);
    }

    AMapLocation(int errorCode) {
        super("lbs");
        this.errorCode = errorCode;
    }

    void setAddress(String city, String district, String street, String aoiName) {
        this.city = city;
        this.district = district;
        this.street = street;
        this.aoiName = aoiName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAoiName() {
        return aoiName;
    }
}
