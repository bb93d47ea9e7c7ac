/*
 * A text view that always reports itself as focused, so marquee scrolling, which TextView runs
 * only when focused or selected, keeps going without real focus.
 */
package com.syvolin.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeTextView extends AppCompatTextView {
    public MarqueeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MarqueeTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
