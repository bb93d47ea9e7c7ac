/*
 * Draws a one-day temperature chart: a dashed grid with axis labels, a row of dots, a smoothed
 * curve of samples, a title and a low-to-high range text. setTemperatureData turns the sample list
 * into screen points, records the range and unit, then asks for a redraw. Each point's x is spaced
 * evenly between the side margins, its y comes from a piecewise scale for the unit, and a missing
 * sample gets y of -1. onDraw paints the layers in a fixed order and breaks the curve at gaps. The
 * same points and raw samples answer the slide cursor's callbacks: onSlideProgress returns the
 * point at a slider position and onShowData returns its time label and value.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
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

/**
 * Implements the cursor's listener so the slide cursor can ask this chart for the point and text
 * at any slider position.
 */
public class BabyTemperatureChartView extends RelativeLayout implements BabyChartSlideCursorView.ChartSlideProgressListener {



    /**
     * Number of grey dots in the row under the grid; they are spaced evenly so the first and last
     * sit on the side margins.
     */
    private int CIRCLE_POINT_NUM = 13;
    /**
     * Number of slider steps; divides the chart width to place sample indices, and divided by
     * hours per day gives samples per hour for time labels.
     */
    private int TEMPERATURE_DATA_NUM = BabyChartSlideCursorView.SEEKBAR_MAX;

    /**
     * Lowest and highest existing sample from the last data set that had any; they are not reset
     * between calls and feed the range text.
     */
    private int low = 0;
    private int top = 0;
    /**
     * Range text drawn at the top right; replaced by "low ~ top unit" whenever non-null data is
     * set.
     */
    private String temperature = "0~0 ℃";

    private int unitType = 1;           //环境温度的单位，0是华氏度。1是摄氏度
	
    /**
     * Display width in pixels rather than the view's measured width; every horizontal position,
     * including the right margin, is derived from it.
     */
    private int mWidth;
    /**
     * Pixel sizes read once from dimension resources; the grid spacing and the temperature scale
     * both depend on them matching.
     */
    private int height_1dp;
    private int height_2dp;
    private int height_19dp;
    private int height_20dp;
    private int height_38dp;
    private int height_100dp;
    private int height_158dp;
    private int margin_5dp;
    private int margin_20dp;
    private int margin_30dp;
    private int margin_170dp;
    private int margin_189dp;
    private float font_10sp;
    private float font_16sp;

    private Paint titlePaint;
    private Paint temperaturePaint;
    private Paint textYPaint;
    private Paint textXPaint;
    private Paint lineYPaint;
    private Paint circlePointPaint;
    private Paint chartLinePaint;

    /**
     * Canvas of the current onDraw pass; drawTemperature draws on it, so that method only works
     * while onDraw runs.
     */
    private Canvas mCanvas;
    private List<EnvironmentReportData.TemperatureData> temperatureData;

    private Context context;


    /**
     * One point per data entry in list order; y is -1 for an entry with no value, which cannot
     * clash with a real y since mapped values are never above height_100dp.
     */
    private List<PointF> mShowPoints = new ArrayList<>();

    private String[] textY_C = new  String[]{"30","20","10","0"};
    private String[] textY_F = new  String[]{"90","60","30","0"};
    /**
     * Y labels currently drawn, top to bottom; setTemperatureData switches between the Celsius and
     * Fahrenheit sets.
     */
    private String[] textY = textY_C;
    /**
     * drawTextX places labels 0, 2 and 4 at fixed spots and centres 1 and 3 in the gaps between
     * them.
     */
    private String[] textX = new String[]{"00:00AM","06:00AM",  "12:00PM","06:00PM", "12:00AM"};


    /**
     * Unit suffix from string resources; stays null until non-null data is first set.
     */
    private String unit;

    public BabyTemperatureChartView(Context context) {
        this(context, null);
    }

