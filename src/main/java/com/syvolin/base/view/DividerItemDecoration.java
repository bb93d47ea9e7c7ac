/*
 * Reserves a gap below each row in getItemOffsets and paints it in onDraw, which runs before the
 * rows are drawn; both skip the adapter's last position.
 */
package com.syvolin.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A one-pixel line of the given colour under each row of a vertical list but the last. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public DividerItemDecoration(Context context, int color) {
        paint.setColor(color);
        // Half a dp, at least one pixel: density 1 gives 0 → 1 px, density 3 gives 1 px, density 4
        // gives 2 px.
        height = Math.max(1, (int) (context.getResources().getDisplayMetrics().density * 0.5f));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // A row with no adapter position (-1, e.g. one being removed) is not last and so keeps its
        // gap.
        boolean last = adapter != null && position == adapter.getItemCount() - 1;
        outRect.set(0, 0, 0, last ? 0 : height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (adapter != null && position == adapter.getItemCount() - 1) {
                continue;
            }
            // Adding translationY keeps the line under a row while the row animates.
            int top = child.getBottom() + (int) child.getTranslationY();
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
