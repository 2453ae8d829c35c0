// Stand-in for the Mapbox Maps SDK for Android's OnMapReadyCallback: told when MapView.getMapAsync has a MapboxMap.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
