/*
 * Lays out one WheelView per column of strings, side by side, and reports when the user stops
 * spinning any of them. setData clears the old wheels and builds new ones, starting each wheel
 * from defaultIndexes or from the middle of its column. The text colour and cyclic flag, read from
 * XML or set through setCyclic, are applied while the wheels are built. When any wheel finishes
 * scrolling, WheelScrollListener receives the whole list of wheels so it can read each column's
 * current item.
 */
package com.syvolin.cloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvolin.cloud.R;
import com.syvolin.devicefunction.widget.EmergencyComponentContract;
import com.syvolin.devicefunction.widget.WheelView;
import com.syvolin.devicefunction.widget.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class TimePickerView extends LinearLayout {
    /**
     * One array per wheel. The scroll callback also checks it before reporting.
     */
    private List<String[]> valueLists;
    private WheelScrollListener wheelScrollListener;
    private List<WheelView> wheelViews;
    private List<ArrayWheelAdapter<String>> wheelAdapters;

    private int columnCount = 0;

    private List<Integer> defaultIndexes;

    private int textColor = Color.parseColor("#323643");

    private boolean cyclic;

    /**
     * Shared by every wheel; only the end of a scroll is passed on.
     */
    private EmergencyComponentContract wheelListener = new EmergencyComponentContract() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (valueLists.isEmpty()) {
                return;
            }
            if (null != wheelScrollListener) {
                wheelScrollListener.onWheelsScrolled(wheelViews);
            }
        }
    };


    public TimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimePickerView);
            // textColor falls back to white when attributes are given but lack it, and keeps the
            // field default when there are no attributes.
            textColor = a.getColor(R.styleable.TimePickerView_android_textColor, Color.WHITE);
            a.getDimension(R.styleable.TimePickerView_android_textSize, 14);
            cyclic = a.getBoolean(R.styleable.TimePickerView_tpv_isCyclic, true);
            a.recycle();
        }
        this.setOrientation(HORIZONTAL);
    }

    private void buildWheels() {

        for (int i = 0; i < columnCount; i++) {
            ArrayWheelAdapter<String> wheelAdapter = new ArrayWheelAdapter<String>(getContext(), valueLists.get(i));
            wheelAdapter.setTextColor(textColor);
            wheelAdapters.add(wheelAdapter);
            WheelView wheelView = new WheelView(getContext());
            // WRAP_CONTENT width with weight 1 lets the columns share the row's spare width
            // evenly, while the height is fixed.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.height_150dp), 1);
            wheelView.setViewAdapter(wheelAdapter);
            //有默认值
             if (null != defaultIndexes && !defaultIndexes.isEmpty() && defaultIndexes.size()==columnCount){
                 wheelView.setCurrentItem(defaultIndexes.get(i));
             }else if (null != valueLists && !valueLists.isEmpty() && valueLists.size()==columnCount){
                 wheelView.setCurrentItem(valueLists.get(i).length/2);
             }
            wheelView.setDrawShadows(false);
            wheelView.setWheelBackground(R.color.transparent);
            wheelView.setTextColors(getResources().getColor(R.color.color_00BAAD), Color.parseColor("#323643"));
            wheelView.addScrollingListener(wheelListener);
            wheelView.setCyclic(cyclic);

            wheelViews.add(wheelView);
            this.addView(wheelView, params);
        }
    }

    /**
     * data must not be null, and its size becomes the column count. Call setCyclic first, because
     * each wheel copies the cyclic flag only while it is being built.
     */
    public void setData(List<String[]> data, List<Integer> defaultIndexes) {
        this.valueLists = data;
        this.removeAllViews();
        wheelViews = new ArrayList<>();
        wheelAdapters = new ArrayList<>();
        columnCount = data.size();
        this.defaultIndexes = defaultIndexes;
        buildWheels();
    }

    /**
     * Affects only wheels built by a later setData.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setOnWheelViewScrolledListener(WheelScrollListener wheelScrollListener) {
        this.wheelScrollListener = wheelScrollListener;
    }

    public interface WheelScrollListener {
        void onWheelsScrolled(List<WheelView> wheelViews);
    }
}
