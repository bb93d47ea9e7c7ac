// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry serves: the v2 calls
// the app makes, on a plain chart view that draws lines and bars with their axes and labels.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
