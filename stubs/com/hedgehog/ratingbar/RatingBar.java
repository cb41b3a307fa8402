package com.hedgehog.ratingbar;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for hedgehog's RatingBar: Android's RatingBar, showing a star value set with setStar. */
public class RatingBar extends android.widget.RatingBar {
    public RatingBar(Context context) {
        super(context);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStar(float star) {
        setRating(star);
    }
}
