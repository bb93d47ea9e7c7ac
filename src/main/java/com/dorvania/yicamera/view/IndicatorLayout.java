/*
 * Draws a page indicator for a ViewPager: a row of image dots, one per adapter page, with a filled
 * blob underneath that stretches from one dot to the next as the pager scrolls. setViewPager
 * builds the views and registers a page listener. onPageScrolled moves and resizes the two
 * IndicatorDot objects owned by the inner ConnectorView, and that view rebuilds a pinched path
 * between them on every draw. Page selection and every layout pass put the selected image on the
 * current page's dot.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;

public class IndicatorLayout extends FrameLayout {
    private ConnectorView indicatorView;
    private ViewPager viewPager;
    private LinearLayout container;

    /**
     * Steepness c of the arctangent easing in onPageScrolled. A larger c gives a sharper S-curve,
     * but the easing still maps 0 to 0 and 1 to 1.
     */
    private float curveFactor = 0.5f;

    private float maxRadius;
    private float minRadius;
    /**
     * Size of the grow or shrink applied during a scroll. With density 3, maxRadius is 12px,
     * minRadius is 6px and the delta is 6px.
     */
    private float radiusDelta;
    private int indicatorColor = 0xFFFFFFFF;
    /**
     * The leading (start) dot finishes its slide once positionOffset reaches 0.6. The trailing
     * (end) dot only starts after 0.4, so between 0.4 and 0.6 both dots move and the blob is
     * longest.
     */
    private float leftThreshold = 0.6f;
    private float rightThreshold = 1 - 0.6f;

    /**
     * Shown on the current page's dot. Changing it through setImageResourceID takes effect on the
     * next setSelectedTextColor call.
     */
    private int selectedImageResId = R.drawable.dian_xuanzhong;

    public IndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRadii(context, attrs);
    }

    private void createContainer() {
        container = new LinearLayout(getContext());
        // Weight 1 and MATCH_PARENT make the row fill the frame, so the dots centre over the
        // connector drawn beneath.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        addView(container);
    }

    private void addIndicatorImages() {
        // All images share one params object with weight 1, so the dots are spread evenly. Each
        // starts with the selected image until onLayout calls setSelectedTextColor. The pager must
        // already have an adapter.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setLayoutParams(params);
            iv.setImageResource(selectedImageResId);
            container.addView(iv);
        }
    }

    private void createIndicatorView() {
        indicatorView = new ConnectorView(getContext());
        indicatorView.setPaintColor(indicatorColor);
        addView(indicatorView);
    }

    /**
     * Converts 4dp and 2dp into pixels for the dot radii.
     */
    private void initRadii(Context context, AttributeSet attrs) {
        float density = this.getResources().getDisplayMetrics().density;
        maxRadius = 4 * density;
        minRadius = 2 * density;
        radiusDelta = maxRadius - minRadius;
    }

    /**
     * The connector is added before the container, so the FrameLayout draws it under the dot
     * images.
     */
    private void initViews() {
        createIndicatorView();
        createContainer();
        addIndicatorImages();
    }

    private void addPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {
                // Only pages that have a next child get the stretching animation, because
                // getDotSpacing reads child position + 1.
                if (position < container.getChildCount() - 1) {
                    // Start-dot radius stays at min until halfway, then grows linearly. Offset
                    // 0.75 with delta 4 and min 4 gives 0.5 * 4 + 4 = 6.
                    if (positionOffset < .5f) {
                        indicatorView.getStartDot().setRadius(minRadius);
                    } else {
                        indicatorView.getStartDot().setRadius(((positionOffset - .5f) / .5f) *
                                radiusDelta + minRadius);
                    }

                    // End-dot radius shrinks linearly from max at offset 0 to min at 0.5. For
                    // example, offset 0.25 gives (1 - 0.5) * delta + min.
                    if (positionOffset < .5f) {
                        indicatorView.getEndDot().setRadius((1 - (positionOffset / .5f)) *
                                radiusDelta + minRadius);
                    } else {
                        indicatorView.getEndDot().setRadius(minRadius);
                    }

                    // The easing is (atan(c(2t - 1)) + atan(c)) / (2 atan(c)) with t = offset /
                    // 0.6. When t is 0 it gives 0, when t is 0.5 it gives 0.5, and when t is 1 it
                    // gives 1. Above the threshold the factor stays 1.
                    float leftDotFactor = 1.0f;
                    if (positionOffset < leftThreshold) {
                        leftDotFactor = (float) ((Math.atan(curveFactor * 2 * (positionOffset /
                                leftThreshold) - curveFactor) + Math.atan
                                (curveFactor)) / (2 * Math.atan(curveFactor)));
                    }
                    // Because the spacing is negative, this equals centre + factor * gap. At
                    // factor 1 the start dot sits exactly on the next child's centre, assuming all
                    // children are the same width.
                    indicatorView.getStartDot().setCenterX(getChildCenterX(position) -
                            leftDotFactor * getDotSpacing(position));

                    // The same easing applied over t = (offset - 0.4) / 0.6. The end dot therefore
                    // stays on the current child until 0.4 and reaches the next child at 1.0.
                    float rightDotFactor = 0.0f;
                    if (positionOffset > rightThreshold) {
                        rightDotFactor = (float) ((Math.atan(curveFactor * 2 * ((positionOffset -
                                rightThreshold) / (1 - rightThreshold)) - curveFactor) + Math
                                .atan(curveFactor)) / (2 * Math.atan(curveFactor)));
                    }
                    indicatorView.getEndDot().setCenterX(getChildCenterX(position) -
                            rightDotFactor * getDotSpacing(position));

                    // A settled page shows both dots overlapping at full size. This overrides the
                    // 0 and 0.5 radius rules above.
                    if (positionOffset == 0f) {
                        indicatorView.getStartDot().setRadius(maxRadius);
                        indicatorView.getEndDot().setRadius(maxRadius);
                    }
                } else {
                    // On the last page there is no next child to move towards, so both dots
                    // collapse onto it at full size.
                    indicatorView.getStartDot().setCenterX(getChildCenterX(position));
                    indicatorView.getEndDot().setCenterX(getChildCenterX(position));
                    indicatorView.getStartDot().setRadius(maxRadius);
                    indicatorView.getEndDot().setRadius(maxRadius);
                }
                // postInvalidate makes ConnectorView redraw, which rebuilds its path from the new
                // dot values.
                indicatorView.postInvalidate();
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setSelectedTextColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
    }

    /**
     * Gives the current position the selected image and every other child the other drawable. A
     * position outside the child range leaves all dots unselected.
     */
    private void setSelectedTextColor(int position) {
        for (int i = 0; i < container.getChildCount(); i++) {
            ImageView tv = (ImageView) container.getChildAt(i);
            if (i == position) {
                tv.setImageResource(selectedImageResId);
            } else {
                tv.setImageResource(R.drawable.dian_hui);
            }
        }
    }

    // Negative offset from the next child to this one; subtracting it moves the dot rightwards
    private float getDotSpacing(int position) {
        return container.getChildAt(position).getX() - container.getChildAt(position + 1).getX();
    }

    /**
     * Integer division of the width drops half a pixel for odd widths.
     */
    private float getChildCenterX(int position) {
        View child = container.getChildAt(position);
        return child.getX() + (child.getWidth() / 2);
    }

    /**
     * Re-applies the selection after every layout. setViewPager must have been called before the
     * first layout, because viewPager is read here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setSelectedTextColor(viewPager.getCurrentItem());
    }

    /**
     * Draws the two dots and the blob joining them, using a single paint whose colour is set once
     * in createIndicatorView.
     */
    private class ConnectorView extends View {
        private Path path;
        private Paint paint;
        private IndicatorDot endDot;
        private IndicatorDot startDot;

        public ConnectorView(Context context) {
            this(context, null);
        }

        public ConnectorView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ConnectorView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            setAlpha(0);
            startDot = new IndicatorDot();
            endDot = new IndicatorDot();
            path = new Path();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1);
        }

        /**
         * The angle is atan(dy/dx) between the centres. sin and cos scaled by each radius give
         * offsets perpendicular to the centre line. With equal centerY the angle is 0, so a dot
         * with radius 4 at x=0 contributes points (0, 4) and (0, -4).
         */
        private void updatePath() {
            float x1 = (float) (startDot.getRadius() * Math.sin(Math.atan((endDot.getCenterY() -
                    startDot.getCenterY()) / (endDot.getCenterX() - startDot.getCenterX()))));
            float y1 = (float) (startDot.getRadius() * Math.cos(Math.atan((endDot.getCenterY() -
                    startDot.getCenterY()) / (endDot.getCenterX() - startDot.getCenterX()))));
            float x2 = (float) (endDot.getRadius() * Math.sin(Math.atan((endDot.getCenterY() -
                    startDot.getCenterY()) / (endDot.getCenterX() - startDot.getCenterX()))));
            float y2 = (float) (endDot.getRadius() * Math.cos(Math.atan((endDot.getCenterY() -
                    startDot.getCenterY()) / (endDot.getCenterX() - startDot.getCenterX()))));

            float top_control_x = startDot.getCenterX() - x1;
            float top_control_y = startDot.getCenterY() + y1;
            float top_anchor_x = startDot.getCenterX() + x1;
            float top_anchor_y = startDot.getCenterY() - y1;

            float bottom_control_x = endDot.getCenterX() - x2;
            float bottom_control_y = endDot.getCenterY() + y2;
            float bottom_anchor_x = endDot.getCenterX() + x2;
            float bottom_anchor_y = endDot.getCenterY() - y2;

            // Both curves are pulled toward the midpoint of the centres, which narrows the blob's
            // waist. For example, dots at x=0 and x=20 pull the curves toward x=10.
            float anchorPointX = (endDot.getCenterX() + startDot.getCenterX()) / 2;
            float anchorPointY = (endDot.getCenterY() + startDot.getCenterY()) / 2;

            // The path runs from start-bottom, curving to end-bottom, then a straight line to
            // end-top, curving back to start-top, and closes the shape with a line.
            path.reset();
            path.moveTo(top_control_x, top_control_y);
            path.quadTo(anchorPointX, anchorPointY, bottom_control_x, bottom_control_y);
            path.lineTo(bottom_anchor_x, bottom_anchor_y);
            path.quadTo(anchorPointX, anchorPointY, top_anchor_x, top_anchor_y);
            path.lineTo(top_control_x, top_control_y);
        }

        public IndicatorDot getEndDot() {
            return endDot;
        }

        public IndicatorDot getStartDot() {
            return startDot;
        }

        public void setPaintColor(int color) {
            this.paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The path is rebuilt on every draw, so changes to the dots show after the next
            // invalidate with no separate update call.
            updatePath();
            canvas.drawPath(path, paint);
            canvas.drawCircle(startDot.getCenterX(), startDot.getCenterY(), startDot.getRadius(),
                    paint);
            canvas.drawCircle(endDot.getCenterX(), endDot.getCenterY(), endDot.getRadius(), paint);
            super.onDraw(canvas);
        }
    }

    /**
     * Mutable centre and radius of one drawn dot. There is no setter for centerY, so it keeps its
     * default of 0.
     */
    private class IndicatorDot {
        private float radius;
        private float centerY;
        private float centerX;

        public float getRadius() {
            return radius;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }


        public void setRadius(float radius) {
            this.radius = radius;
        }

        public void setCenterX(float centerX) {
            this.centerX = centerX;
        }

    }

    public void setImageResourceID(int resID) {
        this.selectedImageResId = resID;
    }

    /**
     * The colour is only read in createIndicatorView, so it must be set before setViewPager to
     * take effect.
     */
    public void setIndicatorColor(int indicatorC) {
        indicatorColor = indicatorC;
    }

    /**
     * Builds the dot row and connector from the adapter's current count, then starts listening. A
     * later change in page count is not reflected.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        initViews();
        addPageListener();
    }
}
