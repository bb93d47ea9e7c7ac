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
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.syvolin.babycam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * desc: 运动记录曲线图
 *
 */
public class MotionLogView extends RelativeLayout {

  private Paint titlePaint;  // title painter
  private Paint temperaturePaint;  // temperature painter
  private Paint currentTemperaturePaint;  // current temperature painter
  private Paint currentTimePaint;  // time painter
  private Paint slideCirclePointPaint;  // slide circular point painter
  private Paint cursorLinePaint;  // cursor line painter
  private Paint cursorPointPaint;  // cursor point painter
  private Paint shadowLayer1Paint;  // shadow layer painter1
  private Paint shadowLayer2Paint;  // shadow layer painter2
  private Paint textYPaint; // Y text painter
  private Paint textXPaint; // X text painter
  private Paint lineYPaint; // Y line painter
  private Paint circlePointPaint; // circle point painter
  private Paint chartLinePaint; // chart line painter
  private Path chartLinePath; // chart line path

  private int CIRCLE_POINT_NUM = 13;  // number of circle points
  private int HUMIDITY_DATA_NUM = 144;  // number of temperature data
  /**
   * Copied once when the field is initialised. setTemperatureDataNum later updates it together
   * with HUMIDITY_DATA_NUM and the SeekBar range.
   */
  private int SEEKBAR_MAX = HUMIDITY_DATA_NUM; // seekBar maximum value

  private int height_1dp;
  private int height_2dp;
  private int height_12dp;
  private int height_19dp;
  private int height_20dp;
  private int height_30dp;
  private int height_38dp;
  private int height_100dp;
  private int height_158dp;
  private int height_300dp;
  private int margin_5dp;
  private int margin_10dp;
  private int margin_20dp;
  private int margin_170dp;
  private int margin_189dp;
  private float font_10sp;
  private float font_16sp;

  private String temperature = "7~16 ℃";
  private String currentTemperature = "12 ℃";
  private String currentTime = "10:20 AM";

  private String[] textY = { "30", "20", "10", "0" };
  private String[] textX = { "00:00AM", "06:00AM", "12:00PM", "18:00PM", "12:00AM" };

  private SeekBar seekBar;
  private int mProgress;
  private int mWidth;

  private Canvas mCanvas;

  private int canvasStatus;
  private int cursorIndex;
  private boolean showCursorIndex;

  private List<PointF> mShowPoints = new ArrayList<>();
  private List<Integer> temperatureData;

  public MotionLogView(Context context) {
    this(context, null);
  }

