// Stand-in for the Google Places compat library's Places: hands out the stand-in GeoDataClient.
package com.google.android.libraries.places.compat;

import android.content.Context;

public class Places {
    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient();
    }
}
