package com.syvolin.base.view;

import android.content.Context;
import android.util.AttributeSet;

/** The centred text view under the name the base layouts use. */
public class CenterTextView extends com.syvolin.yiplayer.view.CenterTextView {
    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
