/*
 * Keeps a list of strings and a selected index, and draws the item at that index in the centre
 * with neighbours above and below. A drag moves a pixel offset; past half a row, moveBy steps the
 * index and the offset gives back a row, so the text follows the finger. Only the end of a touch
 * reports the selection; the setters never do.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items: the selected item is drawn large in the middle, its neighbours
 * smaller above and below. Dragging moves the selection one item per row height; on release the
 * listener gets the item now in the middle. With loop scrolling the list wraps around.
 */
public class PickerView extends View {

    public interface OnSelectListener {
        void onSelect(View view, String selected);
    }

    private final List<String> dataList = new ArrayList<>();
    /**
     * Valid into dataList while it has items, else 0: setDataList clamps it and setSelected
     * ignores values out of range.
     */
    private int selectedIndex;
    private boolean canScrollLoop = true;
    private OnSelectListener onSelectListener;
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastY;
    private float dragOffset;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        selectedPaint.setColor(Color.parseColor("#0EA197"));
        selectedPaint.setTextSize(20 * density);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        normalPaint.setColor(Color.parseColor("#9B9B9B"));
        normalPaint.setTextSize(15 * density);
        normalPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDataList(List<String> list) {
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
        // Index 7 with a new list of 5 becomes 4.
        selectedIndex = dataList.isEmpty() ? 0 : Math.min(selectedIndex, dataList.size() - 1);
        invalidate();
    }

    public void setCanScrollLoop(boolean canScrollLoop) {
        this.canScrollLoop = canScrollLoop;
    }

    public void setSelected(int index) {
        if (index >= 0 && index < dataList.size()) {
            selectedIndex = index;
            invalidate();
        }
    }

    public void setSelected(String item) {
        // indexOf gives -1 for a missing item, which the range check ignores.
        setSelected(dataList.indexOf(item));
    }

    public String getSelectedItem() {
        return dataList.isEmpty() ? null : dataList.get(selectedIndex);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    /**
     * Twice the selected text size, e.g. 80 px for 40 px text; measuring, drawing and dragging all
     * use it.
     */
    private float rowHeight() {
        return selectedPaint.getTextSize() * 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (rowHeight() * 5), heightMeasureSpec);
        int width = resolveSize((int) (selectedPaint.getTextSize() * 4), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataList.isEmpty()) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f + dragOffset;
        // Half the rows that fit plus one per side: 400 px with 80 px rows gives 3, so 7 rows are
        // drawn, the extra ones covering the drag offset.
        int rows = (int) (getHeight() / rowHeight()) / 2 + 1;
        for (int i = -rows; i <= rows; i++) {
            int index = selectedIndex + i;
            if (canScrollLoop) {
                // Java's % keeps the sign of the left side, hence the double mod: -1 with 5 items
                // gives 4, the last item.
                index = ((index % dataList.size()) + dataList.size()) % dataList.size();
            } else if (index < 0 || index >= dataList.size()) {
                continue;
            }
            Paint paint = i == 0 ? selectedPaint : normalPaint;
            // ascent is negative, so subtracting the mean of descent and ascent centres the text
            // on the row.
            float y = cy + i * rowHeight() - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(dataList.get(index), cx, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Returning true on ACTION_DOWN makes the view get the MOVE and UP events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // With 80 px rows an offset of 50 steps to the previous item and becomes -30; at
                // an end without looping moveBy fails and the offset stays as it is.
                while (dragOffset > rowHeight() / 2 && moveBy(-1)) {
                    dragOffset -= rowHeight();
                }
                while (dragOffset < -rowHeight() / 2 && moveBy(1)) {
                    dragOffset += rowHeight();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener runs on every release or cancel, even when nothing moved.
                dragOffset = 0;
                invalidate();
                if (onSelectListener != null && !dataList.isEmpty()) {
                    onSelectListener.onSelect(this, dataList.get(selectedIndex));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Reports whether the selection moved; with looping it always does, wrapping as onDraw does.
     */
    private boolean moveBy(int step) {
        if (dataList.isEmpty()) {
            return false;
        }
        int next = selectedIndex + step;
        if (canScrollLoop) {
            selectedIndex = ((next % dataList.size()) + dataList.size()) % dataList.size();
            return true;
        }
        if (next < 0 || next >= dataList.size()) {
            return false;
        }
        selectedIndex = next;
        return true;
    }
}
