/*
 * Draws a circular loading indicator: an 11dp dashed ring with a thin solid ring inside it, both
 * coloured by a sweep gradient that turns each frame, or plain white once stopped. A background
 * RefreshThread sleeps 40 ms and then posts an empty message to refreshHandler, whose
 * handleMessage invalidates the view so onDraw calls drawFrame on the UI thread. onSizeChanged
 * must run before a frame can be drawn, since it sets center, arcRect and shader. stop() ends both
 * the rotation and the thread.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.dorvania.yicamera.util.ScreenUtils;

public class RotatingAnimationView extends View {

    private Paint dashPaint;
    private Paint ringPaint;
    /**
     * Sweep gradient from transparent to opaque white around the centre. It is null until the
     * first onSizeChanged, which onAttachedToWindow checks before it starts a thread.
     */
    private Shader shader;
    /**
     * Half the shorter side in pixels, used as centre x, centre y and outer radius. It comes from
     * integer division, so a 101 px side gives 50.
     */
    private float center;
    private RectF arcRect;
    private Matrix matrix = new Matrix();
    /**
     * Current rotation in degrees, advanced by drawFrame and pulled back below 360 by its wrap
     * step.
     */
    private float angle;
    private boolean running;
    /**
     * volatile so the refresh thread sees the change when stop() or onDetachedFromWindow clears
     * it. A thread keeps looping only while it is the one stored here.
     */
    private volatile RefreshThread animationThread;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds the
     * view, normally the UI thread. That lets invalidate run there for messages sent from
     * RefreshThread.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            invalidate();
        }
    };

    public RotatingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void drawFrame(Canvas canvas) {
        if (running) {
            // Rotating the shader rather than the canvas moves the bright end of the gradient
            // around rings that stay in place.
            matrix.setRotate(angle, center, center);
            shader.setLocalMatrix(matrix);
            dashPaint.setShader(shader);
            ringPaint.setShader(shader);
            // The dashed stroke is centred 8dp inside the edge, and half of its 11dp width is
            // 5.5dp, so its outer edge lies 2.5dp inside the view edge.
            float radiusInner = center - ScreenUtils.dpToPx(8.0F);
            drawArcSector(canvas, center, center, center, radiusInner, angle, angle + 360, dashPaint);
            canvas.drawArc(arcRect, angle, 360, false, ringPaint);
            // 0.04 × 360 = 14.4 degrees per frame; at one frame per 40 ms that is 25 frames and
            // one full turn per second.
            angle += 0.04 * 360;
            // Wrapping keeps the angle from growing without bound; for example, 352.8 + 14.4 =
            // 367.2 becomes 7.2.
            if (angle > 360) {
                angle -= 360;
            }
        } else {
            // Clearing the shaders lets the plain colours below take effect: semi-transparent
            // white dashes and an opaque white ring at a fixed start angle of 0.
            dashPaint.setShader(null);
            ringPaint.setShader(null);
            dashPaint.setColor(0x99ffffff);
            ringPaint.setColor(0xffffffff);
            float radiusInner = center - ScreenUtils.dpToPx(8.0F);
            drawArcSector(canvas, center, center, center, radiusInner, 0, 360, dashPaint);
            canvas.drawArc(arcRect, 0, 360, false, ringPaint);
        }
    }

    /**
     * Builds a pie-slice path from (x, y) through the start and end points on the circle of the
     * given radius, adds the arc between them, clips the canvas to that path, then strokes a
     * circle of radius border inside the clip. With the 360-degree sweeps passed by drawFrame, the
     * slice is the whole disc.
     */
    private void drawArcSector(Canvas canvas, float x, float y, float radius, float border, float startAngle, float endAngle, Paint paint) {
        RectF rectF = new RectF(x - radius, y - radius, x + radius, y + radius);
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo((float) (x + radius * Math.cos(startAngle * Math.PI / 180)), (float) (y + radius * Math.sin(startAngle * Math.PI / 180)));
        path.lineTo((float) (x + radius * Math.cos(endAngle * Math.PI / 180)), (float) (y + radius * Math.sin(endAngle * Math.PI / 180)));
        path.addArc(rectF, startAngle, endAngle - startAngle);
        canvas.clipPath(path);
        canvas.drawCircle(x, y, border, paint);
    }

    private void initPaints() {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(ScreenUtils.dpToPxFloat(1.0F));
        // Dash pattern of 1dp drawn and 3dp gap, repeated, with a phase of 1 px that shifts where
        // the first dash starts.
        DashPathEffect dashEffect = new DashPathEffect(new float[]{ScreenUtils.dpToPx(1.0F), ScreenUtils.dpToPx(3.0F), ScreenUtils.dpToPx(1.0F),  ScreenUtils.dpToPx(3.0F)}, 1);
        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setPathEffect(dashEffect);
        ringPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(ScreenUtils.dpToPxFloat(11.0F));
        angle = 0;
        // running starts true, so a refresh thread is started once the first size is known.
        running = true;
    }

    /**
     * After its current sleep the thread posts one more message, so the view redraws once in the
     * static white style, and then the loop exits. onAttachedToWindow will not restart it while
     * running is false.
     */
    public void stop() {
        running = false;
        animationThread = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the refresh loop after reattachment. The shader != null check ensures
        // onSizeChanged has run, so drawFrame has its geometry.
        if (running && shader != null && animationThread == null) {
            animationThread = new RefreshThread();
            animationThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the reference ends the loop at its next check without interrupting the sleep.
        animationThread = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses the shorter side so both rings fit a square anchored at the top-left; for example,
        // 300×200 gives 200 and a center of 100.
        int suitableWidth = w > h ? h : w;
        center = suitableWidth / 2;
        int padding = ScreenUtils.dpToPx(16.0F);
        arcRect = new RectF(padding, padding, suitableWidth - padding, suitableWidth - padding);
        shader = new SweepGradient(center, center, new int[] { 0x00ffffff, 0xFFFFFFFF }, null);
        // The shader is created only here, once the size is known. The refresh thread starts here
        // or on reattach, and only when none is already running.
        if (animationThread == null) {
            animationThread = new RefreshThread();
            animationThread.start();
        }
    }

    private final class RefreshThread extends Thread {
        //启动后运行。
        @Override
        public void run() {
            super.run();
            // Runs until stop() clears running or the view drops this thread, posting about 25
            // redraw requests per second.
            while (running && animationThread == this) {
                try {
                    // Interruption is only logged; the loop condition alone decides when the
                    // thread stops.
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                refreshHandler.sendEmptyMessage(0);
            }

        }
    }
}
