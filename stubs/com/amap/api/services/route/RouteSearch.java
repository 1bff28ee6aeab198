// Stand-in for AMap's search SDK: see ../core/LatLonPoint.java.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;

/**
 * Plans a walk as a city-block route: along the street north or south, then east or west, at
 * a walker's 1.2 metres a second. Like the service, it answers points to six decimals.
 */
public class RouteSearch {
    public static final int WalkDefault = 0;
    private static final double WALK_SPEED = 1.2;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static class FromAndTo {
        final LatLonPoint from;
        final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class WalkRouteQuery {
        final FromAndTo fromAndTo;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The route is built locally as one L-shaped step that turns at the target's latitude and the
     * start's longitude, timed at 1.2 m/s. The SDK instead asks AMap's servers for a route along
     * real streets.
     */
    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        LatLonPoint from = sixDecimals(query.fromAndTo.from), to = sixDecimals(query.fromAndTo.to);
        LatLonPoint corner = new LatLonPoint(to.getLatitude(), from.getLongitude());
        float distance = length(from, corner) + length(corner, to);
        WalkPath path = new WalkPath(distance, Math.round(distance / WALK_SPEED),
                Collections.singletonList(new WalkStep(Arrays.asList(from, corner, to))));
        final WalkRouteResult result = new WalkRouteResult(Collections.singletonList(path), from, to);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onWalkRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    private static LatLonPoint sixDecimals(LatLonPoint p) {
        return new LatLonPoint(Math.round(p.getLatitude() * 1e6) / 1e6, Math.round(p.getLongitude() * 1e6) / 1e6);
    }

    private static float length(LatLonPoint a, LatLonPoint b) {
        return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()), new LatLng(b.getLatitude(), b.getLongitude()));
    }
}
