// Stand-in for AMap's map SDK: see model/LatLng.java.
package com.amap.api.maps;

public final class UiSettings {
    boolean tiltGestures = true;
    boolean zoomControls = true;
    boolean rotateGestures = true;

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
