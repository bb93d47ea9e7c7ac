/*
 * Draws a horizontal time ruler that scrolls under a fixed center marker while a recording runs. A
 * linear ValueAnimator moves position from 0 to 10000 ms over ten real seconds and invalidates on
 * each frame. onDraw then lays out the ticks so that position sits at the middle of the view.
 * onMeasure must run first, since it stores the padded width and the per-tick pixel spacing that
 * onDraw uses. Ticks fall every 500 ms, with a labelled major tick every 2000 ms, and no tick is
 * drawn past 10000 ms.
 */
package com.dorvania.yicamera.soundfile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.dorvania.yicamera.R;

import java.text.DecimalFormat;

public class RecordingTimeSlider extends View {
	private Paint textPaint, linePaint;
	private Drawable indicatorDrawable;
	
	
	/**
	 * Animated span in ms and also the animator's run time, so one ruler millisecond takes one
	 * real millisecond.
	 */
	private int totalDuration = 10000;
	private int position = 0;
	private int majorStrokeDp = 2;
	private int minorStrokeDp = 1;
	private int majorTickDp = 30;
	private int minorTickDp = 16;
	/**
	 * 5 × 4 = 20 tick intervals span the view width; at 500 ms each, the view shows 10000 ms.
	 */
	private int tickCount = 5;
	private int subdivisions = 4;
	private int tickIntervalMs = 500;
	
	private int viewWidth = 0;
	private int viewHeight = 0;
	private float majorTickLength = 0;
	private float minorTickLength = 0;
	private int pixelsPerTick = 0;
	private int labelBaseline = 0;
	private int tickTop = 0;
	
	private int labelTextSp = 14;
	private int textColor = 0xFF9B9B9B;
	private int tickColor = 0xFFC7C7C7;
	
	private ValueAnimator durationAnimator = null;
	
	// 刷新尺子需要的数据
	private void updateScale() {
		this.majorTickLength = this.dpToPx(this.majorTickDp);
		float majorStroke = this.dpToPx(this.majorStrokeDp);
		this.minorTickLength = this.dpToPx(this.minorTickDp);
		float minorStroke = this.dpToPx(this.minorStrokeDp);
		// Integer division, so a 1000 px width gives 50 px per tick and any remainder is dropped.
		this.pixelsPerTick = this.viewWidth / (this.tickCount * this.subdivisions);
	}
	
