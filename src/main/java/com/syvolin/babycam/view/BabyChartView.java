/*
 * Draws a 16-hour horizontal timeline of cry, active, rest and away intervals, given in seconds,
 * with a draggable cursor that reports the time and states under it. onMeasure sizes the view and
 * calls caculateAreaSize, which derives the pixel scales and band heights, then flags three
 * offscreen bitmaps for redraw. onDraw rebuilds each flagged bitmap (interval bars at 12× scale,
 * dashed grid lines, x-axis labels and dots) and composites them with the slider band and cursor.
 * Touches either drag the cursor across the 1× view or pan the 12× view under a fixed center
 * cursor; a double tap or a pinch switches between the two through onZoom. Each cursor move maps
 * its pixel position back to seconds and queries the four lists through the binary search in
 * checkTime.
 */
package com.syvolin.babycam.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 哭闹、活动、休息、离开时间段的时间轴图，带可拖动的游标
 */
public class BabyChartView extends View {

    /**
     * Receives each cursor position. time is in seconds from the chart's start. away comes from
     * isAway alone, active is set only when not away, and rest only when neither of those. cry is
     * checked independently, so it can be true together with any of the others.
     */
    public interface onCursorMoveListener {
        void onCursorMove(int time, boolean cryStatus, boolean activeStatus, boolean awayStatus, boolean restStatus);
    }

    /**
     * Pixels per hour at 1× scale, totalWidth / 18, so the 16 charted hours leave one hour of
     * margin on each side. secondWidth works out to hourWidth / 3600.
     */
    private int hourWidth = 0;
    private int minute5Width = 0;
    private float secondWidth = 0;

    private int hourWidthZi = 0;
    private int totalWidthZi = 0;
    private float secondWidthZi = 0;

    /**
     * The 1× values times 12. The interval bitmap is built only at this scale and is shrunk by
     * 1/12 for the 1× view.
     */
    private int hourWidthZo = 0;
    private int totalWidthZo = 0;
    private float secondWidthZo = 0;

    /**
     * Scale of the x-axis bitmap. These hold the 1× values, or the Zo values while zoomOut is set.
     * onZoom switches them, and onDraw sizes xAxisBitmap from totalWidthDr.
     */
    private int hourWidthDr = 0;
    private int totalWidthDr = 0;
    private float secondWidthDr = 0;

    /**
     * Band heights from top to bottom, each a multiple of totalHeight / 46: 4 + 12 + 16 + 7 + 7 =
     * 46 parts.
     */
    private int slideIndicatorAreaHeight = 0;
    private int xAxisHeight = 0;
    private int restActiviAreaHeight = 0;
    private int cryAreaHeight = 0;
    private int topHeight = 0;

    /**
     * Measured from the top of the x-axis bitmap, not from the top of the view.
     */
    private int dotMarginTopY = 0;

    private int xasixTextMarginTopY = 0;
    private int xasixTextBaseLineY = 0;

    private int dotRadius = 0;

    private int totalWidth = 0;
    private int totalHeight = 0;

    /**
     * Pixel widths of the XAXIS_LABEL entries, measured with textPaint in caculateAreaSize.
     */
    private int[] label_size = new int[XAXIS_LABEL.length];

    private onCursorMoveListener listener = null;

    private static final String TAG = "BabyChartView";
    private static int DOT_SIZE = 2;

    private static int  TEXTSIZE_XAXIS = 8;
    private static int  TEXTCOLOR_XAXIS = 0xff4a4a;

    private Paint textPaint;
    private Bitmap gridBitmap;
    private Canvas gridCanvas;

    private Bitmap chartBitmap;
    private Canvas chartCanvas;

    private Bitmap xAxisBitmap;
    private Canvas xAxisCanvas;

    private Paint graphPaint;
    private Paint curvePaint;

    private Paint dashPaint;
    private Path dashPath;

    private Paint xPaint;

    private Path indicatorLine;
    private Paint indicatorPaint;

    private Path curePath;
    private Path rectPath;

    /**
     * In dp; caculateAreaSize converts it into labelHeight, the band the axis text baseline is
     * centred in.
     */
    private int LABEL_TEXT_HEIGH = 9;
    private int labelHeight = 0;

    private int slideAreaStartY = 0;
    /**
     * Cursor x in the 1× view, kept between hourWidth (second 0) and 17 × hourWidth (second
     * 57600). While zoomOut is set, the cursor is drawn at the view center instead, and this value
     * is recomputed from translateX when the view leaves 12×.
     */
    private int indicatorCenterX = 0;

    /**
     * Horizontal scroll of the 12× bitmaps. The center cursor at 9 × hourWidth sits over second
     * (translateX − 3 × hourWidth) / (12 × secondWidth), so 3 × hourWidth is second 0.
     * translateXSave holds the value at the start of a fling.
     */
    private int translateX = 0;
    private int translateXSave = 0;

    /**
     * Set by onZoom: the minimum is 3 × hourWidth (second 0) and the maximum is 195 × hourWidth
     * (second 57600).
     */
    private int translateXMax = 0;
    private int translateXMin = 0;

