/*
 * Draws the image as a circle clipped from inside a filled disc that forms the border, with an
 * optional blurred shadow and a custom background drawable behind the image. The constructor reads
 * the styled attributes and sets up the border paint. On each frame, onDraw recomputes a square
 * canvas size from the view's current width and height, scales the bitmap to fit the circle, and
 * clips both the background and the image to that circle.
 */
package com.syvolin.babycam.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.syvolin.babycam.R;

/**
 * 圆形图片，边框及阴影
 */
public class RoundShadowImageView extends AppCompatImageView {
    private static final String TAG = "RoundShadowImageView";
    private Paint paint;
    private Paint paintBorder;
    private Bitmap image;
    private Drawable customBackground;
    /**
     * Both are pixels taken from each side of the canvas, so the image circle's diameter is the
     * canvas size minus twice their sum.
     */
    private int shadowWidth, borderWidth;
    private int shadowColor;
    /**
     * The smaller of width and height, set on each draw; measurement falls back to it for an
     * unspecified spec, so it is 0 before the first draw.
     */
    private int canvasSize;
    /**
     * Exponent that shrinks the image inside the circle: the fit ratio is divided by 1.5 raised to
     * this value, so 1 fills two thirds of the diameter.
     */
    private int scaleType = 0;


    public RoundShadowImageView(Context context) {
        this(context, null);
    }

    public RoundShadowImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RoundShadowImageView(
            Context context,
            AttributeSet attributeSet,
            int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paintBorder = new Paint();
        this.paintBorder.setAntiAlias(true);
        TypedArray a = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.RoundShadowImageView,
                defaultStyle,
                0);

        // Border width and color are applied only when rborder is true; otherwise borderWidth
        // stays 0.
        Boolean border = a.getBoolean(R.styleable.RoundShadowImageView_rborder, false);
        if (border) {
            int borderWidth = a.getDimensionPixelSize(R.styleable.RoundShadowImageView_rborder_width, 0);
            setBorderWidth(borderWidth);
            int borderColor = a.getColor(R.styleable.RoundShadowImageView_rborder_color, Color.WHITE);
            setBorderColor(borderColor);
        }
        Boolean shadow = a.getBoolean(R.styleable.RoundShadowImageView_rshadow, false);
        if (shadow) {
            // Without rshadow_width the shadow radius defaults to 4 px.
            this.shadowWidth = a.getDimensionPixelSize(R.styleable.RoundShadowImageView_rshadow_width, 4);
            this.shadowColor = a.getColor(R.styleable.RoundShadowImageView_rshadow_color, Color.LTGRAY);
            addShadow();
        }
        this.customBackground = a.getDrawable(R.styleable.RoundShadowImageView_custom_background);
        this.scaleType = a.getInt(R.styleable.RoundShadowImageView_scale_type, 0);
        a.recycle();
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = canvasSize;
        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        // The height gets 2 extra pixels beyond the spec size or canvasSize; the width does not.
        result = result + 2;
        return result;
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = canvasSize;
        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addShadow() {
        // The view is drawn in a software layer using paintBorder, where the shadow layer set on
        // that paint is rendered around the disc.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, paintBorder);
        }
        paintBorder.setShadowLayer(shadowWidth, 0f, 0f, shadowColor);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only a BitmapDrawable supplies the image. When there is none, the last bitmap is drawn
        // again.
        Drawable source = getDrawable();
        BitmapDrawable drawable = source instanceof BitmapDrawable ? (BitmapDrawable) source : null;
        Drawable backGroundDrawable = customBackground;
        if (drawable != null) {
            image = drawable.getBitmap();
        }
        if (image != null) {
            // Example: a 200 x 220 view gives canvasSize 200. With border 4 and shadow 4 the
            // diameter is 184, so a 400 x 300 bitmap at scaleType 0 gets ratio 184 / 400 = 0.46,
            // scales to 184 x 138, and is offset to (8, 31) to center it in the circle.
            canvasSize = getWidth();
            if (getHeight() < canvasSize) {
                canvasSize = getHeight();
            }
            int bitmapSize = (canvasSize - (borderWidth * 2) - (shadowWidth * 2));
            int circleDiameter = (canvasSize - (borderWidth * 2) - (shadowWidth * 2));
            Matrix shapeMatrix = new Matrix();
            int imageSize = image.getWidth() > image.getHeight() ? image.getWidth() : image.getHeight();
            float ratio = bitmapSize * 1f / (float) Math.pow(1.5, scaleType) / imageSize;
            shapeMatrix.setScale(ratio, ratio);
            shapeMatrix.postTranslate((bitmapSize - image.getWidth() * ratio) / 2 + borderWidth + shadowWidth,
                    (circleDiameter - image.getHeight() * ratio) / 2 + borderWidth + shadowWidth);
            Path shapePath = new Path();

            // A round rect whose corner radius is half its side is a circle, inset here by the
            // border plus shadow.
            shapePath.addRoundRect(
                    new RectF(
                            borderWidth + shadowWidth,
                            borderWidth + shadowWidth,
                            borderWidth + shadowWidth + circleDiameter,
                            borderWidth + shadowWidth + circleDiameter), circleDiameter / 2, circleDiameter / 2, Path.Direction.CW);
            // The disc drawn with paintBorder is larger than the clip circle (radius 100 + 4 - 4 -
            // 1 = 99 against 92 in the example), so its rim shows as the border and casts the
            // shadow.
            canvas.drawCircle(
                    canvasSize / 2,
                    canvasSize / 2,
                    canvasSize / 2 + borderWidth - shadowWidth - 1,
                    paintBorder);
            // Saving first lets restore remove the circular clip once the background and image are
            // drawn.
            canvas.save();
            canvas.clipPath(shapePath);
            if (backGroundDrawable != null) {
                // The background is rendered into a full-view bitmap, composited through the clip,
                // and freed at once; a new bitmap is allocated on every draw.
                Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas backgroundCanvas = new Canvas(bitmap);
                backGroundDrawable.setBounds(0, 0, getWidth(), getHeight());
                backGroundDrawable.draw(backgroundCanvas);
                canvas.drawBitmap(bitmap, 0f, 0f, null);
                bitmap.recycle();
            }
            canvas.drawBitmap(
                    image,
                    shapeMatrix,
                    paint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first argument of setMeasuredDimension, from measureWidth, is the width, and the
        // second, from measureHeight, is the height.
        int measuredHeight = measureWidth(widthMeasureSpec);
        int measuredWidth = measureHeight(heightMeasureSpec);

        setMeasuredDimension(measuredHeight, measuredWidth);
    }

    public void setBorderColor(int borderColor) {
        if (paintBorder != null) {
            paintBorder.setColor(borderColor);
        }
        invalidate();
    }

    /**
     * A new border width changes the size of the image circle, so both layout and redraw are
     * requested.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        this.requestLayout();
        this.invalidate();
    }

}