    /**
     * Turns a slider position into a 12-hour label: position divided by samples per hour gives the
     * hour, and the remainder times MINUTE_INTERVAL gives the minutes. An hour equal to
     * HOUR_OF_DAY yields midnight, hours below 12 are AM with a leading zero under 10, hour 12 is
     * "12:mm PM", and later hours subtract 12, so hour 15 with no minutes gives "03:00 PM". A zero
     * minute is written as "00".
     */
    private String calculateTime(int position){
        // Integer division, so any leftover steps past whole hours are ignored here.
        int averageNum = TEMPERATURE_DATA_NUM / BabyChartSlideCursorView.HOUR_OF_DAY;
        int hour = position / averageNum;
        int hourSurplus = position % averageNum;
        int minute = hourSurplus * BabyChartSlideCursorView.MINUTE_INTERVAL;
        if(hour == BabyChartSlideCursorView.HOUR_OF_DAY){
            return "12:00 AM";
        }else if(hour < 12){
            if(hour >= 10){
                return hour + ":" + ((minute > 0) ? minute : "00") + " AM";
            }else{
                return "0" + hour + ":" + ((minute > 0) ? minute : "00") + " AM";
            }
        }else{
            if((hour - 12) == 0){
                return "12:" + ((minute > 0) ? minute : "00") + " PM";
            }else {
                return ((hour - 12 >= 10) ? "" : "0") + (hour - 12) + ":" + ((minute > 0) ? minute : "00") +  " PM";
            }
        }

    }

    /**
     *  画温度变化的曲线图
     *  相邻两点用Path.cubicTo连接，两个控制点的x取两点x坐标的中点，y分别取起点和终点的y，使曲线平滑。
     *  没有数据的点（y == -1）会把曲线断开，分成多段分别绘制。
     */
    private void drawChartLine(Canvas canvas){
        // No points means no data, so nothing is drawn.
        if(mShowPoints.size() == 0){
            return;
        }
        // True while no path is open; the next valid start point then begins a fresh path.
        boolean flag = true;
        PointF startPoint = new PointF();
        PointF endPoint = new PointF();
        Path path = new Path();
        List<Path> pathList = new ArrayList<>();
        for(int i=0; i<mShowPoints.size()-1; ++i){
            startPoint = mShowPoints.get(i);
            // A gap as start point closes any open segment and is skipped.
            if(startPoint.y == -1){
                if(!flag){
                    pathList.add(path);
                    flag = true;
                }
                continue;
            }

            if(flag){
                path = new Path();
                path.moveTo(startPoint.x, startPoint.y);
                flag = false;
            }
            endPoint = mShowPoints.get(i+1);
            // A gap as end point closes the segment; a lone valid point between gaps yields a path
            // with only a moveTo, which draws nothing.
            if(endPoint.y == -1){
                if(!flag){
                    pathList.add(path);
                    flag = true;
                }
                continue;
            }
            // Both control points take the midpoint x with the start and end y, so the curve
            // leaves and enters each point horizontally; for (100,200) to (140,240) the controls
            // are (120,200) and (120,240).
            float wt = (startPoint.x + endPoint.x) / 2;
            PointF ctrlPoint1 = new PointF();
            PointF ctrlPoint2 = new PointF();
            ctrlPoint1.y = startPoint.y;
            ctrlPoint1.x = wt;
            ctrlPoint2.y = endPoint.y;
            ctrlPoint2.x = wt;
            path.cubicTo(ctrlPoint1.x, ctrlPoint1.y, ctrlPoint2.x, ctrlPoint2.y, endPoint.x, endPoint.y);
            path.moveTo(endPoint.x, endPoint.y);
        }
        // Adds the path still open after the loop, or the last closed one again if the list ended
        // in a gap.
        pathList.add(path);

        for(Path p : pathList){
            canvas.drawPath(p, chartLinePaint);
        }
    }

    private void drawCirPoint(Canvas canvas){
        // Centre line of the dot row, one radius below margin_189dp plus height_100dp.
        int y = margin_189dp + height_100dp + height_2dp;
        // Outer edge of the first dot, one radius inside margin_30dp, so the first dot's centre
        // lands on margin_30dp where the first sample's x lies.
        int circlePointMarginLtRt = margin_30dp - height_2dp;
        // Gap between dot edges: width minus both margins and 13 diameters, split over 12 gaps;
        // integer division may leave a few pixels unused on the right.
        int spanLength = (mWidth - circlePointMarginLtRt*2 - (height_2dp*2)*CIRCLE_POINT_NUM)/(CIRCLE_POINT_NUM-1);
        int x;
        for(int i=0; i<CIRCLE_POINT_NUM; ++i){
            // Centre of dot i: left edge plus radius, then one diameter plus one gap per step.
            x = circlePointMarginLtRt + height_2dp + (height_2dp*2 + spanLength)*i;
            canvas.drawCircle(x, y, height_2dp, circlePointPaint);
        }
    }

