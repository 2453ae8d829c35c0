// Stand-in for the Mapbox Maps SDK for Android's OfflineManager: keeps the offline regions in memory (for the life of
// the process); callbacks are posted to the main looper.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance holds the region list; createOfflineRegion adds the region at once, and only
 * the callback waits for the main looper.
 */
public class OfflineManager {

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    private static OfflineManager instance;
    final List<OfflineRegion> regions = new ArrayList<>();

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null)
            instance = new OfflineManager();
        return instance;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        post(() -> callback.onList(regions.toArray(new OfflineRegion[0])));
    }

    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region = new OfflineRegion(this, definition, metadata);
        regions.add(region);
        post(() -> callback.onCreate(region));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
