// Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry serves: a
// vertical wheel of items from its adapter, the current one in the centre band. Dragging turns it
// and it settles on the nearest item; scroll(items, time) turns it by that many items. Each change
// of the current item is told to the changing listeners, the start and the end of each turn to
// the scrolling listeners. A cyclic wheel wraps from the last item to the first.
package kankan.wheel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
    /**
     * Fixed at five here; the library's wheel lets setVisibleItems change how many items are shown
     * and measured.
     */
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean cyclic;
    private boolean drawShadows = true;
    /** How far the wheel is turned past the current item, in pixels (positive: towards later items). */
    private float scrollOffset;
    private float lastTouchY;
    private boolean scrolling;
    private ValueAnimator animator;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint();
    protected int foregroundLeftPadding;
    protected int foregroundRightPadding;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        linePaint.setColor(Color.rgb(0xbb, 0xbb, 0xbb));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    /**
     * Unlike the library, which registers an observer on the adapter and rebuilds the wheel when
     * its data changes, this registers none, so changed items show only when something else
     * invalidates or re-measures the wheel.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        this.viewAdapter = adapter;
        int count = itemsCount();
        if (count > 0 && currentItem >= count) {
            currentItem = count - 1;
        }
        scrollOffset = 0;
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setDrawShadows(boolean drawShadows) {
        this.drawShadows = drawShadows;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Out-of-range items wrap on a cyclic wheel and are ignored on another. */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** Turns the wheel by itemsToScroll items (negative: back) over time milliseconds. */
    public void scroll(int itemsToScroll, int time) {
        if (animator != null) {
            animator.cancel();
        }
        startScrolling();
        final float itemHeight = itemHeight();
        final float start = scrollOffset;
        final float distance = itemsToScroll * itemHeight - start;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, time));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float applied = start;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float target = start + distance * (Float) animation.getAnimatedValue();
                turnBy(target - applied);
                applied = target;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                settle();
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    animator.cancel();
                }
                lastTouchY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                startScrolling();
                turnBy(lastTouchY - event.getY());
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    settle();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a tap above or below the centre moves one item that way
                    float fromCentre = event.getY() - getHeight() / 2f;
                    // The library hands a tap to its click listeners and does not turn the wheel;
                    // here it scrolls by the rounded distance, e.g. with a 72 px item height a tap
                    // 115 px below the centre gives 1.6, rounds to 2 and turns two items in 200
                    // ms.
                    int items = Math.round(fromCentre / itemHeight());
                    if (items != 0) {
                        scroll(items, 200);
                    }
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /** Moves the wheel by pixels, passing the current item on at each item boundary. */
    private void turnBy(float pixels) {
        float itemHeight = itemHeight();
        int count = itemsCount();
        scrollOffset += pixels;
        int items = (int) (scrollOffset / itemHeight);
        if (items != 0) {
            int target = currentItem + items;
            if (!cyclic) {
                target = Math.max(0, Math.min(count - 1, target));
                items = target - currentItem;
            }
            setCurrentItem(target);
            scrollOffset -= items * itemHeight;
        }
        if (!cyclic) {
            // the first and last items are as far as a wheel that does not wrap turns
            float limit = itemHeight / 2f;
            if (currentItem == 0) {
                scrollOffset = Math.max(-limit, scrollOffset);
            }
            if (currentItem == count - 1) {
                scrollOffset = Math.min(limit, scrollOffset);
            }
        }
        invalidate();
    }

    /** Settles on the nearest item and ends the turn. */
    private void settle() {
        int items = Math.round(scrollOffset / itemHeight());
        scrollOffset = 0;
        if (items != 0) {
            setCurrentItem(currentItem + items);
        }
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    private int itemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Text size times two; the library takes the item height from its laid-out item views.
     */
    private float itemHeight() {
        return textPaint.getTextSize() * 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (int i = 0; i < itemsCount(); i++) {
            CharSequence text = viewAdapter.getItemText(i);
            if (text != null) {
                widest = Math.max(widest, textPaint.measureText(text, 0, text.length()));
            }
        }
        int width = (int) (widest + textPaint.getTextSize() * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        float centreY = getHeight() / 2f;
        float centreX = getWidth() / 2f;
        int count = itemsCount();
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1 && count > 0; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                if (!cyclic) {
                    continue;
                }
                index = ((index % count) + count) % count;
            }
            // Items are drawn only as text from getItemText; the library lays out the item views
            // its adapter gives.
            CharSequence text = viewAdapter.getItemText(index);
            if (text == null) {
                continue;
            }
            float y = centreY + i * itemHeight - scrollOffset;
            float distance = Math.min(1f, Math.abs(y - centreY) / (itemHeight * (VISIBLE_ITEMS / 2f)));
            textPaint.setColor(getItemTextColor(i == 0));
            textPaint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            canvas.drawText(text, 0, text.length(), centreX, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }
        // the centre band
        float left = foregroundLeftPadding;
        float right = getWidth() - foregroundRightPadding;
        // Two lines mark the band here, where the library draws a centre drawable.
        canvas.drawLine(left, centreY - itemHeight / 2f, right, centreY - itemHeight / 2f, linePaint);
        canvas.drawLine(left, centreY + itemHeight / 2f, right, centreY + itemHeight / 2f, linePaint);
        if (drawShadows) {
            float shadow = itemHeight * 1.5f;
            // The library's default shadows fade from near-black; these fade from translucent
            // white.
            shadowPaint.setShader(new LinearGradient(0, 0, 0, shadow, 0xCCFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), shadow, shadowPaint);
            shadowPaint.setShader(new LinearGradient(0, getHeight(), 0, getHeight() - shadow, 0xCCFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(0, getHeight() - shadow, getWidth(), getHeight(), shadowPaint);
        }
    }

    /**
     * Colour of an item's text: the current item in black, the others in dark grey.
     */
    protected int getItemTextColor(boolean current) {
        return current ? Color.BLACK : Color.DKGRAY;
    }
}
