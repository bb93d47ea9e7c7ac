package com.syvolin.base.view.calendar;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The time zone the calendar views count days in. By default the phone's own; a screen that shows
 * a camera's days sets the camera's zone.
 */
public final class CalendarUtils {

    private static TimeZone timeZone;

    private CalendarUtils() {
    }

    /** null goes back to the phone's zone. */
    public static void setTimezone(TimeZone zone) {
        timeZone = zone;
    }

    /** Now, in the calendar's zone. */
    public static Calendar getInstance() {
        return timeZone == null ? Calendar.getInstance() : Calendar.getInstance(timeZone);
    }
}
