/*
 * A Glide transformation that redraws a bitmap with rounded corners of a fixed pixel radius,
 * reusing a pooled bitmap of the same size when one is available.
 */
package com.dorvania.yicamera.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Transformation to add rounded corners to an Bitmap.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

	private float radius = 0f;

	private boolean roundTopLeft;

	private boolean roundTopRight;

	private boolean roundBottomLeft;

	private boolean roundBottomRight;

	public RoundedCornersTransformation(int radius) {
		// The radius is given in dp and scaled by the system display density, so 8 at a density of
		// 2.0 becomes 16 pixels.
		this.radius = Resources.getSystem().getDisplayMetrics().density * radius;
	}

	private Bitmap roundBitmap(BitmapPool pool, Bitmap source) {
		if (source == null) return null;

		// ARGB_8888 keeps an alpha channel, so the cut-away corners stay transparent.
		Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		if (result == null) {
			result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setAntiAlias(true);

		RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
		canvas.drawRoundRect(rectF, radius, radius, paint);

		// A set flag paints a radius-sized square over its corner with the same shader, filling
		// that corner back in; the flags start false, which leaves all four corners round.
		if (roundTopLeft) {
			canvas.drawRect(0, 0, radius, radius, paint);
		}
		if (roundTopRight) {
			canvas.drawRect(canvas.getWidth(), 0, radius, radius, paint);
		}
		if (roundBottomLeft) {
			canvas.drawRect(0, canvas.getHeight() - radius, radius, canvas.getHeight(), paint);
		}
		if (roundBottomRight) {
			canvas.drawRect(canvas.getWidth() - radius, canvas.getHeight() - radius, canvas.getWidth(),
					canvas.getHeight(), paint);
		}

		return result;
	}


	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
		// outWidth and outHeight are ignored, so the result keeps the source's dimensions.
		return roundBitmap(pool, bitmap);
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {

	}
}
