/*
 * A ListView that draws a copy of the current section's header fixed at the top of the list, on
 * top of the rows. It registers itself as its own scroll listener and forwards scroll events to
 * any listener set from outside. On each scroll, onScroll looks up the section of the first
 * visible row and fetches and measures its header from the SectionedAdapter. It then works out
 * headerOffset so an incoming header pushes the pinned one up, and hides real headers that have
 * slid under it. dispatchDraw paints the pinned header, and onTouchEvent turns taps on it into
 * OnHeaderClickListener calls. The static touchDownX is shared with SectionedItemClickListener.
 */
package com.syvolin.yiplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvolin.yiplayer.adapter.SectionedBaseAdapter;

/**
 * <pre>
 * 显示固定标头（一年),滑动显示标头(几月)
 * 视图类，实现当前部分标头的顶部固定和底部标头动画向上和向下的顶部标头。
 * 必须使用自定义适配器{@link SectionedAdapter}
 * </pre>
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    // 上次视图类型
    private int lastHeaderViewType = 0;
    private OnHeaderClickListener mOnHeaderClickListener;
    /**
     * An external listener that onScroll and onScrollStateChanged forward to; the list's own
     * scroll listener slot always holds this view.
     */
    private AbsListView.OnScrollListener mOnScrollListener;
    private SectionedAdapter sectionAdapter;
    private View pinnedHeaderView;
    private boolean pinHeaders = true;
    /**
     * Width mode saved in onMeasure and reused when measuring the pinned header.
     */
    private int widthMeasureMode;
    private int lastHeaderSection = 0;
    /**
     * Vertical shift of the pinned header, 0 or negative, applied in dispatchDraw and in touch
     * hit-tests.
     */
    private float headerOffset;
    // shared with SectionedItemClickListener
    private static float touchDownX;
    private float touchDownY;
    /**
     * Section of the pinned header; onTouchEvent may bump it by one until the next onScroll
     * recomputes it.
     */
    private int currentSection = 0;

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This calls the super method directly because the override below only stores the
        // listener.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.pinnedHeaderView = null;
        // The adapter must implement SectionedAdapter, or the cast throws. The old pinned header
        // is dropped so a view from the previous adapter is not reused.
        this.sectionAdapter = (SectionedAdapter) adapter;
        super.setAdapter(adapter);
    }

    public void setOnItemClickListener(SectionedItemClickListener listener) {
        super.setOnItemClickListener(listener);
    }

    public void setHeaderClickListener(OnHeaderClickListener listener) {
        mOnHeaderClickListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        // Stores the listener instead of replacing this view as the list's scroll listener.
        mOnScrollListener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The header is drawn after the children so it covers them. It is translated by
        // headerOffset and clipped to its own height.
        super.dispatchDraw(canvas);
        if (sectionAdapter != null && pinHeaders && pinnedHeaderView != null) {

            int saveCount = canvas.save();
            canvas.translate(0, headerOffset);
            canvas.clipRect(0, 0, getWidth(), pinnedHeaderView.getMeasuredHeight());
            pinnedHeaderView.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    private void layoutHeaderView(View view) {
        // Only views with a pending layout request are measured again.
        if (!view.isLayoutRequested())
            return;

        // Re-measure the new header view.
        int targetWidth = getMeasuredWidth();
        int widthSpec = MeasureSpec.makeMeasureSpec(targetWidth, widthMeasureMode);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int heightSpec;
        // A positive fixed height in the layout params is measured EXACTLY; anything else, such as
        // wrap or match, gets its natural height through UNSPECIFIED.
        if (params != null && params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(widthSpec, heightSpec);

        // Lay out the view so it is draw-ready.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private View obtainHeaderView(int section, View convertViewP) {
        boolean needLayout = false;
        // A new section, or no view to recycle, forces a layout pass after the adapter binds the
        // header.
        if (section != lastHeaderSection || convertViewP == null) {
            needLayout = true;
        }
        lastHeaderSection = section;

        View convertView = sectionAdapter.getSectionHeaderView(section, convertViewP, this);

        if (needLayout) {
            layoutHeaderView(convertView);
        }
        return convertView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Notify scroll listener.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // Update header position.
        View nextHeaderView = null;
        if (sectionAdapter == null || sectionAdapter.getCount() == 0 || !pinHeaders
                || firstVisibleItem < getHeaderViewsCount()) {
            // Case: no adapter, no items, pinning off, or list header views visible.
            pinnedHeaderView = null;
            headerOffset = 0;
            // Makes those children visible again, since they may have been hidden while a header
            // was pinned.
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                View child = getChildAt(i);
                if (child != null)
                    child.setVisibility(VISIBLE);
            }
        } else {
            // Measure the position.
            firstVisibleItem -= getHeaderViewsCount();
            currentSection = sectionAdapter.getSectionForPosition(firstVisibleItem);

            // Get and display header.
            int nextViewType = sectionAdapter.getSectionHeaderViewType(currentSection);
            // Handle w/different last and next view types.
            if (lastHeaderViewType == nextViewType) {
                nextHeaderView = pinnedHeaderView;
            }
            pinnedHeaderView = obtainHeaderView(currentSection, nextHeaderView);
            layoutHeaderView(pinnedHeaderView);
            lastHeaderViewType = nextViewType;

            // Find visible items that are section headers and
            // set the header offset for animation.
            headerOffset = 0;
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                if (sectionAdapter.isSectionHeader(i)) {
                    View child = getChildAt(i - firstVisibleItem);
                    float childTop = child.getTop();
                    float headerHeight = pinnedHeaderView.getMeasuredHeight();
                    child.setVisibility(VISIBLE);
                    // When an incoming header's top is within the pinned header's height, the
                    // pinned one is pushed up. For example, a header height of 60 with an incoming
                    // top of 40 gives an offset of -20. A real header at or above the top is
                    // hidden because the pinned copy stands in for it.
                    if (headerHeight >= childTop && childTop > 0) {
                        headerOffset = childTop - headerHeight;

                    } else if (childTop <= 0) {
                        child.setVisibility(INVISIBLE);
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pinnedHeaderView != null) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    float endX = event.getX();
                    float endY = event.getY();
                    float factorX = Math.abs(endX - touchDownX);
                    float factorY = Math.abs(endY - touchDownY);
                    // A release counts as a header tap only within the header bounds and when the
                    // finger moved less than the header's size.
                    if (endX <= pinnedHeaderView.getWidth() && endY <= pinnedHeaderView.getHeight() - headerOffset
                            && factorX <= pinnedHeaderView.getWidth()
                            && factorY <= pinnedHeaderView.getHeight() - headerOffset) {
                        // A press below the pinned header's visible bottom (height + headerOffset)
                        // belongs to the next section's header. For example, with height 60 and
                        // offset -20, a press at y=50 lies past 40, so currentSection + 1 is
                        // reported.
                        if (touchDownY > pinnedHeaderView.getHeight() + headerOffset) { // within next view
                            currentSection = currentSection + 1;
                        }
                        if (pinnedHeaderView != null && mOnHeaderClickListener != null) {
                            mOnHeaderClickListener.onHeaderClick(pinnedHeaderView, touchDownX, currentSection);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    // A press in the pinned header area claims the gesture so the list neither
                    // scrolls nor clicks a row. The y bound is the header height minus
                    // headerOffset.
                    if (touchDownX <= pinnedHeaderView.getWidth() && touchDownY <= pinnedHeaderView.getHeight() - headerOffset) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 固定标头单击侦听器
     */
    public interface OnHeaderClickListener {
        void onHeaderClick(View headerView, float touchDownX, int section);
    }

    /**
     * 部分项目单击侦听器类。
     */
    public abstract static class SectionedItemClickListener implements OnItemClickListener {
        public abstract void onSectionHeaderClick(final AdapterView<?> parent, final View view, int section, long id, final float touch);

        public abstract void onSectionItemClick(final AdapterView<?> parent, final View view, int section, int position, long id);

        /**
         * Splits the list's item clicks into header clicks and row clicks.
         */
        public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
            SectionedBaseAdapter adpt;
            // When the list has header or footer views its adapter is a HeaderViewListAdapter, so
            // the SectionedBaseAdapter inside it is unwrapped.
            if (parent.getAdapter().getClass().equals(HeaderViewListAdapter.class)) {
                adpt = (SectionedBaseAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
            } else {
                adpt = (SectionedBaseAdapter) parent.getAdapter();
            }
            int section = adpt.getSectionForPosition(position);
            int item = adpt.getPositionInSectionForPosition(position);
            if (item == -1) // Is a header
            {
                // Header clicks get the static touchDownX, which is recorded by
                // PinnedHeaderListView.onTouchEvent.
                onSectionHeaderClick(parent, view, section, id, touchDownX);
            } else // Is an item within the section
            {
                onSectionItemClick(parent, view, section, item, id);
            }
        }
    }

    /**
     * 部分标识符的接口
     */
    public interface SectionedAdapter {
        // return a header view.
        View getSectionHeaderView(int section, View convertView, ViewGroup parent);
        // return true if it's a header view.
        boolean isSectionHeader(int position);
        // item count.
        int getCount();
        // which section it belongs to.
        int getSectionForPosition(int position);
        // return the header view type.
        int getSectionHeaderViewType(int section);

    }

}
