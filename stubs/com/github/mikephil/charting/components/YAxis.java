// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry serves: the v2 calls
// the app makes, on a plain chart view that draws lines and bars with their axes and labels.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/** A value axis; its range follows the data unless a minimum or maximum is set. */
public class YAxis extends AxisBase {
    private Float axisMinValue;
    private Float axisMaxValue;
    private boolean drawZeroLine = true;
    private final List<Float> limitLines = new ArrayList<>();

    public void setAxisMinValue(float min) {
        this.axisMinValue = min;
    }

    public void resetAxisMinValue() {
        this.axisMinValue = null;
    }

    public void setAxisMaxValue(float max) {
        this.axisMaxValue = max;
    }

    public void resetAxisMaxValue() {
        this.axisMaxValue = null;
    }

    /** The set minimum, else the data's minimum (0 when that is positive). */
    public float getAxisMinimum(float dataMin) {
        return axisMinValue != null ? axisMinValue : Math.min(0f, dataMin);
    }

    /** The set maximum, else the data's maximum with 10% head room (1 when there is no range). */
    public float getAxisMaximum(float dataMin, float dataMax) {
        if (axisMaxValue != null) {
            return axisMaxValue;
        }
        float min = getAxisMinimum(dataMin);
        return dataMax > min ? dataMax + (dataMax - min) * 0.1f : min + 1f;
    }

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }
}
