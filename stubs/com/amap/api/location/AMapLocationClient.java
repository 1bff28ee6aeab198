// Stand-in for AMap's location SDK: see AMapLocation.java.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

/**
 * Reports the device's GPS fix, moved into the map's coordinates and named by the nearest place:
 * a moment after the start, on the main looper, then every interval (or only once with
 * setOnceLocation), as the SDK does.
 */
public class AMapLocationClient {
    /** how long a fix takes to come, and how often a single location looks again for a first fix */
    private static final long RETRY = 1000;

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!started || listener == null) {
                return;
            }
            Location fix;
            try {
                fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                listener.onLocationChanged(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION));
                return;
            }
            if (fix != null) {
                report(fix);
            }
            if (started) {
                handler.postDelayed(this, fix == null ? RETRY : option.interval);
            }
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
        handler.removeCallbacks(poll);
        started = true;
        handler.postDelayed(poll, RETRY);
    }

    private void report(Location fix) {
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
        handler.removeCallbacks(poll);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
