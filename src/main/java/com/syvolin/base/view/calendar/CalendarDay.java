package com.syvolin.base.view.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * One day of the calendar: year, month (0-based, as java.util.Calendar counts) and day of month.
 */
public final class CalendarDay {

    private final int year;
    private final int month;
    private final int day;

    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static CalendarDay from(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = CalendarUtils.getInstance();
        calendar.setTime(date);
        return from(calendar);
    }

    /** Today in the calendar's zone (CalendarUtils). */
    public static CalendarDay today() {
        return from(CalendarUtils.getInstance());
    }

    public static CalendarDay from(Calendar calendar) {
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** Midnight at the start of this day, local time. */
    public Date getDate() {
        return getCalendar().getTime();
    }

    public Calendar getCalendar() {
        Calendar calendar = CalendarUtils.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    public boolean isBefore(CalendarDay other) {
        if (year != other.year) {
            return year < other.year;
        }
        if (month != other.month) {
            return month < other.month;
        }
        return day < other.day;
    }

    public boolean isAfter(CalendarDay other) {
        return other.isBefore(this);
    }

    /** "dd/MM/yyyy" when dayFirst, else "yyyy/MM/dd". */
    public String format(boolean dayFirst) {
        String dd = pad(day), mm = pad(month + 1);
        return dayFirst ? dd + "/" + mm + "/" + year : year + "/" + mm + "/" + dd;
    }

    /** The day as shown in a region: day first in Europe. */
    public String toDisplayString(boolean isEurope) {
        return format(isEurope);
    }

    /** "yyyyMMdd", which a time of day "HHmmss" completes into a compact date-time. */
    public String toCompactString() {
        return year + pad(month + 1) + pad(day);
    }

    public String toDateKey() {
        return toCompactString();
    }

    private static String pad(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        CalendarDay that = (CalendarDay) o;
        return year == that.year && month == that.month && day == that.day;
    }

    @Override
    public int hashCode() {
        return (year * 100 + month) * 100 + day;
    }

    @Override
    public String toString() {
        return "CalendarDay{" + year + "-" + (month + 1) + "-" + day + "}";
    }
}