    private void drawLineY(Canvas canvas){
        // First dashed line sits 120dp down; the next three are each 1dp plus 38dp lower and the
        // fifth only 1dp plus 19dp below the fourth, matching the bands used by the
        // temperature-to-y mapping.
        int y = height_20dp + height_100dp;
        canvas.drawLine(0, y, mWidth, y, lineYPaint);

        y += height_1dp + height_38dp;
        canvas.drawLine(0, y, mWidth, y, lineYPaint);

        y += height_1dp + height_38dp;
        canvas.drawLine(0, y, mWidth, y, lineYPaint);

        y += height_1dp + height_38dp;
        canvas.drawLine(0, y, mWidth, y, lineYPaint);

        y += height_1dp + height_19dp;
        canvas.drawLine(0, y, mWidth, y, lineYPaint);
    }

    private void drawTextX(Canvas canvas){
        int textHeight = getTextHeight(textXPaint,textX[0]);
        // Baseline of the x labels, pushed down by their height so the glyph tops sit near
        // margin_170dp plus height_100dp.
        int y = margin_170dp + height_100dp + textHeight;
        int textWidth = getTextWidth(textXPaint,textX[0]);
        // The first label is centred on margin_30dp, the x of the first sample.
        int x = margin_30dp - textWidth / 2;
        canvas.drawText(textX[0], x, y, textXPaint);

        int rightWidth = getTextWidth(textXPaint,textX[4]);
        // Works out to mWidth - margin_30dp - rightWidth/2, so the last label is centred on the
        // right margin where the last sample sits.
        int rightX = mWidth - (margin_30dp - rightWidth / 2) - rightWidth;
        canvas.drawText(textX[4], rightX, y, textXPaint);

        int centerWidth = getTextWidth(textXPaint,textX[2]);
        int centerX = (mWidth - centerWidth) / 2;
        canvas.drawText(textX[2], centerX, y, textXPaint);

        // Free space between the end of label 0 and the start of the centre label, minus label 1's
        // width; half of it placed before label 1 centres that label in the gap.
        int leftCenterSpace = centerX - x - textWidth - getTextWidth(textXPaint,textX[1]);
        canvas.drawText(textX[1], leftCenterSpace / 2 + x + textWidth, y, textXPaint);

        // The same centring for label 3, between the centre label's end (taken as half the width
        // plus half its width) and the right label.
        int rightCenterSpace = rightX - mWidth / 2 - centerWidth / 2 - getTextWidth(textXPaint,textX[3]);
        canvas.drawText(textX[3], rightCenterSpace / 2 + centerX + centerWidth, y, textXPaint);
    }

    private void drawTextY(Canvas canvas){
        int x = margin_5dp;
        int textHeight;
        int y;

        textHeight = getTextHeight(textYPaint,textY[0]);
        // Baseline half a text height above the first dashed line; the next three labels follow
        // the same rule against the next three lines.
        y = height_100dp + height_20dp - textHeight / 2;
        canvas.drawText(textY[0], x, y, textYPaint);

        textHeight = getTextHeight(textYPaint,textY[1]);
        y = height_100dp + height_38dp - textHeight / 2 + height_20dp + height_1dp;
        canvas.drawText(textY[1], x, y, textYPaint);

        textHeight = getTextHeight(textYPaint,textY[2]);
        y = height_100dp + height_38dp - textHeight/2 + height_20dp + height_1dp*2 + height_38dp;
        canvas.drawText(textY[2], x, y, textYPaint);

        textHeight = getTextHeight(textYPaint,textY[3]);
        y = height_100dp + height_38dp - textHeight/2 + height_20dp + height_1dp*3 + height_38dp*2;
        canvas.drawText(textY[3], x, y, textYPaint);
    }

    private void drawTitle(Canvas canvas){
        String title = getResources().getString(R.string.baby_report_temperature);
        int textHeight = getTextHeight(titlePaint,title);
        // Baseline moved down by the text height so the title's top sits about margin_20dp from
        // the top-left corner.
        canvas.drawText(title, margin_20dp, margin_20dp + textHeight, titlePaint);
    }

