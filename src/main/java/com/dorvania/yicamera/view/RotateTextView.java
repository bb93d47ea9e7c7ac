/*
 * TextView that draws its text rotated about its centre, 45 degrees by default, and enlarges its
 * measured size to leave room for the rotated text.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotateTextView extends TextView {

    private int mDegress = 45;

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The rotation is applied before TextView draws, so all of its drawing is rotated; a value
        // set through setmDegress shows at the next draw.
        canvas.rotate(mDegress, (float) getWidth() / 2.0F, (float) getHeight() / 2.0F);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures normally first, then sets both dimensions from the measured width alone: text
        // measured 100 px wide becomes 135 by 160 px, whatever its height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = this.getMeasuredWidth(); // 取控件textView当前的宽度

        // 注意这里不能使用getWidth方法
        // 否则只能取到当前控件在屏幕中实际的宽度
        setMeasuredDimension(width + 35, width + 60);

    }

    public void setmDegress(int degress){
        this.mDegress = degress;
    }
}
