/*
 * Draws the adapter's titles in equal-height rows and maps the touch height to a row index. The
 * touch handler and setCurrentSection share currentSection, so the highlight follows the finger
 * while the owner can also move it. Nothing is drawn or handled until an adapter is set.
 */
package com.dorvania.yicamera.view.slidebar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A vertical index bar: the adapter's section titles one under another, the current one in
 * blue. Touching or dragging along the bar picks the section under the finger.
 */
class BubbleScroller @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var adapter: SectionScrollAdapter? = null
    private var listener: SectionScrollListener? = null
    private var currentSection = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 11 * resources.displayMetrics.scaledDensity
    }

    fun setSectionScrollAdapter(adapter: SectionScrollAdapter) {
        this.adapter = adapter
        invalidate()
    }

    fun setScrollerListener(listener: SectionScrollListener) {
        this.listener = listener
    }

    /**
     * Negative positions and the current position are ignored, so repeated calls during a drag
     * cause no extra redraw.
     */
    fun setCurrentSection(position: Int) {
        if (position >= 0 && position != currentSection) {
            currentSection = position
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sections = adapter ?: return
        val count = sections.sectionCount()
        val rowHeight = height.toFloat() / count
        for (i in 0 until count) {
            paint.color = if (i == currentSection) Color.rgb(0x1E, 0x88, 0xE5) else Color.rgb(0x60, 0x60, 0x60)
            // Centres the text in its row: ascent is negative, so subtracting half of descent plus
            // ascent moves the baseline down to the row's middle, e.g. 10 px for the first row of
            // a 20 px row height.
            val y = rowHeight * i + rowHeight / 2 - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(sections.sectionAt(i).title(), width / 2f, y, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val sections = adapter ?: return false
        val ratio = (event.y / height).coerceIn(0f, 1f)
        // With 27 sections on a 540 px bar, y = 105 gives a ratio of about 0.194, times 27 is
        // 5.25, so position 5; a touch at the very bottom gives 27, clamped to 26.
        val position = ((ratio * sections.sectionCount()).toInt()).coerceAtMost(sections.sectionCount() - 1)
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                setCurrentSection(position)
                listener?.onSectionSelected(position)
            }
            MotionEvent.ACTION_MOVE -> {
                setCurrentSection(position)
                listener?.onSectionScrolled(ratio, position)
            }
        }
        return true
    }
}
