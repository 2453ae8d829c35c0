// Stand-in for the Mapbox Maps SDK for Android's CameraPosition: where the map looks (target), how close (zoom) and
// the compass direction at the top of the screen (bearing); the map is never tilted.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double bearing;

    public CameraPosition(LatLng target, double zoom) {
        this(target, zoom, 0, 0);
    }

    /**
     * The tilt argument is dropped here, while Mapbox keeps it.
     */
    public CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom;
    }
}
