// Stand-in for the Mapbox Maps SDK for Android's RasterSource: a source of image tiles fetched from its TileSet's URLs.
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {
    private final TileSet tileSet;

    /**
     * tileSize is ignored in this stub, unlike the real SDK, which uses it.
     */
    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
        this.tileSet = tileSet;
    }

    public TileSet getTileSet() {
        return tileSet;
    }
}
