/*
 * Two-position mode switch: a thumb rests at the centre between a home icon on the left and an
 * away icon on the right. Releasing a drag at the right stop sets mode 1 and calls
 * ModeListener.onAway, and releasing at the left stop sets mode 0 and calls onHome. Any other
 * release leaves the mode as it was. Every release or cancel of a drag animates the thumb back to
 * the centre, and the thumb image and label follow the mode, with a pressed image while dragging.
 * setType changes the mode from code without calling the listener.
 */
package com.dorvania.yicamera.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.syvolin.log.AntsLog;

public class SlideLockView2 extends View {

	private int textColorLeft;
	private int textColorRight;

	private int textSize;
	private int homeIconX;
	private int iconY;
	private int textPadding;
	private int homeTextX;
	private int awayIconX;
	private int awayTextX;
	private int textY;

	private Bitmap thumbBitmap;
	private Bitmap homeIcon;
	private Bitmap awayIcon;

	private String homeModeText;
	private String awayModeText;
	private String currentText;
	private Paint activeTextPaint;
	private Paint inactiveTextPaint;
	private Paint bgPaint;

	private float thumbX;
	private float thumbY;

	/**
	 * Rightmost thumb x. Releasing at it selects away, while releasing at thumbX 0 selects home.
	 */
	private int maxThumbX;

	/** 高度，宽度 */
	private int viewWidth, viewHeight;

	private boolean dragging = false;
	private int mode;
	private ModeListener lockListener;

