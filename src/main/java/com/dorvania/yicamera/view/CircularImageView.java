package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;

/** The base module's round avatar view under the app package's name. */
public class CircularImageView extends com.syvolin.base.view.CircularImageView {
    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
