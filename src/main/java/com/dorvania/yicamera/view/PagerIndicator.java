/*
 * Draws a row of dots for the pages of a ViewPager, marks the current one, switches pages when a
 * dot is tapped, and drags the row sideways when it is wider than the screen. setViewPager
 * supplies the pager, current item and page count. Once the view is attached, page changes and
 * adapter changes update currentPosition or pageCount and trigger a redraw or a relayout.
 * Measuring, drawing and tap hit-testing all use the same dotStride spacing, centred in the view.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;

/**
 * viewPager的外置指示器,
 */

public class PagerIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final int SHAPE_CIRCLE = 0;
    private static final int SHAPE_SQUARE = 1;
    private static final int SHAPE_ROUND = 2;

    private Paint paint = new Paint();
    private int dotGap = 20;
    private int dotRadius = 10;
    private int unselectedColor;
    private int selectedColor;
    private int indicatorShape;

    private GestureDetector gestureDetector;
    /**
     * Distance between neighbouring dot centres: one diameter plus the gap, e.g. radius 10 and gap
     * 20 give 40.
     */
    private int dotStride;

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d("PagerIndicator", " onScroll: distanceX= " + distanceX + " touchSlop: " + ViewConfiguration.getTouchSlop());
            int scrollX = getScrollX();

            // Half the amount by which the dot row is wider than the screen; e.g. 10 pages at
            // stride 60 on a 480 px screen give (600 - 480) / 2 = 60. When the row fits, this is
            // zero or negative and every step below is rejected.
            int threshold = (pageCount * dotStride - getResources().getDisplayMetrics().widthPixels) / 2;
            Log.d("PagerIndicator", " scrollX: " + scrollX + " threshold: " + threshold);

            // A negative distanceX lowers scrollX; a step is dropped whole, not shortened, if it
            // would reach the threshold on that side, so scrollX stays strictly between -threshold
            // and threshold.
            if (distanceX < 0) {//总是使scrollX减小，
                if (-scrollX - distanceX >= threshold) {
                    return true;
                }
            } else {
                if (scrollX + distanceX >= threshold) {
                    return true;
                }
            }

            scrollBy((int) distanceX, 0);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Adds the scroll offset, subtracts the left edge of the centred row and divides by
            // the stride; e.g. width 600 with 5 pages at stride 60 puts the edge at 150, so a tap
            // at x 200 gives (200 - 150) / 60 = 0. Taps outside the row are clamped by
            // setCurrentPosition.
            int pos = (int) ((getScrollX() + e.getX() - (getMeasuredWidth() - pageCount * dotStride) / 2) / dotStride);
            Log.d("PagerIndicator", " onSingleTapUp " + e + " currentPosition: " + currentPosition);
            setCurrentPosition(pos);
            return true;
        }
    };

    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshCount();

        }
    };

    private PointF center = new PointF();

    private int pageCount;
    private int currentPosition;
    private ViewPager viewPager;

    public PagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PagerIndicator);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        unselectedColor = ta.getColor(R.styleable.PagerIndicator_pgi_e_unselectedColor, 0);
        selectedColor = ta.getColor(R.styleable.PagerIndicator_pgi_c_selectedColor, 0);
        dotRadius = ta.getDimensionPixelSize(R.styleable.PagerIndicator_pgi_a_dotRadius, (int) (dotRadius * dm.density));
        dotGap = ta.getDimensionPixelSize(R.styleable.PagerIndicator_pgi_b_dotGap, (int) (dotGap * dm.density));
        indicatorShape = ta.getInteger(R.styleable.PagerIndicator_pgi_d_shape, SHAPE_CIRCLE);
        ta.recycle();

        dotStride = dotRadius * 2 + dotGap;

        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * A changed count changes the measured width, so a layout pass is requested; otherwise
     * postInvalidate only redraws. pageCount can be assigned after the request because layout runs
     * later.
     */
    private void refreshCount() {
        if (viewPager != null && viewPager.getAdapter() != null) {
            int count = viewPager.getAdapter().getCount();
            if (count != pageCount) {
                requestLayout();
            } else {
                postInvalidate();//点的总数不变，只更新currentPosition
            }
            pageCount = count;
        }
    }

    /**
     * Clamps the index to 0..pageCount - 1, moves the pager there and redraws; this needs a pager
     * set through setViewPager.
     */
    private void setCurrentPosition(int pos) {
        if (pos < 0) pos = 0;
        else if (pos >= pageCount) pos = pageCount - 1;
        currentPosition = pos;
        viewPager.setCurrentItem(pos);
        refreshCount();
    }

    /**
     * Subclasses may override this; SHAPE_ROUND draws a bar 2 * dotRadius wide and a fixed 20 px
     * tall, and any unknown shape value draws nothing.
     */
    protected void drawDot(Canvas canvas, float cx, float cy, boolean isSelected) {
        if (isSelected) {
            paint.setColor(selectedColor);
        } else {
            paint.setColor(unselectedColor);
        }
        if (indicatorShape == SHAPE_ROUND) {
            canvas.drawRect(cx - dotRadius, cy - 10.0F, cx + dotRadius, cy + 10.0F, paint);
        } else if (indicatorShape == SHAPE_SQUARE) {
            canvas.drawRect(cx - dotRadius, cy - dotRadius, cx + dotRadius, cy + dotRadius, paint);
        } else if (indicatorShape == SHAPE_CIRCLE) {

            canvas.drawCircle(cx, cy, dotRadius, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("PagerIndicator", " onAttachedToWindow");
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().registerDataSetObserver(adapterObserver);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("PagerIndicator", " onDetachedFromWindow");
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().unregisterDataSetObserver(adapterObserver);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 1) {
            return;
        }
        // Dots are laid out symmetrically about center.x, and the canvas is already shifted by
        // scrollX. With 4 pages (halfCount 2), dots 1 and 2 sit half a stride either side of the
        // centre; with 3 pages (halfCount 1), dot 1 sits on the centre and the others one stride
        // away.
        int halfCount = pageCount / 2;
        if (pageCount % 2 == 0) {//偶数
            for (int i = 0; i < pageCount; i++) {
                drawDot(canvas, center.x - dotGap / 2 - dotRadius - (halfCount - i - 1) * dotStride, center.y, i == currentPosition);
            }
        } else {//奇数
            for (int i = 0; i < pageCount; i++) {
                drawDot(canvas, center.x - (halfCount - i) * dotStride, center.y, i == currentPosition);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.d("PagerIndicator", " onFinishInflate");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        Log.d("PagerIndicator", " modeWidth: " + Integer.toHexString(modeWidth >>> 30) + " modeHeight: " + Integer.toHexString(modeHeight >>> 30));

        int sizeW, sizeH;

        // When the parent does not fix the size, the view wraps the whole dot row plus padding and
        // is one stride tall.
        if (modeWidth != MeasureSpec.EXACTLY) {
            sizeW = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + pageCount * dotStride);
            Log.d("PagerIndicator", " sizeWidth: " + sizeWidth + " sizeW: " + sizeW);
        } else {
            sizeW = sizeWidth;
        }
        if (modeHeight != MeasureSpec.EXACTLY) {
            sizeH = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + dotStride);
            Log.d("PagerIndicator", " sizeHeight: " + sizeH + " sizeH: " + sizeH);
        } else {
            sizeH = sizeHeight;
        }

        setMeasuredDimension(sizeW, sizeH);
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        center.x = w / 2;
        center.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector, which reports drags and taps to
        // gestureListener.
        boolean consumed = gestureDetector.onTouchEvent(event);
        Log.d("PagerIndicator", " consumed: " + consumed);

        return consumed;
    }

    public void setViewPager(ViewPager viewPager) {
        // A null pager is ignored.
        if (viewPager != null) {
            this.viewPager = viewPager;
            currentPosition = viewPager.getCurrentItem();
            refreshCount();
        }
    }
}
