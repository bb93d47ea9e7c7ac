/*
 * Draws a round scene switch. Each onDraw paints fixed rings first: a grey outer ring, a thick
 * white ring and a light grey disc. It then calls drawState, which picks its layer by progress.
 * Below 100 it draws a green arc clockwise from the top plus the pressed icon. At 100 or more it
 * draws a full green ring, a translucent green disc and the normal icon, fading them in through
 * scheduleRedraw. setProgress stores the value and requests a redraw, and setSceneModel swaps the
 * icon pair. Every centre uses the width for both x and y.
 */
package com.dorvania.yicamera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.util.AttributeSet
import android.widget.FrameLayout
import com.dorvania.yicamera.R
import com.dorvania.yicamera.fragment.SceneDialogFragment
import com.dorvania.yicamera.util.ScreenUtils
import com.syvolin.log.AntsLog

class SceneStatusSwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Holds the canvas of the onDraw in progress so drawState can paint on it. It is only
     * meaningful during that call.
     */
    private var canvas: Canvas? = null

    /**
     * 进度
     */
    private var progress: Int = 0
    /**
     * Recomputed in every onDraw. The ring, arc and inner-disc sizes are all derived from it.
     */
    private var strokeWidth: Int = 0

    /**
     * 背景透明度
     */
    private var bgAlpha = 0.2f
    /**
     * Application context, used only for colours and drawables.
     */
    private var context: Context? = null
    /**
     * Created without a looper argument, so posted steps run on the looper of the thread that
     * built the view.
     */
    private var handler: Handler? = null
    private var normalBitmap: Bitmap? = null
    private var pressedBitmap: Bitmap? = null

    /**
     * Starts with the away icons, the same pair setSceneModel picks for MODE_ARM.
     */
    init {
        this.context = context.applicationContext
        setBackgroundColor(context.resources.getColor(R.color.transparent))
        handler = Handler()
        normalBitmap = BitmapFactory.decodeResource(
            this.context?.resources!!,
            R.drawable.icon_scene_away_nor
        )
        pressedBitmap = BitmapFactory.decodeResource(
            this.context?.resources!!,
            R.drawable.icon_scene_away_pre
        )
    }

    /**
     * Each completed-state draw with bgAlpha below 1 posts one step 50 ms later. The step raises
     * bgAlpha by 0.4, clamps it to 1 and invalidates, and the redraw calls back here. Starting
     * from 0.2, the alpha goes 0.2 → 0.6 → 1.0, and then posting stops.
     */
    private fun scheduleRedraw() {
        if (bgAlpha < 1) {
            handler?.postDelayed({
                var tempAlpha = bgAlpha + 0.4f
                tempAlpha = if (tempAlpha > 1.0f) 1.0f else tempAlpha
                bgAlpha = tempAlpha
                postInvalidate()
            }, 50)
        }
    }

    /**
     * Must run inside onDraw, because it draws on the stored canvas. It relies on strokeWidth
     * having just been set there.
     */
    private fun drawState(progress: Int) {
        if (progress >= 100) {
            val paintRect = Paint()
            // 消除锯齿
            paintRect.isAntiAlias = true

            paintRect.color = context?.resources?.getColor(R.color.green100)!!

            paintRect.style = Paint.Style.STROKE

            val circleWidth = strokeWidth.toFloat()
            // Insets the radius by half the stroke so the ring's outer edge touches the view edge.
            // With a width of 100 and a stroke of 7, the radius is 50 − 3.5 = 46.5.
            val radius = width / 2 - circleWidth / 2
            paintRect.strokeWidth = circleWidth
            canvas?.drawCircle(
                width / 2f,
                width / 2f,
                radius,
                paintRect
            )
            val fillPaint = Paint()
            // 消除锯齿
            fillPaint.isAntiAlias = true

            fillPaint.color = context?.resources?.getColor(R.color.green100)!!
            // Set after the colour, which carries its own alpha.
            fillPaint.alpha = (bgAlpha * 255).toInt()

            fillPaint.style = Paint.Style.FILL

            // Integer arithmetic: with a width of 100 and a stroke of 7, the radius is 50 − 28 =
            // 22, inside the white ring.
            val innerRadius = (width / 2 - strokeWidth * 4).toFloat()
            canvas?.drawCircle(
                width / 2f,
                width / 2f,
                innerRadius,
                fillPaint
            )
            // This paint carries only the alpha, so the icon fades in together with the disc.
            val paint_icon = Paint()
            paint_icon.alpha = (bgAlpha * 255).toInt()
            AntsLog.d("SceneStatusSwitchView", "bgAlpha = $bgAlpha")
            AntsLog.d("SceneStatusSwitchView", "paint_icon.alpha = " + paint_icon.alpha)

            normalBitmap?.apply {
                canvas?.drawBitmap(
                    this,
                    (this@SceneStatusSwitchView.width - normalBitmap?.width!!) / 2f,
                    (this@SceneStatusSwitchView.width - normalBitmap?.height!!) / 2f,
                    paint_icon
                )
            }

            // Keeps the fade going until bgAlpha reaches 1.
            scheduleRedraw()

        } else {

            val paintRect = Paint()
            // 消除锯齿
            paintRect.isAntiAlias = true

            paintRect.color = context?.resources?.getColor(R.color.green100)!!

            paintRect.style = Paint.Style.STROKE

            paintRect.strokeWidth = strokeWidth.toFloat()

            // The arc uses the same inset radius as the full ring, so a finished arc lines up with
            // the completed-state circle.
            val center = width / 2
            val innerCircleRadius = center - strokeWidth.toFloat() / 2

            val left: Float = center - innerCircleRadius
            val top: Float = center - innerCircleRadius
            val right: Float = center + innerCircleRadius
            val bottom: Float = center + innerCircleRadius

            val arcRect = RectF(left, top, right, bottom)
            // The sweep is computed in Int before conversion, so progress 33 gives 11880 / 100 =
            // 118°, not 118.8°. The arc starts at 270°, which is the top of the circle.
            canvas?.drawArc(arcRect, 270f, (360 * progress / 100).toFloat(), false, paintRect)

            // 按下图标按普通图标的尺寸居中
            pressedBitmap?.apply {
                canvas?.drawBitmap(
                    this,
                    (this@SceneStatusSwitchView.width - normalBitmap?.width!!) / 2f,
                    (this@SceneStatusSwitchView.width - normalBitmap?.height!!) / 2f,
                    Paint()
                )
            }
        }
    }

    /**
     * Frees both icons' pixel memory. Because the fields become null, later draws skip the icons
     * until setSceneModel decodes new ones.
     */
    fun recycleBitmaps() {
        pressedBitmap?.recycle()
        pressedBitmap = null
        normalBitmap?.recycle()
        normalBitmap = null
    }


    /**
     * Order matters here: the rings are painted first, then drawState paints over them, and
     * super.onDraw paints last.
     */
    override fun onDraw(canvas: Canvas) {
        AntsLog.d("SceneStatusSwitchView", "canvas")
        this.canvas = canvas
        val w = width
        val h = height
        // For example, if 2.6 dp converts to 7 px, the outer ring on a 100 px view has a radius of
        // 46.5 and spans 43 to 50.
        strokeWidth = ScreenUtils.dpToPx(2.6f)
        val paintRect = Paint()
        // 消除锯齿
        paintRect.isAntiAlias = true

        paintRect.color = context?.resources?.getColor(R.color.black10)!!

        paintRect.style = Paint.Style.STROKE

        val circleWidth = strokeWidth.toFloat()
        val radius = w / 2 - circleWidth / 2

        // 外环
        paintRect.strokeWidth = circleWidth
        canvas.drawCircle(
            w / 2f,
            w / 2f,
            radius,
            paintRect
        )
        // 内白圈
        paintRect.color = context?.resources?.getColor(R.color.white)!!

        // At three times the stroke width, a 7 px stroke gives a 21 px band. Centred at 50 − 17.5
        // = 32.5, it spans radii 22 to 43, just inside the outer ring.
        paintRect.strokeWidth = 3 * circleWidth

        val innerWhiteWidth = w / 2 - circleWidth * 2.5

        canvas.drawCircle(
            w / 2f,
            w / 2f,
            innerWhiteWidth.toFloat(),
            paintRect
        )

        // 内灰色
        paintRect.color = context?.resources?.getColor(R.color.color_F5F5F5)!!

        paintRect.style = Paint.Style.FILL

        // The fill radius is half the width minus 8 dp, converted to pixels.
        val innerGrayRadius = w / 2 - ScreenUtils.dpToPx(8f)
        paintRect.strokeWidth = 3 * circleWidth
        canvas.drawCircle(
            w / 2f,
            w / 2f,
            innerGrayRadius.toFloat(),
            paintRect
        )


        // Requires this.canvas and strokeWidth to be set above it first.
        drawState(progress)

        super.onDraw(canvas)
    }


    /**
     * A value of 100 or more selects the completed state. postInvalidate lets callers on any
     * thread request the redraw.
     */
    fun setProgress(progress: Int) {
        this.progress = progress
        postInvalidate()

    }

    /**
     * Any model other than MODE_ARM gets the home icons. Nothing is invalidated here, so the
     * change shows on the next draw.
     */
    fun setSceneModel(model: Int) {
        // Both branches decode fresh bitmaps into the fields and replace the previous ones.
        if (model == SceneDialogFragment.MODE_ARM) {
            normalBitmap = BitmapFactory.decodeResource(
                context?.resources!!,
                R.drawable.icon_scene_away_nor
            )
            pressedBitmap = BitmapFactory.decodeResource(
                context?.resources!!,
                R.drawable.icon_scene_away_pre
            )
        } else {
            normalBitmap = BitmapFactory.decodeResource(
                context?.resources!!,
                R.drawable.icon_scene_home_nor
            )
            pressedBitmap = BitmapFactory.decodeResource(
                context?.resources!!,
                R.drawable.icon_scene_home_pre
            )
        }
    }
}
