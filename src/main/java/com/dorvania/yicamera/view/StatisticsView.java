/*
 * Draws a bar chart from lists handed in through setData. It draws horizontal grid lines with
 * right-aligned y labels, an x axis with a tick and label every fifth bar slot, and one
 * fixed-width bar per value scaled against maxValue. onDraw reads yLabels and labels without a
 * null check (only values has one), so setData must be called before the first draw.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dorvania.yicamera.util.ScreenUtils;

import java.util.List;

public class StatisticsView extends View {
    private float maxValue;                 //表格纵坐标Y最大值
    private List<Double> values;            //值数组
    private List<String> labels;            //标签数组

    private List<String> yLabels;           //纵坐标
    private int axisY;                      //表格坐标系y轴数值位置

    private Paint axisPaint, gridPaint, textPaint, barPaint;



    private int labelY;                     //标签数组Y轴位置
    private int rectNum = 15;               //长条个数

    public StatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        axisPaint = new Paint();
        gridPaint = new Paint();
        textPaint = new Paint();
        barPaint = new Paint();



        //边框颜色和字体颜色
        axisPaint.setColor(0x80000000);
        gridPaint.setColor(0x19000000);
        textPaint.setColor(0x99000000);


    }

    /**
     * 清空数据重绘视图
     */
    public void clearData() {
        values.clear();
        postInvalidate();
    }

    /**
     * 设置数据
     */
    public void setData(float realMax, List<Double> vals, List<String> dates, List<String> yLabels) {

        maxValue = realMax;

        // The caller's lists are stored as they are, not copied, so later changes to them show up
        // on the next draw.
        values = vals;
        labels = dates;
        this.yLabels = yLabels;
        postInvalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = this.getWidth();
        int height = this.getHeight();

        //设置边界留白
        labelY = height - 10;

        axisY = height - 50;

        //绘制图表X坐标轴
        canvas.drawLine(0, axisY, width, axisY, axisPaint);


        int gridHeight = axisY - 40;   //grid高度
        // Splits the grid into yLabels.size() - 1 equal bands by integer division; e.g. height 500
        // gives axisY 450 and gridHeight 410, and five labels give avgHeight 102, so grid lines
        // sit at 40, 142, 244 and 346 while the axis line closes the last band.
        int avgHeight = gridHeight / (yLabels.size() - 1);    //平均高度

        gridPaint.setTextAlign(Paint.Align.CENTER);

        //绘制横向网格分隔线
        for (int i = 0; i < yLabels.size() - 1; i++) {
            int number = i * avgHeight + 40;
            canvas.drawLine(0, number, width, number, gridPaint);

        }

        //绘制纵坐标标签
        textPaint.setTextSize(ScreenUtils.dpToPxFloat(11.0F));
        int textHeightMargin = (int) textPaint.getFontMetrics().descent + 5;
        textPaint.setTextAlign(Paint.Align.RIGHT);


        for (int i = 0; i < yLabels.size(); i++) {

            // Label i is drawn right-aligned at the right edge just above grid line i, so the
            // first label belongs to the top line and the last to the axis.
            canvas.drawText(yLabels.get(i), width, (i * avgHeight + 40 - textHeightMargin), textPaint);

        }


        //绘制文字和纵坐标
        int avgWidth = (width - 130) / (rectNum);
        for (int i = 0; i < labels.size(); i++) {
            String date = labels.get(i);
            float textWidth = textPaint.measureText(date);
            // Labels step by five slots; textPaint is still right-aligned from the y labels, so
            // adding textWidth makes the text start at the tick's x.
            canvas.drawText(date, avgWidth * 5 * i + 10 + textWidth, labelY, textPaint);
            canvas.drawLine(avgWidth * 5 * i + 10, axisY, avgWidth * 5 * i + 10, axisY + 10, axisPaint);
        }



        //绘制柱状图
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                double val = values.get(i);
                barPaint.setColor(0x80179D92);
                Rect rect = new Rect();
                rect.left = avgWidth * i + 10;
                rect.right = avgWidth * i + 20 + 10;
                // A value equal to maxValue reaches the top grid line at y 40; larger values would
                // rise above the view and are clamped to 0.
                double top = axisY - gridHeight * val / maxValue;
                if (top < 0) {
                    top = 0;
                }
                rect.top = (int) top;

                rect.bottom = axisY;
                canvas.drawRect(rect, barPaint);
            }
        }
    }

    /**
     * 设置长条的个数
     */
    public void setRectNum(int num) {
        this.rectNum = num;
        postInvalidate();
    }


}
