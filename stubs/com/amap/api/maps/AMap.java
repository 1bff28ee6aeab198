// Stand-in for AMap's map SDK: see model/LatLng.java.
package com.amap.api.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map behind a MapView: what the app put on it and where its camera looks, shown with a
 * Web-Mercator projection onto the view.
 */
public final class AMap implements Marker.Owner {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Moves the camera; the listener hears of the move and of its end, as after a real animation.
     */
    public void animateCamera(CameraUpdate update) {
        // The camera jumps to its end at once and only the finish is posted, whereas AMap's SDK
        // moves it over an animation with change callbacks along the way.
        camera = update.apply(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
        view.invalidate();
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraChanged(true);
            }
        });
    }

    void cameraChanged(boolean finished) {
        if (cameraChangeListener == null) {
            return;
        }
        if (finished) {
            cameraChangeListener.onCameraChangeFinish(camera);
        } else {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /**
     * The markers that stand inside the view.
     */
    public List<Marker> getMapScreenMarkers() {
        ArrayList<Marker> onScreen = new ArrayList<>();
        for (Marker marker : markers) {
            Point p = toScreen(marker.getPosition());
            if (p.x >= 0 && p.y >= 0 && p.x <= view.getWidth() && p.y <= view.getHeight()) {
                onScreen.add(marker);
            }
        }
        return onScreen;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        view.invalidate();
    }

    @Override
    public void remove(Object overlay) {
        markers.remove(overlay);
        circles.remove(overlay);
        polylines.remove(overlay);
        view.invalidate();
    }

    @Override
    public void invalidate() {
        view.invalidate();
    }

    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    static double[] world(LatLng p, double size) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return new double[]{(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    Point toScreen(LatLng point) {
        double size = worldSize();
        double[] p = world(point, size), c = world(camera.target, size);
        return new Point((int) Math.round(p[0] - c[0] + view.getWidth() / 2.0), (int) Math.round(p[1] - c[1] + view.getHeight() / 2.0));
    }

    @Override
    public LatLng fromScreen(Point point) {
        double size = worldSize();
        double[] c = world(camera.target, size);
        return fromWorld(c[0] + point.x - view.getWidth() / 2.0, c[1] + point.y - view.getHeight() / 2.0, size);
    }

    static LatLng fromWorld(double x, double y, double size) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
    }

    /**
     * Moves the camera by a drag of the given pixels.
     */
    void pan(float dx, float dy) {
        camera = new CameraPosition(fromScreen(new Point((int) (view.getWidth() / 2f - dx), (int) (view.getHeight() / 2f - dy))), camera.zoom, 0, 0);
        view.invalidate();
        cameraChanged(false);
    }

    /**
     * A tap: the top clickable marker within reach of the point hears of it.
     */
    void tap(float x, float y) {
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        Marker hit = null;
        for (Marker marker : markers) {
            Point p = toScreen(marker.getPosition());
            // A marker is hit by a fixed circle of 24 dp centred half that reach above its
            // position, rather than by the bounds of its drawn icon as in the SDK.
            if (marker.isVisible() && marker.isClickable() && Math.hypot(p.x - x, p.y - reach / 2 - y) <= reach
                    && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null && markerClickListener != null) {
            markerClickListener.onMarkerClick(hit);
        }
    }
}
