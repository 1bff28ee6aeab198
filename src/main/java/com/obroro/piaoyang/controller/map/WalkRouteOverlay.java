package com.obroro.piaoyang.controller.map;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.obroro.piaoyang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a walk to a bike: its line, and a start marker titled "起点" in place of the user's
 * marker, which is hidden while the route shows. A reserved bike's route is drawn in the app's
 * colour.
 */
public class WalkRouteOverlay {
    private final Context context;
    private final AMap aMap;
    private final WalkPath path;
    private final LatLonPoint start;
    private final LatLonPoint target;
    private Polyline polyline;
    private Marker startMarker;
    private Marker hiddenMarker;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint target) {
        this.context = context;
        this.aMap = aMap;
        this.path = path;
        this.start = start;
        this.target = target;
    }

    private static LatLng latLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    private List<LatLng> points() {
        List<LatLng> points = new ArrayList<>();
        for (WalkStep step : path.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                points.add(latLng(point));
            }
        }
        return points;
    }

    public void addToMap(boolean isBooked, Marker userMarker) {
        polyline = aMap.addPolyline(new PolylineOptions().addAll(points()).width(12)
                .color(isBooked ? context.getResources().getColor(R.color.app_style) : Color.rgb(0x43, 0xA0, 0x47)));
        startMarker = aMap.addMarker(new MarkerOptions().title("起点").position(latLng(start))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_position)));
        if (userMarker != null) {
            hiddenMarker = userMarker;
            userMarker.setVisible(false);
        }
    }

    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (hiddenMarker != null) {
            hiddenMarker.setVisible(true);
            hiddenMarker = null;
        }
    }

    /**
     * Moves the camera so the whole walk shows below the top padding (the popup over the map),
     * with a quarter of it kept clear on the other sides.
     */
    public void zoomToSpan(int padding) {
        LatLngBounds.Builder bounds = LatLngBounds.builder().include(latLng(start)).include(latLng(target));
        for (LatLng point : points()) {
            bounds.include(point);
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds.build(), padding / 4, padding / 4, padding, padding / 4));
    }
}
