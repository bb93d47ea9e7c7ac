/*
 * Clips an image view's whole drawing to a rounded rectangle that fills the view, with one radius
 * shared by all four corners. The radius is read from the layout attributes once, at construction.
 * Each draw builds a path from the current size, clips the canvas to it, and only then lets the
 * image view paint inside that clip.
 */
package com.dorvania.yicamera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.dorvania.yicamera.R
import com.syvolin.log.AntsLog

/**
 * 圆角图片，四个角使用同一弧度
 */
class RoundImageView2 : AppCompatImageView {
    private var roundRadius = 0f

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        loadAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        loadAttributes(context, attrs)
    }

    /**
     * Reads the radius in pixels, logs it, and on older platforms switches the view to a software
     * layer so that the path clip in draw is done by the software renderer.
     */
    private fun loadAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.RoundImageView2)
            // If the attribute is missing, the radius is 0 and the corners stay square.
            roundRadius = typedArray.getDimensionPixelSize(R.styleable.RoundImageView2_RoundRadius, 0).toFloat()
            typedArray.recycle()
        }
        AntsLog.D("roundRadius = $roundRadius")

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }


    /**
     * Overriding draw instead of onDraw puts the background and foreground inside the clip too.
     * For a 200×100 view with a radius of 16, the clip is the rectangle 0,0 to 200,100 with 16 px
     * corners.
     */
    override fun draw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val path = Path()
        val rectF = RectF(0f, 0f, w, h)

        path.addRoundRect(rectF, roundRadius, roundRadius, Path.Direction.CW)
        canvas.clipPath(path)

        super.draw(canvas)
    }

}
