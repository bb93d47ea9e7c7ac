/*
 * matrix holds the picture's whole transform, the fit from fitToView times every pinch and pan,
 * and scale tracks zoom relative to that fit. fitToView resets both whenever the drawable or view
 * size changes. Each touch event first goes to the scale detector, then onTouchEvent pans while
 * zoomed and turns a still tap into performClick.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view the user can pinch to zoom (1x to 4x) and drag while zoomed; a tap still reaches
 * the click listener. The picture starts fitted to the view.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Set once a gesture pinches or strays more than 8 px from where it went down; a gesture that
     * sets it makes no click.
     */
    private boolean moved;
    private ZoomListener zoomListener;

    /** Told each time a pinch changes the zoom. */
    public interface ZoomListener {
        void isZoom();
    }

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The factor is clamped through the total scale: at 3.5 a factor of 1.5 would give
                // 5.25, so the target is 4 and the applied factor 4 / 3.5.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                // Back at 1x, refitting removes the offset that pinching about different focus
                // points leaves behind.
                if (scale == 1f) {
                    fitToView();
                }
                // At a limit the applied factor is 1, so the listener is not told.
                if (factor != 1f && zoomListener != null) {
                    zoomListener.isZoom();
                }
                return true;
            }
        });
    }

    public void setOnZoomListener(ZoomListener listener) {
        zoomListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    private void fitToView() {
        Drawable d = getDrawable();
        scale = 1f;
        // Without a drawable, a laid-out size or an intrinsic size (a ColorDrawable reports -1),
        // FIT_CENTER does the layout instead.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        setScaleType(ScaleType.MATRIX);
        // A 1000x500 view with a 2000x2000 picture gives fit 0.25, a 500x500 picture shifted 250
        // px right to centre it.
        float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.reset();
        matrix.postScale(fit, fit);
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2f, (getHeight() - d.getIntrinsicHeight() * fit) / 2f);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                moved = false;
                downX = lastX;
                downY = lastY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only when zoomed and not mid-pinch, by the move since the last event.
                if (scale > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                if (scaleDetector.isInProgress() || Math.abs(event.getX() - downX) > 8 || Math.abs(event.getY() - downY) > 8) {
                    moved = true;
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, the last position is taken from pointer 0, or 1 if 0 is the
                // one lifting, so the next pan doesn't jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && !scaleDetector.isInProgress()) {
                    performClick();
                }
                break;
            default:
                break;
        }
        // Every event is consumed so the whole gesture keeps coming here.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
