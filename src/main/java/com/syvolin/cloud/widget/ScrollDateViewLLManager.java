/*
 * Serves as ScrollDateView's horizontal layout manager and lets that view freeze touch scrolling.
 * ScrollDateView.setEnabled writes the two public flags, and RecyclerView asks
 * canScrollHorizontally() and canScrollVertically() before it scrolls in response to a drag. With
 * a horizontal orientation, the base canScrollVertically() is already false, so only
 * horizontalScrollEnabled changes anything in that use.
 */
package com.syvolin.cloud.widget;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose canScrollHorizontally() and canScrollVertically() two public flags can
 * turn off. Every other override only forwards to super.
 */
public class ScrollDateViewLLManager extends LinearLayoutManager {
    /**
     * Read on every canScrollVertically() call; ScrollDateView.setEnabled sets it together with
     * horizontalScrollEnabled.
     */
    public boolean verticalScrollEnabled;
    /**
     * Cleared by ScrollDateView.setEnabled(false), which stops the date strip from being dragged.
     */
    public boolean horizontalScrollEnabled;

    /**
     * Both constructors call this. Left at the field default of false, neither canScrollHorizontally() nor
     * canScrollVertically() would return true.
     */
    private void initScrollFlags() {
        verticalScrollEnabled = true;
        horizontalScrollEnabled = true;
    }

    /**
     * Used by ScrollDateView.initView, which then sets the horizontal orientation.
     */
    public ScrollDateViewLLManager(Context context) {
        super(context);
        initScrollFlags();
    }

    /**
     * This four-argument form is the one RecyclerView looks up by reflection when a layout manager
     * is named in XML attributes.
     */
    public ScrollDateViewLLManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initScrollFlags();
    }

    /**
     * The forwarding overrides from here down to assertNotInLayoutOrScroll() leave base behaviour unchanged.
     */
    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return super.getExtraLayoutSpace(state);
    }

    @Override
    protected boolean isLayoutRTL() {


        return super.isLayoutRTL();
    }

    @Override
    public int getOrientation() {
        return super.getOrientation();
    }

    @Override
    public int findLastVisibleItemPosition() {
        return super.findLastVisibleItemPosition();
    }

    @Override
    public int findFirstVisibleItemPosition() {
        return super.findFirstVisibleItemPosition();
    }

    @Override
    public boolean getStackFromEnd() {
        return super.getStackFromEnd();
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return super.supportsPredictiveItemAnimations();
    }

    @Override
    public int findFirstCompletelyVisibleItemPosition() {
        return super.findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return super.generateDefaultLayoutParams();
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return super.computeHorizontalScrollOffset(state);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return super.computeVerticalScrollOffset(state);
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return super.computeHorizontalScrollExtent(state);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return super.computeVerticalScrollExtent(state);
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return super.computeHorizontalScrollRange(state);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return super.computeVerticalScrollRange(state);
    }

    @Override
    public void scrollToPositionWithOffset(int position, int offset) {
        super.scrollToPositionWithOffset(position, offset);
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
    }

    @Override
    public void setReverseLayout(boolean reverseLayout) {
        super.setReverseLayout(reverseLayout);
    }

    @Override
    public void setStackFromEnd(boolean stackFromEnd) {
        super.setStackFromEnd(stackFromEnd);
    }

    @Override
    public int findLastCompletelyVisibleItemPosition() {
        return super.findLastCompletelyVisibleItemPosition();
    }

    @Override
    public View findViewByPosition(int position) {
        return super.findViewByPosition(position);
    }

    /**
     * ScrollDateView.setVideoDays reaches this before the first layout. The position is stored and
     * applied on the next onLayoutChildren pass.
     */
    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // A smooth scroller asks this for the direction toward its target. ScrollDateView's
        // targets include the padding positions at either end.
        return super.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Horizontal scrolling from drags and flings passes through here, and the return value is
        // how far the list actually moved.
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Saves the anchor item so the strip's scroll position can return when view state is
        // restored. The two scroll flags are not part of that state.
        return super.onSaveInstanceState();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
    }

    @Override
    public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.onFocusSearchFailed(focused, direction, recycler, state);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // ScrollDateView's smoothScrollToPosition calls land here with adapter positions that are
        // already shifted two past the target.
        super.smoothScrollToPosition(recyclerView, state, position);
    }

    @Override
    public void assertNotInLayoutOrScroll(String message) {
        super.assertNotInLayoutOrScroll(message);
    }

    /**
     * The flag can only turn scrolling off; the orientation set through setOrientation decides
     * the rest.
     */
    @Override
    public boolean canScrollHorizontally() {
        return this.horizontalScrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        // In ScrollDateView's horizontal use the base call returns false, so this returns false
        // whatever the flag says.
        return this.verticalScrollEnabled && super.canScrollVertically();
    }
}
