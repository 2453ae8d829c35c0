/*
 * LinearLayout whose measured size is capped by the optional bounded_width and bounded_height
 * attributes, read once at construction; 0 or absent means no cap.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link android.widget.LinearLayout} that can be bounded to both a width and a height
 */
public class BoundedLinearLayout extends LinearLayout {

    // bounding width
    private final int mBoundedWidth;

    // bounding height
    private final int mBoundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        mBoundedWidth = 0;
        mBoundedHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);
        mBoundedWidth = t.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
        mBoundedHeight = t.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);

        // Releases the TypedArray once both values have been read.
        t.recycle();
    }

    /**
     * Only shrinks the size the parent offers and keeps its mode. With a 300px width bound,
     * AT_MOST 500 becomes AT_MOST 300, while AT_MOST 200 stays unchanged. An offered size of 0 is
     * never replaced.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int W = widthMeasureSpec;
        int H = heightMeasureSpec;

        int currentW = MeasureSpec.getSize(W);

        if (mBoundedWidth > 0 && mBoundedWidth < currentW) {
            int widthMode = MeasureSpec.getMode(W);
            W = MeasureSpec.makeMeasureSpec(mBoundedWidth, widthMode);
        }

        int currentH = MeasureSpec.getSize(H);

        if (mBoundedHeight > 0 && mBoundedHeight < currentH) {
            int heightMode = MeasureSpec.getMode(H);
            H = MeasureSpec.makeMeasureSpec(mBoundedHeight, heightMode);
        }

        super.onMeasure(W, H);
    }
}
