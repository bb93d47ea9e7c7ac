/*
 * Draws a one-day humidity line chart with dashed grid lines for 100, 70, 40, 10 and 0, axis
 * labels, a row of dots, a smoothed curve, a title and the day's min–max range. setHumidityData
 * turns each reading into a screen point, using y = -1 for a missing reading, records the range
 * and schedules a redraw. onDraw then paints everything from those points, using pixel sizes
 * loaded once in the constructor. The slide cursor view calls onShowData and onSlideProgress with
 * a slider index, which maps straight onto the same point list and readings, because points stay
 * one-to-one with readings.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvolin.babycam.R;
import com.syvolin.babycam.report.EnvironmentReportData;

import java.util.ArrayList;
import java.util.List;

public class BabyHumidityChartView extends RelativeLayout implements BabyChartSlideCursorView.ChartSlideProgressListener {

    /**
     * Number of dots drawn in a row by drawCirPoint; it must stay at least 2 because the spacing
     * divides by CIRCLE_POINT_NUM - 1.
     */
    private int CIRCLE_POINT_NUM = 13;
    /**
     * Slider maximum, used as the divisor for x positions and for slots per hour in calculateTime,
     * so a slider index lines up with a reading index.
     */
    private int HUMIDITY_DATA_NUM = BabyChartSlideCursorView.SEEKBAR_MAX;
    private int height_1dp;
    private int height_19dp;
    private int height_38dp;
    private int height_20dp;
    private int height_100dp;
    private int height_158dp;
    private int height_2dp;
    private int margin_30dp;
    private int margin_170dp;
    private int margin_5dp;
    private int margin_20dp;
    private int margin_189dp;
    private Context context;
    /**
     * Screen width in pixels from the display metrics, not the view's measured width; every x
     * position assumes the chart spans the full screen.
     */
    private int mWidth;
    /**
     * Canvas of the current onDraw pass, kept so drawHumidity can draw without a parameter; it is
     * only meaningful during onDraw.
     */
    private Canvas mCanvas;
    private float font_10sp;
    private float font_16sp;
    private Paint lineYPaint;
    private Paint textYPaint;
    private Paint textXPaint;
    private Paint chartLinePaint;
    private Paint circlePointPaint;
    private Paint titlePaint;
    private Paint humidityPaint;
    private List<EnvironmentReportData.HumidityData> humidityData;

    /**
     * Lowest and highest existing reading, recomputed by setHumidityData; both stay 0 if no
     * reading exists.
     */
    private int low = 0;
    private int top = 0;
    /**
     * Range text drawn at top right; it keeps this initial value until non-null data arrives.
     */
    private String humidity = "0 ~ 0 %";
    /**
     * One point per entry of humidityData, in the same order, so a slider index can pick a point
     * directly; y is -1 where the reading is missing.
     */
    private List<PointF> mShowPoints = new ArrayList<>();
    /**
     * Labels for the top four grid lines, top to bottom; the bottom (0) line has no label.
     */
    private String[] textY = {"100", "70", "40", "10"};
    private String[] textX = {"00:00AM", "06:00AM", "12:00PM", "06:00PM", "12:00AM"};

    public BabyHumidityChartView(Context context) {
        this(context, null);
    }

    public BabyHumidityChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BabyHumidityChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // ViewGroups skip onDraw unless this flag is cleared, so without it none of the chart
        // would be painted.
        this.setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        // Dimensions must load before the paints, which use the text sizes and stroke widths, and
        // before any point is computed from the margins.
        initDimension();
        initPaint();
        // Null data clears the points and keeps the "0 ~ 0 %" range text, so the first draw shows
        // an empty grid.
        setHumidityData(null);
        addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.d("BabyHumidityChartView", "BabyHumidityChartView onViewAttachedToWindow");
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Log.d("BabyHumidityChartView", "BabyHumidityChartView onViewDetachedFromWindow");
                // Frees the drawing cache enabled above when the view leaves the window.
                destroyDrawingCache();
            }
        });
    }

    private void initDimension() {
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
        height_1dp = context.getResources().getDimensionPixelSize(R.dimen.height_1dp);
        height_2dp = context.getResources().getDimensionPixelSize(R.dimen.height_2dp);
        height_19dp = context.getResources().getDimensionPixelSize(R.dimen.height_19dp);
        height_20dp = context.getResources().getDimensionPixelSize(R.dimen.height_20dp);
        height_38dp = context.getResources().getDimensionPixelSize(R.dimen.height_38dp);
        height_100dp = context.getResources().getDimensionPixelSize(R.dimen.height_100dp);
        height_158dp = context.getResources().getDimensionPixelSize(R.dimen.height_158dp);
        margin_5dp = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_5dp);
        margin_20dp = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_20dp);
        margin_30dp = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_30dp);
        margin_170dp = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_170dp);
        margin_189dp = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_189dp);
        font_10sp = context.getResources().getDimensionPixelSize(R.dimen.font_size_10sp);
        font_16sp = context.getResources().getDimensionPixelSize(R.dimen.font_size_16sp);
    }

    private void initPaint() {
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(context.getResources().getColor(R.color.color_646464));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setTextSize(font_16sp);

        humidityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        humidityPaint.setColor(context.getResources().getColor(R.color.color_9B9B9B));
        humidityPaint.setStyle(Paint.Style.FILL);
        humidityPaint.setTextSize(font_16sp);

        textYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textYPaint.setColor(context.getResources().getColor(R.color.color_9B9B9B));
        textYPaint.setStyle(Paint.Style.FILL);
        textYPaint.setTextSize(font_10sp);

        textXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textXPaint.setColor(context.getResources().getColor(R.color.color_4A4A4A));
        textXPaint.setStyle(Paint.Style.FILL);
        textXPaint.setTextSize(font_10sp);

        lineYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineYPaint.setColor(context.getResources().getColor(R.color.color_4DB6B6B6));
        lineYPaint.setStyle(Paint.Style.STROKE);
        lineYPaint.setStrokeWidth(height_1dp);
        // Dashes 10 px long with 10 px gaps, starting at the beginning of the pattern.
        PathEffect effect = new DashPathEffect(new float[]{10, 10, 10, 10}, 0);
        lineYPaint.setPathEffect(effect);

        circlePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePointPaint.setColor(context.getResources().getColor(R.color.color_CFCFCF));
        circlePointPaint.setStyle(Paint.Style.FILL);

        chartLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLinePaint.setColor(context.getResources().getColor(R.color.color_0EA197));
        chartLinePaint.setStyle(Paint.Style.STROKE);
        chartLinePaint.setStrokeWidth(height_2dp);
    }

    /**
     * Maps a humidity percent to a y pixel, linear within each band between the grid lines that
     * drawLineY places. Inside a band, (value - band floor) * 38dp / 29 (integer division) is
     * subtracted from the floor line's y. For example, 85 % sits 15 * 38dp / 29 above the 70 %
     * line. Exact 100, 70, 40 and 10 land on their lines, values of 100 and above clamp to the top
     * line, and 0 and below use the fixed 158dp offset.
     */
    private int getHumidityPonitY(int humidity) {
        int point = height_100dp;
        if (humidity >= 100) {
            point += height_20dp;
        } else if ((humidity < 100) && humidity > 70) {
            point += (height_20dp + height_1dp + height_38dp) - (humidity - 70) * height_38dp / 29;
        } else if (humidity == 70) {
            point += (height_20dp + height_1dp + height_38dp);
        } else if ((humidity < 70) && humidity > 40) {
            point += (height_20dp + height_1dp * 2 + height_38dp * 2) - (humidity - 40) * height_38dp / 29;
        } else if (humidity == 40) {
            point += (height_20dp + height_1dp * 2 + height_38dp * 2);
        } else if ((humidity < 40) && humidity > 10) {
            point += (height_20dp + height_1dp * 3 + height_38dp * 3) - (humidity - 10) * (height_38dp) / 29;
        } else if (humidity == 10) {
            point += (height_20dp + height_1dp * 3 + height_38dp * 3);
        } else if ((humidity < 10) && humidity > 0) {
            // The bottom band is only 19dp tall, so each percent lifts the point 19dp / 9 above
            // the 0 % line.
            point += (height_20dp + height_1dp * 4 + height_38dp * 3 + height_19dp) - humidity * (height_19dp) / 9;
        } else {
            point += height_158dp;
        }
        return point;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("BabyHumidityChartView", "BabyHumidityChartView onDraw");
        // Stored before drawHumidity runs, because that method reads mCanvas instead of taking a
        // parameter.
        mCanvas = canvas;
        // Grid and labels are painted first so the curve, drawn later, lies on top of them.
        drawLineY(canvas);
        drawTextY(canvas);
        drawTextX(canvas);
        drawCirPoint(canvas);
        drawChartLine(canvas);
        drawTitle(canvas);
        drawHumidity();
    }

    private void drawTitle(Canvas canvas) {
        String title = getResources().getString(R.string.baby_report_humidity);
        canvas.drawText(title, margin_20dp, getTextHeight(titlePaint, title) + margin_20dp, titlePaint);
    }

    private void drawHumidity() {
        String humidityStr = this.humidity;
        // Right-aligns the range text 20dp from the screen's right edge; its baseline uses the
        // same top offset as the title.
        int startX = mWidth - getTextWidth(humidityPaint, humidityStr) - margin_20dp;
        int startY = getTextHeight(humidityPaint, humidityStr) + margin_20dp;
        mCanvas.drawText(humidityStr, startX, startY, humidityPaint);
    }

    private void drawChartLine(Canvas canvas) {
        // There is nothing to draw when the data is null or empty.
        if(mShowPoints.size() == 0){
            return;
        }
        int count = 0;
        PointF begin;
        PointF end;
        ArrayList<Path> mArray = new ArrayList<>();
        PointF center;
        PointF headCenter;
        PointF endCenter;
        Path path = new Path();
        boolean isFirst = true;
        // Opens a path at the first point; if that point is missing, the loop replaces this path
        // once a real point appears.
        begin = mShowPoints.get(0);
        path.moveTo(begin.x, begin.y);
        // Points with y == -1 have no data and split the line into separate segments
        while (count < mShowPoints.size() - 1) {
            center = new PointF();
            headCenter = new PointF();
            endCenter = new PointF();
            begin = mShowPoints.get(count);
            if(begin.y == -1){
                if(!isFirst){
                    mArray.add(path);
                    isFirst = true;
                }
            }else {
                // isFirst means no segment is open, so a real point here starts a new one, either
                // at the start of the data or after a gap.
                if (isFirst) {
                    path = new Path();
                    path.moveTo(begin.x, begin.y);
                    isFirst = false;
                }
                end = mShowPoints.get(count + 1);
                if (end.y != -1) {
                    // Both control points sit halfway between the two x values, one at the start's
                    // height and one at the end's, so each step is an S-shaped ease that is flat
                    // at every reading; for example, (0,10) to (20,30) uses controls (10,10) and
                    // (10,30).
                    center.x = (begin.x + end.x) / 2f;
                    headCenter.x = center.x;
                    headCenter.y = begin.y;
                    endCenter.x = center.x;
                    endCenter.y = end.y;
                    path.cubicTo(headCenter.x, headCenter.y, endCenter.x, endCenter.y, end.x, end.y);
                    path.moveTo(end.x, end.y);
                }else if(end.y == -1){
                    // A real point followed by a missing one closes the segment; a lone real point
                    // between gaps leaves a path with only a moveTo, which draws no stroke.
                    mArray.add(path);
                    isFirst = true;
                }
            }
            count++;
        }
        // Adds the segment still open when the loop ends; the loop stops one short of the last
        // point because each step reads count + 1.
        mArray.add(path);
        for (Path segment : mArray) {
            canvas.drawPath(segment, chartLinePaint);
        }
    }

    private void drawCirPoint(Canvas canvas) {
        // The first dot is centred on margin_30dp, since startX is 30dp - 2dp and each centre adds
        // the 2dp radius back.
        int startX = margin_30dp - height_2dp;
        int startY = margin_189dp + height_100dp + height_2dp;
        for (int i = 0; i < CIRCLE_POINT_NUM; i++) {
            // Width left for gaps after removing both margins and all dot diameters; spreading it
            // over CIRCLE_POINT_NUM - 1 gaps gives centre i = 30dp + i * (4dp + interval / 12), so
            // the last centre lands at about mWidth - 30dp.
            int interval = (mWidth - startX * 2) - (height_2dp * 2) * CIRCLE_POINT_NUM;
            canvas.drawCircle(startX + height_2dp + ((height_2dp * 2) + (interval) / (CIRCLE_POINT_NUM - 1)) * i, startY, height_2dp, circlePointPaint);
        }
    }

    private void drawLineY(Canvas canvas) {
        // Five full-width dashed lines: 100 % at 120dp, then 70, 40 and 10 each 39dp lower, and 0
        // % only 20dp below 10 %. getHumidityPonitY and drawTextY depend on these same offsets.
        int top = height_20dp + height_100dp;
        canvas.drawLine(0, top, mWidth, top, lineYPaint);
        top += height_1dp + height_38dp;
        canvas.drawLine(0, top, mWidth, top, lineYPaint);
        top += height_1dp + height_38dp;
        canvas.drawLine(0, top, mWidth, top, lineYPaint);
        top += height_1dp + height_38dp;
        canvas.drawLine(0, top, mWidth, top, lineYPaint);
        top += height_1dp + height_19dp;
        canvas.drawLine(0, top, mWidth, top, lineYPaint);
    }

    private void drawTextX(Canvas canvas) {
        // The first label is centred on margin_30dp and the last on mWidth - margin_30dp, the same
        // ends as the dot row; the middle label is centred on the screen.
        int firstWidth = getTextWidth(textXPaint, textX[0]);
        int startY = margin_170dp + height_100dp + getTextHeight(textXPaint, textX[0]);
        int firstX = margin_30dp - firstWidth / 2;
        canvas.drawText(textX[0], firstX, startY, textXPaint);
        int startX = margin_30dp - getTextWidth(textXPaint, textX[4]) / 2;
        startX = mWidth - startX - getTextWidth(textXPaint, textX[4]);
        int lastX = startX;
        canvas.drawText(textX[4], startX, startY, textXPaint);
        int middleWidth = getTextWidth(textXPaint, textX[2]);
        int middleX = (mWidth - middleWidth) / 2;
        canvas.drawText(textX[2], middleX, startY, textXPaint);
        // Centres the second label in the free space between the first label's right edge and the
        // middle label's left edge.
        startX = (middleX - firstX - firstWidth - getTextWidth(textXPaint, textX[1])) / 2 + firstX + firstWidth;
        canvas.drawText(textX[1], startX, startY, textXPaint);
        // Centres the fourth label between the middle label's right edge, about mWidth / 2 +
        // middleWidth / 2, and the last label's left edge lastX.
        startX = (lastX - mWidth / 2 - middleWidth / 2 - getTextWidth(textXPaint, textX[3])) / 2 + middleX + middleWidth;
        canvas.drawText(textX[3], startX, startY, textXPaint);
    }

    private void drawTextY(Canvas canvas) {
        int startY = 0;
        int startX = margin_5dp;
        // Each label's baseline is half its text height above its grid line, so the text sits just
        // over the line; the offsets repeat those in drawLineY.
        startY += height_100dp + height_20dp - getTextHeight(textYPaint, textY[0]) / 2;
        canvas.drawText(textY[0], startX, startY, textYPaint);

        startY = 0;
        startY += height_100dp + height_38dp - getTextHeight(textYPaint, textY[1]) / 2 + height_20dp + height_1dp;
        canvas.drawText(textY[1], startX, startY, textYPaint);

        startY = 0;
        startY += height_100dp + height_38dp - getTextHeight(textYPaint, textY[2]) / 2 + height_20dp + height_1dp * 2 + height_38dp;
        canvas.drawText(textY[2], startX, startY, textYPaint);

        startY = 0;
        startY += height_100dp + height_38dp - getTextHeight(textYPaint, textY[3]) / 2 + height_20dp + height_1dp * 3 + height_38dp * 2;
        canvas.drawText(textY[3], startX, startY, textYPaint);
    }

    private int getTextHeight(Paint paint, String text) {
        // Gives the height of the tight bounds of the glyphs in text, not the font's line height,
        // so labels in the same font can differ slightly.
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    private int getTextWidth(Paint paint, String text) {
        // The advance width is truncated to whole pixels.
        return (int) paint.measureText(text);
    }

    // Returns the time label and humidity text for the given slider position
    @Override
    public String[] onShowData(int index) {
        // These defaults are returned when no data is set: a placeholder time and an empty
        // humidity string.
        String time = "--:--";
        String humidity = "";
        if (humidityData != null && !humidityData.isEmpty()) {
            time = calculateTime(index);
            EnvironmentReportData.HumidityData humiditySingleData;
            // An index past the end of the data reuses the last reading, while the time is still
            // computed from the raw index.
            if (humidityData.size() <= index) {
                humiditySingleData = humidityData.get(humidityData.size() - 1);
            } else {
                humiditySingleData = humidityData.get(index);
            }
            // A missing reading gives an empty humidity string but still a time.
            if (humiditySingleData.getExist()) {
                humidity = humiditySingleData.getHumidity() + " %";
            }
        }
        return new String[]{time, humidity};
    }

    private String calculateTime(int index) {
        String time;
        // Slots per hour is HUMIDITY_DATA_NUM / HOUR_OF_DAY; the quotient is the hour and the
        // remainder times MINUTE_INTERVAL is the minute. For instance, with 4 slots per hour and a
        // 15-minute interval, index 53 gives hour 13 and minute 15, which is formatted below as
        // "01:15 PM".
        int hour = index / (HUMIDITY_DATA_NUM / BabyChartSlideCursorView.HOUR_OF_DAY);
        int minVaule = index % (HUMIDITY_DATA_NUM / BabyChartSlideCursorView.HOUR_OF_DAY) * BabyChartSlideCursorView.MINUTE_INTERVAL;
        String minute = "00";
        // HOUR_OF_DAY returns a whole-hour label, whatever the minutes.
        if (hour == BabyChartSlideCursorView.HOUR_OF_DAY) {
            return "12:00 AM";
        }
        // Hours 13 to 23 print as 01 to 11 PM with a leading zero, while hour 12 keeps 12 with PM.
        if (hour >= 12) {
            if (hour == 12) {
                return "12:" + (minVaule > 0 ? minVaule : "00") + " PM";
            }
            if (minVaule > 0) {
                minute = minVaule + "";
            }
            time = (hour - 12 < 10 ? "0" : "") + (hour - 12) + ":" + minute + " PM";
        } else if (hour >= 10) {
            if (minVaule > 0) {
                minute = minVaule + "";
            }
            time = hour + ":" + minute + " AM";
        } else {
            if (minVaule > 0) {
                minute = minVaule + "";
            }
            time = "0" + hour + ":" + minute + " AM";
        }
        return time;
    }

    // Returns the chart point for the given slider position
    @Override
    public PointF onSlideProgress(int index) {
        // Returns null when no data is set, so the caller must handle a missing point; indexes
        // past the end clamp to the last point, whose y may be -1.
        if(mShowPoints.size() == 0){
            return null;
        }
        return index >= mShowPoints.size() ? mShowPoints.get(mShowPoints.size() - 1) : mShowPoints.get(index);
    }

    public void setHumidityData(List<EnvironmentReportData.HumidityData> humidityData) {
        // Points are rebuilt from scratch on every call; with null the old points are gone, but
        // low, top and the range text keep their previous values.
        mShowPoints.clear();
        this.humidityData = humidityData;
        if (humidityData == null) {
            return;
        }
        low = 0;
        top = 0;
        boolean isFirst = true;
        // Only existing readings count toward the range, and the first one seeds both bounds.
        for (EnvironmentReportData.HumidityData reading : humidityData) {
            if (!reading.getExist()) {
                continue;
            }
            if (isFirst) {
                low = reading.getHumidity();
                top = reading.getHumidity();
                isFirst = false;
            }
            if (reading.getHumidity() > top) {
                top = reading.getHumidity();
            }
            if (reading.getHumidity() < low) {
                low = reading.getHumidity();
            }
        }
        // If no reading exists, both bounds stay 0 and the text is "0 ~ 0 %".
        humidity = low + " ~ " + top + " %";
        for (int i = 0; i < humidityData.size(); i++) {
            // x runs from margin_30dp at index 0 toward mWidth - margin_30dp at index
            // HUMIDITY_DATA_NUM; multiplying before dividing keeps integer precision. For example,
            // index HUMIDITY_DATA_NUM / 2 lands near the screen centre.
            int x = margin_30dp + (mWidth - margin_30dp * 2) * i / HUMIDITY_DATA_NUM;
            EnvironmentReportData.HumidityData humiditySingleData = humidityData.get(i);
            if (humiditySingleData.getExist()) {
                mShowPoints.add(new PointF(x, getHumidityPonitY(humiditySingleData.getHumidity())));
            }else{
                // A y of -1 keeps list indexes aligned with the data and marks a gap for
                // drawChartLine.
                mShowPoints.add(new PointF(x,-1));
            }
        }
        // Unlike invalidate, postInvalidate may be called off the UI thread.
        postInvalidate();
    }
}
