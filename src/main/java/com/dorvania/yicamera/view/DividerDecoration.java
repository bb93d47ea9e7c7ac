/*
 * Reserves a strip of dividerHeight pixels under every item and, in onDraw, paints a filled
 * rectangle in that strip between the RecyclerView's left and right padding.
 */
package com.dorvania.yicamera.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Height in pixels; the single-argument constructor keeps this 1-pixel default.
     */
    private int dividerHeight = 1;
    private Paint dividerPaint;

    public DividerDecoration(int color){
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(color);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    public DividerDecoration(int height, int color){
        this(color);
        dividerHeight = height;
    }

    private void drawDividers(Canvas canvas, RecyclerView parent) {
        int parentWidth = parent.getMeasuredWidth();
        int parentLeft = parent.getPaddingLeft();
        int parentRight = parentWidth - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        View child;
        RecyclerView.LayoutParams layoutParams;
        int top;
        int bottom;
        // The last visible child gets no divider drawn. The space reserved below it by getItemOffsets stays
        // blank.
        for (int i = 0; i < childCount - 1; i++) {
            child = parent.getChildAt(i);
            layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts after the child's bottom margin: a child ending at 200 with margin
            // 8 and height 2 gets a rectangle from 208 to 210.
            top = child.getBottom() + layoutParams.bottomMargin;
            bottom = top + dividerHeight;
            canvas.drawRect(parentLeft, top, parentRight, bottom, dividerPaint);
        }
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item, the last included, gets the bottom offset; no left, top or right space is
        // added.
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawDividers(c, parent);
    }
}
