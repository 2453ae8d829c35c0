// Stand-in for the Mapbox Maps SDK for Android's OfflineRegionError: the reason and message of a failed download
// (the stand-in download never fails, so none is made).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {
    private final String reason, message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
