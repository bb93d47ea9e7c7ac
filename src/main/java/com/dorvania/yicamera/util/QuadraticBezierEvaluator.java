/*
 * Animator evaluator that moves a point along a fixed quadratic Bezier curve through three points
 * given at construction.
 */
package com.dorvania.yicamera.util;

import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.graphics.PointF;

/**
 * Quadratic Bezier TypeEvaluator over three PointFs.
 */
@TargetApi(11)
public class QuadraticBezierEvaluator implements TypeEvaluator<PointF> {

    private PointF[] points;

    /**
     * Exactly three points are required: start, control and end.
     */
    public QuadraticBezierEvaluator(PointF... points) {
        if (points.length != 3) {
            throw new IllegalArgumentException("只演示三次方贝赛尔曲线");
        }

        this.points = points;
    }

    /**
     * Ignores start and end. It computes (1-t)²P0 + 2t(1-t)P1 + t²P2, so t=0 gives P0, t=1 gives
     * P2 and t=0.5 gives (P0+2P1+P2)/4.
     */
    @Override
    public PointF evaluate(float t, PointF start, PointF end) {

        PointF startPoint = points[0];  // P0: 起始点
        PointF controlPoint = points[1];  // P1: 控制点
        PointF endPoint = points[2];  // P2: 结束点

        float x = (float) (startPoint.x * Math.pow(1 - t, 2) + 2 * controlPoint.x * t * Math.pow(1 - t, 1) + endPoint.x * Math.pow(t, 2));
        float y = (float) (startPoint.y * Math.pow(1 - t, 2) + 2 * controlPoint.y * t * Math.pow(1 - t, 1) + endPoint.y * Math.pow(t, 2));

        return new PointF(x, y);
    }
}
