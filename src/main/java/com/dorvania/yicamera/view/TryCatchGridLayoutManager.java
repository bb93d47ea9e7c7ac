/*
 * Grid layout manager that keeps RecyclerView running when the superclass throws during vertical
 * scrolling or child layout. Scroll exceptions are printed and reported as 0 pixels scrolled.
 * Index exceptions during layout are printed and end that layout pass early.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TryCatchGridLayoutManager extends GridLayoutManager {
    public TryCatchGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TryCatchGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With predictive item animations off, RecyclerView skips the pre-layout pass for them.
        return false;
    }

    @Override
    public int scrollVerticallyBy(final int dx, final RecyclerView.Recycler recycler,
                    final RecyclerView.State state) {
        try {
            return super.scrollVerticallyBy(dx, recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler,state);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }
}
