/*
 * Draws an animated location marker: a filled blue dot with a white outline that swells and
 * shrinks, plus a white ring that grows outward and fades. The animator Runnable advances a frame
 * counter, reposts itself every 1000/FPS ms (50 ms at 20 FPS) and invalidates the view. onDraw
 * derives every radius and alpha from that counter and from the size saved by onSizeChanged. The
 * animation starts in init, from the constructor, and runs until stop removes the callback.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PositionView extends View {

    Context context ;
    /**
     * pos counts 0..Frames-1 and drives the ring; nucleus_pos is its triangle wave, rising from 0
     * to Frames/2 and back, and drives the dot.
     */
    int pos ;
    int nucleus_pos ;

    float width ;
    float height ;
    int FPS ;
    int Frames ;

    public PositionView(Context context) {
        super(context);
        this.context = context ;
        init(context, null, 0, 0);
    }

    public PositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An invisible view skips drawing, but the animator keeps reposting.
        if( getVisibility() != View.VISIBLE )
            return ;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG)  ;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(255, 64, 102, 255 ));

        float x = width / 2 ;
        float y = height / 2 ;

        float rad = width / 8 ;
        float r2 = (width / 16)   ;
        // With width 160 and Frames 20, rad is 20 and r2 is 10, so the dot's radius runs from 20
        // to 25 as nucleus_pos goes from 0 to 10.
        float r3 = r2 * nucleus_pos / Frames;
        float nucleusRad = rad + r3 ;

        canvas.drawCircle( x, y, nucleusRad,  paint );

        paint.setStrokeWidth( 4);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255,255,255, 255 ) );
        canvas.drawCircle( x, y, nucleusRad,  paint );

        // draw animation
        int alpha = (int)((float) (Frames-pos) / Frames * 255.0 );
        // Alpha falls from 255 at pos 0 to 127 at pos 10 and 12 at pos 19, so the ring fades as it
        // grows.
        paint.setColor(Color.argb( alpha,255,255, 255 ) );
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth( 8);
        // The ring adds up to width/4 to the base radius: at width 160 it goes from 20 to 58 over
        // pos 0..19.
        r2 = (width / 4) * pos / Frames ;

        // expanding ring grows from the base radius, not the pulsing one
        float txRad = rad + r2 ;
        canvas.drawCircle( x, y, txRad,  paint );
    }


    public void start() {
        this.post(animator);
    }
    public void stop() {
        this.removeCallbacks(animator);
    }
    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            pos = pos + 1;
            // Wrapping at Frames keeps pos in 0..Frames-1, so one cycle lasts Frames ticks, which
            // is one second at these values.
            if( pos == Frames ) {
                pos = 0  ;
            }

            nucleus_pos = (pos > (Frames >> 1)) ? Frames-pos : pos ;
            PositionView.this.postDelayed(this, (1000/FPS));
            PositionView.this.invalidate() ;
        }

    };

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.setWillNotDraw(false);
        pos = 0 ; //  initial state
        FPS = 20 ;
        Frames = 20;

        this.start();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        // These stay 0 until the first layout, so every radius is 0 before then.
        width = w ;
        height = h ;
    }
}
