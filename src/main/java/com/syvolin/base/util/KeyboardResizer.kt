/*
 * Keeps an activity's root content view as tall as the visible part of its window, such as when
 * the soft keyboard covers the bottom. The constructor takes the first child of
 * android.R.id.content, caches its FrameLayout params and registers a global layout listener. Each
 * layout pass then reads the visible frame's bottom and, when it changed, writes it into the
 * child's height and requests layout.
 */
package com.syvolin.base.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class KeyboardResizer(private val activity: Activity) {
    private val contentView: View
    private val contentLayoutParams: FrameLayout.LayoutParams
    /**
     * Starts at 0, so the first layout pass applies a height unless the visible bottom is also 0.
     */
    private var lastVisibleHeight: Int
    private val layoutListener: LayoutListener

    init {
        this.layoutListener = LayoutListener()
        this.lastVisibleHeight = 0
        val content = this.activity.findViewById<View>(android.R.id.content) as FrameLayout
        this.contentView = content.getChildAt(0)
        this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener)
        val view: View = this.contentView
        // The child must already carry FrameLayout.LayoutParams or this cast throws.
        this.contentLayoutParams = view.getLayoutParams() as FrameLayout.LayoutParams
    }

    private val visibleBottom: Int
        get() {
            val rect: Rect = Rect()
            val view: View = this.contentView
            view.getWindowVisibleDisplayFrame(rect)
            return rect.bottom
        }

    // Sizes the content view to the bottom of the visible window area
    private fun adjustLayoutHeight() {
        val bottom: Int = visibleBottom
        // Skipping unchanged heights stops requestLayout from starting a fresh layout pass, and so
        // another callback, every time.
        if (bottom != this.lastVisibleHeight) {
            val params: android.widget.FrameLayout.LayoutParams = this.contentLayoutParams
            params.height = bottom
            val view: android.view.View = this.contentView
            view.requestLayout()
            this.lastVisibleHeight = bottom
        }
    }

    /**
     * The listener holds this resizer and the activity, so unregister when the screen goes away.
     */
    fun removeListener() {
        val view: android.view.View = this.contentView
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener)
    }

    inner class LayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            this@KeyboardResizer.adjustLayoutHeight()
        }
    }
}
