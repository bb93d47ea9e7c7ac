/*
 * Sizes a scroll view to its single child but caps the height at maxHeight. The cap starts at 300
 * pixels and applies from the next measure pass after setMaxHeight.
 */
package com.syvolin.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.syvolin.base.log.AppLogger

class AutofitScrollView : ScrollView{

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Expects at least one child, which is measured with this view's own specs before its size
        // is copied.
        val child = getChildAt(0)
        child.measure(widthMeasureSpec, heightMeasureSpec)
        val specWidth = child.measuredWidth
        val specHeight = child.measuredHeight
        val h = Math.min(specHeight, maxHeight)
        AppLogger.errorWithTag("", "set scroll view height = $h")
        setMeasuredDimension(specWidth, h)
    }

    private var maxHeight = 300

    fun setMaxHeight(height: Int) {
        maxHeight = height
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

}