    private int indicatorRadius = 0;
    /**
     * Hit box of the cursor knob as {left, top, right, bottom}. Left and right follow
     * indicatorCenterX; top and bottom are fixed by the slider band.
     */
    private int[] indicatorXYRange = new int[4];
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private Scroller scroller;

    /**
     * Each entry is a (start, end) pair in seconds from the chart start. checkTime's search needs
     * each list sorted ascending with no overlaps.
     */
    private List<Pair<Long,Long>> cryData;
    private List<Pair<Long,Long>> activeData;
    private List<Pair<Long,Long>> restData;
    private List<Pair<Long,Long>> awayData;

    /**
     * Each flag marks its offscreen bitmap for rebuilding on the next onDraw, and onDraw clears it
     * afterwards. redrawChart starts false because onMeasure raises all three before the first
     * draw.
     */
    private boolean redrawChart = false;
    private boolean redrawXAxis = true;
    private boolean redrawGrid = true;

    private boolean showCry = true;
    private boolean showActive = true;
    private boolean showRest = true;
    private boolean showAway = true;

    /**
     * True while the 12× view is shown; only onZoom changes it.
     */
    private boolean zoomOut = false;

    private int selectedTime = 0;
    private Matrix zoomMatrix = null;
    /**
     * Last touch position. ACTION_MOVE deltas in both modes are measured from lastDownX.
     */
    private float lastDownX = 0.0f;
    private float lastDownY = 0.0f;

    /**
     * The five 1× axis labels, placed four hours apart starting at the cursor's leftmost position.
     */
    private static String[] XAXIS_LABEL = {"-1)6:00 PM","-1)10:00 PM","02:00 AM","06:00 AM","10:00AM"};
    /**
     * The 56 labels of the 12× axis, 20 minutes apart. generateXAxis builds them on the first
     * zoom, and because the field is static every instance then shares them.
     */
    private static String[] XAXIS_LABELDR;

    /**
     * Band fill colors. COLOR_AWAY also starts the slider band's gradient.
     */
    public static final int COLOR_AWAY = 0xfff3f3f3;
    public static final int COLOR_ACTIVE = 0xffffdea7;
    public static final int COLOR_REST = 0xffb4ebe7;
    public static final int COLOR_CRING = 0xfff56c23;

    public static final int COLOR_DASH = 0xffb6b6b6;

    public static final int COLOR_DOT_DARK = 0xff9b9b9b;
    public static final int COLOR_DOT_LIGHT = 0xffcfcfcf;

    /**
     * Drives the Scroller frame by frame during a fling in the 12× view. Each new fling cancels
     * and replaces it.
     */
    private ValueAnimator flingAnimator;

    /**
     * Set by an ACTION_DOWN inside the knob's hit box and cleared on ACTION_UP or ACTION_CANCEL.
     * While it is set, touches bypass both gesture detectors.
     */
    private boolean dragged = false;

    /**
     * Set by setData. Until then, onMeasure fills the lists through mockData.
     */
    private boolean dataSet = false;

    /**
     * Builds the 12× labels in 20-minute steps. PM labels carry a "-1)" prefix; AM labels have
     * none.
     */
    private void generateXAxis() {
        XAXIS_LABELDR = new String[56];
        DecimalFormat dec = new DecimalFormat("00");
        String[] min = new String[]{"00","20","40"};
        String[] pa = new String[]{"PM","AM"};

        StringBuilder sb = new StringBuilder();
        // m indexes min, so each pass adds 20 minutes. i = 0 gives "-1)05:20PM" and i = 2 gives
        // "-1)06:00PM". After "-1)11:40PM" (i = 19), h reaches 12, is reset to 0 and label becomes
        // 1, so i = 20 is "00:00AM" and i = 55 is "11:40AM".
        int h = 5;
        int m = 1;
        int label = 0;
        // 12 * 4 + 8 = 56 passes, one per slot of XAXIS_LABELDR.
        for (int i = 0; i < 12 * 4 + 8; i++) {
            if (label == 0) {
                sb.append("-1)");
            }
            sb.append(dec.format(h));
            sb.append(":");
            sb.append(min[m]);
            if (label == 0) {
                sb.append(pa[0]);
            } else {
                sb.append(pa[1]);
            }
            XAXIS_LABELDR[i] = sb.toString();

            m += 1;
            if (m > 2) {
                h += 1;
                m = 0;
            }

            if (h == 12) {
                h = 0;
                label = 1;
            }

            sb = new StringBuilder();
        }
    }

    /**
     * Creates the paints, paths, scroller and gesture detectors. Everything that depends on the
     * view's size is left to caculateAreaSize.
     */
    private void init(Context context) {

        // The shadow layer set on indicatorPaint below is applied to shapes on a software layer,
        // which this view forces.
        setLayerType(LAYER_TYPE_SOFTWARE,null);
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);

        textPaint.setTextSize(spToPx(TEXTSIZE_XAXIS));

        graphPaint = new Paint();
        graphPaint.setAntiAlias(true);
        curvePaint = new Paint();
        curvePaint.setAntiAlias(true);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(0xffe8e8e8);
        // Gives the cursor knob a soft grey shadow offset 6 px right and 3 px down.
        indicatorPaint.setShadowLayer(10,6,3,0xffcccccc);

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(4);
        // Dashed lines of 10 px dashes and 10 px gaps for the grid and the cursor line.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        dashPaint.setColor(COLOR_DASH);

