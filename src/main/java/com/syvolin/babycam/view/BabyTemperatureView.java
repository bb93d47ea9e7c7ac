/*
 * Combines the temperature chart and its slide cursor, inflated from one layout. It connects the
 * cursor to the chart so that each slider move asks the chart for the point and text at that
 * position.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.syvolin.babycam.R;
import com.syvolin.babycam.report.EnvironmentReportData;

import java.util.List;

public class BabyTemperatureView extends LinearLayout {



    private BabyTemperatureChartView babyTemperatureChartView;
    private BabyChartSlideCursorView babyChartSlideCursorView;


    public BabyTemperatureView(Context context) {
        this(context, null);
    }

    public void setTemperatureData(List<EnvironmentReportData.TemperatureData> dataList, int type) {
        // The chart rebuilds its points first, then the cursor is redrawn so it reads the new
        // points.
        babyTemperatureChartView.setTemperatureData(dataList, type);
        babyChartSlideCursorView.postInvalidate();
    }

    public BabyTemperatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BabyTemperatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Children are attached to this view; both ids must exist in that layout, or the lookups
        // below return null.
        LayoutInflater.from(context).inflate(R.layout.layout_baby_temperature_chart, this,true);
        babyTemperatureChartView = findViewById(R.id.babyTemperatureChartView);
        babyChartSlideCursorView = findViewById(R.id.babyChartSlideCursorView);

        //注冊监听，接收滑动条拖动的实时数据
        babyChartSlideCursorView.setChartSlideProgressListener(babyTemperatureChartView);
    }
    
}
