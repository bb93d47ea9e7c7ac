// Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry serves: what a
// wheel shows: a number of items and the text of each.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
