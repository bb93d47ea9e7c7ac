/*
 * Draws a bar filled from the left in proportion to a 0–100 value, in a colour read from the
 * inColor XML attribute that can be changed at runtime. The size captured in onSizeChanged scales
 * the filled width in onDraw, and each setter redraws the view.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syvolin.babycam.R;

public class IndicatorView extends View {

    Paint paint;
    int color;
    int value = 50;
    int width;
    int height;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IndicatorView,0,0);

        try {
            // Falls back to 0 when the attribute is absent, which is fully transparent.
            color = typedArray.getColor(R.styleable.IndicatorView_inColor, 0);
        } finally {
            typedArray.recycle();
        }
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
    }

    public int getColor() {
        return color;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fill width is width*value/100; value 50 on a 300-pixel-wide view fills 150 pixels.
        canvas.drawRect(0, 0, width*value/100f, height, paint);
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    public void setValue(int value) {
        // Values above 100 wrap modulo 100, so 150 becomes 50 and 200 becomes 0, while 100 itself
        // stays full. Negative values are stored as given.
        if (value >= 100 + 1) {
            value = value%100;
        }
        this.value = value;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }


}
