// Stand-in for the Mapbox Maps SDK for Android's CameraPosition: where the map looks (target) and how close (zoom).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom;
    }
}
