// Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry serves: the wheel
// variant whose centre band (the foreground) can be inset from the left and right edges.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CustomWheelView extends WheelView {
    public CustomWheelView(Context context) {
        super(context);
    }

    public CustomWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setForegroudDrawableLeftPadding(int padding) {
        foregroundLeftPadding = padding;
        invalidate();
    }

    public void setForegroudDrawableRightPadding(int padding) {
        foregroundRightPadding = padding;
        invalidate();
    }
}
