/*
 * Image span that draws its drawable vertically aligned to the text and reports font metrics that
 * centre the line height on the drawable.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    /**
     * Starts with the drawable's bottom resting on the line bottom. Mode 1 lifts it by the
     * descent, and mode 2 centres it between baseline+ascent and baseline+descent. For example
     * y=100, ascent=-40, descent=10 gives a centre of 85, so a 20 px drawable is drawn at 75.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = this.getDrawable();
        canvas.save();
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        int transY = bottom - drawable.getBounds().bottom;
        if(mVerticalAlignment == 1) {
            transY -= fontMetrics.descent;
        }
        else if(mVerticalAlignment == 2) {
            transY = (y + (y + fontMetrics.ascent) + fontMetrics.descent) / 2 - drawable.getBounds().bottom / 2;
        }
        canvas.translate(x, ((float)transY));
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Makes the line the drawable height plus half the font height, split evenly around the
     * centre. A 40 px drawable with a 40 px font gives ascent -30 and descent 10. The width
     * returned is bounds.right.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = this.getDrawable();
        Rect bounds = drawable.getBounds();
        if(fm != null) {
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            int fontHeight = fontMetrics.bottom - fontMetrics.top;
            int drawableHalfHeight = (bounds.bottom - bounds.top) / 2;
            int quarterFontHeight = fontHeight / 4;
            fm.descent = drawableHalfHeight - quarterFontHeight;
            fm.ascent = -(drawableHalfHeight + quarterFontHeight);
            fm.bottom = fm.descent;
            fm.top = fm.ascent;
        }

        return bounds.right;
    }
}
