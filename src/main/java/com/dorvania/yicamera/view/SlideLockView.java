/*
 * Slide-to-unlock bar: the user drags a round thumb from the left end, and releasing it at the
 * right end calls LockListener.onUnlock. onSizeChanged scales the thumb to the view height and
 * both backgrounds to the view size, then computes the layout. onDraw paints a blue background, a
 * red overlay revealed up to the thumb's centre, the tip text and the thumb. onTouchEvent tracks
 * the drag in thumbX, and every release or cancel of a drag animates the thumb back to the left.
 */
package com.dorvania.yicamera.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.syvolin.log.AntsLog;

public class SlideLockView extends View {

	private int textColorLeft;
	private int textColorRight;

	private int textSize;

	private Bitmap thumbBitmap;
	private Bitmap redBackground;
	private Bitmap blueBackground;
	/**
	 * Each rect serves as both source and destination in onDraw, so it crops its view-sized bitmap
	 * in place.
	 */
	private Rect redRect;
	private Rect blueRect;

	private String tipText;
	private Paint tipPaint;
	private Paint tipPaintAlt;
	private Paint bgPaint;

	private float thumbX;
	private float thumbY;
	private int tipX;
	private int tipY;

	/**
	 * Rightmost thumb x, equal to the view width minus the thumb width; a release at this value
	 * counts as an unlock.
	 */
	private int maxThumbX;

	/** 高度，宽度 */
	private int viewWidth, viewHeight;

	private boolean dragging = false;

	private LockListener lockListener;

