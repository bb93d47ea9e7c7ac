/*
 * Clips an image view to a rounded rectangle whose corner radius comes from the RoundRadius
 * attribute. A zero radius is replaced at the first draw by half the width, which turns a square
 * view into a circle.
 */
package com.syvolin.base.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.syvolin.base.R
import com.syvolin.base.log.AppLogger

class RoundImageView2 : AppCompatImageView {

    private var radius: Float = 0.toFloat()

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr) {
        initAttrs(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        initAttrs(context, attrs)
    }

    private fun initAttrs(context: Context, attributeSet: AttributeSet?) {
        attributeSet?.let {
            val attrArray = context.obtainStyledAttributes(attributeSet, R.styleable.RoundImageView2)
            radius = attrArray.getDimensionPixelSize(R.styleable.RoundImageView2_RoundRadius, 0).toFloat()
            attrArray.recycle()
        }
        AppLogger.debug("roundRadius = ${radius}")
        // Below KitKat the view renders in software so that the path clip set in draw takes
        // effect.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            setLayerType(View.LAYER_TYPE_SOFTWARE,null)
    }

    override fun draw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (radius == 0f) {
            // This value is then kept, so later size changes still use half of the width seen at
            // the first draw.
            radius = w / 2
        }
        val path = Path()
        path.addRoundRect(RectF(0f, 0f, w, h), radius, radius, Path.Direction.CW)
        // The clip is set before super.draw, so background and image are both cut to the same
        // shape.
        canvas.clipPath(path)
        super.draw(canvas)
    }
}
