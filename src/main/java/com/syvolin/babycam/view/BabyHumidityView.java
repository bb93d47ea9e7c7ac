/*
 * Inflates the humidity chart layout and connects its slide cursor to the chart, so the cursor
 * asks the chart for the point and text at each slider position. setHumidityData passes new
 * readings to the chart and redraws the cursor.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.syvolin.babycam.R;
import com.syvolin.babycam.report.EnvironmentReportData;

import java.util.List;

public class BabyHumidityView extends LinearLayout {

    private BabyHumidityChartView babyHumidityChartView;
    private BabyChartSlideCursorView babyChartSlideCursorView;

    public BabyHumidityView(Context context) {
        this(context, null);
    }

    public BabyHumidityView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public BabyHumidityView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_baby_humidity_chart, this, true);
        babyHumidityChartView = findViewById(R.id.babyHumidityChartView);
        babyChartSlideCursorView = findViewById(R.id.babyChartSlideCursorView);
        // The chart answers the cursor's index queries through the listener interface.
        babyChartSlideCursorView.setChartSlideProgressListener(babyHumidityChartView);
    }

    public void setHumidityData(List<EnvironmentReportData.HumidityData> humidityData) {
        babyHumidityChartView.setHumidityData(humidityData);
        // The chart schedules its own redraw, so the cursor has to be redrawn separately.
        babyChartSlideCursorView.postInvalidate();
    }
}
