/*
 * Draws a rounded rectangle with a blurred shadow behind its content and insets a single child by
 * per-side widths so the shadow shows around it. The constructor reads offset, blur width, color,
 * side widths and corner radii from XML attributes and builds one Paint. Those values then drive
 * onMeasure, onLayout and onDraw together. With exactly one child, measure and layout both shrink
 * it by the side widths. With zero or several children, FrameLayout's own measuring and layout are
 * used, but onDraw still paints the rectangle.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.syvolin.babycam.R;

public class ShadowLayout extends FrameLayout {
    private int shadowColor = 0;
    private int width = 0;
    private int topWidth = 0;
    private int leftWidth = 0;
    private int rightWidth = 0;
    private int bottomWidth = 0;
    private int radius = 0;
    private int radiusX = 0;
    private int radiusY = 0;
    private int dx = 0;
    private int dy = 0;
    private int shadowWidth = 0;
    private Paint paint;
    private static final String TAG = "ShadowLayout";

    public ShadowLayout(Context context) {
        this(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(Context mContext, AttributeSet attrs, int defStyleAttr) {
        super(mContext, attrs, defStyleAttr);
        // A ViewGroup skips onDraw by default; clearing this flag makes onDraw run so the shadow
        // rectangle is painted.
        setWillNotDraw(false);
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.ShadowLayout, defStyleAttr, 0);
        dx = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_dx, 0);
        dy = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_dy, 0);
        shadowWidth = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_shadowWidth, 0);
        shadowColor = typedArray.getColor(R.styleable.ShadowLayout_sl_shadowColor, 0xFFCCCCCC);

        // Attribute defaults cascade: sl_width falls back to sl_shadowWidth, and each side width
        // falls back to sl_width, so setting only sl_shadowWidth to 8px gives 8px on all four
        // sides.
        width = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_width, shadowWidth);
        topWidth = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_topWidth, width);
        leftWidth = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_leftWidth, width);
        rightWidth = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_rightWidth, width);
        bottomWidth = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_bottomWidth, width);

        radius = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_radius, 0);
        // The radii cascade the same way: radiusX and radiusY each default to sl_radius.
        radiusX = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_radiusX, radius);
        radiusY = typedArray.getDimensionPixelOffset(R.styleable.ShadowLayout_sl_radiusY, radius);

        Log.i(TAG, "ShadowLayout: width： " + width);

        setupPaint();
    }

    private void setupPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // shadowWidth is used as the blur radius and dx, dy as the shadow offset; a blur radius of
        // zero removes the shadow layer.
        paint.setShadowLayer(shadowWidth, dx, dy, shadowColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is inset by each side width plus one pixel so the blur falls inside the
        // view bounds; for example, a 200x100 view with 10px sides draws from (11,11) to (189,89).
        canvas.drawRoundRect(new RectF(leftWidth + 1, topWidth + 1, getWidth() - rightWidth - 1, getHeight() - bottomWidth - 1), radiusX, radiusY, paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child is placed at the same inset as the drawn rectangle, one pixel wider on each
        // side, so it covers the rectangle and only the shadow around it stays visible; getWidth
        // and getHeight are used because l, t, r, b are in parent coordinates.
        if (getChildCount() == 1) {
            getChildAt(0).layout(leftWidth, topWidth, getWidth() - rightWidth, getHeight() - bottomWidth);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Only the size part of each spec is used, so the layout takes the full offered size
        // whatever the mode is.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The single child fills the layout minus the shadow width on each side
        getChildAt(0).measure((width - leftWidth - rightWidth) | MeasureSpec.EXACTLY, (height - topWidth - bottomWidth) | MeasureSpec.EXACTLY);

        // For example, a 300x200 spec with 10px sides gives the child an exact 280x180 while the
        // layout itself reports 300x200.
        setMeasuredDimension(width, height);
    }
}
