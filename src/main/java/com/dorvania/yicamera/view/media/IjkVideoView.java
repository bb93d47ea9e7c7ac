package com.dorvania.yicamera.view.media;

import android.content.Context;
import android.util.AttributeSet;

/** The app's layouts and screens name the base module's video view here. */
public class IjkVideoView extends com.syvolin.base.view.media.IjkVideoView {
    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
