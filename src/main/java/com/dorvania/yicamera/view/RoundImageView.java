/*
 * Draws an ImageView with rounded corners. It renders the image into an offscreen ARGB_8888
 * bitmap, erases the four corner regions that lie outside quarter-ellipses of cornerWidth by
 * cornerHeight pixels, and then copies the result onto the real canvas. Both constructors call
 * initAttributes, which sets the corner sizes and the two paints before any draw.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorvania.yicamera.R;

/**
 * 带圆角的ImageView
 * 
 */
public class RoundImageView extends ImageView {

	private Paint cornerPaint;
	private Paint maskPaint;
	/** 圆角的高度 */
	private int cornerHeight = 5;
	/** 圆角的宽度 */
	private int cornerWidth = 5;

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	@Override
	public void draw(Canvas canvas) {
		// A new bitmap is allocated on every draw and recycled after it is copied, so DST_OUT
		// erases only this view's pixels and not whatever was drawn beneath it.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);
		super.draw(bitmapCanvas);
		drawTopLeftCorner(bitmapCanvas);
		drawTopRightCorner(bitmapCanvas);
		drawBottomLeftCorner(bitmapCanvas);
		drawBottomRightCorner(bitmapCanvas);
		// maskPaint has no transfer mode, so the bitmap is composited normally and the erased
		// corners stay see-through.
		canvas.drawBitmap(bitmap, 0, 0, maskPaint);
		bitmap.recycle();
	}

	/**
	 * 初始化
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.RoundImageView);
			// Values from attributes are already in pixels. Without attributes, the default 5 is
			// scaled by density: 5 × 3.0 = 15 px.
			float dm = context.getResources().getDisplayMetrics().density;
			cornerWidth = ta.getDimensionPixelSize(R.styleable.RoundImageView_riv_b_cornerWidth, (int) (cornerWidth * dm));
			cornerHeight = ta.getDimensionPixelSize(R.styleable.RoundImageView_riv_a_cornerHeight, (int) (cornerHeight * dm));
			ta.recycle();

		} else {
			float dm = context.getResources().getDisplayMetrics().density;
			cornerWidth = (int) (cornerWidth * dm);
			cornerHeight = (int) (cornerHeight * dm);
		}
		cornerPaint = new Paint();
		cornerPaint.setColor(Color.WHITE);
		cornerPaint.setAntiAlias(true);
		// DST_OUT removes destination pixels wherever a corner path is painted, leaving them
		// transparent in the offscreen bitmap.
		cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		maskPaint = new Paint();
		maskPaint.setXfermode(null);
	}

	/**
	 * 画左上角
	 */
	private void drawTopLeftCorner(Canvas canvas) {
		// The path covers the square corner minus the quarter-ellipse. It runs from (0, ch) up to
		// the origin, across to (cw, 0), then along the arc of oval (0, 0, 2cw, 2ch) from its top
		// point counter-clockwise to its left point, where close joins the start. With cw = ch =
		// 15 the oval is 30×30.
		Path path = new Path();
		path.moveTo(0, cornerHeight);
		path.lineTo(0, 0);
		path.lineTo(cornerWidth, 0);
		path.arcTo(new RectF(0, 0, cornerWidth * 2, cornerHeight * 2), -90,
				-90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	/**
	 * 画左下角
	 */
	private void drawBottomLeftCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(0, getHeight() - cornerHeight);
		path.lineTo(0, getHeight());
		path.lineTo(0 + cornerWidth, getHeight());
		// The oval spans the bottom 2 × cornerHeight rows. The arc starts at its bottom point (cw,
		// h) and sweeps 90 degrees clockwise to the left point (0, h - ch).
		path.arcTo(new RectF(0, getHeight() - cornerHeight * 2, 0 + cornerWidth
				* 2, getHeight()), 90, 90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	/**
	 * 画右上角
	 */
	private void drawTopRightCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(getWidth(), cornerHeight);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() - cornerWidth, 0);
		// Arc from the oval's top point (w - cw, 0) clockwise to its right point (w, ch), which
		// closes back to the path start.
		path.arcTo(new RectF(getWidth() - cornerWidth * 2, 0, getWidth(),
				0 + cornerHeight * 2), -90, 90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}

	/**
	 * 画右下角
	 */
	private void drawBottomRightCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(getWidth() - cornerWidth, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth(), getHeight() - cornerHeight);
		// Arc from the right point (w, h - ch) clockwise to the bottom point (w - cw, h). It
		// begins at the path's last point, so no extra connecting line is added.
		path.arcTo(new RectF(getWidth() - cornerWidth * 2, getHeight()
				- cornerHeight * 2, getWidth(), getHeight()), 0, 90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}
}
