/*
 * Draws a slide cursor over a day chart: a centred time and value readout, a white panel whose top
 * edge rises into a small curved bump under the cursor, a grey-to-transparent gradient over that
 * bump, a dashed vertical cursor line, a round slider knob and a dot on the curve. An invisible
 * SeekBar laid over the knob row takes the touches. Each progress change is stored and triggers a
 * redraw. On every draw the registered ChartSlideProgressListener turns that progress into the
 * cursor point and the two text strings, so the host chart owns the mapping from step to pixel.
 * Horizontal layout uses a width from ScreenUtils.getScreenShortSide, not the measured view size,
 * plus fixed dp offsets.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.syvolin.babycam.R;
import com.syvolin.base.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class BabyChartSlideCursorView extends RelativeLayout {

    public static int HOUR_OF_DAY = 24;
    public static int MINUTE_INTERVAL = 5;
    /**
     * Number of slider steps: 24 * 60 / 5 = 288. It is computed once at class load, so later
     * changes to the two fields above do not update it.
     */
    public static int SEEKBAR_MAX = HOUR_OF_DAY * 60 / MINUTE_INTERVAL;

    private int height_1dp, height_2dp, height_12dp, height_19dp, height_20dp, height_30dp, height_38dp;
    private int height_100dp, height_300dp, height_345dp;
    private int margin_30dp;
    private int margin_189dp;
    private int margin_10dp, margin_20dp;

    private float font_16sp;

    private SeekBar seekBar;
    /**
     * mProgress is the last SeekBar progress (starting at 0, at most SEEKBAR_MAX) and is passed to
     * the listener on each draw. mWidth is set in initDimension and drives the text centring, the
     * SeekBar width and the panel's right edge.
     */
    private int mProgress, mWidth;

    /**
     * Cursor position in pixels. Its x places the cursor line, the knob and the bump, and a y of
     * -1 hides the dot. It is replaced by the listener's result on each draw when a listener is
     * set.
     */
    private PointF currentPoint;

    private Paint currentTemperaturePaint, currentTimePaint;
    private Paint slideCirclePointPaint;
    private Paint cursorLinePaint, cursorPointPaint;
    private Paint shadowLayer1Paint, shadowLayer2Paint;

    private ChartSlideProgressListener mChartSlideProgressListener;
    private Context context;
    private boolean showcursorIndex;
    private String currentNumber = "12 ℃";
    private String currentTime = "10:20 AM";
    /**
     * Holds [time, value] as last returned by onShowData, and starts with the two default strings
     * above.
     */
    private String[] showData = {currentTime, currentNumber};
    private String[] textX = new String[]{"00:00AM", "06:00AM", "12:00AM", "06:00PM", "12:00PM"};


    public BabyChartSlideCursorView(Context context) {
        this(context, null);
    }

    public BabyChartSlideCursorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BabyChartSlideCursorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // RelativeLayout is a ViewGroup, which skips onDraw by default; without this call nothing
        // below would be painted.
        setWillNotDraw(false);
        // Dimensions must load first: initPaint reads the font size and dp values, and addSeekBar
        // reads the width and margins.
        initDimension();
        initPaint();
        addSeekBar(context);
    }

    private void addSeekBar(Context context) {
        seekBar = new SeekBar(context.getApplicationContext());
        seekBar.setBackground(null);
        // The left edge is margin_30dp minus the SeekBar's own left padding, so the track begins
        // at x = margin_30dp. The 24dp height spans y 302dp to 326dp, centred on the knob at
        // 314dp.
        LayoutParams params = new LayoutParams(mWidth - (margin_30dp - seekBar.getPaddingLeft()) * 2, height_12dp * 2);
        params.topMargin = height_300dp + height_2dp;
        params.leftMargin = margin_30dp - seekBar.getPaddingLeft();
        params.bottomMargin = height_30dp;
        seekBar.setLayoutParams(params);
        seekBar.setMax(SEEKBAR_MAX);
        seekBar.setProgress(mProgress);
        // Fully transparent: onDraw paints the knob and line, and the SeekBar only captures drags.
        seekBar.setAlpha(0.0f);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("BabyHumidityChartView", "onProgressChanged : progress =" + progress);
                mProgress = progress;
                // Goes through the overridden postInvalidate, which also reapplies the SeekBar
                // layout.
                postInvalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        addView(seekBar);
    }

    private void drawCurrentTemperature(Canvas canvas) {
        // The baseline is the time baseline (text height + 40dp) plus this text's height and 10dp,
        // so the value sits just below the time.
        canvas.drawText(currentNumber,
                (mWidth - getTextWidth(currentTemperaturePaint, currentNumber)) / 2,
                getTextHeight(currentTimePaint, currentTime) + getTextHeight(currentTemperaturePaint, currentNumber) + margin_20dp * 2 + margin_10dp,
                currentTemperaturePaint);
    }

    private void drawCurrentTime(Canvas canvas) {
        // The baseline is the glyph height plus 40dp, so the top of the time text falls roughly
        // 40dp below the view top.
        canvas.drawText(currentTime,
                (mWidth - getTextWidth(currentTimePaint, currentTime)) / 2,
                getTextHeight(currentTimePaint, currentTime) + margin_20dp * 2,
                currentTimePaint);
    }

    /**
     * 初始化维度
     */
    private void initDimension() {
        mWidth = ScreenUtils.getScreenShortSide(context);

        height_1dp = (int) getResources().getDimensionPixelSize(R.dimen.height_1dp);
        height_2dp = (int) getResources().getDimensionPixelSize(R.dimen.height_2dp);
        height_12dp = (int) getResources().getDimensionPixelSize(R.dimen.height_12dp);
        height_19dp = (int) getResources().getDimensionPixelSize(R.dimen.height_19dp);
        height_20dp = (int) getResources().getDimensionPixelSize(R.dimen.height_20dp);
        height_30dp = (int) getResources().getDimensionPixelSize(R.dimen.height_30dp);
        height_38dp = (int) getResources().getDimensionPixelSize(R.dimen.height_38dp);
        height_100dp = (int) getResources().getDimensionPixelSize(R.dimen.height_100dp);
        height_300dp = (int) getResources().getDimensionPixelSize(R.dimen.height_300dp);
        height_345dp = (int) getResources().getDimensionPixelSize(R.dimen.height_345dp);
        margin_10dp = (int) getResources().getDimensionPixelSize(R.dimen.layout_margin_10dp);
        margin_20dp = (int) getResources().getDimensionPixelSize(R.dimen.layout_margin_20dp);
        margin_30dp = (int) getResources().getDimensionPixelSize(R.dimen.layout_margin_30dp);
        margin_189dp = (int) getResources().getDimensionPixelSize(R.dimen.layout_margin_189dp);

        font_16sp = getResources().getDimensionPixelSize(R.dimen.font_size_16sp);

        // Default cursor, used only while no listener is set: x at the left margin, y at 100 + 20
        // + 19 + 3*38 + 4 = 257dp, with each term rounded to pixels separately.
        currentPoint = new PointF(margin_30dp, height_100dp + height_20dp + height_19dp + height_38dp * 3 + height_1dp * 4);
    }

    private void drawCursorLine(Canvas canvas) {
        int startY, endY;
        // The line runs from 100dp down to the knob centre at 302 + 12 = 314dp. The knob, drawn
        // afterwards, covers its lower end.
        startY = height_100dp;
        endY = height_300dp + height_2dp + height_12dp;
        canvas.drawLine(currentPoint.x, startY, currentPoint.x, endY, cursorLinePaint);
    }

    /**
     * 绘制当前点（y 为 -1 时不绘制）
     *
     * @param canvas
     */
    private void drawCursorPoint(Canvas canvas) {
        // The listener can return y = -1 to keep the line and knob but hide the dot.
        if (currentPoint.y != -1f) {
            canvas.drawCircle(currentPoint.x, currentPoint.y, height_2dp * 2, cursorPointPaint);
        }
    }

    private void drawSlideCirclePoint(Canvas canvas) {
        // Radius 12dp, centred at 314dp, the middle of the SeekBar strip, so the invisible thumb
        // lies under the knob.
        canvas.drawCircle(currentPoint.x, height_300dp + height_2dp + height_12dp, height_12dp, slideCirclePointPaint);

    }

    private void drawLineShadowLayer(Canvas canvas) {

        int endY, startY;

        // endY is the bump's peak at 100 + 189 + 4 = 293dp and startY is the panel bottom at
        // 345dp. The flat edge is at 300dp, so the bump rises 7dp.
        endY = height_100dp + margin_189dp + height_2dp * 2;
        startY = height_345dp;

        int bezierY = height_300dp;

        Path linePath = new Path();
        linePath.moveTo(0f, bezierY);
        linePath.lineTo(currentPoint.x - height_12dp * 2, bezierY);

        List<PointF> list = new ArrayList<>();
        // Three anchors: 24dp left of the cursor on the flat edge, the peak above the cursor, and
        // 24dp right. With the cursor at x = 100dp, the bump spans 76dp to 124dp and peaks at
        // (100, 293).
        list.add(new PointF(currentPoint.x - height_12dp * 2, bezierY));
        list.add(new PointF(currentPoint.x, endY));
        list.add(new PointF(currentPoint.x + height_12dp * 2, bezierY));
        PointF startPoint;
        PointF endPoint;
        float wt;
        for (int i = 0; i < list.size() - 1; i++) {
            startPoint = list.get(i);
            endPoint = list.get(i + 1);
            // Both control points share the mid x, one at the start's y and one at the end's. Each
            // segment therefore leaves and arrives with a horizontal tangent, and the two halves
            // join smoothly at the peak.
            wt = (startPoint.x + endPoint.x) / 2;
            PointF ctrlPoint1 = new PointF();
            PointF ctrlPoint2 = new PointF();
            ctrlPoint1.y = startPoint.y;
            ctrlPoint1.x = wt;
            ctrlPoint2.y = endPoint.y;
            ctrlPoint2.x = wt;
            linePath.cubicTo(ctrlPoint1.x, ctrlPoint1.y, ctrlPoint2.x, ctrlPoint2.y, endPoint.x, endPoint.y);
        }

        linePath.lineTo(mWidth, bezierY);
        linePath.lineTo(mWidth, startY);
        linePath.lineTo(0f, startY);
        linePath.close();

        // The white fill goes down first and covers whatever lies under the panel; the gradient is
        // then drawn over the same outline.
        canvas.drawPath(linePath, shadowLayer2Paint);

        Path gradientPath = new Path();
        gradientPath.moveTo(0f, endY);
        gradientPath.lineTo(mWidth, endY);
        gradientPath.lineTo(mWidth, startY);
        gradientPath.lineTo(0f, startY);
        gradientPath.close();

        // Path.op needs API 19. On older versions the gradient fills the whole 293dp to 345dp
        // rectangle instead of following the bump.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            gradientPath.op(linePath, Path.Op.INTERSECT);
        }
        canvas.drawPath(gradientPath, shadowLayer1Paint);
    }

    /**
     * @param text  要获取宽或高的文本
     * @param paint 画笔
     */
    public int getTextHeight(Paint paint, String text) {
        Rect rect = new Rect();
        // Uses the ink bounds of the given characters, not font metrics, so the result varies with
        // content. An empty string gives 0 and a null string throws.
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    public int getTextWidth(Paint paint, String text) {
        // The advance width is truncated to whole pixels.
        return (int) paint.measureText(text);
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        currentTemperaturePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        currentTemperaturePaint.setColor(getResources().getColor(R.color.color_4A4A4A));
        currentTemperaturePaint.setStyle(Paint.Style.FILL);
        currentTemperaturePaint.setTextSize(font_16sp);
        currentTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        currentTimePaint.setColor(getResources().getColor(R.color.color_4A4A4A));
        currentTimePaint.setStyle(Paint.Style.FILL);
        currentTimePaint.setTextSize(font_16sp);

        slideCirclePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        slideCirclePointPaint.setColor(getResources().getColor(R.color.color_F8F8F8));
        slideCirclePointPaint.setStyle(Paint.Style.FILL);
        // Soft shadow behind the knob: 12dp blur, offset 2dp right and 2dp down.
        slideCirclePointPaint.setShadowLayer(height_12dp, height_2dp, height_2dp, getResources().getColor(R.color.black15));

        cursorLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The dashes are 15 on and 10 off in raw pixels, not dp.
        cursorLinePaint.setPathEffect(new DashPathEffect(new float[]{15, 10, 15, 10}, 0));
        cursorLinePaint.setColor(getResources().getColor(R.color.color_800EA197));
        cursorLinePaint.setStyle(Paint.Style.STROKE);
        cursorLinePaint.setStrokeWidth(height_1dp);

        cursorPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPointPaint.setColor(getResources().getColor(R.color.color_0EA197));
        cursorPointPaint.setStyle(Paint.Style.FILL);

        shadowLayer1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLayer1Paint.setColor(getResources().getColor(R.color.white));
        shadowLayer1Paint.setStyle(Paint.Style.FILL);
        // Gradient runs over the same 293dp to 345dp span as gradientPath, so it starts at the bump's
        // peak.
        shadowLayer1Paint.setShader(new LinearGradient(0f, height_100dp + margin_189dp + height_2dp * 2, 0f, height_345dp, getResources().getColor(R.color.color_4DB6B6B6), getResources().getColor(R.color.transparent), Shader.TileMode.CLAMP));

        shadowLayer2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLayer2Paint.setColor(getResources().getColor(R.color.white));
        shadowLayer2Paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("BabyHumidityChartView", "BabyChartSlideCursorView onDraw");

        if (mChartSlideProgressListener != null) {
            // A null point means the listener has nothing to show at this progress. The frame then
            // ends here with only the base drawing.
            currentPoint = mChartSlideProgressListener.onSlideProgress(mProgress);
            if (currentPoint == null) {
                return;
            } else {
                // onShowData must return at least two entries, time first and value second; fewer
                // throws ArrayIndexOutOfBoundsException.
                showData = mChartSlideProgressListener.onShowData(mProgress);
                currentTime = showData[0];
                currentNumber = showData[1];
            }
        }
        // Order matters: the texts, then the white panel, then the cursor line over it, then the
        // knob over the line's end, and the dot last so it stays on top.
        drawCurrentTime(canvas);
        drawCurrentTemperature(canvas);

        drawLineShadowLayer(canvas);

        drawCursorLine(canvas);

        drawSlideCirclePoint(canvas);
        drawCursorPoint(canvas);
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
        // Reapplying layout params here requests a new layout on every progress change, as well as
        // queuing the redraw.
        resetSeekBar();
    }

    /**
     * Builds the same params as addSeekBar. It relies on the constructor having already created
     * seekBar.
     */
    public void resetSeekBar() {
        LayoutParams params = new LayoutParams(mWidth - (margin_30dp - seekBar.getPaddingLeft()) * 2, height_12dp * 2);
        params.topMargin = height_300dp + height_2dp;
        params.leftMargin = margin_30dp - seekBar.getPaddingLeft();
        params.bottomMargin = height_30dp;
        seekBar.setLayoutParams(params);
    }

    /**
     * Only one listener is kept and a new call replaces it. After null, onDraw reuses the last
     * cursor point and strings.
     */
    public void setChartSlideProgressListener(ChartSlideProgressListener chartSlideProgressListener) {
        mChartSlideProgressListener = chartSlideProgressListener;
    }

    /**
     * For a progress from 0 to SEEKBAR_MAX, supplies the cursor point in view pixels and the two
     * readout strings. Both methods are called on every draw, on the UI thread.
     */
    public interface ChartSlideProgressListener {
        PointF onSlideProgress(int progress);

        String[] onShowData(int progress);
    }
}
