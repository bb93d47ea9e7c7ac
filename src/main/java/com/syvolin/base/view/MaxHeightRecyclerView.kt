/*
 * Reads an optional maximum height from the ListViewMaxHeight styleable. During measurement, it
 * shrinks the height spec to that value when it is smaller than the space offered.
 */
package com.syvolin.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.syvolin.base.R

class MaxHeightRecyclerView(context: Context, attrs: AttributeSet?, defStyle: Int) : RecyclerView(context, attrs, defStyle) {

    var maxHeight: Int = 0

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        attrs?.let {
            val attr = context.obtainStyledAttributes(attrs, R.styleable.ListViewMaxHeight)
            // A missing attribute gives Integer.MAX_VALUE, which never passes the check in
            // onMeasure. Without attrs the value stays 0, which is ignored too.
            maxHeight = attr.getDimensionPixelSize(R.styleable.ListViewMaxHeight_maxHeight, Integer.MAX_VALUE)
            attr.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        val screenHeight = MeasureSpec.getSize(heightMeasureSpec)
        // With maxHeight 400 and a spec size of 1200, the spec becomes 400 and keeps its mode; 0
        // or 1200 and above leave it unchanged.
        if (maxHeight in 1 until screenHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec))
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
