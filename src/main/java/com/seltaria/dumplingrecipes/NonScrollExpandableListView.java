/*
 * An ExpandableListView that measures itself tall enough to lay out all of its rows at once
 * instead of scrolling them.
 */
package com.seltaria.dumplingrecipes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public final class NonScrollExpandableListView extends ExpandableListView {
   public NonScrollExpandableListView(Context context) {
      super(context);
   }

   public NonScrollExpandableListView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public NonScrollExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Measure with an effectively unbounded height so every row is laid out and the list never scrolls itself.
      super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST));
      // Storing the measured height in the layout params keeps later layout passes at full height,
      // and this needs the view to already have layout params or it throws.
      ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
      layoutParams.height = this.getMeasuredHeight();
   }
}
