// Stand-in for the Mapbox Maps SDK for Android's MapboxMap: keeps the camera, the style and the listeners; camera moves
// happen at once (move listeners called, then onFinish posted to the main looper); a style loads on
// the main looper; queryRenderedFeatures answers from the GeoJsonSources' point features near the screen point.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    /**
     * onCancel is never called here; the SDK calls it when another camera change interrupts the
     * animation.
     */
    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    private static final double MAX_ZOOM = 25.5;
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();

    MapboxMap(MapView view) {
        this.view = view;
        projection = new Projection(this, view);
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        Style newStyle = new Style();
        style = newStyle;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (style == newStyle) {
                newStyle.fullyLoaded = true;
                if (callback != null)
                    callback.onStyleLoaded(newStyle);
            }
        });
    }

    // null until the style has loaded, as in the SDK
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, null);
    }

    /**
     * durationMs is ignored, so the camera jumps at once instead of animating over that time.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        move(update, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, callback);
    }

    // moves the map content by x, y pixels, as a drag does
    public void scrollBy(float x, float y) {
        LatLng target = projection.fromScreenLocation(new PointF(view.getWidth() / 2f - x, view.getHeight() / 2f - y));
        move(map -> new CameraPosition(target, camera.zoom), null);
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double north = Projection.y(bounds.getLatNorth()), south = Projection.y(bounds.getLatSouth());
        double width = Math.max(1, view.getWidth() - padding[0] - padding[2]) / (256 * (Projection.x(bounds.getLonEast()) - Projection.x(bounds.getLonWest())));
        double height = Math.max(1, view.getHeight() - padding[1] - padding[3]) / (256 * (south - north));
        double zoom = Math.log(Math.min(width, height)) / Math.log(2);
        return new CameraPosition(new LatLng(Projection.latitude((north + south) / 2), bounds.getCenter().getLongitude()), zoom);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        // A feature within 20 pixels of the point counts as hit, whatever the size of its icon;
        // the SDK tests the point against features as rendered.
        return features(point, 20, layerIds);
    }

    private void move(CameraUpdate update, CancelableCallback callback) {
        CameraPosition position = update.getCameraPosition(this);
        double zoom = Double.isNaN(position.zoom) ? camera.zoom : Math.max(0, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, 0, position.bearing);
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners))
            listener.onCameraMove();
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(callback::onFinish);
    }

    void click(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(latLng))
                return;
        }
    }

    // the point features of the symbol layers (all, or those named), topmost layer first, that pass the layer's
    // filter and lie within radius pixels of point (any distance when point is null)
    List<Feature> features(PointF point, double radius, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        List<Layer> layers = style == null || !style.isFullyLoaded() ? new ArrayList<>() : style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            // Only symbol layers are searched; the SDK queries rendered features of every layer
            // type.
            if (!(layers.get(i) instanceof SymbolLayer) || (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layers.get(i).getId())))
                continue;
            SymbolLayer layer = (SymbolLayer) layers.get(i);
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource))
                continue;
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
                if (!(feature.geometry() instanceof Point))
                    continue;
                Point p = (Point) feature.geometry();
                PointF screen = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                if (point == null || Math.hypot(screen.x - point.x, screen.y - point.y) <= radius)
                    found.add(feature);
            }
        }
        return found;
    }
}
