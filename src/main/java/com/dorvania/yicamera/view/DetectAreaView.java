/*
 * Zone state lives only in the area array, which setArea and taps write and onDraw reads; every
 * change calls invalidate so the next draw shows it. Zone bounds are not stored but worked out
 * from the current width on each draw and each tap, so a resize needs no extra handling.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Four detection zones side by side over the camera snapshot, index 0 on the left. A tap toggles
 * the zone under the finger and hands a copy of all four states to the listener; setArea only
 * redraws and does not call it.
 */
public class DetectAreaView extends View {
    private static final int ZONE_COUNT = 4;

    /**
     * The view owns this array; the listener gets a clone, so a caller changing its copy does not
     * change what is drawn.
     */
    private final boolean[] area = new boolean[ZONE_COUNT];
    private final Paint selectedPaint = new Paint();
    private final Paint linePaint = new Paint();
    private IDetectAreaClickListener listener;

    public DetectAreaView(Context context) {
        this(context, null);
    }

    public DetectAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetectAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectedPaint.setStyle(Paint.Style.FILL);
        // The top byte of this ARGB colour is the alpha, 0x66 out of 0xFF, so the fill is partly
        // see-through over the snapshot.
        selectedPaint.setColor(0x6645D38F);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);
    }

    public void setIDetectAreaClickListener(IDetectAreaClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the given zone states; entries past the fourth are ignored.
     */
    public void setArea(boolean[] zones) {
        for (int i = 0; i < ZONE_COUNT; i++) {
            // A null or short array leaves the remaining zones off, e.g. {true} gives on, off,
            // off, off.
            area[i] = zones != null && i < zones.length && zones[i];
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float division lets the four zones fill the whole width, e.g. width 1000 gives 250 each
        // and divider lines at 250, 500 and 750.
        float zoneWidth = getWidth() / (float) ZONE_COUNT;
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (area[i]) {
                canvas.drawRect(i * zoneWidth, 0, (i + 1) * zoneWidth, getHeight(), selectedPaint);
            }
        }
        for (int i = 1; i < ZONE_COUNT; i++) {
            canvas.drawLine(i * zoneWidth, 0, i * zoneWidth, getHeight(), linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event pass on; the width check also keeps the division below
        // from dividing by zero before layout.
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // With width 1000, a lift at x 620 gives 620 * 4 / 1000 = 2.48, so zone 2. A lift at
            // the right edge or beyond, e.g. x 1000, gives 4, which the range check drops.
            int zone = (int) (event.getX() * ZONE_COUNT / getWidth());
            if (zone >= 0 && zone < ZONE_COUNT) {
                area[zone] = !area[zone];
                invalidate();
                if (listener != null) {
                    listener.onAreaClick(area.clone());
                }
            }
            // Reports the click for accessibility whether or not a zone was hit.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public interface IDetectAreaClickListener {
        void onAreaClick(boolean[] area);
    }
}