	public SlideLockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideLockView, defStyle, 0);
		// The default of 12 is taken as pixels and is not scaled by density.
		textSize = typedArray.getDimensionPixelOffset(R.styleable.SlideLockView_slv_d_textSize, 12);
		textColorLeft = typedArray.getColor(R.styleable.SlideLockView_slv_b_leftTextColor, Color.WHITE);
		textColorRight = typedArray.getColor(R.styleable.SlideLockView_slv_c_rightTextColor, Color.WHITE);
		typedArray.getDimensionPixelOffset(R.styleable.SlideLockView_slv_a_homeIconX, 5);
		typedArray.getDimensionPixelOffset(R.styleable.SlideLockView_slv_e_textPadding, 10);
		typedArray.recycle();
		initResources(context);
	}

	public SlideLockView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initResources(Context context) {
		redRect = new Rect();
		blueRect = new Rect();
		tipText = context.getString(R.string.smart_swipe_help);
		tipPaint = new Paint();
		tipPaint.setAntiAlias(true);
		tipPaint.setTextSize(textSize);
		tipPaint.setColor(textColorLeft);
		tipPaintAlt = new Paint();
		tipPaintAlt.setAntiAlias(true);
		tipPaintAlt.setTextSize(textSize);
		tipPaintAlt.setColor(textColorRight);
		bgPaint = new Paint();
		thumbBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_noonlight_slide);
		blueBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_slide_blue);
		redBackground = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_slide_red);

	}

	/**
	 * Circle test around the thumb centre, with a radius of about half the thumb's width. The
	 * centre's y is width / 2, which matches the middle of a square thumb scaled to the view
	 * height. For example, with width 60 and thumbX 0, a touch at (40, 35) gives 10² + 5² = 125 <
	 * 900, which is a hit.
	 */
	private boolean isThumbHit(float x, float y) {
		float vx = x - (thumbX + thumbBitmap.getWidth() / 2);
		float vy = y - (thumbBitmap.getWidth() / 2);
		return vx * vx + vy * vy < thumbBitmap.getWidth() / 2 * thumbBitmap.getWidth() / 2;
	}

	/**
	 * Centres the thumb under the finger and clamps it to [0, effectValue]. With a 60 px thumb and
	 * effectValue 240, x = 280 gives 250, which is stored as 240.
	 */
	private void clampThumbX(float x, float effectValue) {
		thumbX = x - thumbBitmap.getWidth() / 2;
		if (thumbX < 0)
			thumbX = 0;
		else if (thumbX >= effectValue)
			thumbX = effectValue;
	}

	/**
	 * Animates thumbX to 0 over 300 ms, redrawing on each update.
	 */
	public void animateThumbBack() {
		ValueAnimator anim = ValueAnimator.ofFloat(thumbX, 0);
		anim.setDuration(300);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				thumbX = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		anim.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(blueBackground, blueRect, blueRect, bgPaint);
		// The red overlay ends at the thumb's centre, because the scaled thumb is viewHeight wide;
		// for example, thumbX 100 and height 60 give right = 130.
		redRect.right = (int) thumbX + viewHeight / 2;
		canvas.drawBitmap(redBackground, redRect, redRect, bgPaint);
		canvas.drawText(tipText, tipX, tipY, tipPaint);
		// ACTION_DOWN stores thumbX without clamping, so drawing clamps the thumb to [0,
		// maxThumbX].
		if (thumbX < 0) {
			canvas.drawBitmap(thumbBitmap, 0, thumbY, bgPaint);
		} else {
			if (thumbX > maxThumbX) {
				canvas.drawBitmap(thumbBitmap, maxThumbX, thumbY, bgPaint);
			} else {
				canvas.drawBitmap(thumbBitmap, thumbX, thumbY, bgPaint);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		AntsLog.E("on size changed");
		viewWidth = w;
		viewHeight = h;
		thumbX = 0;

		redRect.left = 0;
		redRect.top = 0;
		redRect.bottom = viewHeight;
		redRect.right = viewWidth;
		blueRect.top = 0;
		blueRect.left = 0;
		blueRect.right = w;
		blueRect.bottom = viewHeight;

		// Centres the tip horizontally. tipY = (h + textSize) / 2 puts the baseline about half a
		// text height below the middle; for example, 60 and 24 give 42.
		tipX = ((int) (viewWidth - tipPaint.measureText(tipText))) / 2;
		tipY = (viewHeight + textSize) / 2;

		int bw = thumbBitmap.getHeight();
		// scale thumbBitmap to height
		float sx = 1 * viewHeight / (float) bw;
		Matrix matrix = new Matrix();
		matrix.setScale(sx, sx);
		thumbBitmap = Bitmap.createBitmap(thumbBitmap, 0, 0, bw, bw, matrix, true);
		thumbY = (viewHeight - thumbBitmap.getHeight()) / 2;
		// has offset
		maxThumbX = viewWidth - thumbBitmap.getWidth();
		// scale blueBackground to width, height
		int bbw = blueBackground.getWidth();
		int bbh = blueBackground.getHeight();
		// Both backgrounds are scaled by the blue image's factors, so the red one fills the view
		// exactly only when its source has the same size.
		float sx1 = 1 * viewWidth / (bbw * 1f);
		float sy1 = 1 * viewHeight / (bbh * 1f);
		matrix.setScale(sx1, sy1);
		blueBackground = Bitmap.createBitmap(blueBackground, 0, 0, blueBackground.getWidth(), blueBackground.getHeight(),
				matrix, true);
		redBackground = Bitmap.createBitmap(redBackground, 0, 0, redBackground.getWidth(), redBackground.getHeight(),
				matrix, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A disabled view still consumes touches, so views behind it don't receive them.
		if (!isEnabled()) {
			return true;
		}

		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:

			AntsLog.E("action down");

			float x = event.getX();
			float y = event.getY();
			// A drag starts only when the touch lands on the thumb. Otherwise later moves are
			// ignored until the next down.
			if (isThumbHit(x, y)) {
				thumbX = x - thumbBitmap.getWidth() / 2;
				dragging = true;
				invalidate();

				// 设置父控件是否拦截触摸事件
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				dragging = false;
			}
			// Returning true on down is what makes the following moves and up come to this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				return true;
			}
			clampThumbX(event.getX(), maxThumbX);
			invalidate();
			AntsLog.E("move x = " + thumbX);
			return true;
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			if (dragging) {
				dragging = false;
				animateThumbBack();
			}
			return true;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			if (!dragging) {
				return true;
			}
			dragging = false;
			// clampThumbX stores exactly maxThumbX once the finger passes the right end, so this
			// holds when the drag was carried to the right stop.
			if (thumbX >= maxThumbX) {
				if (lockListener != null) {
					lockListener.onUnlock();
				}
			}
			// The thumb slides back left after every release that ended a drag, whether it
			// unlocked or not.
			animateThumbBack();
			break;
		}

		// Only a release that ended a drag reaches this point; action values not matched by the
		// switch also fall through to View's handling.
		return super.onTouchEvent(event);
	}

	public void setTip(String tip) {
		tipText = tip;
		invalidate();
	}

	public interface LockListener {
		void onUnlock();
	}

	public void setmLockListener(LockListener lockListener) {
		this.lockListener = lockListener;
	}
}
