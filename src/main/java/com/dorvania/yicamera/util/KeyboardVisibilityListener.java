/*
 * Watches the layout passes of a root view and reports when the soft keyboard appears or
 * disappears. It takes the gap between the view's height and the bottom of the visible window
 * frame as the keyboard height. The constructor registers the listener at once, and detach removes
 * it.
 */
package com.dorvania.yicamera.util;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Read once at construction, so ScreenUtils.screenWidth must already be set; a width of 1080
     * gives 360 px, and a width still at 0 gives a threshold of 0.
     */
    private final int keyboardThreshold = ScreenUtils.screenWidth / 3;
    private boolean keyboardVisible;
    private View rootView;
    private OnKeyboardStateListener listener;

    public KeyboardVisibilityListener(View activityRootView, OnKeyboardStateListener keyboardStateListener) {
        this.rootView = activityRootView;
        this.listener = keyboardStateListener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * removeOnGlobalLayoutListener exists only from API 16.
     */
    @TargetApi(16)
    public void detach() {
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        int diff = rootView.getHeight() - rect.bottom;
        if (listener == null) {
            return;
        }
        // Each transition fires once. A gap exactly equal to the threshold changes neither state,
        // and with no listener the state is never updated.
        if (!keyboardVisible && diff > keyboardThreshold) {
            keyboardVisible = true;
            listener.onKeyboardStateChanged(true, diff);
        } else if (keyboardVisible && diff < keyboardThreshold) {
            keyboardVisible = false;
            listener.onKeyboardStateChanged(false, diff);
        }
    }

    public interface OnKeyboardStateListener {
        void onKeyboardStateChanged(boolean keyboardVisible, int keyboardHeight);
    }
}
