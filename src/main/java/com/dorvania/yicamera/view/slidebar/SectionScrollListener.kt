package com.dorvania.yicamera.view.slidebar

/**
 * What BubbleScroller reports: a section picked by a tap or the end of a drag, and each section
 * passed while dragging (ratio is the touch's height on the bar, 0 at the top to 1 at the bottom).
 */
interface SectionScrollListener {
    fun onSectionSelected(position: Int)

    fun onSectionScrolled(ratio: Float, position: Int)
}
