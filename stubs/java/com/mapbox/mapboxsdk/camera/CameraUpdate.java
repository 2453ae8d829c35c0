// Stand-in for the Mapbox Maps SDK for Android's CameraUpdate: gives the camera position a move should end at.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
