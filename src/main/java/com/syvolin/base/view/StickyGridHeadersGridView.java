package com.syvolin.base.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with section headers. With a StickyHeaderAdapter, each run of items that share a
 * header id starts on a new row under a full-width header; the header of the section at the top is
 * drawn pinned there while the grid scrolls (getStickiedHeader), and a HeaderSwapListener hears
 * when another section's header takes its place. Item clicks report the adapter's own positions;
 * clicks on a header go to the OnHeaderClickListener.
 */
public class StickyGridHeadersGridView extends GridView {

    public interface HeaderSwapListener {
        /** position: the adapter position of the first item of the section now pinned. */
        void onHeaderSwap(int position);
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(AdapterView<?> parent, View view, long id);
    }

    private SectionedAdapter sectionedAdapter;
    private HeaderSwapListener headerSwapListener;
    private OnHeaderClickListener headerClickListener;
    private OnScrollListener outerScrollListener;
    private OnItemClickListener outerItemClickListener;
    private View stickiedHeader;
    private int stickiedSectionStart = -1;
    private boolean showItemCount;

    public StickyGridHeadersGridView(Context context) {
        this(context, null);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false); // a header cell draws its header past its own column, across the row
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (outerScrollListener != null) {
                    outerScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateStickiedHeader(firstVisibleItem);
                if (outerScrollListener != null) {
                    outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
        super.setOnItemClickListener((parent, view, position, id) -> {
            if (sectionedAdapter == null) {
                if (outerItemClickListener != null) {
                    outerItemClickListener.onItemClick(parent, view, position, id);
                }
                return;
            }
            Slot slot = sectionedAdapter.slots.get(position);
            if (slot.kind == Slot.ITEM && outerItemClickListener != null) {
                outerItemClickListener.onItemClick(parent, view, slot.position, sectionedAdapter.inner.getItemId(slot.position));
            } else if (slot.kind == Slot.HEADER && headerClickListener != null) {
                headerClickListener.onHeaderClick(parent, view, sectionedAdapter.inner.getHeaderId(slot.position));
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (sectionedAdapter != null) {
            sectionedAdapter.inner.unregisterDataSetObserver(sectionedAdapter.innerObserver);
        }
        sectionedAdapter = adapter instanceof StickyHeaderAdapter ? new SectionedAdapter((StickyHeaderAdapter) adapter) : null;
        stickiedHeader = null;
        stickiedSectionStart = -1;
        super.setAdapter(sectionedAdapter != null ? sectionedAdapter : adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        outerScrollListener = listener;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        outerItemClickListener = listener;
    }

    public void setOnHeaderSwapListener(HeaderSwapListener listener) {
        headerSwapListener = listener;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        headerClickListener = listener;
    }

    /** The header pinned at the top, or null before there is one. */
    public View getStickiedHeader() {
        return stickiedHeader;
    }

    /** When on, the adapter's last item (a count or "loading" footer) starts a row of its own. */
    public void setShowItemCount(boolean showItemCount) {
        this.showItemCount = showItemCount;
        if (sectionedAdapter != null) {
            sectionedAdapter.rebuild();
            sectionedAdapter.notifyDataSetChanged();
        }
    }

    private int columns() {
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    private void updateStickiedHeader(int firstVisibleSlot) {
        if (sectionedAdapter == null || sectionedAdapter.slots.isEmpty() || firstVisibleSlot < 0) {
            return;
        }
        int slotIndex = Math.min(firstVisibleSlot, sectionedAdapter.slots.size() - 1);
        int sectionStart = sectionedAdapter.slots.get(slotIndex).sectionStart;
        if (sectionStart < 0) {
            return;
        }
        if (sectionStart != stickiedSectionStart) {
            stickiedSectionStart = sectionStart;
            stickiedHeader = sectionedAdapter.inner.getHeaderView(sectionStart, stickiedHeader, this);
            measureHeader();
            if (headerSwapListener != null) {
                headerSwapListener.onHeaderSwap(sectionStart);
            }
        }
        invalidate();
    }

    private void measureHeader() {
        if (stickiedHeader == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        stickiedHeader.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        stickiedHeader.layout(0, 0, stickiedHeader.getMeasuredWidth(), stickiedHeader.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // the column count is known only once measured: the sections are rebuilt when it differs from theirs
        if (sectionedAdapter != null && sectionedAdapter.columns != columns()) {
            sectionedAdapter.rebuild();
            sectionedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        measureHeader();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (stickiedHeader != null && getChildCount() > 0 && getFirstVisiblePosition() > 0) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            stickiedHeader.draw(canvas);
            canvas.restore();
        }
    }

    /** One cell of the grid: a header, the blank cells that fill a header's row, or an item. */
    private static final class Slot {
        static final int HEADER = 0, FILLER = 1, ITEM = 2;
        final int kind;
        final int position;      // adapter position (item, or the section's first item for a header)
        final int sectionStart;  // adapter position of the first item of the slot's section

        Slot(int kind, int position, int sectionStart) {
            this.kind = kind;
            this.position = position;
            this.sectionStart = sectionStart;
        }
    }

    /** The wrapped adapter laid out in slots: each section starts a row with its header. */
    private final class SectionedAdapter extends BaseAdapter {
        final StickyHeaderAdapter inner;
        final List<Slot> slots = new ArrayList<>();
        int columns;
        View rowCell; // the last header or item handed to the grid: the cell a filler stands beside
        final DataSetObserver innerObserver;

        SectionedAdapter(StickyHeaderAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(innerObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    rebuild();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    rebuild();
                    notifyDataSetInvalidated();
                }
            });
            rebuild();
        }

        void rebuild() {
            slots.clear();
            columns = columns();
            int count = inner.getCount();
            int sectionStart = -1;
            long sectionId = 0;
            for (int i = 0; i < count; i++) {
                boolean footer = showItemCount && i == count - 1;
                long id = inner.getHeaderId(i);
                if (sectionStart < 0 || id != sectionId) {
                    padRow(columns, sectionStart);
                    sectionStart = i;
                    sectionId = id;
                    slots.add(new Slot(Slot.HEADER, i, i));
                    for (int c = 1; c < columns; c++) {
                        slots.add(new Slot(Slot.FILLER, -1, i));
                    }
                } else if (footer) {
                    padRow(columns, sectionStart);
                }
                slots.add(new Slot(Slot.ITEM, i, sectionStart));
            }
        }

        private void padRow(int columns, int sectionStart) {
            while (slots.size() % columns != 0) {
                slots.add(new Slot(Slot.FILLER, -1, sectionStart));
            }
        }

        @Override
        public int getCount() {
            return slots.size();
        }

        @Override
        public Object getItem(int position) {
            Slot slot = slots.get(position);
            return slot.kind == Slot.ITEM ? inner.getItem(slot.position) : null;
        }

        @Override
        public long getItemId(int position) {
            Slot slot = slots.get(position);
            return slot.kind == Slot.ITEM ? inner.getItemId(slot.position) : -1;
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            Slot slot = slots.get(position);
            if (slot.kind == Slot.HEADER) {
                return inner.getViewTypeCount();
            } else if (slot.kind == Slot.FILLER) {
                return inner.getViewTypeCount() + 1;
            }
            return inner.getItemViewType(slot.position);
        }

        @Override
        public boolean isEnabled(int position) {
            return slots.get(position).kind != Slot.FILLER;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Slot slot = slots.get(position);
            if (slot.kind == Slot.ITEM) {
                return rowCell = inner.getView(slot.position, convertView, parent);
            }
            if (slot.kind == Slot.FILLER) {
                View filler = convertView != null ? convertView : new View(getContext());
                // as tall as the header (or item) beside it, so the row doesn't collapse
                filler.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowCell.getMeasuredHeight()));
                filler.setVisibility(INVISIBLE);
                return filler;
            }
            // A header spans the row: it is drawn across the whole grid width from the first cell.
            HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView : new HeaderCell(getContext());
            View header = inner.getHeaderView(slot.position, cell.getChildCount() > 0 ? cell.getChildAt(0) : null, cell);
            if (cell.getChildCount() == 0 || cell.getChildAt(0) != header) {
                cell.removeAllViews();
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                cell.addView(header);
            }
            return rowCell = cell;
        }
    }

    /** The first cell of a header row; it measures its header at the grid's full width. */
    private final class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = StickyGridHeadersGridView.this.getWidth() - getPaddingLeft() - getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            View header = getChildCount() > 0 ? getChildAt(0) : null;
            int height = 0;
            if (header != null) {
                header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = header.getMeasuredHeight();
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View header = getChildCount() > 0 ? getChildAt(0) : null;
            if (header != null) {
                header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            }
        }
    }
}
