// Stand-in for SimpleRatingBar (com.iarcuschin.simpleratingbar): a plain android RatingBar (getRating/setRating);
// in XML use android:numStars, android:stepSize and android:isIndicator instead of the library's srb_* attributes.
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class SimpleRatingBar extends RatingBar {

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
