// Stand-in for the Mapbox Maps SDK for Android's OfflineRegion: a region kept by the stand-in OfflineManager; set
// active, it "downloads" at once, telling its observer half done, then complete.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        /**
         * Never called here; the SDK reports download failures through it.
         */
        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    /**
     * One fixed count serves every region, whatever its bounds; the SDK counts the resources each
     * region really needs.
     */
    private static final long RESOURCES = 100;
    private final OfflineManager manager;
    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;
    private OfflineRegionObserver observer;
    private int state = STATE_INACTIVE;
    private long completed;

    OfflineRegion(OfflineManager manager, OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.definition = definition;
        this.metadata = metadata;
    }

    public OfflineTilePyramidRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        this.state = state;
        if (state == STATE_ACTIVE && completed < RESOURCES) {
            OfflineManager.post(() -> report(RESOURCES / 2));
            OfflineManager.post(() -> report(RESOURCES));
        }
    }

    private void report(long count) {
        if (state != STATE_ACTIVE)
            return;
        completed = count;
        if (completed == RESOURCES)
            state = STATE_INACTIVE;
        if (observer != null)
            observer.onStatusChanged(new OfflineRegionStatus(completed, RESOURCES));
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        manager.regions.remove(this);
        OfflineManager.post(callback::onDelete);
    }
}
