// Stand-in for the Mapbox Maps SDK for Android's RasterLayer: a layer drawing the image tiles of one source.
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {
    public RasterLayer(String layerId, String sourceId) {
        super(layerId);
    }
}
