/*
 * Draws a pinned copy of a category header at the top of a RecyclerView that uses a
 * LinearLayoutManager, binding it through the list's own adapter into one lazily created view
 * holder. Each onDrawOver pass records header positions as they scroll into view, picks which one
 * to bind, works out how far the next header pushes it up, and draws it translated by that amount.
 * Headers are children whose tag is a DeviceAllType.CategoryType, and the listener hears each
 * change of bound position.
 */
package com.dorvania.yicamera.m.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.bean.DeviceAllType;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class StickyItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Absolute adapter positions of headers seen so far, in discovery order and without
     * duplicates; nothing in this class removes entries.
     */
    private List<Integer> stickyPositions = new ArrayList<>();
    /**
     * Position bound into the sticky holder; starting at -1 means the first bind with any real
     * position goes ahead.
     */
    private int currentPosition = -1;
    private Paint paint;
    /**
     * Pixels the sticky view is shifted upward when drawn, so the next header appears to push it
     * off.
     */
    private int stickyOffset;
    /**
     * Height of the bound sticky view; it stays 0 until the first bind.
     */
    private int stickyHeight;
    private View stickyView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private RecyclerView.ViewHolder stickyViewHolder;
    private LinearLayoutManager layoutManager;
    private boolean hasStickyItem;
    private OnStickyChangeListener listener;

    public StickyItemDecoration(OnStickyChangeListener listener) {
        super();
        this.listener = listener;
        initPaint();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // An empty adapter draws nothing, not even a previously bound header.
        if (parent.getAdapter().getItemCount() <= 0) {
            return;
        }
        // Fetched on every pass because toAbsolutePosition reads findFirstVisibleItemPosition from
        // it.
        layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        hasStickyItem = false;
        int childCount = parent.getChildCount();
        // Only the first header child in child order is handled, because the loop breaks after
        // drawing it.
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            if (isStickyView(view)) {
                hasStickyItem = true;
                createStickyViewHolder(parent);
                addStickyPosition(i);
                // A header at or above the top edge binds position findFirstVisibleItemPosition().
                if (view.getTop() <= 0) {
                    updateStickyView(layoutManager.findFirstVisibleItemPosition(), parent.getMeasuredWidth());
                } else if (stickyPositions.size() > 0) {
                    if (stickyPositions.size() == 1) {
                        updateStickyView(stickyPositions.get(0), parent.getMeasuredWidth());
                    } else {
                        int absolutePosition = toAbsolutePosition(i);
                        // The nearest recorded header above this one is bound. When none is
                        // recorded (-1), the current binding stays.
                        int lastVisibleStickyPosition = -1;
                        for (int stickyPosition : stickyPositions) {
                            if (stickyPosition < absolutePosition && stickyPosition > lastVisibleStickyPosition) {
                                lastVisibleStickyPosition = stickyPosition;
                            }
                        }
                        if (lastVisibleStickyPosition >= 0) {
                            updateStickyView(lastVisibleStickyPosition, parent.getMeasuredWidth());
                        }
                    }
                }
                // Example: with stickyHeight 60 and this header's top at 20, the offset is 40, so
                // the pinned copy spans -40 to 20 and ends where this header starts.
                if (view.getTop() > 0 && view.getTop() <= stickyHeight) {
                    stickyOffset = stickyHeight - view.getTop();
                } else {
                    stickyOffset = 0;
                    // Otherwise a second visible header, if there is one, does the pushing
                    // instead.
                    View nextStickyView = findNextStickyView(parent);
                    if (nextStickyView != null && nextStickyView.getTop() <= stickyHeight) {
                        stickyOffset = stickyHeight - nextStickyView.getTop();
                    }
                }

                drawStickyView(c);
                break;
            }
        }
        // No header child is visible, so the push is cleared and the currently bound view, if any,
        // is drawn.
        if (!hasStickyItem) {
            stickyOffset = 0;
            // When findFirstVisibleItemPosition() plus the child count equals the item count, the
            // last recorded header is bound.
            if (layoutManager.findFirstVisibleItemPosition() + parent.getChildCount() == parent.getAdapter().getItemCount()) {
                if (stickyPositions.size() > 0) {
                    updateStickyView(stickyPositions.get(stickyPositions.size() - 1), parent.getMeasuredWidth());
                }
            }
            drawStickyView(c);
        }
    }

    /**
     * Rebinds only when the position changes and the holder exists, then re-measures, takes the
     * new height and passes the position to the listener.
     */
    private void updateStickyView(int curPosition, int parentWidth) {
        if (currentPosition != curPosition && stickyViewHolder != null) {
            currentPosition = curPosition;
            adapter.onBindViewHolder(stickyViewHolder, currentPosition);
            layoutStickyView(parentWidth);
            stickyHeight = stickyViewHolder.itemView.getBottom() - stickyViewHolder.itemView.getTop();
            if (listener != null) {
                listener.onStickyChanged(currentPosition);
            }
        }
    }

    /**
     * Converts a child index to an adapter position and records it once.
     */
    private void addStickyPosition(int position) {
        int stickyPosition = toAbsolutePosition(position);
        if (!stickyPositions.contains(stickyPosition)) {
            stickyPositions.add(stickyPosition);
        }
    }

    /**
     * Treats child index i as i places after the first visible item; for example, first visible 12
     * and child 3 give 15.
     */
    private int toAbsolutePosition(int position) {
        return layoutManager.findFirstVisibleItemPosition() + position;
    }

    /**
     * Runs once: a non-null adapter field means the holder already exists, so the same holder is
     * rebound for every header.
     */
    private void createStickyViewHolder(RecyclerView parent) {
        if(adapter != null) {
            return;
        }
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = parent.getAdapter();
        this.adapter = adapter;
        RecyclerView.ViewHolder stickyViewHolder = adapter.onCreateViewHolder(parent, getStickyViewType());
        this.stickyViewHolder = stickyViewHolder;
        stickyView = stickyViewHolder.itemView;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private void layoutStickyView(int parentWidth) {
        // Skipped unless the view has requested layout; otherwise the size from its last layout is
        // kept.
        if (stickyView == null || !stickyView.isLayoutRequested()) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
        int heightSpec;
        ViewGroup.LayoutParams lp = stickyView.getLayoutParams();
        // A positive fixed height is used exactly; MATCH_PARENT (-1) and WRAP_CONTENT (-2) both
        // fall to UNSPECIFIED, so the view takes its content height.
        if (lp != null && lp.height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        stickyView.measure(widthSpec, heightSpec);
        // Placed at the origin, so without translation it draws at the RecyclerView's top edge.
        stickyView.layout(0, 0, stickyView.getMeasuredWidth(), stickyView.getMeasuredHeight());
    }

    private void drawStickyView(Canvas c) {
        if (stickyView == null) {
            return;
        }
        // Saving and restoring confines the translation to this draw and leaves the canvas
        // unchanged for other drawing.
        int saveCount = c.save();
        c.translate(0, -stickyOffset);
        stickyView.draw(c);
        c.restoreToCount(saveCount);
    }

    /**
     * Returns the second header child in child order, or null when fewer than two are visible.
     */
    private View findNextStickyView(RecyclerView parent) {
        int stickyCount = 0;
        View nextView = null;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View tmpView = parent.getChildAt(i);
            if (isStickyView(tmpView)) {
                stickyCount++;
                nextView = tmpView;
            }
            if (stickyCount == 2) {
                break;
            }
        }
        if (stickyCount >= 2) {
            return nextView;
        }
        return null;
    }

    /**
     * Logs on every call, once per child checked.
     */
    public boolean isStickyView(View view) {
        AntsLog.d("StickyItemDecoration", "isStickyView = " + (view.getTag() != null && (view.getTag() instanceof DeviceAllType.CategoryType)));
        return view.getTag() != null && view.getTag() instanceof DeviceAllType.CategoryType;
    }

    /**
     * View type passed to onCreateViewHolder for the single sticky holder; it is public and
     * non-final, so a subclass can supply another.
     */
    public int getStickyViewType() {
        return 0;
    }

    /**
     * Called with the adapter position each time a different header is bound.
     */
    public interface OnStickyChangeListener {
        void onStickyChanged(int adapterPosition);
    }
}
