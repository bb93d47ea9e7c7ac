// Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry serves: the listener
// told each time a wheel's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
