package com.amap.api.maps;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * A finger on the map stand-in: taps a marker where the map shows it; an eye on it: sees where
 * it shows its lines.
 */
public final class MapTaps {
    private MapTaps() {
    }

    public static void tap(MapView view, Marker marker) {
        Point p = view.getMap().toScreen(marker.getPosition());
        float y = p.y - 12 * view.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, y, 0));
    }

    /** the points of the lines on the map, where the view shows them */
    public static List<Point> linePoints(MapView view) {
        List<Point> points = new ArrayList<>();
        for (Polyline line : view.getMap().polylines) {
            for (LatLng point : line.getPoints()) {
                points.add(view.getMap().toScreen(point));
            }
        }
        return points;
    }
}