    /**
     * Maps Celsius to y on the grid from drawLineY: each 10 degrees between 30 and 0 spans a 38dp
     * band, 30 to 50 fills the 20dp above, and 0 to -20 fills 20dp below. Exact 30, 20, 10 and 0
     * land one line width below their dashed line. Other values interpolate with integer division,
     * so 25 gives 100+20+1+38-19 = 140dp, between the 20 and 30 spots. At or above 50 returns
     * height_100dp; at or below -20 returns height_100dp plus height_158dp.
     */
    private int getTemperaturePonitY_C(int degrees){
        int y = height_100dp;
        if(degrees >= 50){   // degrees >= 50摄氏度，画在最顶端
            // do nothing
        }else if(degrees < 50 && degrees > 30){  //30 < degrees < 50
            y += height_20dp - (degrees - 30)*height_20dp/20;
        }else if(degrees == 30){    //degrees == 30 摄氏度
            y += height_20dp + height_1dp;
        }else if(degrees < 30 && degrees > 20){  //20 < degrees < 30
            y += height_20dp + height_1dp + height_38dp - (degrees - 20)*height_38dp/10;
        }else if(degrees == 20){    //degrees == 20 摄氏度
            y += height_20dp + height_1dp*2 + height_38dp;
        }else if(degrees < 20 && degrees > 10){  //10 < degrees < 20
            y += height_20dp + height_1dp*2 + height_38dp*2 - (degrees - 10)*height_38dp/10;
        }else if(degrees == 10){    //degrees == 10 摄氏度
            y += height_20dp + height_1dp*3 + height_38dp*2;
        }else if(degrees < 10 && degrees > 0){  //0 < degrees < 10
            y += height_20dp + height_1dp*3 + height_38dp*3 - degrees*height_38dp/10;
        }else if(degrees == 0){    //degrees == 0 摄氏度
            y += height_20dp + height_1dp*4 + height_38dp*3;
        }else if(degrees < 0 && degrees > -20){      //-20 < degrees < 0，画在0度线以下
            y += height_20dp + height_1dp*4 + height_38dp*3 + (0 - degrees)*height_20dp/20;
        }else{
            y += height_158dp;
        }
        return y;
    }
    /**
     * Same layout in Fahrenheit with 30 degrees per band at 90, 60, 30 and 0, and 90 to 110 in the
     * top 20dp; below 0 it keeps the 38dp-per-30-degree band rate. For 75 it gives 100+20+1+38-19
     * = 140dp.
     */
    private int getTemperaturePonitY_F(int degrees){
        int y = height_100dp;
        if(degrees >= 110){   // degrees >= 110度，画在最顶端
            // do nothing
        }else if(degrees < 110 && degrees > 90){  //90 < degrees < 110
            y += height_20dp - (degrees - 90)*height_20dp/20;
        }else if(degrees == 90){    //degrees == 90 度
            y += height_20dp + height_1dp;
        }else if(degrees < 90 && degrees > 60){  //60 < degrees < 90
            y += height_20dp + height_1dp + height_38dp - (degrees - 60)*height_38dp/30;
        }else if(degrees == 60){    //degrees == 60 度
            y += height_20dp + height_1dp*2 + height_38dp;
        }else if(degrees < 60 && degrees > 30){  //30 < degrees < 60
            y += height_20dp + height_1dp*2 + height_38dp*2 - (degrees - 30)*height_38dp/30;
        }else if(degrees == 30){    //degrees == 30 度
            y += height_20dp + height_1dp*3 + height_38dp*2;
        }else if(degrees < 30 && degrees > 0){  //0 < degrees < 30
            y += height_20dp + height_1dp*3 + height_38dp*3 - degrees*height_38dp/30;
        }else if(degrees == 0){    //degrees == 0 度
            y += height_20dp + height_1dp*4 + height_38dp*3;
        }else if(degrees < 0 && degrees > -20){      //-20 < degrees < 0，画在0度线以下
            y += height_20dp + height_1dp*4 + height_38dp*3 + (0 - degrees)*height_38dp/30;
        }else{
            y += height_158dp;
        }
        return y;
    }
	
