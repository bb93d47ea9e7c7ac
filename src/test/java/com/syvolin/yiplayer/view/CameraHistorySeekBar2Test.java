/*
 * Each test builds a bar in mode 0 at a chosen progress, stores the value the bar reports on
 * release in settled, and feeds it a press, one move and a release; one test checks the
 * pixel-to-time scale, the other checks the stop at the current time.
 */
package com.syvolin.yiplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SD-card timeline: a drag maps pixels to time, and a release past the present stops at now. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraHistorySeekBar2Test {

    /**
     * Starts at -1 so that a drag that never settles fails the checks; JUnit builds a new instance
     * for each test, so the value never carries over.
     */
    private long settled = -1;

    private CameraHistorySeekBar2 newBar(long start) {
        CameraHistorySeekBar2 bar = new CameraHistorySeekBar2(RuntimeEnvironment.getApplication(), null);
        bar.setMode(0);
        bar.setProgress(start);
        bar.setOnProgressChangeListener(new CameraHistorySeekBar2.OnProgressChangeListener() {
            @Override public void onDraggingChanged(boolean dragging) {}
            @Override public void onProgressSettled(long progress) { settled = progress; }
            @Override public void onProgressChanged(long progress, boolean fromTouch) {}
        });
        return bar;
    }

    /**
     * All three events share down time t and y 10; the whole distance comes in one move, and the
     * release repeats toX.
     */
    private static void drag(CameraHistorySeekBar2 bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void dragRightGoesBackByTheVisibleSpanPerWidth() {
        long start = System.currentTimeMillis() - 3_600_000L;
        CameraHistorySeekBar2 bar = newBar(start);
        // mode 0 shows four 30-minute ticks across the bar, so 50 px is 50 * 7,200,000 / width ms.
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // A 16:9 box at full width, or the width that fits the screen height at 16:9 if that box
        // is taller than the screen; if box were 1080 px and height_30dp 90 px, content would be
        // 540 - 180 = 360 px, so 50 px would be 1,000,000 ms.
        int height = width * 9 / 16;
        int heightPixels = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        int box = height > heightPixels ? heightPixels * 16 / 9 : width;
        int content = box / 2 - RuntimeEnvironment.getApplication().getResources()
                .getDimensionPixelSize(com.syvolin.yiplayer.R.dimen.height_30dp) * 2;
        drag(bar, 300, 350);
        // The 1 ms tolerance covers rounding of the double product.
        long expected = (long) (start - 50 * (7_200_000.0 / content));
        assertEquals(expected, settled, 1);
        assertEquals(settled, bar.getProgress());
    }

    @Test
    public void dragIntoTheFutureStopsAtNow() {
        long before = System.currentTimeMillis();
        CameraHistorySeekBar2 bar = newBar(before - 1000);
        // A 300 px drag to the left from one second ago would pass the present, so the settled
        // value must lie between before and the time read after the release.
        drag(bar, 300, 0);
        assertTrue(settled >= before);
        assertTrue(settled <= System.currentTimeMillis());
    }
}