	public SlideLockView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mode = 0; // 0: home, 1: away
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideLockView, defStyle, 0);
		// The default of 12 is taken as pixels and is not scaled by density.
		textSize = typedArray.getDimensionPixelOffset(R.styleable.SlideLockView_slv_d_textSize, 12);
		textColorLeft = typedArray.getColor(R.styleable.SlideLockView_slv_b_leftTextColor, Color.WHITE);
		textColorRight = typedArray.getColor(R.styleable.SlideLockView_slv_c_rightTextColor, Color.WHITE);
		// The text padding is also used for the icons.
		homeIconX = typedArray.getDimensionPixelOffset(R.styleable.SlideLockView_slv_a_homeIconX, 5);
		textPadding = typedArray.getDimensionPixelOffset(R.styleable.SlideLockView_slv_e_textPadding, 10);
		typedArray.recycle();
		initResources(context);
	}

	public SlideLockView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initResources(Context context) {
		activeTextPaint = new Paint();
		activeTextPaint.setAntiAlias(true);
		activeTextPaint.setTextSize(textSize);
		activeTextPaint.setColor(textColorLeft);
		inactiveTextPaint = new Paint();
		inactiveTextPaint.setAntiAlias(true);
		inactiveTextPaint.setTextSize(textSize);
		inactiveTextPaint.setColor(textColorRight);
		bgPaint = new Paint();
		thumbBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_home_nor);
		homeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_left);
		awayIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_right);
		homeModeText = context.getString(R.string.system_homeMode);
		awayModeText = context.getString(R.string.system_awayMode);
		currentText = homeModeText;
	}

	private boolean isThumbHit(float x, float y) {
		float vx = x - (thumbX + thumbBitmap.getWidth() / 2);
		// Hit test as in SlideLockView: a circle of radius width / 2, centred at (thumbX + width /
		// 2, thumbY + height / 2).
		float vy = y - (thumbY + thumbBitmap.getHeight() / 2);
		return vx * vx + vy * vy < thumbBitmap.getWidth() / 2 * thumbBitmap.getWidth() / 2;
	}

	/**
	 * Centres the thumb under the finger and limits it to [0, effectValue]. A drag past either end
	 * therefore stores exactly 0 or maxThumbX, which are the values ACTION_UP compares against.
	 */
	private void clampThumbX(float x, float effectValue) {
		thumbX = x - thumbBitmap.getWidth() / 2;
		if (thumbX < 0)
			thumbX = 0;
		else if (thumbX >= effectValue)
			thumbX = effectValue;
	}

	private void animateThumbBack() {
		// Returns to the rest position (viewWidth - thumb width) / 2, computed in integer pixels;
		// for example, 300 and 60 give 120.
		ValueAnimator anim = ValueAnimator.ofFloat(thumbX, (viewWidth - thumbBitmap.getWidth()) / 2);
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
		canvas.drawBitmap(homeIcon, homeIconX, iconY, bgPaint);
		canvas.drawBitmap(awayIcon, awayIconX, iconY, bgPaint);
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

		// While dragging, both end labels appear and the label under the thumb uses the active
		// paint. At rest, only the current mode's label is drawn, in the inactive paint.
		if (dragging) {
			canvas.drawText(homeModeText, homeTextX, textY, activeTextPaint);
			canvas.drawText(awayModeText, awayTextX, textY, activeTextPaint);
			// Text x centres the label under the thumb as thumbX + width / 2 - textWidth / 2. Text
			// y is the view middle plus 2 × textPadding; for example, 100 px and padding 10 give
			// 70.
			canvas.drawText(currentText, thumbX + thumbBitmap.getWidth() / 2 - inactiveTextPaint.measureText(currentText) / 2,
					viewHeight / 2 + textPadding * 2, activeTextPaint);
		} else {
			canvas.drawText(currentText, thumbX + thumbBitmap.getWidth() / 2 - inactiveTextPaint.measureText(currentText) / 2,
					viewHeight / 2 + textPadding * 2, inactiveTextPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		AntsLog.E("on size changed");
		viewWidth = w;
		viewHeight = h;
		// The rest position is the centre, the same target animateThumbBack uses. No bitmap is
		// scaled here, so the thumb keeps its decoded size.
		thumbX = (w - thumbBitmap.getWidth()) / 2;

		thumbY = (viewHeight - thumbBitmap.getHeight()) / 2;
		// has offset
		maxThumbX = viewWidth - thumbBitmap.getWidth();
		iconY = (viewHeight - homeIcon.getHeight()) / 2;
		// set icon
		awayIconX = viewWidth - textPadding - awayIcon.getWidth();
		homeTextX = textPadding;
		awayTextX = (int) (viewWidth - homeTextX - activeTextPaint.measureText(awayModeText));
		// The icons are vertically centred, so (h + iconHeight) / 2 is their bottom edge, and the
		// labels sit 2 × textPadding below it.
		textY = (viewHeight + homeIcon.getHeight()) / 2 + textPadding * 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:

			AntsLog.E("action down");

			float x = event.getX();
			float y = event.getY();
			// Only a touch on the thumb starts a drag. The pressed image for the current mode then
			// replaces the thumb, and because invalidate only schedules a redraw, the next frame
			// already shows it.
			if (isThumbHit(x, y)) {
				thumbX = x - thumbBitmap.getWidth() / 2;
				dragging = true;
				invalidate();
				// 设置父控件是否拦截触摸事件
				getParent().requestDisallowInterceptTouchEvent(true);

				if (mode == 0) {
					thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_pre);
				} else {
					thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_away_pre);
				}
			} else {
				dragging = false;
			}
			// Returning true on down keeps the following moves and up coming to this view.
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
				// A cancelled drag changes no mode: setType restores the normal image and label
				// for the current mode.
				setType(mode);
				animateThumbBack();
			}
			return true;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			if (!dragging) {
				return true;
			}
			dragging = false;
			// The listener fires on every release at a stop, even when the mode already had that
			// value.
			if (thumbX >= maxThumbX) {
				mode = 1;
				currentText = awayModeText;      
				if (lockListener != null) {
					lockListener.onAway();
				}
			} else if (thumbX <= 0) {
				mode = 0;
				currentText = homeModeText;
				if (lockListener != null) {
					lockListener.onHome();
				}
			}
			// Swaps the pressed image for the normal one of the resulting mode before the thumb
			// slides back.
			if (mode == 0) {
				thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_nor);
			} else {
				thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_away_nor);
			}
			animateThumbBack();
			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Any non-zero mode is treated as away. The listener is not called, and the thumb position is
	 * left unchanged.
	 */
	public void setType(int mode) {
		this.mode = mode;
		if (mode == 0) {
			currentText = homeModeText;
			thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_nor);   
		} else {
			currentText = awayModeText;
			thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_away_nor);
		}
		invalidate();
	}

	public interface ModeListener {
		void onHome();

		void onAway();
	}

	public void setmLockListener(ModeListener lockListener) {
		this.lockListener = lockListener;
	}
}
