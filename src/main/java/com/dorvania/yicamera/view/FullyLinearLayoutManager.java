/*
 * Sizes a RecyclerView to fit all of its items. onMeasure measures every adapter position through
 * measureChild, sums the sizes along the orientation and takes the cross-axis size from the first
 * item, then lets an EXACTLY spec override the result. measuredSizes is a scratch buffer that each
 * measureChild call overwrites.
 */
package com.dorvania.yicamera.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FullyLinearLayoutManager extends LinearLayoutManager {

	private int[] measuredSizes = new int[2];

	protected FullyLinearLayoutManager() {
		super(null);
	}

	@Override
	public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
		final int widthMode = View.MeasureSpec.getMode(widthSpec);
		final int heightMode = View.MeasureSpec.getMode(heightSpec);
		final int widthSize = View.MeasureSpec.getSize(widthSpec);
		final int heightSize = View.MeasureSpec.getSize(heightSpec);
		int width = 0;
		int height = 0;
		// getItemCount() comes from the adapter, so every item is bound and measured on each pass,
		// however many there are.
		for (int i = 0; i < getItemCount(); i++) {
			measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), measuredSizes);
			if (getOrientation() == HORIZONTAL) {
				width += measuredSizes[0];
				if (i == 0) {
					height = measuredSizes[1];
				}
			} else {
				height += measuredSizes[1];
				if (i == 0) {
					width = measuredSizes[0];
				}
			}
		}
		// Only EXACTLY replaces the summed size; AT_MOST and UNSPECIFIED keep the sum, even past
		// an AT_MOST limit, and the fall-through cases do nothing.
		switch (widthMode) {
			case View.MeasureSpec.EXACTLY:
				width = widthSize;
			case View.MeasureSpec.AT_MOST:
			case View.MeasureSpec.UNSPECIFIED:
		}

		switch (heightMode) {
			case View.MeasureSpec.EXACTLY:
				height = heightSize;
			case View.MeasureSpec.AT_MOST:
			case View.MeasureSpec.UNSPECIFIED:
		}

		setMeasuredDimension(width, height);
	}

	private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
		// If a position throws, the trace is printed and measuredSizes still holds the previous
		// item's values, which the caller then adds again.
		try {
			View view = recycler.getViewForPosition(position);
			if (view != null) {
				RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
				int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
				int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
				view.measure(childWidthSpec, childHeightSpec);
				// Margins are counted as part of the item's size.
				measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
				measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
				// Returns the view to the recycler so layout can reuse it.
				recycler.recycleView(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
