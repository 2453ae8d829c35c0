// Stand-in for the Mapbox Maps SDK for Android's MapView: no renderer; a plain view that hands its MapboxMap to
// getMapAsync callbacks (posted to the main looper), ignores the lifecycle calls, pans the camera on a drag, turns a
// tap (or performClick, at the last tap or the centre) into a map click, and draws each shown point feature as a dot.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
    private static final float TOUCH_SLOP = 10;
    private MapboxMap map;
    private float downX, downY, lastX, lastY, tapX = -1, tapY = -1;
    private boolean dragging;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            map = new MapboxMap(this);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger taps and drags are handled; the SDK also zooms, rotates and tilts the
        // map with multi-touch and double-tap gestures.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > TOUCH_SLOP) {
                    dragging = true;
                    if (map != null && map.getUiSettings().isScrollGesturesEnabled())
                        map.scrollBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    tapX = event.getX();
                    tapY = event.getY();
                    performClick();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (map != null)
            map.click(tapX < 0 ? new PointF(getWidth() / 2f, getHeight() / 2f) : new PointF(tapX, tapY));
        tapX = tapY = -1;
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null)
            return;
        paint.setColor(0xFFD03030);
        for (Feature feature : map.features(null, 0)) {
            Point p = (Point) feature.geometry();
            PointF screen = map.getProjection().toScreenLocation(new LatLng(p.latitude(), p.longitude()));
            canvas.drawCircle(screen.x, screen.y, 6 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
