// Stand-in for the Mapbox Maps SDK for Android's Projection: Web Mercator with 256-pixel tiles, the camera target
// at the centre of the map view.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
    private final MapboxMap map;
    private final MapView view;

    Projection(MapboxMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        return new PointF((float) ((x(latLng.getLongitude()) - x(camera.target.getLongitude())) * size + view.getWidth() / 2.0),
                (float) ((y(latLng.getLatitude()) - y(camera.target.getLatitude())) * size + view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        return new LatLng(latitude(y(camera.target.getLatitude()) + (point.y - view.getHeight() / 2.0) / size),
                camera.target.getLongitude() + (point.x - view.getWidth() / 2.0) / size * 360);
    }

    static double worldSize(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    // longitude to 0..1 across the world
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    // latitude to 0..1 down the world
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
