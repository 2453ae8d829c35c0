// Stand-in for the Mapbox Maps SDK for Android's OfflineTilePyramidRegionDefinition: the box and greatest zoom of an
// offline region.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition {
    private final LatLngBounds bounds;
    private final double maxZoom;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.bounds = bounds;
        this.maxZoom = maxZoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public double getMaxZoom() {
        return maxZoom;
    }
}
