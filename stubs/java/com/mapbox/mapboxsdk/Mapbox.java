// Stand-in for the Mapbox Maps SDK for Android's Mapbox: keeps the application context given to getInstance
// (getApplicationContext returns null until getInstance has been called).
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized void setConnected(Boolean connected) {
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new Mapbox(context.getApplicationContext());
        return instance;
    }

    public static synchronized Context getApplicationContext() {
        return instance == null ? null : instance.context;
    }
}
