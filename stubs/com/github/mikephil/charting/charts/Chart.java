// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry serves: the v2 calls
// the app makes, on a plain chart view that draws lines and bars with their axes and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** A view that draws its ChartData, or the no-data text while it has none. */
public abstract class Chart<T extends ChartData<?>> extends View {
    /** getPaint(PAINT_INFO): the paint of the no-data text. */
    public static final int PAINT_INFO = 7;

    protected T data;
    protected final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final Legend legend = new Legend();
    private String description = "Description";
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(12f * density);
        descriptionPaint.setColor(Color.BLACK);
        descriptionPaint.setTextAlign(Paint.Align.RIGHT);
        descriptionPaint.setTextSize(9f * density);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public String getNoDataText() {
        return noDataText;
    }

    /**
     * Only PAINT_INFO gives a paint; every other constant gives null in this stub, unlike
     * MPAndroidChart, which also returns its other paints, such as the description paint for
     * PAINT_DESCRIPTION.
     */
    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : null;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Stored only: isTouchEnabled reports it, but this view handles no touch events.
     */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }
}
