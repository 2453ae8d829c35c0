/*
 * Draws a crosshair cursor over the view: a circle and full-width and full-height lines through
 * the centre. It is redrawn each time setZoom passes a new map zoom.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TargetView extends View {

    float zoom = 0;

    public TargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoom(float newZoom) {
        zoom = newZoom;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // the cursor turns red once the map is zoomed in far enough to place a site
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(zoom >= 16 ? Color.RED : Color.BLACK);

        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        // The radius is a quarter of the smaller side, so a 400×300 view gets a circle of radius
        // 75 centred at (200, 150).
        float rad = Math.min(x, y) / 2;

        canvas.drawCircle(x, y, rad, paint);
        canvas.drawLine(0, y, getWidth(), y, paint);
        canvas.drawLine(x, 0, x, getHeight(), paint);
    }
}