        dashPath = new Path();

        zoomMatrix = new Matrix();

        xPaint = new Paint();
        xPaint.setAntiAlias(true);

        scroller = new Scroller(getContext());

        /**
         * 手势监听
         */
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true lets the detector track the whole sequence so it can report
                // double taps and flings. onTouchEvent returns early on this result, which is
                // where lastDownX gets seeded for panning.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.i(TAG, "onDoubleTap: ");
                // Each double tap toggles between the 1× and 12× views.
                onZoom(!zoomOut);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {

                /**
                 * fling 仅仅在缩放情况下可用
                 */
                if (!zoomOut) {
                    // In the 1× view a fling has no effect; the cursor moves only by dragging.
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                if (scroller != null && !scroller.isFinished()) {
                    scroller.forceFinished(true);
                }

                // The Scroller only computes a decelerating offset from 0, bounded to ±24 hour
                // widths. translateX is derived from that offset relative to translateXSave, and
                // the clamp below keeps it within the chart.
                scroller.fling(0, 0, (int)velocityX, 0, hourWidth * -24, hourWidth * 24, 0, 0);

                if (flingAnimator != null && flingAnimator.isRunning()) {
                    flingAnimator.cancel();
                }

                // The animator's values are never read. It only supplies 500 ms of frame
                // callbacks, and each callback advances the scroller.
                flingAnimator = ValueAnimator.ofInt(0, 100);
                flingAnimator.setDuration(500);

                translateXSave = translateX;

                flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        scroller.computeScrollOffset();

                        int curX = scroller.getCurrX();

                        // A rightward fling gives a positive curX, so translateX falls and the
                        // content moves right, the same direction as in ACTION_MOVE.
                        translateX = translateXSave - curX;

                        // Reaching either end stops the fling instead of letting it run past the
                        // chart.
                        if (translateX <= translateXMin) {
                            translateX = translateXMin;
                            flingAnimator.cancel();
                        } else if (translateX >= translateXMax) {
                            translateX = translateXMax;
                            flingAnimator.cancel();
                        }

                        // Maps translateX to the second under the center cursor. With hourWidth 60
                        // (secondWidth 1/60), translateX 900 gives (900 − 180) / (1/60) / 12 =
                        // 3600 s.
                        float second = (translateX - hourWidth * 3) / secondWidth / 12;

                        if (listener != null) {
                            boolean away = isAway(second);
                            boolean as = !away && isActive(second);
                            boolean rest = !away && !as && isRest(second);
                            boolean cry = isCry(second);
                            listener.onCursorMove((int)second, cry, as, away, rest);
                        }

                        postInvalidate();
                    }
                });

                flingAnimator.start();

                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        /**
         * 缩放监听
         */
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.i(TAG, "onScale: ");
                // Returning false keeps the detector accumulating from the start of the gesture,
                // so getScaleFactor in onScaleEnd is the overall pinch ratio.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.i(TAG, "onScaleBegin: ");
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.i(TAG, "onScaleEnd: "+detector.getScaleFactor());
                float scale = detector.getScaleFactor();
                // Spreading the fingers (factor above 1) switches to the 12× view and pinching
                // switches back. onZoom ignores a request for the mode already shown.
                onZoom(scale > 1.0f);
            }
        });
    }

    /**
     * The empty check also keeps checkTime from reading index 0 of an empty list. The float time
     * is truncated toward zero before the search.
     */
    private boolean isCry(float time) {
        if (cryData == null || cryData.size() == 0) {
            return false;
        }
        return checkTime(cryData, (int) time);
    }

    private boolean isActive(float time) {
        if (activeData == null || activeData.size() == 0) {
            return false;
        }
        return checkTime(activeData, (int)time);
    }

    private boolean isAway(float time) {
        if (awayData == null || awayData.size() == 0) {
            return false;
        }
        return checkTime(awayData, (int)time);
    }

    private boolean isRest(float time) {
        if (restData == null || restData.size() == 0) {
            return false;
        }
        return checkTime(restData, (int)time);
    }

    private boolean checkTimeInArray(List<Pair<Long,Long>> data, int time) {

        return true;
    }

    /**
     * Fills all four lists with fixed intervals in seconds, sorted as checkTime needs. onMeasure
     * calls this until setData has run.
     */
    private void mockData() {
        cryData = new ArrayList<>();
        cryData.add(new Pair<Long, Long>(0L, 7200L));
        cryData.add(new Pair<Long, Long>(7500L, 7800L));
        cryData.add(new Pair<Long, Long>(36000L, 37000L));

        activeData = new ArrayList<>();
        restData = new ArrayList<>();
        awayData = new ArrayList<>();
        activeData.add(new Pair<Long, Long>(3600L, 7200L));
        restData.add(new Pair<Long, Long>(7200L, 8900L));
        activeData.add(new Pair<Long, Long>(8900L, 9800L));
        restData.add(new Pair<Long, Long>(9800L, 37000L));
    }

    /**
     * Converts sp to pixels, so the axis text follows the user's font scale.
     */
    private float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp,getResources().getDisplayMetrics());
    }

    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }

    /**
     * 画图的一些分区
     * 从上到下  分别是 topHeight cryAreaHeight restActiviAreaHeight xAxisHeight slideIndicatorAreaHeight
     * xAxis 部分 绘制xtex 和 绘制 dot
     */
    private void caculateAreaSize() {
        // With totalWidth 1080: hourWidth 60, minute5Width 5, and secondWidth 60 / 3600 ≈ 0.0167
        // px per second.
        hourWidth = totalWidth / 18;
        minute5Width = hourWidth / 12;
        secondWidth = hourWidth * 16 / (float)(16 * 60 * 60);

        totalWidthDr = totalWidth;
        hourWidthDr = hourWidth;
        secondWidthDr = secondWidth;

        // At 12×, the same 1080 px width gives 12960 px of bitmap, 720 px per hour and 0.2 px per
        // second.
        totalWidthZo = totalWidth * 12;
        hourWidthZo = hourWidth * 12;
        secondWidthZo = secondWidth * 12;

        // With totalHeight 920, h = 20 gives bands of 80, 240, 320, 140 and 140 px, adding back to
        // 920.
        int h = totalHeight / 46;

        topHeight = h * 4;
        cryAreaHeight = h * 12;
        restActiviAreaHeight = h * 16;
        xAxisHeight = h * 7;
        slideIndicatorAreaHeight = xAxisHeight;

        dotMarginTopY = h * 5;
        xasixTextMarginTopY = (int)(h * 1.5f);

        dotRadius = (int)dpToPx(DOT_SIZE);
        labelHeight = (int)dpToPx(LABEL_TEXT_HEIGH);

        int size= label_size.length;
        for (int i = 0; i < size; i++) {
            label_size[i] = (int)textPaint.measureText(XAXIS_LABEL[i]);
        }

        // With a 140 px slider band the radius is 46. The knob centred at x 60 then has the hit
        // box 14..106 horizontally and 804..896 vertically (780 + 24 and 780 + 116).
        indicatorRadius = slideIndicatorAreaHeight * 2 / 6;
        // Puts the text baseline so the glyphs sit vertically centred within labelHeight.
        xasixTextBaseLineY = (int)(labelHeight / 2 + (Math.abs(textPaint.ascent()) - textPaint.descent()) / 2);

        indicatorCenterX = hourWidth;
        indicatorXYRange[0] = indicatorCenterX - indicatorRadius;
        indicatorXYRange[2] = indicatorCenterX + indicatorRadius;
        indicatorXYRange[1] = topHeight + cryAreaHeight + restActiviAreaHeight + xAxisHeight + (slideIndicatorAreaHeight - indicatorRadius * 2) / 2;
        indicatorXYRange[3] = topHeight + cryAreaHeight + restActiviAreaHeight + xAxisHeight + (slideIndicatorAreaHeight + indicatorRadius * 2) / 2;

        // The gradient begins 100 px above the slider band, so its upper part also colors the bump
        // drawn above the band.
        int shaderStart = topHeight + cryAreaHeight + restActiviAreaHeight + xAxisHeight - 100;
        int shaderEnd = topHeight + cryAreaHeight + restActiviAreaHeight + xAxisHeight + slideIndicatorAreaHeight;

        Shader shader = new LinearGradient(0,shaderStart,0,shaderEnd,new int[]{COLOR_AWAY,Color.WHITE},new float[]{0,1},Shader.TileMode.CLAMP);
        curvePaint.setShader(shader);

        slideAreaStartY = topHeight + cryAreaHeight + restActiviAreaHeight + xAxisHeight;
        curePath = new Path();

        // A bump from −2r to +2r around x 0 that rises r above the band's top. onDraw translates
        // it to the cursor's x.
        curePath.moveTo(-indicatorRadius * 2, slideAreaStartY);
        curePath.cubicTo(-indicatorRadius, slideAreaStartY,-indicatorRadius, slideAreaStartY - indicatorRadius ,
                0,  slideAreaStartY - indicatorRadius);
        curePath.cubicTo(indicatorRadius, slideAreaStartY - indicatorRadius,indicatorRadius, slideAreaStartY,
                indicatorRadius * 2,  slideAreaStartY);

        slideAreaStartY = topHeight + cryAreaHeight + restActiviAreaHeight + xAxisHeight;

        rectPath = new Path();
        // The full slider band, filled with the gradient paint in onDraw.
        rectPath.addRect(new RectF(0,slideAreaStartY,totalWidth,totalHeight), Path.Direction.CCW);

        indicatorLine = new Path();
        // The cursor line runs from a sixth of the way into the slider band up to the top of the
        // view.
        indicatorLine.moveTo(0,slideAreaStartY+slideIndicatorAreaHeight/6);
        indicatorLine.lineTo(0,0);

        Log.d(TAG, "caculateAreaSize: indicatorXYRange[0]"+indicatorXYRange[0]);
        Log.d(TAG, "caculateAreaSize: indicatorXYRange[1]"+indicatorXYRange[1]);
        Log.d(TAG, "caculateAreaSize: indicatorXYRange[2]"+indicatorXYRange[2]);
        Log.d(TAG, "caculateAreaSize: indicatorXYRange[3]"+indicatorXYRange[3]);
    }

    /**
     * Binary search over intervals sorted by start. It returns true when some interval's start and
     * end bracket time, ends included. minIndex moves to the middle rather than past it, so the
     * search ends when the middle index repeats. The caller must pass a non-empty list.
     */
    public boolean checkTime(List<Pair<Long,Long>> areas,int time) {
        boolean status = false;
        int maxIndex = areas.size();

        int lastMidle = -1;
        int minIndex = 0;
        while (true) {
            // For cry intervals {0–7200, 7500–7800, 36000–37000} and time 7300: middle 1 lies
            // above, so maxIndex becomes 1; middle 0 lies below, so minIndex becomes 0; middle 0
            // repeats, so the result is false. Time 7600 hits middle 1 at once and returns true.
            int currentMidlle = (minIndex + maxIndex) / 2;
            if (lastMidle == currentMidlle) {
                status = false;
                break;
            } else {
                lastMidle = currentMidlle;
            }
            Pair<Long,Long> area = areas.get(currentMidlle);

            if (area.first < time && area.second < time) {
                minIndex = currentMidlle;
            } else if (area.second > time && area.first > time) {
                maxIndex = currentMidlle;
            } else {
                status = true;
                break;
            }
        }

        return status;
    }

    public onCursorMoveListener getListener() {
        return listener;
    }

    /**
     * Frees the three bitmaps and flags every layer, so the next onDraw recreates them all.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (chartBitmap != null) {
            chartBitmap.recycle();
            chartBitmap = null;
        }
        if (gridBitmap != null) {
            gridBitmap.recycle();
            gridBitmap = null;
        }
        if (xAxisBitmap != null) {
            xAxisBitmap.recycle();
            xAxisBitmap = null;
        }
        redrawChart = true;
        redrawGrid = true;
        redrawXAxis = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "onDraw: called");

        if (redrawChart) {

            Log.d(TAG, "onDraw: redraw chart ");

            redrawChart = false;

            // The interval bitmap spans the full 12× width. It is recreated only when the size
            // changes, and RGB_565 works because it is painted opaque white first.
            if (chartBitmap == null || chartBitmap.getWidth() != totalWidthZo || chartBitmap.getHeight() != totalHeight) {
                chartBitmap = Bitmap.createBitmap(totalWidthZo,totalHeight, Bitmap.Config.RGB_565);
                chartCanvas = new Canvas(chartBitmap);
            }

            chartCanvas.drawColor(Color.WHITE);

            if (cryData != null && cryData.size() > 0 && showCry) {
                graphPaint.setColor(COLOR_CRING);
                for (Pair<Long,Long> c : cryData) {
                    Log.d(TAG, "onDraw: draw cry "+c.first + "  "+c.second);
                    // Second s lands at secondWidthZo × s + hourWidthZo. With hourWidth 60, second
                    // 3600 is at 0.2 × 3600 + 720 = 1440, or 120 px after the 1/12 scale, one hour
                    // past the cursor's start.
                    int startX = (int) (secondWidthZo * c.first) + hourWidthZo;
                    int endX = (int) (secondWidthZo * c.second) + hourWidthZo;
                    chartCanvas.drawRect(startX,topHeight,endX,(topHeight + cryAreaHeight),graphPaint);
                }
            }

            // Away, rest and active share one band and are painted in that order, so where
            // intervals overlap, rest covers away and active covers both.
            if (awayData != null && awayData.size() > 0 && showAway) {
                graphPaint.setColor(COLOR_AWAY);
                for (Pair<Long,Long> c : awayData) {
                    Log.d(TAG, "onDraw: draw away "+c.first + "  "+c.second);

                    int startX = (int) (secondWidthZo * c.first) + hourWidthZo;
                    int endX = (int) (secondWidthZo * c.second) + hourWidthZo;
                    chartCanvas.drawRect(startX,(topHeight + cryAreaHeight),endX,(topHeight + cryAreaHeight + restActiviAreaHeight),graphPaint);
                }
            }

            if (restData != null && restData.size() > 0 && showRest) {
                graphPaint.setColor(COLOR_REST);
                for (Pair<Long,Long> c : restData) {
                    Log.d(TAG, "onDraw: draw rest "+c.first + "  "+c.second);

                    int startX = (int) (secondWidthZo * c.first) + hourWidthZo;
                    int endX = (int) (secondWidthZo * c.second) + hourWidthZo;
                    chartCanvas.drawRect(startX,(topHeight + cryAreaHeight),endX,(topHeight + cryAreaHeight + restActiviAreaHeight),graphPaint);
                }
            }

            if (activeData != null && activeData.size() > 0 && showActive) {
                graphPaint.setColor(COLOR_ACTIVE);
                for (Pair<Long,Long> c : activeData) {
                    Log.d(TAG, "onDraw: draw active "+c.first + "  "+c.second);

                    int startX = (int) (secondWidthZo * c.first) + hourWidthZo;
                    int endX = (int) (secondWidthZo * c.second) + hourWidthZo;
                    chartCanvas.drawRect(startX,(topHeight + cryAreaHeight),endX,(topHeight + cryAreaHeight + restActiviAreaHeight),graphPaint);
                }
            }
        }

        if (redrawGrid) {
            if (gridBitmap == null || gridBitmap.getWidth() != totalWidth || gridBitmap.getHeight() != totalHeight) {
                gridBitmap = Bitmap.createBitmap(totalWidth,totalHeight, Bitmap.Config.ARGB_8888);
                gridCanvas = new Canvas(gridBitmap);
            }

            // Dashed lines at the top of the cry band, between the cry band and the rest/active
            // band, and at the bottom of the rest/active band.
            gridCanvas.drawColor(Color.TRANSPARENT);
            dashPath.reset();
            dashPath.moveTo(0,topHeight);
            dashPath.lineTo(totalWidth,topHeight);
            gridCanvas.drawPath(dashPath,dashPaint);

            dashPath.moveTo(0,topHeight + cryAreaHeight);
            dashPath.lineTo(totalWidth,topHeight + cryAreaHeight);
            gridCanvas.drawPath(dashPath,dashPaint);

            dashPath.moveTo(0,topHeight + cryAreaHeight + restActiviAreaHeight);
            dashPath.lineTo(totalWidth,topHeight + cryAreaHeight + restActiviAreaHeight);
            gridCanvas.drawPath(dashPath,dashPaint);
            redrawGrid = false;
        }

        if (redrawXAxis) {

            // startY is relative to the x-axis bitmap. totalStartY is used only to size that
            // bitmap so it reaches the bottom of the view.
            int startY = xasixTextMarginTopY + xasixTextBaseLineY;

            int totalStartY =  topHeight + cryAreaHeight + restActiviAreaHeight + xasixTextMarginTopY + xasixTextBaseLineY;

            // The bitmap is rebuilt on every x-axis redraw because its width changes with the zoom
            // mode.
            if (xAxisBitmap == null) {
                xAxisBitmap = Bitmap.createBitmap(totalWidthDr,totalHeight - totalStartY, Bitmap.Config.RGB_565);
                xAxisCanvas = new Canvas(xAxisBitmap);
            } else {
                xAxisBitmap.recycle();
                xAxisBitmap = Bitmap.createBitmap(totalWidthDr,totalHeight - totalStartY, Bitmap.Config.RGB_565);
                xAxisCanvas = new Canvas(xAxisBitmap);
            }

            xAxisCanvas.drawColor(Color.WHITE);

            if (zoomOut) {
                for (int i = 0; i < XAXIS_LABELDR.length; i ++) {
                    // Labels sit four hour widths apart, which is 20 minutes at 12×. Index 2 falls
                    // at 12 × hourWidth, where the interval bitmap places second 0.
                    int textCenter = (hourWidth * 4 + i * hourWidth * 4);
                    xAxisCanvas.drawText(XAXIS_LABELDR[i],textCenter,startY,textPaint);
                }

                int dotY = dotMarginTopY;
                for (int i = 0; i < 215; i++) {
                    // One dot every five minutes at 12×. Every fourth dot is dark and falls under
                    // a label.
                    int dotX  = hourWidth * 4 + hourWidth * i;

                    if (i % 4 == 0) {
                        graphPaint.setColor(COLOR_DOT_DARK);
                    } else {
                        graphPaint.setColor(COLOR_DOT_LIGHT);
                    }

                    xAxisCanvas.drawCircle(dotX,dotY,dotRadius,graphPaint);
                }
            } else {
                for (int i = 0; i < XAXIS_LABEL.length; i ++) {
                    // 1× labels sit four hours apart starting at hourWidth, and 17 dots mark each
                    // hour from 0 to 16, dark under each label.
                    int textCenter = (hourWidth + i * hourWidth * 4);
                    xAxisCanvas.drawText(XAXIS_LABEL[i],textCenter,startY,textPaint);
                }

                int dotY = dotMarginTopY;
                for (int i = 0; i < 16 + 1; i++) {
                    int dotX  = hourWidth + i * hourWidth;
                    if (i % 4 == 0) {
                        graphPaint.setColor(COLOR_DOT_DARK);
                    } else {
                        graphPaint.setColor(COLOR_DOT_LIGHT);
                    }
                    xAxisCanvas.drawCircle(dotX,dotY,dotRadius,graphPaint);
                }
            }

            redrawXAxis = false;
        }

        // At 1× the interval bitmap is scaled by 1/12, so second s lands at hourWidth +
        // secondWidth × s, the same mapping the dragged cursor uses. At 12× it is shifted left by
        // translateX instead.
        zoomMatrix = new Matrix();
        if (zoomOut) {
            zoomMatrix.preScale(1,1);
            zoomMatrix.postTranslate(-translateX, 0);
        } else {
            zoomMatrix.preScale(1/12f,1);
            zoomMatrix.postTranslate(0, 0);
        }

        canvas.drawBitmap(chartBitmap,zoomMatrix,null);
        canvas.drawBitmap(gridBitmap,0,0,null);

        zoomMatrix = new Matrix();
        if (zoomOut) {
            // The x-axis bitmap moves by the same translateX so its labels stay aligned with the
            // bars.
            zoomMatrix.postTranslate(-translateX,topHeight + cryAreaHeight + restActiviAreaHeight);
            canvas.drawBitmap(xAxisBitmap,zoomMatrix,null);
        } else {
            canvas.drawBitmap(xAxisBitmap,0,topHeight + cryAreaHeight + restActiviAreaHeight,null);
        }

        // Covers the slider band with the gradient on every frame.
        canvas.drawPath(rectPath,curvePaint);

        canvas.save();

        if (zoomOut) {
            // In the 12× view the cursor stays at the view center, 9 hour widths in, and the
            // content moves beneath it.
            canvas.translate(totalWidth / 2,0);

            dashPaint.setColor(0xff3f3f3f);
            canvas.drawPath(curePath,curvePaint);
            canvas.drawCircle(0,slideAreaStartY + slideIndicatorAreaHeight / 2,indicatorRadius,indicatorPaint);
            canvas.drawPath(indicatorLine,dashPaint);
            canvas.restore();
        } else {
            canvas.translate(indicatorCenterX,0);

            dashPaint.setColor(0xff3f3f3f);
            canvas.drawPath(curePath,curvePaint);
            canvas.drawCircle(0,slideAreaStartY + slideIndicatorAreaHeight / 2,indicatorRadius,indicatorPaint);
            canvas.drawPath(indicatorLine,dashPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both axes are trimmed to exact multiples under AT_MOST: a 1085 px limit becomes 1080, so
        // hourWidth and the height unit divide without remainder. EXACTLY and UNSPECIFIED keep the
        // raw size.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int msMode = MeasureSpec.getMode(widthMeasureSpec);
        int hsMode = MeasureSpec.getMode(heightMeasureSpec);

        if (msMode == MeasureSpec.AT_MOST) {
            totalWidth = w - w % 18;
        } else {
            totalWidth = w;
        }
        if (hsMode == MeasureSpec.AT_MOST) {
            totalHeight = h - h % 46;
        } else {
            totalHeight = h;
        }

        setMeasuredDimension(totalWidth,totalHeight);

        Log.d(TAG, "onMeasure width: "+w);
        Log.d(TAG, "onMeasure height: "+h);
        Log.d(TAG, "onMeasure measuerModeWidth: "+getMeasureMode(msMode));
        Log.d(TAG, "onMeasure measuerModeHeight: "+getMeasureMode(hsMode));
        Log.d(TAG, "onMeasure totalHeight: "+totalHeight);
        Log.d(TAG, "onMeasure totalWidth: "+totalWidth);

        // Every measure pass recomputes the geometry and flags all three bitmaps, since their
        // sizes derive from totalWidth and totalHeight.
        caculateAreaSize();
        redrawChart = true;
        redrawGrid = true;
        redrawXAxis = true;
        if (!dataSet) {
            mockData();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        ViewParent parent = getParent();
        int action = event.getAction();
        // Stops a scrolling parent from taking over when a press lands on the knob, comes during a
        // drag, or happens in the 12× view, where horizontal moves pan the chart.
        if (parent != null && (action ==  MotionEvent.ACTION_DOWN)
                && (dragged || zoomOut || ((x >= indicatorXYRange[0] && x <= indicatorXYRange[2]) &&
                        (y >= indicatorXYRange[1] && y <= indicatorXYRange[3])))) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

        // 未拖动且不在游标上时，交给手势和缩放监听处理
        if (!dragged &&
                !((x >= indicatorXYRange[0] && x <= indicatorXYRange[2]) &&
                        (y >= indicatorXYRange[1] && y <= indicatorXYRange[3]))) {
            //交给手势监听处理
            if (gestureDetector.onTouchEvent(event)) {
                // The press starts off the knob, so lastDownX is seeded here and the switch's
                // ACTION_DOWN branch is skipped.
                lastDownX = x;
                lastDownY = y;
                return true;
            }
            //交给缩放监听处理
            scaleGestureDetector.onTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // Only a press inside the knob's hit box starts a drag.
                if (((!dragged) && ((x >= indicatorXYRange[0] && x <= indicatorXYRange[2]) &&
                        (y >= indicatorXYRange[1] && y <= indicatorXYRange[3])))) {
                    dragged = true;
                }

                Log.i(TAG, "onTouchEvent: DOWN  x " + x);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                if (dragged) {
                    dragged = false;
                }

                break;
            case MotionEvent.ACTION_MOVE:

                if (zoomOut) {

                    Log.i(TAG, "onTouchEvent: UP  x " + x + " lastX : " + lastDownX);

                    // Moving the finger right lowers translateX, so the content follows the
                    // finger. The result is clamped to the chart's span.
                    translateX += -(int) (x - lastDownX);
                    if (translateX <= translateXMin) {
                        translateX = translateXMin;
                    }
                    if (translateX >= translateXMax) {
                        translateX = translateXMax;
                    }

                    float second = (translateX - hourWidth * 3) / secondWidth / 12;

                    if (listener != null) {
                        boolean away = isAway(second);
                        boolean as = !away && isActive(second);
                        boolean rest = !away && !as && isRest(second);
                        boolean cry = isCry(second);

                        listener.onCursorMove((int)second, cry, as, away, rest);
                    }

                    invalidate();

                } else if (dragged) {
                    // Moves the 1× cursor by the finger's travel since the last event.
                    indicatorCenterX += ((int)(x - lastDownX));
                    // The cursor stays between hour 0 (hourWidth) and hour 16 (17 * hourWidth).
                    // A clamped move returns before the lastDownX update, so the next move is
                    // measured from the last in-range position.
                    boolean clamped = false;
                    if (indicatorCenterX > hourWidth * 17) {
                        indicatorCenterX = hourWidth * 17;
                        clamped = true;
                    } else if (indicatorCenterX < hourWidth) {
                        indicatorCenterX = hourWidth;
                        clamped = true;
                    }

                    indicatorXYRange[0] = indicatorCenterX - indicatorRadius;
                    indicatorXYRange[2] = indicatorCenterX + indicatorRadius;

                    // Maps the cursor back to seconds. With hourWidth 60, x 240 gives (240 − 60) /
                    // (1/60) = 10800 s.
                    float second = (indicatorCenterX - hourWidth) / secondWidth;

                    if (listener != null) {
                        boolean away = isAway(second);
                        boolean as = !away && isActive(second);
                        boolean rest = !away && !as && isRest(second);
                        boolean cry = isCry(second);

                        listener.onCursorMove((int)second, cry, as, away, rest);
                    }

                    invalidate();
                    if (clamped) {
                        return true;
                    }
                }

                break;
        }

        // Seeds the next ACTION_MOVE delta.
        lastDownX = x;
        lastDownY = y;
        return true;
    }

    /**
     * Switches between the 1× and 12× views while keeping the same second under the cursor, and
     * flags the x-axis for a rebuild at the new width.
     */
    private void onZoom(boolean zoomO) {
        if (zoomOut == zoomO) {
            return;
        }

        zoomOut = zoomO;

        //重新绘制xAxis
        redrawXAxis = true;

        if (zoomOut) {

            if (XAXIS_LABELDR == null) {
                generateXAxis();
            }

            // With hourWidth 60 and the cursor at 240 (10800 s), translateX becomes 180 × 12 + 180
            // = 2340, which the center mapping turns back into 10800 s.
            translateX = (indicatorCenterX - hourWidth) * 12 + hourWidth * 3;
            translateXMax = hourWidth * 16 * 4 * 3 + hourWidth * 3;
            translateXMin = hourWidth * 3;

            totalWidthDr = totalWidth * 12;
            secondWidthDr = secondWidth * 12;
            hourWidthDr = hourWidth * 12;

        } else {

            totalWidthDr = totalWidth;
            secondWidthDr = secondWidth;
            hourWidthDr = hourWidth;

            // The inverse of the zoom-in mapping: 2340 gives (2340 − 180) / 12 + 60 = 240. Integer
            // division can drop up to 11 px of scroll.
            indicatorCenterX = (translateX - 3 * hourWidth) / 12 + hourWidth;
            indicatorXYRange[0] = indicatorCenterX - indicatorRadius;
            indicatorXYRange[2] = indicatorCenterX + indicatorRadius;
        }

        postInvalidate();
    }

    /**
     * Names a MeasureSpec mode for the onMeasure log lines.
     */
    private String getMeasureMode(int mode) {
        switch (mode) {
            case MeasureSpec.AT_MOST:
                return "AT_MOST";
            case MeasureSpec.EXACTLY:
                return "EXACTLY";
            case MeasureSpec.UNSPECIFIED:
                return "UNSPECIFIED";
            default:
                return "null";
        }
    }

    /**
     * Keeps the given lists themselves; the parameter order is cry, rest, away, active. Only the
     * interval bitmap is flagged, because the axis and grid do not depend on the data.
     */
    public void setData(List<Pair<Long,Long>> cryData, List<Pair<Long,Long>> restData, List<Pair<Long,Long>> awayData, List<Pair<Long,Long>> activeData) {
        Log.d(TAG, "setData: ");
        this.cryData = cryData;
        this.activeData = activeData;
        this.awayData = awayData;
        this.restData = restData;
        dataSet = true;

        redrawChart = true;
        invalidate();
    }

    public void setListener(onCursorMoveListener listener) {
        this.listener = listener;
    }

    /**
     * The show flags affect only drawing. The cursor callback still reports every state, shown or
     * not.
     */
    public void setShowActive(boolean showActive) {
        this.showActive = showActive;
        redrawChart = true;
        invalidate();
    }

    public void setShowAway(boolean showAway) {
        this.showAway = showAway;
        redrawChart = true;
        invalidate();
    }

    public void setShowCry(boolean showCry) {
        this.showCry = showCry;
        redrawChart = true;
        invalidate();
    }

    public void setShowRest(boolean showRest) {
        this.showRest = showRest;
        redrawChart = true;
        invalidate();
    }

    /**
     * Both constructors run the same setup; sizing waits for onMeasure.
     */
    public BabyChartView(Context context) {
        super(context);
        init(context);
    }

    public BabyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
}
