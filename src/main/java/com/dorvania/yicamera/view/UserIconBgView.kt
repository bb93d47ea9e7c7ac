/*
 * Draws a green ring hugging the view's edge as a backdrop. As a FrameLayout, it draws its
 * children after onDraw, so they sit on top of the ring. The transparent background leaves
 * everything outside the ring see-through.
 */
package com.dorvania.yicamera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import com.dorvania.yicamera.R
import com.syvolin.log.AntsLog

class UserIconBgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var canvas: Canvas? = null

    /**
     * Set to a fixed 10 pixels in every draw, not converted from dp, so its physical thickness
     * varies with screen density.
     */
    private var strokeWidth: Int = 0
    private var context: Context? = null

    init {
        this.context = context
        setBackgroundColor(context.resources.getColor(R.color.transparent));
    }

    /**
     * For a width of 120, the centre is 60,60 and the radius is 60 − 5 = 55, so the 10 px ring
     * spans 50 to 60. The vertical centre also comes from the width.
     */
    override fun onDraw(canvas: Canvas) {
        AntsLog.d("SceneStatusSwitchView", "canvas")
        this.canvas = canvas
        val w = width
        val h = height
        strokeWidth = 10
        val paintRect = Paint()
        // 消除锯齿
        paintRect.isAntiAlias = true

        paintRect.color = this.context?.resources?.getColor(R.color.green100)!!

        paintRect.style = Paint.Style.STROKE

        val circleWidth = strokeWidth.toFloat()
        val radius = w / 2 - circleWidth / 2

        // 外环
        paintRect.strokeWidth = circleWidth
        this.canvas?.drawCircle(
            w / 2f,
            w / 2f,
            radius,
            paintRect
        )
        super.onDraw(canvas)
    }
}