    /******** 以下是公共函数 ********/
    private int getTextHeight(Paint paint,String text) {
        Rect targetRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), targetRect);
        return targetRect.height();
    }
    
    private int getTextWidth(Paint paint,String text) {
        // Advance width of the text, truncated to whole pixels.
        return (int) paint.measureText(text);
    }

    private void initDimension(){

        mWidth = context.getResources().getDisplayMetrics().widthPixels; // 获取屏幕的宽

        height_1dp = getResources().getDimensionPixelSize(R.dimen.height_1dp);
        height_2dp = getResources().getDimensionPixelSize(R.dimen.height_2dp);
        height_19dp = getResources().getDimensionPixelSize(R.dimen.height_19dp);
        height_20dp = getResources().getDimensionPixelSize(R.dimen.height_20dp);
        height_38dp = getResources().getDimensionPixelSize(R.dimen.height_38dp);
        height_100dp = getResources().getDimensionPixelSize(R.dimen.height_100dp);
        height_158dp = getResources().getDimensionPixelSize(R.dimen.height_158dp);
        margin_5dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_5dp);
        margin_20dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_20dp);
        margin_30dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_30dp);
        margin_170dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_170dp);
        margin_189dp = getResources().getDimensionPixelSize(R.dimen.layout_margin_189dp);
        // Font sizes are resolved to whole pixels and stored as floats for setTextSize.
        font_10sp = getResources().getDimensionPixelSize(R.dimen.font_size_10sp);
        font_16sp = getResources().getDimensionPixelSize(R.dimen.font_size_16sp);
    }
	
    /**
     * Must run after initDimension, since text sizes and stroke widths come from those fields.
     */
    private void initPaint(){
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(getResources().getColor(R.color.color_646464));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setTextSize(font_16sp);

        temperaturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        temperaturePaint.setColor(getResources().getColor(R.color.color_9B9B9B));
        temperaturePaint.setStyle(Paint.Style.FILL);
        temperaturePaint.setTextSize(font_16sp);

        textYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textYPaint.setColor(getResources().getColor(R.color.color_9B9B9B));
        textYPaint.setStyle(Paint.Style.FILL);
        textYPaint.setTextSize(font_10sp);

        textXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textXPaint.setColor(getResources().getColor(R.color.color_4A4A4A));
        textXPaint.setStyle(Paint.Style.FILL);
        textXPaint.setTextSize(font_10sp);

        lineYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineYPaint.setColor(getResources().getColor(R.color.color_4DB6B6B6));
        lineYPaint.setStyle(Paint.Style.STROKE);
        lineYPaint.setStrokeWidth(height_1dp);
        // Dash pattern of 10 pixels drawn and 10 skipped.
        lineYPaint.setPathEffect(new DashPathEffect(new float[]{10,10,10,10}, 0));

        circlePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePointPaint.setColor(getResources().getColor(R.color.color_CFCFCF));
        circlePointPaint.setStyle(Paint.Style.FILL);

        chartLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chartLinePaint.setColor(getResources().getColor(R.color.color_0EA197));
        chartLinePaint.setStyle(Paint.Style.STROKE);
        chartLinePaint.setStrokeWidth(height_2dp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;

        drawLineY(canvas);      //画Y轴的虚线
        drawTextY(canvas);      //画Y轴的字
        drawTextX(canvas);      //画X轴的字
        drawCirPoint(canvas);   //画虚线上的圆点
        // The curve goes after the grid, labels and dots so it lies on top of them.
        drawChartLine(canvas);  //画温度变化的折线

        drawTitle(canvas);      //画标题
        // Relies on mCanvas set above, so it has to stay inside onDraw after that assignment.
        drawTemperature();
    }

    private void drawTemperature() {
        String text = temperature;
        int textWidth = getTextWidth(temperaturePaint,text);
        int textHeight = getTextHeight(temperaturePaint,text);
        // Right-aligned margin_20dp from the right edge, on the same baseline rule as the title.
        mCanvas.drawText(text, mWidth - textWidth - margin_20dp, textHeight + margin_20dp, temperaturePaint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
	
        
    @Override
    public String[] onShowData(int position) {
        // Defaults when no data is set: a placeholder time and an empty value.
        String time = "--:--";
        String data = "";
        if(temperatureData != null) {
            time = calculateTime(position);
            EnvironmentReportData.TemperatureData temperatureTemp;
            // Positions past the end of the list reuse the last entry.
            if(temperatureData.size() <= position){
                temperatureTemp = temperatureData.get(temperatureData.size()-1);
            }else{
                temperatureTemp = temperatureData.get(position);
            }

            // A missing entry leaves the value empty while still showing its time.
            if(temperatureTemp.getExist()){
                data = temperatureTemp.getTemperature() + " " + unit;
            }
        }
        return new String[]{time, data};
    }

    @Override
    public PointF onSlideProgress(int slidePosition) {
        // Null tells the cursor there is no data to follow.
        if (mShowPoints.size() == 0) {
            return null;
        }
        PointF pointF;
        // Positions past the end are clamped to the last point; points for gaps are returned with
        // their y of -1.
        if(slidePosition >= mShowPoints.size()){
            pointF = mShowPoints.get(mShowPoints.size()-1);
        }else{
            pointF = mShowPoints.get(slidePosition);
        }

        return pointF;
    }


    /**
     * 设置一天的温度数据
     * @param temperatureData 温度数据
     * @param type 温度单位，0是华氏度，1是摄氏度
     **/
    public void setTemperatureData(List<EnvironmentReportData.TemperatureData> temperatureData, int type) {
        // Unit type and point list are reset even when the data is null.
        this.unitType = type;
        this.mShowPoints.clear();
        int x;

        this.temperatureData = temperatureData;

        boolean firstPint = true;
        int anchorPot = 0;
        // With null data the method returns before the unit, range text or redraw are updated.
        if(temperatureData == null) {
            return;
        }
        // Range covers existing entries only; if none exist, low and top keep their earlier
        // values.
        for (EnvironmentReportData.TemperatureData data : temperatureData) {
            if(!data.getExist()){
                continue;
            }
            if (firstPint){
                low = data.getTemperature();
                top = data.getTemperature();
                firstPint = false;
            }
            anchorPot = data.getTemperature();
            if (anchorPot > top){
                top = data.getTemperature();
            }
            if (anchorPot < low){
                low= data.getTemperature();
            }
        }

        // Celsius unit by default; type 0 switches to the Fahrenheit unit and labels below.
        unit = getResources().getString(R.string.baby_camerasetting_temperatureunit_adjust_value2);
        if(unitType == 0){
            unit = getResources().getString(R.string.baby_camerasetting_temperatureunit_adjust_value1);
            textY = textY_F;
            for(int i=0; i<temperatureData.size(); ++i){
                // Spreads indices linearly: index 0 at margin_30dp, index TEMPERATURE_DATA_NUM at
                // mWidth - margin_30dp. With width 1080 and margin 90, half the steps lands at
                // 540. Multiplying before dividing keeps integer precision.
                x = margin_30dp + (mWidth - margin_30dp*2)*i/TEMPERATURE_DATA_NUM;
                EnvironmentReportData.TemperatureData data = temperatureData.get(i);
                if(data.getExist()){
                    mShowPoints.add(new PointF(x, getTemperaturePonitY_F(data.getTemperature())));
                }else{
                    // A placeholder keeps list indices aligned, so slider position i still maps to
                    // entry i.
                    mShowPoints.add(new PointF(x, -1));
                }
            }
        }else{
            textY = textY_C;
            for(int i=0; i<temperatureData.size(); ++i){
                x = margin_30dp + (mWidth - margin_30dp*2)*i/TEMPERATURE_DATA_NUM;
                EnvironmentReportData.TemperatureData data = temperatureData.get(i);
                if(data.getExist()){
                    mShowPoints.add(new PointF(x, getTemperaturePonitY_C(data.getTemperature())));
                }else{
                    mShowPoints.add(new PointF(x, -1));
                }
            }
        }
        // For example "18 ~ 26 " followed by the unit string.
        temperature = low + " ~ " + top + " " + unit;
        // postInvalidate may be called from any thread, unlike invalidate.
        postInvalidate();     //通知重新执行onDraw()函数
    }

    public BabyTemperatureChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public BabyTemperatureChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // A RelativeLayout skips onDraw unless this is cleared.
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);  // 开启画面缓存
        // Dimensions are read before paints are built, and both before the initial data call.
        initDimension();
        initPaint();
        // Starts empty in Celsius: the points are cleared, and the unit stays null since null data
        // returns early.
        setTemperatureData(null,1);

        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View view) {
                Log.d("BabyTemperatureView", "BabyTemperatureChartView onViewDetachedFromWindow");
                // Frees the drawing cache enabled above when the view leaves the window.
                destroyDrawingCache();
            }

            @Override
            public void onViewAttachedToWindow(View view) {
                Log.d("BabyTemperatureView", "BabyTemperatureChartView onViewAttachedToWindow");
            }
        });
    }
    
}
