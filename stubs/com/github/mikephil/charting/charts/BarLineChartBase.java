// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), which no registry serves: the v2 calls
// the app makes, on a plain chart view that draws lines and bars with their axes and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart over x labels with a left and a right value axis. Bar data sets are drawn as bars, line
 * data sets as lines (dashed, filled, with circles as each set says); values over the points.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private boolean drawGridBackground = true;
    private boolean dragEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoom = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat defaultFormat = new DecimalFormat("###,###,##0.0");

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    /**
     * Only stores the flag: this stub handles no touch at all, while MPAndroidChart lets a drag
     * pan the chart when it is enabled.
     */
    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    /**
     * Stored only; unlike MPAndroidChart, no pinch gesture ever zooms this chart.
     */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    /**
     * Stored only; a double tap never zooms here, whereas MPAndroidChart zooms in on a double tap
     * when this is on.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoom = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            canvas.drawText(getNoDataText(), getWidth() / 2f, getHeight() / 2f, infoPaint);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10f * density);
        textPaint.setColor(Color.DKGRAY);
        float lineHeight = textPaint.getFontSpacing();
        float dataMin = data.getYMin();
        float dataMax = data.getYMax();
        // Every data set is scaled by the left axis's range, so a minimum or maximum set on the
        // right axis has no effect here; MPAndroidChart gives the right axis its own range for the
        // sets that depend on it.
        float yMin = axisLeft.getAxisMinimum(dataMin);
        float yMax = axisLeft.getAxisMaximum(dataMin, dataMax);
        boolean bottomLabels = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;

        RectF content = viewPortHandler.getContentRect();
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? textPaint.measureText(label(yMax)) + 8 * density : 4 * density);
        float right = getWidth() - getPaddingRight() - (axisRight.isEnabled() ? textPaint.measureText(label(yMax)) + 8 * density : 4 * density);
        float top = getPaddingTop() + lineHeight + (bottomLabels ? 0 : lineHeight);
        float bottom = getHeight() - getPaddingBottom() - (bottomLabels ? lineHeight : 0)
                - (getLegend().isEnabled() ? lineHeight * 1.5f : 0) - 4 * density;
        content.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawValueAxis(canvas, content, yMin, yMax);

        int xCount = Math.max(1, data.getXValCount());
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                xCount = Math.max(xCount, set.getEntryForIndex(i).getXIndex() + 1);
            }
        }
        float slot = content.width() / xCount;
        drawXLabels(canvas, content, slot, bottomLabels, lineHeight);

        List<? extends IDataSet<? extends Entry>> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            IDataSet<? extends Entry> set = sets.get(s);
            if (set instanceof BarDataSet) {
                drawBars(canvas, (BarDataSet) set, content, slot, yMin, yMax);
            } else if (set instanceof LineDataSet) {
                drawLine(canvas, (LineDataSet) set, content, slot, yMin, yMax, density);
            }
            drawValues(canvas, set, s, content, slot, yMin, yMax);
        }
        if (getLegend().isEnabled()) {
            drawLegend(canvas, sets, density, lineHeight);
        }
        if (!getDescription().isEmpty()) {
            canvas.drawText(getDescription(), getWidth() - getPaddingRight() - 4 * density,
                    getHeight() - getPaddingBottom() - 4 * density, descriptionPaint);
        }
    }

    private String label(float value) {
        return defaultFormat.format(value);
    }

    private float y(float value, RectF content, float yMin, float yMax) {
        float range = yMax - yMin == 0 ? 1f : yMax - yMin;
        return content.bottom - (value - yMin) / range * content.height();
    }

    private void drawValueAxis(Canvas canvas, RectF content, float yMin, float yMax) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The left labels split the range into five equal steps with no rounding, e.g. data from 0
        // to 10 gives a top of 11 and labels 0, 2.2, 4.4 and so on up to 11; MPAndroidChart rounds
        // the interval to a tidy value.
        int steps = 5;
        for (int i = 0; i <= steps; i++) {
            float value = yMin + (yMax - yMin) * i / steps;
            float y = y(value, content, yMin, yMax);
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                paint.setPathEffect(axisLeft.getGridDashPathEffect());
                canvas.drawLine(content.left, y, content.right, y, paint);
                paint.setPathEffect(null);
            }
            if (axisLeft.isEnabled()) {
                canvas.drawText(label(value), content.left - 4f, y + textPaint.getTextSize() / 3f, textPaint);
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawZeroLineEnabled() && yMin < 0 && yMax > 0) {
            float zero = y(0f, content, yMin, yMax);
            canvas.drawLine(content.left, zero, content.right, zero, paint);
        }
        // The right axis gets only its line, with no labels or grid lines, although its label
        // width is still reserved; MPAndroidChart draws the right axis's labels too.
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }
    }

    private void drawXLabels(Canvas canvas, RectF content, float slot, boolean bottomLabels, float lineHeight) {
        if (!xAxis.isEnabled()) {
            return;
        }
        List<String> labels = data.getXVals();
        float widest = 1f;
        for (String label : labels) {
            widest = Math.max(widest, textPaint.measureText(label));
        }
        int every = Math.max(1, (int) Math.ceil(widest * 1.2f / slot));
        float baseline = bottomLabels ? content.bottom + lineHeight : content.top - lineHeight / 3f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        for (int i = 0; i < labels.size(); i += every) {
            float x = content.left + slot * (i + 0.5f);
            canvas.drawText(labels.get(i), x, baseline, textPaint);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            float y = bottomLabels ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    /**
     * Every bar data set is drawn across the full slot at the same x, so a later set covers an
     * earlier one, while MPAndroidChart v2 draws several bar sets grouped side by side.
     */
    private void drawBars(Canvas canvas, BarDataSet set, RectF content, float slot, float yMin, float yMax) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getColor());
        float space = slot * set.getBarSpacePercent() / 100f;
        float base = y(Math.max(yMin, Math.min(0f, yMax)), content, yMin, yMax);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            float x = content.left + slot * entry.getXIndex();
            float top = y(entry.getVal(), content, yMin, yMax);
            canvas.drawRect(x + space / 2f, Math.min(top, base), x + slot - space / 2f, Math.max(top, base), paint);
        }
    }

    private void drawLine(Canvas canvas, LineDataSet set, RectF content, float slot, float yMin, float yMax, float density) {
        if (set.getEntryCount() == 0) {
            return;
        }
        Path line = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            float x = content.left + slot * (entry.getXIndex() + 0.5f);
            float y = y(entry.getVal(), content, yMin, yMax);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            float firstX = content.left + slot * (set.getEntryForIndex(0).getXIndex() + 0.5f);
            float lastX = content.left + slot * (set.getEntryForIndex(set.getEntryCount() - 1).getXIndex() + 0.5f);
            fill.lineTo(lastX, content.bottom);
            fill.lineTo(firstX, content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(set.getColor());
        paint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(line, paint);
        paint.setPathEffect(null);
        paint.setStrokeWidth(1f);
        if (set.isDrawCirclesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                canvas.drawCircle(content.left + slot * (entry.getXIndex() + 0.5f), y(entry.getVal(), content, yMin, yMax),
                        set.getCircleRadius() * density / 2f, paint);
            }
        }
    }

    private void drawValues(Canvas canvas, IDataSet<? extends Entry> set, int index, RectF content, float slot,
                            float yMin, float yMax) {
        if (!set.isDrawValuesEnabled()) {
            return;
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        float size = textPaint.getTextSize();
        textPaint.setTextSize(set.getValueTextSize() * getResources().getDisplayMetrics().density);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            String text = set.getValueFormatter() != null
                    ? set.getValueFormatter().getFormattedValue(entry.getVal(), entry, index, viewPortHandler)
                    : label(entry.getVal());
            canvas.drawText(text, content.left + slot * (entry.getXIndex() + 0.5f), y(entry.getVal(), content, yMin, yMax) - 4f, textPaint);
        }
        textPaint.setTextSize(size);
    }

    private void drawLegend(Canvas canvas, List<? extends IDataSet<? extends Entry>> sets, float density, float lineHeight) {
        float x = getPaddingLeft() + 4 * density;
        float y = getHeight() - getPaddingBottom() - lineHeight / 2f;
        textPaint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        for (IDataSet<? extends Entry> set : sets) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - 8 * density, x + 8 * density, y, paint);
            x += 12 * density;
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, y, textPaint);
            x += textPaint.measureText(label) + 12 * density;
        }
    }
}