  public MotionLogView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    setWillNotDraw(false);
  }

  public MotionLogView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // ViewGroup subclasses skip onDraw by default; without this the chart would not be drawn.
    setWillNotDraw(false);
    // Dimensions must come first because initPaint reads them. getCursorIndex must follow
    // initPaint because it measures text with textXPaint.
    initDimension();
    initPaint();
    cursorIndex = getCursorIndex();
    addSeekBar(context);
  }

  /**
   * add SeekBar
   *
   * @param context context
   */
  private void addSeekBar(Context context) {
    seekBar = new SeekBar(context.getApplicationContext());
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2 * height_12dp);
    // Starts 302dp down and is 24dp tall, the same band as the slide circle centred at 314dp with
    // radius 12dp.
    layoutParams.topMargin = height_300dp + height_2dp; // topMargin
    seekBar.setLayoutParams(layoutParams);
    seekBar.setMax(SEEKBAR_MAX); // max = SEEKBAR_MAX;
    seekBar.setProgress(mProgress);
    // Fully transparent but still receives touches; the slide circle drawn at cursorIndex stands
    // in for its thumb.
    seekBar.setAlpha(0);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mProgress = progress;
        cursorIndex = getCursorIndex();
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

  /**
   * get cursor x coordinate
   *
   * @return x coordinate
   */
  private int getCursorIndex() {
    int singleTextWidth = getTextWidth(textXPaint, textX[0]);
    int marginLeft = margin_10dp + singleTextWidth / 2;
    // Multiplies before dividing so integer maths keeps the position close. Example: with
    // marginLeft 80 px and mWidth 1080, progress 72 gives 80 + 72 * 920 / 144 = 540.
    return marginLeft + mProgress * (mWidth - 2 * marginLeft) / SEEKBAR_MAX;
  }

  /**
   * get text width
   *
   * @param paint paint
   * @param text  text
   * @return text width
   */
  private int getTextWidth(Paint paint, String text) {
    return (int) paint.measureText(text);
  }

  /**
   * get height of text
   *
   * @param paint paint
   * @param text  text
   * @return height of text
   */
  private int getTextHeight(Paint paint, String text) {
    Rect bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);
    return bounds.height();
  }

  /**
   * init dimension
   */
  private void initDimension() {
    // Default pixel width used for every x position until onSizeChanged reports the measured
    // layout width.
    mWidth = 1080;
    cursorIndex = mWidth / 2;
    height_1dp = getResources().getDimensionPixelSize(R.dimen.height_1dp);
    height_2dp = getResources().getDimensionPixelSize(R.dimen.height_2dp);
    height_12dp = getResources().getDimensionPixelSize(R.dimen.height_12dp);
    height_19dp = getResources().getDimensionPixelSize(R.dimen.height_19dp);
    height_20dp = getResources().getDimensionPixelSize(R.dimen.height_20dp);
    height_30dp = getResources().getDimensionPixelSize(R.dimen.height_30dp);
    height_38dp = getResources().getDimensionPixelSize(R.dimen.height_38dp);
    height_100dp = getResources().getDimensionPixelSize(R.dimen.height_100dp);
    height_158dp = getResources().getDimensionPixelSize(R.dimen.height_158dp);
    height_300dp = getResources().getDimensionPixelSize(R.dimen.height_300dp);
    margin_5dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_5dp);
    margin_10dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_10dp);
    margin_20dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_20dp);
    margin_170dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_170dp);
    margin_189dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_189dp);
    font_10sp = getResources().getDimensionPixelSize(R.dimen.font_size_10sp);
    font_16sp = getResources().getDimensionPixelSize(R.dimen.font_size_16sp);
  }

  /**
   * init paint
   */
  private void initPaint() {
    // title painter
    titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    titlePaint.setColor(getResources().getColor(R.color.color_646464));
    titlePaint.setStyle(Paint.Style.FILL);
    titlePaint.setTextSize(font_16sp);

    // temperature painter
    temperaturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    temperaturePaint.setColor(getResources().getColor(R.color.color_9B9B9B));
    temperaturePaint.setStyle(Paint.Style.FILL);
    temperaturePaint.setTextSize(font_16sp);

    // current temperature painter
    currentTemperaturePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    currentTemperaturePaint.setColor(getResources().getColor(R.color.color_4A4A4A));
    currentTemperaturePaint.setStyle(Paint.Style.FILL);
    currentTemperaturePaint.setTextSize(font_16sp);

    // time painter
    currentTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    currentTimePaint.setColor(getResources().getColor(R.color.color_4A4A4A));
    currentTimePaint.setStyle(Paint.Style.FILL);
    currentTimePaint.setTextSize(font_16sp);

    // slide circular point painter
    slideCirclePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    slideCirclePointPaint.setColor(getResources().getColor(R.color.color_F8F8F8));
    slideCirclePointPaint.setStyle(Paint.Style.FILL);
    slideCirclePointPaint.setShadowLayer(height_12dp, height_2dp, height_2dp,
        getResources().getColor(R.color.black15));

    // cursor line painter
    cursorLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Dash pattern of 15 px on and 10 px off, in raw pixels rather than dp.
    cursorLinePaint.setPathEffect(new DashPathEffect(new float[] { 15, 10, 15, 10 }, 0));
    cursorLinePaint.setColor(getResources().getColor(R.color.color_800EA197));
    cursorLinePaint.setStyle(Paint.Style.STROKE);
    cursorLinePaint.setStrokeWidth(height_1dp);
    cursorLinePaint.setShadowLayer(height_12dp, height_2dp, height_2dp,
        getResources().getColor(R.color.black15));

    // cursor point painter
    cursorPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    cursorPointPaint.setColor(getResources().getColor(R.color.color_0EA197));
    cursorPointPaint.setStyle(Paint.Style.FILL);

    // shadow layer1 painter
    shadowLayer1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    shadowLayer1Paint.setColor(getResources().getColor(R.color.white));
    shadowLayer1Paint.setStyle(Paint.Style.FILL);
    int shadowLayerY1 = height_100dp + margin_189dp + height_2dp * 2;
    int shadowLayerY2 = height_300dp + height_30dp;
    // Same vertical range as the shadow area in drawLineShadowLayer. The gradient starts at the
    // top of the cursor bump and fades to transparent at the bottom edge.
    Shader mShader1 = new LinearGradient(0, shadowLayerY1, 0, shadowLayerY2,
        getResources().getColor(R.color.color_4DB6B6B6), getResources().getColor(R.color.transparent),
        Shader.TileMode.CLAMP);
    shadowLayer1Paint.setShader(mShader1);

    // shadow layer2 painter
    shadowLayer2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    shadowLayer2Paint.setColor(getResources().getColor(R.color.white));
    shadowLayer2Paint.setStyle(Paint.Style.FILL);

    // Y text painter
    textYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textYPaint.setColor(getResources().getColor(R.color.color_9B9B9B));
    textYPaint.setStyle(Paint.Style.FILL);
    textYPaint.setTextSize(font_10sp);

    // X text painter
    textXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textXPaint.setColor(getResources().getColor(R.color.color_4A4A4A));
    textXPaint.setStyle(Paint.Style.FILL);
    textXPaint.setTextSize(font_10sp);

    // Y line painter
    lineYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    lineYPaint.setColor(getResources().getColor(R.color.color_4DB6B6B6));
    lineYPaint.setStyle(Paint.Style.STROKE);
    lineYPaint.setStrokeWidth(height_1dp);

    // circle point painter
    circlePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    circlePointPaint.setColor(getResources().getColor(R.color.color_CFCFCF));
    circlePointPaint.setStyle(Paint.Style.FILL);

    // chart line painter
    chartLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    chartLinePaint.setColor(getResources().getColor(R.color.color_0EA197));
    chartLinePaint.setStyle(Paint.Style.STROKE);
    chartLinePaint.setStrokeWidth(height_2dp);
  }

  /**
   * draw X text
   *
   * @param canvas canvas
   */
  private void drawTextX(Canvas canvas) {
    int startMargin = margin_10dp;
    int singleTextWidth = getTextWidth(textXPaint, textX[0]);
    int textHeight = getTextHeight(textXPaint, textX[0]);
    int textY = height_100dp + margin_170dp + textHeight;
    canvas.drawText(textX[0], startMargin, textY, textXPaint); // start text
    // Every label is assumed to be as wide as textX[0]. textX[2] is centred, and textX[1] and
    // textX[3] are centred in the gaps on either side of it.
    int centerMargin = (mWidth - singleTextWidth) / 2;
    canvas.drawText(textX[2], centerMargin, textY, textXPaint); // center text
    int contentWidth = centerMargin - startMargin;
    int widthWithoutText = contentWidth - 2 * singleTextWidth;
    int marginWithinFirstAndCenterText = widthWithoutText / 2;
    int marginWithinStartAndX1 = startMargin + singleTextWidth + marginWithinFirstAndCenterText;
    canvas.drawText(textX[1], marginWithinStartAndX1, textY, textXPaint); // X text
    // Right-aligns the last label margin_10dp from the right edge.
    int textEndMargin = mWidth - startMargin - singleTextWidth;
    canvas.drawText(textX[4], textEndMargin, textY, textXPaint); // end text
    int textWidthWithoutText = textEndMargin - centerMargin - 2 * singleTextWidth;
    int marginWithinCenterAndX = textWidthWithoutText / 2;
    int marginWithinXAndCenter = centerMargin + singleTextWidth + marginWithinCenterAndX;
    canvas.drawText(textX[3], marginWithinXAndCenter, textY, textXPaint); // X text
  }

  /**
   * draw Y text
   *
   * @param canvas canvas
   */
  private void drawTextY(Canvas canvas) {
    // start text margin
    int marginStart = margin_5dp;
    // start text
    int textHeightS = getTextHeight(textYPaint, textY[0]);
    // Each label baseline sits half its text height above its gridline, so the text rests above
    // the line.
    int startTextY = height_100dp + height_20dp - textHeightS / 2;
    canvas.drawText(textY[0], marginStart, startTextY, textYPaint);
    // center1 text
    int textHeightX_1 = getTextHeight(textYPaint, textY[1]);
    int centerTextY1 = height_100dp + height_38dp - textHeightX_1 / 2 + height_20dp + height_1dp;
    canvas.drawText(textY[1], marginStart, centerTextY1, textYPaint);
    // center2 text
    int textHeightX_2 = getTextHeight(textYPaint, textY[2]);
    int centerTextY2 =
        height_100dp + height_38dp - textHeightX_2 / 2 + height_20dp + height_1dp * 2 + height_38dp;
    canvas.drawText(textY[2], marginStart, centerTextY2, textYPaint);
    // end text
    int _textHeightE = getTextHeight(textYPaint, textY[3]);
    int endTextY =
        height_100dp + height_38dp - _textHeightE / 2 + height_20dp + height_1dp * 3 + height_38dp * 2;
    canvas.drawText(textY[3], marginStart, endTextY, textYPaint);
  }

  /**
   * draw Y line
   *
   * @param canvas canvas
   */
  private void drawLineY(Canvas canvas) {
    // params 4 dash line,configure for dash line
    DashPathEffect ef = new DashPathEffect(new float[] { 10, 10, 10, 10 }, 0);
    // configure lineY painter
    lineYPaint.setPathEffect(ef);
    // Gridlines are 1dp + 38dp apart; the last gap is only 19dp.
    int startLineY = height_100dp + height_20dp; // configure start Y LineY coordinates
    // start LineY
    canvas.drawLine(0, startLineY, mWidth, startLineY, lineYPaint);
    // the 2nd LineY
    int lineYStep = startLineY + height_1dp + height_38dp;
    canvas.drawLine(0, lineYStep, mWidth, lineYStep, lineYPaint);
    // the 3rd LineY
    lineYStep = lineYStep + height_1dp + height_38dp;
    canvas.drawLine(0, lineYStep, mWidth, lineYStep, lineYPaint);
    // the 4th LineY
    lineYStep = lineYStep + height_1dp + height_38dp;
    canvas.drawLine(0, lineYStep, mWidth, lineYStep, lineYPaint);
    // end LineY
    lineYStep = lineYStep + height_1dp + height_19dp;
    canvas.drawLine(0, lineYStep, mWidth, lineYStep, lineYPaint);
  }

  /**
   * draw circle points
   *
   * @param canvas canvas
   */
  private void drawCirPoint(Canvas canvas) {
    // get startMargin
    int margin = margin_10dp + getTextWidth(textXPaint, textX[0]) / 2 - height_2dp;
    int interval = mWidth - 2 * margin - height_2dp * 2 * CIRCLE_POINT_NUM;
    // Gap between dot edges: the width left after 13 dots of diameter 2 * height_2dp, shared by 12
    // gaps. Truncation can leave the last dot a few pixels short of the right margin.
    int space = interval / (CIRCLE_POINT_NUM - 1);
    int cirY = height_100dp + margin_189dp + height_2dp;

    // First dot centre equals margin_10dp plus half the first label width. This is the same left
    // edge used for the cursor and the data points.
    int cirStartX = margin + height_2dp;
    int steps = cirStartX;

    for (int i = 0; i < CIRCLE_POINT_NUM; i++) {
      canvas.drawCircle(steps, cirY, height_2dp, circlePointPaint);
      // Each step advances one gap plus one dot diameter from the first centre.
      steps = cirStartX + (space + height_2dp * 2) * (i + 1);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    mWidth = w;
    cursorIndex = getCursorIndex();
    if (temperatureData != null) {
      setData(temperatureData);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    mCanvas = canvas;
    drawLineY(canvas); // draw Y line
    drawTextY(canvas); // draw Y text
    drawTextX(canvas); // draw X text
    drawCirPoint(canvas); // draw circle point
    // draw line chart
    if (temperatureData != null && temperatureData.size() > 0) {
      drawChartLine(canvas);
    }
    // This save and the restoreToCount in canvasTemperature leave the canvas state as it was
    // before the overlay.
    canvasStatus = canvas.save();
    if (temperatureData != null && temperatureData.size() > 0) {
      canvasTemperature();
    }
  }

  /**
   * draw chart line
   *
   * @param canvas canvas
   */
  private void drawChartLine(Canvas canvas) {
    PointF ctrlPointF1 = new PointF();
    PointF ctrlPointF2 = new PointF();

    chartLinePath = new Path();
    // add path translate action
    chartLinePath.moveTo(mShowPoints.get(0).x, mShowPoints.get(0).y);
    for (int i = 0; i < mShowPoints.size() - 1; i++) {
      PointF p0 = mShowPoints.get(i);
      PointF p1 = mShowPoints.get(i + 1);
      float medianValue = (p0.x + p1.x) / 2;
      ctrlPointF1.y = p0.y;
      ctrlPointF1.x = medianValue;
      ctrlPointF2.y = p1.y;
      ctrlPointF2.x = medianValue;
      // Both control points sit at the horizontal midpoint, one at each end's height. Each segment
      // therefore leaves and enters its points flat and never goes above or below the two values.
      chartLinePath.cubicTo(ctrlPointF1.x, ctrlPointF1.y, medianValue, ctrlPointF2.y, p1.x, p1.y);
      canvas.drawPath(chartLinePath, chartLinePaint);
    }
  }

  /**
   * canvas data
   */
  private void canvasTemperature() {
    mCanvas.restoreToCount(canvasStatus);
    // Overlay order sets stacking. The shadow goes first, then the cursor line, the slide circle
    // and the cursor point, each painted over the one before.
    drawLineShadowLayer(); // shadow layer
    drawCursorLine(); // cursor line
    drawSlideCirclePoint(); // slide circular point
    drawCursorPoint(); // cursor point
  }

  /**
   * get temperature point's Y coordinate
   *
   * @param temper temperature
   * @return Y coordinate
   */
  private int getTemperaturePonitY(int temper) {
    int startY = height_100dp; // offset start point
    int singleValue20 = height_20dp / 20; // get height between per temperature
    // Truncated to whole pixels per degree. If height_38dp is 114 px this is 11, so a band's ten
    // steps cover 110 px and leave 4 px before the next line.
    int singleValue10 = height_38dp / 10; // get height between per temperature
    // Temperatures map onto the gridlines drawn by drawLineY. Each 10-degree band between 0 and 30
    // spans height_38dp plus a 1dp line, and 30 to 50 is squeezed into height_20dp. Values of 50
    // or more pin to the top, and those at or below -20 pin to height_100dp + height_158dp.
    if (temper >= 50) {
      startY += 0; // longitudinal coordinate of a point when the temperature is 50 or more
    } else if (temper < 50 && temper > 30) {
      startY += height_20dp - ((temper - 30) * singleValue20);
    } else if (temper == 30) {
      startY += height_20dp + height_1dp;
    } else if (temper < 30 && temper > 20) {
      startY += height_20dp + height_1dp + height_38dp - ((temper - 20) * singleValue10);
    } else if (temper == 20) {
      startY += height_20dp + height_1dp * 2 + height_38dp;
    } else if (temper < 20 && temper > 10) {
      startY += height_20dp + height_1dp * 2 + height_38dp * 2 - ((temper - 10) * singleValue10);
    } else if (temper == 10) {
      startY += height_20dp + height_1dp * 3 + height_38dp * 2;
    } else if (temper < 10 && temper > 0) {
      startY += height_20dp + height_1dp * 3 + height_38dp * 3 - ((temper - 0) * singleValue10);
    } else if (temper == 0) {
      startY += height_20dp + height_1dp * 4 + height_38dp * 3;
    } else if (temper < 0 && temper > -20) {
      startY += height_20dp + height_1dp * 4 + height_38dp * 3 + ((0 - temper) * singleValue20);
    } else {
      startY += height_158dp;
    }
    return startY;
  }

  /**
   * draw shadow layer
   */
  private void drawLineShadowLayer() {
    // vertical bounds of the shadow area
    int shadowLayerY1 = height_100dp + margin_189dp + height_2dp * 2;
    // shadowLayerY2 and shadowLayerY3 are the same bottom edge, 30dp below the outline's base.
    int shadowLayerY2 = height_300dp + height_30dp;
    int shadowLayerY3 = height_300dp + height_30dp;
    // outline with a bump under the cursor, filled with shadow layer2 painter
    Path shadowPathY = new Path();
    // White outline along y = height_300dp with a bump 24dp either side of the cursor that rises
    // to just below the circle-point row. The bump moves with cursorIndex.
    shadowPathY.moveTo(0, height_300dp);
    shadowPathY.lineTo(cursorIndex - height_12dp * 2, height_300dp);
    List<PointF> leftPointList = new ArrayList<>();
    leftPointList.add(new PointF(cursorIndex - height_12dp * 2, height_300dp));
    leftPointList.add(new PointF(cursorIndex, shadowLayerY1));
    leftPointList.add(new PointF(cursorIndex + height_12dp * 2, height_300dp));
    for (int i = 0; i < leftPointList.size() - 1; i++) {
      PointF p0 = leftPointList.get(i);
      PointF p1 = leftPointList.get(i + 1);
      float leftMedianValue = (p0.x + p1.x) / 2;
      PointF leftCtrlPointF1 = new PointF();
      PointF leftCtrlPointF2 = new PointF();
      leftCtrlPointF1.y = p0.y;
      leftCtrlPointF1.x = leftMedianValue;
      leftCtrlPointF2.y = p1.y;
      leftCtrlPointF2.x = leftMedianValue;
      shadowPathY.cubicTo(leftCtrlPointF1.x, leftCtrlPointF1.y, leftMedianValue, leftCtrlPointF2.y,
          p1.x, p1.y);
    }
    shadowPathY.lineTo(mWidth, height_300dp);
    shadowPathY.lineTo(mWidth, shadowLayerY2);
    shadowPathY.lineTo(0, shadowLayerY2);
    shadowPathY.close();
    mCanvas.drawPath(shadowPathY, shadowLayer2Paint);

    // gradient area clipped to the outline, filled with shadow layer1 painter
    Path shadow2PathY = new Path();
    // Gradient band from the top of the bump down to the bottom edge. It is intersected with the
    // outline below so only the bump and the strip under it are tinted.
    shadow2PathY.moveTo(0, shadowLayerY1);
    shadow2PathY.lineTo(mWidth, shadowLayerY1);
    shadow2PathY.lineTo(mWidth, shadowLayerY3);
    shadow2PathY.lineTo(0, shadowLayerY3);
    shadow2PathY.close();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Path.op exists only from KitKat. On older versions the whole gradient rectangle is drawn
      // without being cut to the bump outline.
      shadow2PathY.op(shadowPathY, Path.Op.INTERSECT);
    }
    mCanvas.drawPath(shadow2PathY, shadowLayer1Paint);
  }

  /**
   * draw cursor point
   */
  private void drawCursorPoint() {
    // mProgress runs from 0 to SEEKBAR_MAX inclusive, which can pass the data's last index (144
    // values end at 143), so a cursor past the data stays at the last value.
    mCanvas.drawCircle(cursorIndex,
        getTemperaturePonitY(temperatureData.get(Math.min(mProgress, temperatureData.size() - 1))),
        2 * height_2dp, cursorPointPaint);
  }

  /**
   * draw slide circular point
   */
  private void drawSlideCirclePoint() {
    mCanvas.drawCircle(cursorIndex, height_300dp + height_2dp + height_12dp, height_12dp,
        slideCirclePointPaint);
  }

  /**
   * draw cursor line
   */
  private void drawCursorLine() {
    mCanvas.drawLine(cursorIndex, height_100dp, cursorIndex,
        height_300dp + height_2dp + height_12dp, cursorLinePaint);
  }

  /**
   * draw temperature
   */
  private void drawTemperature() {
    mCanvas.drawText(temperature, mWidth - getTextWidth(temperaturePaint, temperature) - margin_20dp,
        margin_20dp + getTextHeight(temperaturePaint, temperature), temperaturePaint);
  }

  /**
   * draw current temperature
   */
  private void drawCurrentTemperature() {
    mCanvas.drawText(currentTemperature, (mWidth - getTextWidth(currentTemperaturePaint,
            currentTemperature)) / 2, getTextHeight(currentTimePaint, currentTemperature)
            + getTextHeight(temperaturePaint, temperature) + getTextHeight(
            currentTemperaturePaint,
            currentTemperature) + margin_20dp * 2 + margin_10dp, currentTemperaturePaint);
  }

  /**
   * draw current time
   */
  private void drawCurrentTime() {
    mCanvas.drawText(currentTime, (mWidth - getTextWidth(currentTimePaint, currentTime)) / 2,
        getTextHeight(currentTimePaint, currentTime) + getTextHeight(temperaturePaint, temperature)
            + margin_20dp * 2, currentTimePaint);
  }

  //  draw title
  private void drawTitle(Canvas canvas) {
    String title = getResources().getString(R.string.baby_report_temperature);
    canvas.drawText(title, margin_20dp,
        getTextHeight(titlePaint, title) + margin_20dp, titlePaint);
  }

  /**
   * set data
   */
  public void setData(List<Integer> data) {
    // A HUMIDITY_DATA_NUM of zero makes the next line divide by zero.
    int startMargin = margin_10dp + getTextWidth(textXPaint, textX[0]) / 2;
    // The spacing keeps its fraction. With startMargin 80 px, (1080 - 160) / 144 = 6.39, so
    // point i sits at x = 80 + 6.39 * i, matching the cursor position.
    float perWidth = (float) (mWidth - 2 * startMargin) / HUMIDITY_DATA_NUM;
    this.temperatureData = data;
    mShowPoints.clear();
    // At most HUMIDITY_DATA_NUM points are kept. data must not be null, since
    // size() is called on it.
    int num = data.size() <= HUMIDITY_DATA_NUM ? data.size() : HUMIDITY_DATA_NUM;
    for (int i = 0; i < num; i++) {
      mShowPoints.add(new PointF(startMargin + perWidth * i, getTemperaturePonitY(this.temperatureData.get(i))));
    }
    invalidate();
  }

  /**
   * set temperature data horizontal direction number
   */
  public void setTemperatureDataNum(int num) {
    // Takes effect only on the next setData call; points already placed keep their spacing.
    HUMIDITY_DATA_NUM = num;
    SEEKBAR_MAX = num;
    seekBar.setMax(num);
    cursorIndex = getCursorIndex();
  }
}
