// Stand-in for AMap's location SDK: see AMapLocation.java.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

/**
 * Reports the device's GPS fix, moved into the map's coordinates and named by the nearest place:
 * the last known fix at once, then each new one (or only one with setOnceLocation).
 */
public class AMapLocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        started = true;
        try {
            final Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(last);
                    }
                });
            }
            if (last == null || !option.onceLocation) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLocationChanged(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION));
                    }
                }
            });
        }
    }

    private void report(Location fix) {
        if (!started || listener == null) {
            return;
        }
        if (option.onceLocation) {
            stopLocation();
        }
        AMapLocation location = new AMapLocation(fix);
        LatLng gcj = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(fix.getLatitude(), fix.getLongitude())).convert();
        location.setLatitude(gcj.latitude);
        location.setLongitude(gcj.longitude);
        Places.Place nearest = Places.byDistance(new LatLonPoint(gcj.latitude, gcj.longitude)).get(0);
        location.setAddress(nearest.city, nearest.district, nearest.street, nearest.name);
        listener.onLocationChanged(location);
    }

    public void stopLocation() {
        started = false;
        manager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
