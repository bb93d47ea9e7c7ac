// Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry serves: the listener
// told when a wheel starts scrolling and when it has settled on an item.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
