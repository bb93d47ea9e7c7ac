// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry serves: the v2 calls
// the app makes, on a plain chart view that draws lines and bars with their axes and labels.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public enum XAxisPosition {
        TOP, BOTTOM
    }
}
