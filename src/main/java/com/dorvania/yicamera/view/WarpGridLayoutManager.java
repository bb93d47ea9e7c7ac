/*
 * Grid layout manager built from XML attributes that, under an AT_MOST height, reports a height
 * summed row by row instead of the grid's own measurement.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WarpGridLayoutManager extends GridLayoutManager {
    public WarpGridLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    // 高度为 AT_MOST 时，按每行第一个子项累加高度作为测量高度
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        // Integer.MIN_VALUE is the AT_MOST mode value; under EXACTLY or UNSPECIFIED the superclass
        // measurement stands.
        if (View.MeasureSpec.getMode(heightSpec) == Integer.MIN_VALUE) {
            int itemCount = this.getItemCount();
            int totalHeight = 0;
            for (int i = 0; i < itemCount; ++i) {
                View view = recycler.getViewForPosition(i);
                this.measureChild(view, 0, 0);
                // Every item is measured, but only items whose index is a multiple of getSpanCount() add
                // their height. The other items are skipped.
                if (i % this.getSpanCount() != 0) continue;
                // Span 3, seven items each 100 tall with a 10-pixel top decoration: indices 0, 3
                // and 6 add 110 each, giving 330.
                totalHeight += this.getTopDecorationHeight(view) + view.getMeasuredHeight();
            }
            // The summed height is not capped at the spec's size.
            this.setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), totalHeight);
        }
    }
}
