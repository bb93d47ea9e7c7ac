/*
 * Provides a LinearLayoutManager whose vertical and horizontal scrolling can each be switched off
 * through a public flag. Both flags start true in the constructor. canScrollVertically and
 * canScrollHorizontally return them directly, so a RecyclerView using this manager sees an axis as
 * unscrollable as soon as its flag is cleared. Every other override forwards to
 * LinearLayoutManager unchanged, so layout, scroll math, state saving and accessibility behave as
 * in the base class.
 */
package com.syvolin.yiplayer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Has only the attribute-based constructor, so it must be built with an attribute set, as when
 * inflated from XML.
 */
public class ScrollDateViewLLManager extends LinearLayoutManager {

    // Read by the scroll-capability overrides below
    public boolean verticalScrollEnabled;
    /**
     * Set directly by callers; nothing here resets either flag after construction.
     */
    public boolean horizontalScrollEnabled;

    /**
     * The superclass reads orientation, reverse layout and stack-from-end from attrs before the
     * flags are set to true.
     */
    public ScrollDateViewLLManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initScrollFlags();
    }

    /**
     * Both axes start enabled, so the manager behaves like a plain LinearLayoutManager until a
     * caller clears a flag.
     */
    private void initScrollFlags(){
        verticalScrollEnabled = true;
        horizontalScrollEnabled = true;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return super.getExtraLayoutSpace(state);
    }

    /**
     * Ignores orientation, so a vertical list also reports horizontal scrolling by default; the
     * base scrollHorizontallyBy returns 0 for a vertical list, so that axis still does not move.
     */
    @Override
    public boolean canScrollVertically() {
        return verticalScrollEnabled;
    }


    @Override
    public boolean canScrollHorizontally() {
        // This is the horizontal counterpart of canScrollVertically(). It also reads the field on every call and
        // keeps no cached value.
        return horizontalScrollEnabled;
    }

    @Override
    public android.view.View findViewByPosition(int position) {
        return super.findViewByPosition(position);
    }

    @Override
    public android.graphics.PointF computeScrollVectorForPosition(int targetPosition) {
        return super.computeScrollVectorForPosition(targetPosition);
    }

    /**
     * These scrollbar values come straight from the base class; RecyclerView's own scrollbar
     * queries skip them when the matching canScroll method returns false.
     */
    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return super.computeHorizontalScrollExtent(state);
    }


    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return super.computeHorizontalScrollOffset(state);
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return super.computeHorizontalScrollRange(state);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return super.computeVerticalScrollExtent(state);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return super.computeVerticalScrollOffset(state);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return super.computeVerticalScrollRange(state);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Like the other scroll entry points here, this override reads neither flag; any blocking
        // depends on callers that consult canScrollVertically or canScrollHorizontally.
        super.smoothScrollToPosition(recyclerView, state, position);
    }

    @Override
    protected boolean isLayoutRTL() {
        return super.isLayoutRTL();
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
    }

    @Override
    public void scrollToPositionWithOffset(int position, int offset) {
        super.scrollToPositionWithOffset(position, offset);
    }

    @Override
    public void setReverseLayout(boolean reverseLayout) {
        super.setReverseLayout(reverseLayout);
    }

    @Override
    public int findLastVisibleItemPosition() {
        return super.findLastVisibleItemPosition();
    }

    @Override
    public int findFirstCompletelyVisibleItemPosition() {
        return super.findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public int findFirstVisibleItemPosition() {
        return super.findFirstVisibleItemPosition();
    }

    @Override
    public int findLastCompletelyVisibleItemPosition() {
        return super.findLastCompletelyVisibleItemPosition();
    }

    @Override
    public int getOrientation() {
        return super.getOrientation();
    }

    @Override
    public void setStackFromEnd(boolean stackFromEnd) {
        super.setStackFromEnd(stackFromEnd);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return super.supportsPredictiveItemAnimations();
    }

    @Override
    public boolean getStackFromEnd() {
        return super.getStackFromEnd();
    }

    @Override
    public void assertNotInLayoutOrScroll(String message) {
        super.assertNotInLayoutOrScroll(message);
    }

    @Override
    public android.view.View onFocusSearchFailed(android.view.View view, int i, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.onFocusSearchFailed(view, i, recycler, state);
    }

    @Override
    public void onInitializeAccessibilityEvent(android.view.accessibility.AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
    }

    @Override
    public void onRestoreInstanceState(android.os.Parcelable state) {
        // Restored and saved state come only from the base class; the two flags are never written
        // into it.
        super.onRestoreInstanceState(state);
    }

    @Override
    public android.os.Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return super.generateDefaultLayoutParams();
    }

    /**
     * The delta goes to the base class without reading horizontalScrollEnabled.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    /**
     * Although named dx, this parameter holds the vertical delta; it is forwarded without reading
     * verticalScrollEnabled.
     */
    @Override
    public int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.scrollVerticallyBy(dx, recycler, state);
    }

    @Override
    public void scrollToPosition(int position) {
        // Reads neither flag before the base class records the target position.
        super.scrollToPosition(position);
    }
}
