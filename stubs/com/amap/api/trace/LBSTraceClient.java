// Stand-in for AMap's trace correction: see TraceLocation.java.
package com.amap.api.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Smooths a recorded ride: GPS points (type TYPE_GPS) are moved into the map's coordinates,
 * repeated points and jumps faster than a bike can ride are dropped, and the length is measured.
 */
public class LBSTraceClient {
    public static final int TYPE_GPS = 2;
    /** metres between two fixes that no bike covers */
    private static final double MAX_STEP = 500;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LBSTraceClient(Context context) {
        this.context = context;
    }

    public void queryProcessedTrace(final int lineID, List<TraceLocation> locations, int type, final TraceListener listener) {
        final List<LatLng> points = new ArrayList<>();
        double distance = 0;
        for (TraceLocation location : locations) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            if (type == TYPE_GPS) {
                point = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(point).convert();
            }
            if (!points.isEmpty()) {
                float step = AMapUtils.calculateLineDistance(points.get(points.size() - 1), point);
                if (step == 0 || step > MAX_STEP) {
                    continue;
                }
                distance += step;
            }
            points.add(point);
        }
        final int length = (int) distance;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (points.size() < 2) {
                    listener.onRequestFailed(lineID, "too few points");
                    return;
                }
                listener.onTraceProcessing(lineID, 0, points);
                listener.onFinished(lineID, points, length, 0);
            }
        });
    }
}
