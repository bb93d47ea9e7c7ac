/*
 * Popup that, once shown with showAtLocation, waits half a second and then pulses its ivIcon view.
 * dismiss clears the pending start and cancels the animation.
 */
package com.dorvania.yicamera.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;

import com.syvolin.yiplayer.R;

public class PulsePopupWindow extends PopupWindow {
    private Animator pulseAnimator;
    private final Handler handler = new Handler();

    public PulsePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);

        // The content view must contain ivIcon, which is the view that gets scaled.
        pulseAnimator = createPulseAnimator(contentView.findViewById(R.id.ivIcon));
    }

    private ObjectAnimator createPulseAnimator(View targetView) {
        // Both axes go from 1.0 to 1.5 over 500 ms and, with REVERSE and INFINITE repeats, back
        // again, so one grow-and-shrink cycle takes one second.
        PropertyValuesHolder pvScaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.5f);
        PropertyValuesHolder pvScaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.5f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(targetView, pvScaleX, pvScaleY);
        animator.setDuration(500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        return animator;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Dropping queued messages stops a start that is still pending when the popup closes
        // within the first 500 ms.
        handler.removeCallbacksAndMessages(null);
        pulseAnimator.cancel();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // 延迟 500ms 后开始缩放动画
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pulseAnimator.start();
            }
        }, 500);
    }
}
