/*
 * Checks BabyDiaryActivity's getAge, which gives {years, months, days} for a birthday in millis,
 * and getAgeString, which writes that triple and leaves years out under one year. firstOfMonth
 * puts each birthday on the 1st of a month, so the days part is always today's day of month minus
 * one.
 */
package com.syvolin.babycam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syvolin.babycam.diary.BabyDiaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** A baby's age, counted from the birthday, and how the screens write it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BabyAgeRulesTest {

    /**
     * For example, on the 20th, firstOfMonth(1, 2) is the 1st of the month 14 months back, so the
     * expected age is {1, 2, 19}. The time of day stays that of now.
     */
    private static long firstOfMonth(int yearsAgo, int monthsAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -yearsAgo);
        c.add(Calendar.MONTH, -monthsAgo);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    @Test
    public void ageIsYearsMonthsDaysAndUnderAYearLeavesTheYearOut() {
        // The activity is only built, not set up, since just its age methods are called.
        BabyDiaryActivity diary = Robolectric.buildActivity(BabyDiaryActivity.class).get();
        int days = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;

        int[] age = diary.getAge(firstOfMonth(1, 2));
        assertArrayEquals(new int[] {1, 2, days}, age);
        assertEquals("1 years 2 months " + days + " days", diary.getAgeString(age));

        // 11 months back gives {0, 11, days}, and the string then starts at the months.
        int[] baby = diary.getAge(firstOfMonth(0, 11));
        assertArrayEquals(new int[] {0, 11, days}, baby);
        assertEquals("11 months " + days + " days", diary.getAgeString(baby));
    }
}
