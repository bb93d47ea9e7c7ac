/*
 * Builds a horizontal row of wheel pickers, one per string column, and reports when any wheel
 * stops scrolling. Style attributes set the text color and whether wheels wrap around. setData
 * clears the row and creates one adapter and one wheel per column, starting each wheel at the
 * given position or at the column's middle item. Every wheel shares one scroll listener, which
 * hands the whole wheel list to the registered callback. setCyclic and the text color affect only
 * wheels built by a later setData call.
 */
package com.syvolin.yiplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvolin.devicefunction.widget.OnWheelScrollListener;
import com.syvolin.devicefunction.widget.WheelView;
import com.syvolin.devicefunction.widget.adapter.ArrayWheelAdapter;
import com.syvolin.yiplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 日期选择View
 */
public class TimePickerView extends LinearLayout {
    /**
     * Set from the column list size in setData; createWheels makes exactly this many wheels.
     */
    private int columnCount = 0;
    private int textColor = Color.WHITE;
    private boolean cyclic;

    private List<String[]> columnItems;
    private List<WheelView> wheelViews;
    private List<Integer> selectedPositions;
    private OnWheelViewScrolledListener wheelScrollListener;
    private List<ArrayWheelAdapter<String>> wheelAdapters;

    /**
     * Receives every wheel, not just the one that moved, so the callback can read all current
     * items at once.
     */
    public interface OnWheelViewScrolledListener {
        void onWheelsScrolled(List<WheelView> wheelViewList);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TimePickerView);
            textColor = attributes.getColor(R.styleable.TimePickerView_android_textColor, Color.WHITE);
            attributes.getDimension(R.styleable.TimePickerView_android_textSize, 14);
            cyclic = attributes.getBoolean(R.styleable.TimePickerView_tpv_isCyclic, true);
            attributes.recycle();
        }
        setOrientation(LinearLayout.HORIZONTAL);
    }

    private void createWheels() {
        for (int i = 0; i < columnCount; i++) {
            ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(getContext(), columnItems.get(i));
            adapter.setTextColor(textColor);
            wheelAdapters.add(adapter);
            WheelView wheelView = new WheelView(getContext());
            // Weight 1 splits spare width evenly between wheels, while the height is fixed by a
            // dimension resource.
            LayoutParams wheelParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.height_150dp), 1);
            wheelView.setViewAdapter(adapter);

            // set selected item according to the default position(if any) for the wheel
            if (selectedPositions != null && !selectedPositions.isEmpty() && selectedPositions.size() == columnCount) {
                // Given positions apply only when the list has exactly one entry per column;
                // otherwise every wheel starts at its middle item.
                wheelView.setCurrentItem(selectedPositions.get(i));
            } else if (columnItems != null && !columnItems.isEmpty() && columnItems.size() == columnCount) {
                // Integer division picks the middle: a column of 12 entries starts at 6, one of 5
                // entries at 2.
                wheelView.setCurrentItem(columnItems.get(i).length / 2);
            }
            wheelView.setDrawShadows(false); //设置不要阴影
            wheelView.setWheelBackground(R.color.transparent); //设置透明背景
            wheelView.setTextColors(getResources().getColor(R.color.color_00BAAD), getResources().getColor(R.color.white));
            wheelView.addScrollingListener(internalScrollListener);
            wheelView.setCyclic(cyclic);
            wheelViews.add(wheelView);
            addView(wheelView, wheelParams);
        }
    }

    /**
     * Each call rebuilds from scratch with fresh lists, so wheels handed to the callback earlier
     * are no longer in the view; columns must be non-null.
     */
    public void setData(List<String[]> columns, List<Integer> selectedPositions) {
        columnItems = columns;
        removeAllViews();
        wheelViews = new ArrayList<>();
        wheelAdapters = new ArrayList<>();
        columnCount = columns.size();
        this.selectedPositions = selectedPositions;
        createWheels();
    }

    /**
     * Only stored; existing wheels keep their setting until setData rebuilds them.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setOnWheelViewScrolledListener(OnWheelViewScrolledListener listener) {
        wheelScrollListener = listener;
    }

    private OnWheelScrollListener internalScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Fires once a scroll ends rather than on each step, and only when a callback is set
            // and at least one column exists.
            if (!columnItems.isEmpty() && wheelScrollListener != null) {
                wheelScrollListener.onWheelsScrolled(wheelViews);
            }
        }
    };
}
