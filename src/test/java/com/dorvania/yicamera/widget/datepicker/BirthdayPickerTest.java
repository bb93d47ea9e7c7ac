/*
 * Checks that DatePickerDialog offers no date after today. The dialog is shown with a 2010 start
 * date, then dragToEnd drags the year, month and day wheels as far as they go. The test confirms
 * and compares the date string the listener received with today, formatted yyyy-MM-dd.
 */
package com.dorvania.yicamera.widget.datepicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.syvolin.babycam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The baby's birthday picker offers no day after today. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BirthdayPickerTest {

    /**
     * Sends down, move and up events 200000 px apart in y within 20 ms, far past any wheel's
     * height, so each wheel is expected to stop at its last offered value.
     */
    private static void dragToEnd(View picker) {
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100000, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, -100000, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, -100000, 0));
    }

    @Test
    public void latestBirthdayOnOfferIsToday() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatePickerDialog dialog = new DatePickerDialog(activity, 0);
        // This sets the earliest selectable date. Only the latest date is checked here.
        dialog.setStartDate(2010, 1, 1);
        dialog.showAt(Gravity.BOTTOM, 0f, 0f);
        // A one-element array lets the lambda store the result, since a lambda may only capture
        // effectively final locals.
        final String[] picked = new String[1];
        dialog.setOnDateSelectedListener((selectedDate, dateTimeObject) -> picked[0] = selectedDate);
        dialog.show();

        View content = dialog.getWindow().getDecorView();
        dragToEnd(content.findViewById(R.id.year_picker));
        dragToEnd(content.findViewById(R.id.month_picker));
        dragToEnd(content.findViewById(R.id.date_picker));
        content.findViewById(R.id.confirm).performClick();

        // Formatted with Locale.US so that the digits do not depend on the device locale.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals(today, picked[0]);
    }
}