	private float dpToPx(int value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, this.getResources().getDisplayMetrics());
	}
	
	// 计算时间的格式化，例如把3秒格式化为00:03
	private String formatTime(int seconds) {
		DecimalFormat df = new DecimalFormat("00");
		int minute = seconds / 60;
		int second = seconds % 60;
		
		return df.format(minute)+":"+df.format(second);
	}
	// control的构造函数
	public RecordingTimeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	private void initPaints() {
		//初始化画笔
		this.textPaint = new Paint();
		this.textPaint.setTextSize(this.spToPx(this.labelTextSp));
		this.textPaint.setColor(this.textColor);
		this.textPaint.setAntiAlias(true);
		
		this.linePaint = new Paint();
		this.linePaint.setAntiAlias(true);
		this.linePaint.setColor(this.tickColor);
		
		//尺子文字的baseline
		Rect bounds = new Rect();
		textPaint.getTextBounds("0", 0,1, bounds);
		// tickTop places the ticks 6 dp below the height of the digit glyph, leaving room for the
		// labels above.
		this.tickTop = bounds.bottom - bounds.top;//文字的可视高度
		this.tickTop += (int)this.dpToPx(6);
		this.labelBaseline = bounds.bottom - bounds.top;
		// Half the glyph height plus half of (|ascent| − descent) centers the visible part of the
		// text within the label band.
		this.labelBaseline = this.labelBaseline/2 + (int)(Math.abs(this.textPaint.ascent())-this.textPaint.descent())/2;
		
		this.indicatorDrawable = getResources().getDrawable(R.drawable.recording_time_slider_indicator, null);
	}
	
	private float spToPx(int value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, this.getResources().getDisplayMetrics());
	}
	
	//重置控制进度条控件，滑块会滑动到初始位置
	public void reset() {
		this.position = 0;
		invalidate();
	}
	
	//开始进度条的滑动
	public void start() {
		if (this.durationAnimator == null) {
			// Counts in ms from 0 to totalDuration over totalDuration ms.
			this.durationAnimator = ValueAnimator.ofInt(0, this.totalDuration);
			this.durationAnimator.setInterpolator(new LinearInterpolator());
			this.durationAnimator.setDuration(this.totalDuration);
			this.durationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					position = (int) animation.getAnimatedValue();
					invalidate();
				}
			});
			this.durationAnimator.start();
		}else {
			// An existing animator is resumed only when paused; a running one is left alone.
			if (this.durationAnimator.isPaused()) {
				this.durationAnimator.resume();
			}
		}
	}
	
	//停止滑动
	public void stop() {
		if (this.durationAnimator != null) {
			this.durationAnimator.pause();
			this.durationAnimator.cancel();
		}
		// Dropping the animator means the next start begins again from 0.
		this.durationAnimator = null;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops frame callbacks from invalidating a view that is no longer attached.
		this.stop();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int totalTicks = this.tickCount * this.subdivisions;
		int totalRange = totalTicks * this.tickIntervalMs;
		
		// Time at the left edge, half the visible range before position.
		int startMs =  this.position - totalRange/2;
		int startX = 0;
		int mark = 0;
		
		// Before 5000 ms the ruler starts at 0 ms partway across: for position 3200, startMs is
		// −1800 and the first tick sits at 0.18 of the width.
		if (startMs < 0) {
			mark = 0;
			startX = (int) (-startMs * this.viewWidth * 1.0f / totalRange);
		}else {
			// Otherwise the first tick is the next 500 ms multiple after startMs: for position
			// 7300, startMs 2300 gives mark 2500 at 0.02 of the width.
			mark = (startMs / this.tickIntervalMs + 1) * this.tickIntervalMs;
			startX = (int) ((this.tickIntervalMs - (startMs % this.tickIntervalMs)) * 
					this.viewWidth * 1.0f / totalRange);
		}
		
		int x = startX;
		while (x < this.viewWidth) {
			// Positions past 10000 ms still advance x, so the right end of the ruler stays blank.
			if (mark > 10000) {
				x += this.pixelsPerTick;
				mark += this.tickIntervalMs;
				continue;
			}
			boolean isMajor = (mark%2000 == 0);
			if (isMajor) {
				String label = this.formatTime(mark/1000);
				float textWidth = this.textPaint.measureText(label);
				canvas.drawText(label, x - textWidth/2, this.labelBaseline, this.textPaint);

				this.linePaint.setStrokeWidth(this.dpToPx(2));
				canvas.drawLine(x*1.0f, this.tickTop, x*1.0f, 
						this.tickTop + this.majorTickLength, this.linePaint);
			}else {
				this.linePaint.setStrokeWidth(this.dpToPx(1));
				canvas.drawLine(x * 1f, this.tickTop, x * 1f, this.tickTop + this.minorTickLength, this.linePaint);
			}
			x += this.pixelsPerTick;
			mark += this.tickIntervalMs;
		}
		
		//绘制中央的指示器
		this.indicatorDrawable.setBounds(this.viewWidth/2-(int)this.dpToPx(2)/2, this.tickTop, 
				this.viewWidth/2+(int)this.dpToPx(2)/2, this.viewHeight - this.getPaddingBottom());
		this.indicatorDrawable.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		
		// Width and height exclude padding; updateScale then recomputes the tick spacing from this
		// width.
		this.viewWidth = width - this.getPaddingLeft() - this.getPaddingRight();
		this.viewHeight = height - this.getPaddingTop() - this.getPaddingBottom();
		
		this.updateScale();
	}
}
