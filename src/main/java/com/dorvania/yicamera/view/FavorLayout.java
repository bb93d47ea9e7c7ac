/*
 * Prepares the pieces for floating heart images: heart drawables taken from the fvl_a_hearts array
 * attribute or, failing that, nine built-in ones, layout params sized to the first drawable and
 * anchored at the bottom centre, four interpolators and a Random. Everything is set up once in
 * loadAttributes, which both constructors call; measurement is left to RelativeLayout.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.R;

import java.util.Random;

/**
 * 点赞效果View
 */
public class FavorLayout extends RelativeLayout {
    private Random random = new Random();
    //图片宽度，高度
    private int heartWidth;
    private int heartHeight;
    private TypedArray heartArray;
    private Drawable[] heartDrawables;
    private int heartCount;
    private LayoutParams heartLayoutParams;
    private Interpolator interpolators[];

    private Interpolator linearInterpolator = new LinearInterpolator();//线性变化
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

    public FavorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public FavorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);

    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FavorLayout);
        int hearts = 0;
        // The hearts attribute must reference an array resource. If it is absent, obtainTypedArray throws,
        // the exception is printed, and heartCount stays 0.
        try {
            hearts = typedArray.getResourceId(R.styleable.FavorLayout_fvl_a_hearts, 0);
            heartArray = getResources().obtainTypedArray(hearts);
            heartCount = heartArray.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        typedArray.recycle();
        // Also taken when the given array is empty, so heartDrawables always has at least one
        // entry below.
        if (heartCount == 0) {
            //默认显示的表情
            heartDrawables = new Drawable[]{
                    getResources().getDrawable(R.drawable.ic_heart_1),
                    getResources().getDrawable(R.drawable.ic_heart_2),
                    getResources().getDrawable(R.drawable.ic_heart_3),
                    getResources().getDrawable(R.drawable.ic_heart_4),
                    getResources().getDrawable(R.drawable.ic_heart_5),
                    getResources().getDrawable(R.drawable.ic_heart_6),
                    getResources().getDrawable(R.drawable.ic_heart_7),
                    getResources().getDrawable(R.drawable.ic_heart_8),
                    getResources().getDrawable(R.drawable.ic_heart_9)
            };
            heartCount = heartDrawables.length;
        } else {
            // Drawables are copied out so heartArray can be recycled right after.
            heartDrawables = new Drawable[heartCount];
            for (int i = 0; i < heartCount; i++) {
                heartDrawables[i] = heartArray.getDrawable(i);
            }
        }
        // heartArray stays null when the lookup threw.
        if (heartArray != null) {
            heartArray.recycle();
        }

        // Every heart gets the first drawable's intrinsic size.
        heartHeight = heartDrawables[0].getIntrinsicHeight();
        heartWidth = heartDrawables[0].getIntrinsicWidth();
        heartLayoutParams = new LayoutParams(heartWidth, heartHeight);
        // -1 is RelativeLayout.TRUE, so each rule is switched on.
        heartLayoutParams.addRule(ALIGN_PARENT_BOTTOM, -1);
        heartLayoutParams.addRule(CENTER_HORIZONTAL, -1);

        // Indexes 0 to 3 hold linear, accelerating, decelerating and accelerate-decelerate timing,
        // in that order.
        interpolators = new Interpolator[4];
        interpolators[0] = linearInterpolator;
        interpolators[1] = accelerateInterpolator;
        interpolators[2] = decelerateInterpolator;
        interpolators[3] = accelerateDecelerateInterpolator;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
    }

}
