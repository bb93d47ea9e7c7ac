// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry serves: the v2 calls
// the app makes, on a plain chart view that draws lines and bars with their axes and labels.
package com.github.mikephil.charting.components;

/** The legend of the data sets' labels, drawn below the chart while enabled. */
public class Legend extends ComponentBase {
}
