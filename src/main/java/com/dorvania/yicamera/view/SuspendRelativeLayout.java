/*
 * Acts as a drag handle for a view placed with WindowManager. Every touch is taken by this layout;
 * finger movement becomes position changes in the attached window layout params, and a confirmed
 * single tap is reported to a listener. attachFloatingView must run before any touch arrives,
 * because it supplies the window manager, layout params and target view and creates the gesture
 * detector that onTouchEvent calls first.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.syvolin.base.BaseApplication;
import com.syvolin.base.util.ScreenUtils;

public class SuspendRelativeLayout extends RelativeLayout {
    private int viewWidth;
    private int viewHeight;
    private float downX;
    private float downY;
    private float deltaX;
    private float deltaY;
    private GestureDetector gestureDetector;
    private View floatingView;
    private WindowManager.LayoutParams layoutParams;
    public interface OnMotionClickListener{
        void onMotionClick(View floatView, MotionEvent event);
    }
    public OnMotionClickListener motionClickListener;
    private Context context;

    public SuspendRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    public SuspendRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
    }

    /**
     * 手指滑动时更新移动floatingView 并判断是否超出边界
     */
    private void moveFloatingView(Context context) {
        if(this.windowManager==null||layoutParams==null){
            return;
        }
        // deltaX and deltaY hold only the movement since the previous touch event, so the window
        // follows the finger step by step.
        layoutParams.x += (int) deltaX;
        layoutParams.y += (int) deltaY;
        // x is kept between 0 and the screen's short side minus this view's width, and y between 0
        // and the long side minus its height and a 20 dp margin.
        if (layoutParams.x < 0) {
            layoutParams.x = 0;
        } else if (layoutParams.x > ScreenUtils.getScreenShortSide(context) - viewWidth) {
            layoutParams.x = ScreenUtils.getScreenShortSide(context) - viewWidth;
        }
        if (layoutParams.y < 0) {
            layoutParams.y = 0;
        } else if (layoutParams.y > ScreenUtils.getScreenLongSide(context) - viewHeight - ScreenUtils.dpToPxInt(20.0F, context)) {
            layoutParams.y = ScreenUtils.getScreenLongSide(context) - viewHeight - ScreenUtils.dpToPxInt(20.0F, context);
        }
        windowManager.updateViewLayout(floatingView, layoutParams);
    }

    public void attachFloatingView(WindowManager windowManager, WindowManager.LayoutParams layoutParams, View view){
        this.layoutParams=layoutParams;
        this.floatingView=view;
        this.windowManager=windowManager;
        gestureDetector=new GestureDetector(context,new TapListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes every touch, including those aimed at children, to this layout's
        // onTouchEvent, so children get no touch events.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes come from the measure spec rather than the measured size and serve only as
        // clamp margins in moveFloatingView.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event before the drag handling so it can recognize taps.
        gestureDetector.onTouchEvent(event);
        float x=event.getRawX();
        float y=event.getRawY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                 downX=x;
                 downY=y;
                break;
            case MotionEvent.ACTION_MOVE:
                deltaX=x-downX;
                deltaY=y-downY;
                moveFloatingView(BaseApplication.getApplication());
                break;
        }
        // Resetting the last position after every event makes each move delta incremental; e.g.
        // raw x 100 then 112 moves the window 12 pixels, and a following 115 moves it 3 more.
        downX=x;
        downY=y;
        return true;
    }

    public void setOnMotionClickListener(OnMotionClickListener listener){
        this.motionClickListener=listener;
    }

    private WindowManager windowManager;

    private final class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(motionClickListener!=null){
                // The layout itself, not the floating view, is passed as floatView.
                motionClickListener.onMotionClick(SuspendRelativeLayout.this,e);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

}
