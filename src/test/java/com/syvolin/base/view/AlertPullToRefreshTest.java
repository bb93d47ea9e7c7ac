/*
 * Drives AlertPullToRefresh with synthetic vertical MotionEvents to find out when a pull fires the
 * header refresh listener. The pull helper sends a down and a first move through
 * onInterceptTouchEvent, then a move to the target height and an up through onTouchEvent. Each
 * test enables setPermitToRefreshNoChildView, because the view is built without children. The
 * tests check the distance needed to refresh, both the anonymous-class and the lambda listener,
 * and a slow pull made of many small moves.
 */
package com.syvolin.base.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertPullToRefreshTest {

    /**
     * The arguments are downTime, eventTime, action, x, y and metaState; only the action and y
     * change, and x stays 0.
     */
    private static MotionEvent event(int action, float y) {
        return MotionEvent.obtain(0, 0, action, 0, y, 0);
    }

    /** A pull as the framework hands it on while a list sits inside: intercepted on the first move. */
    private static void pull(AlertPullToRefresh view, float toY) {
        view.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        view.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 110));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, toY));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, toY));
    }

    @Test
    public void aPullPastTheHeaderRefreshesUnderEitherListenerNameAndAShortOneDoesNot() {
        List<String> calls = new ArrayList<>();
        AlertPullToRefresh view = new AlertPullToRefresh(RuntimeEnvironment.getApplication());
        view.setPermitToRefreshNoChildView(true);
        view.setOnHeaderRefreshListener(new AlertPullToRefresh.HeaderRefreshListener() {
            @Override
            public void onRefresh(AlertPullToRefresh v) {
                calls.add("onRefresh");
            }
        });

        // The pull goes from 100 to 150, 50 pixels in all, which is too short to refresh.
        pull(view, 150);
        assertEquals("a pull shorter than the header bar does not refresh", 0, calls.size());

        // The pull goes from 100 to 400, which is far enough, so the listener fires exactly once.
        pull(view, 400);
        assertEquals(1, calls.size());
        // Ends the refresh that the last pull started before the next pull begins.
        view.onHeaderRefreshComplete();

        // The lambda replaces the first listener rather than adding a second one: the final list
        // holds "onRefresh" once and "onHeaderRefresh" once.
        view.setOnHeaderRefreshListener(v -> calls.add("onHeaderRefresh"));
        pull(view, 400);
        assertEquals(List.of("onRefresh", "onHeaderRefresh"), calls);
    }

    @Test
    public void aSlowPullInSmallStepsStillRefreshes() {
        List<String> calls = new ArrayList<>();
        AlertPullToRefresh view = new AlertPullToRefresh(RuntimeEnvironment.getApplication());
        view.setPermitToRefreshNoChildView(true);
        view.setOnHeaderRefreshListener(v -> calls.add("onHeaderRefresh"));
        view.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        view.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 110));
        // Sends 245 moves of 2 pixels each, from 112 up to 600, to check that small steps add up
        // to a refresh just as one large move does.
        for (int y = 112; y <= 600; y += 2) {
            view.onTouchEvent(event(MotionEvent.ACTION_MOVE, y));
        }
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 600));
        assertEquals(1, calls.size());
    }
}
