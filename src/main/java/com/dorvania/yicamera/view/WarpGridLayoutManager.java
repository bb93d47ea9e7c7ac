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
    public void b1(RecyclerView.v recycler, RecyclerView.z state, int widthSpec, int heightSpec) {
        super.b1(recycler, state, widthSpec, heightSpec);
        // Integer.MIN_VALUE is the value of MeasureSpec.AT_MOST.
        if (View.MeasureSpec.getMode(heightSpec) == Integer.MIN_VALUE) {
            int itemCount = this.Z();
            int totalHeight = 0;
            for (int i = 0; i < itemCount; ++i) {
                View view = recycler.o(i);
                this.B0(view, widthSpec, heightSpec);
                // Every item is measured, but only items whose index is a multiple of d3() add
                // their height. The other items are skipped.
                if (i % this.d3() != 0) continue;
                totalHeight += this.P(view) + view.getMeasuredHeight();
            }
            this.E1(View.MeasureSpec.getSize(widthSpec), totalHeight);
        }
    }
}
