// Stand-in for the Mapbox Maps SDK for Android's TileSet: the TileJSON version and the tile URL templates of a source.
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {
    private final String[] tiles;

    public TileSet(String tilejson, String... tiles) {
        this.tiles = tiles;
    }

    public String[] getTiles() {
        return tiles;
    }
}
