/*
 * Builds a fixed grid of eight rows in the constructor and then keeps it in step with a few pieces
 * of state: the month on show (currentDate), the selection, the inclusive minimum and maximum
 * days, the alert days and showOtherDates. Every setter and the arrow clicks end in refresh, which
 * works out the 42 days on show, starting from the Sunday on or before the first of the month,
 * stores them in shownDays and restyles each cell through bindDay. A day cell's click looks its
 * day up in shownDays by the same index, so the two arrays must stay aligned. The arrows move
 * currentDate one month at a time and are disabled when the neighbouring month has no day in
 * range.
 */
package com.syvolin.base.view.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A month calendar: a title row ("<  yyyy/MM  >"), the weekday initials and six weeks of days.
 * Tapping a day between the minimum and maximum dates selects it and tells the listener. Days set
 * with setAlertCalendar (days that have recordings or alerts) are marked with a ring; the selected
 * day is a filled circle; days out of range are greyed and can't be picked. Days of the months
 * around the shown one appear only with setShowOtherDates(true).
 */
public class MaterialCalendarView extends LinearLayout {

    /**
     * bindDay chooses among these colours: a selected day gets the filled circle and white text,
     * otherwise out-of-range days are greyed before other-month days, and alert days get a ring in
     * place of a fill.
     */
    private static final int COLOR_TEXT = Color.rgb(0x33, 0x33, 0x33);
    private static final int COLOR_OTHER_MONTH = Color.rgb(0xAA, 0xAA, 0xAA);
    private static final int COLOR_DISABLED = Color.rgb(0xDD, 0xDD, 0xDD);
    private static final int COLOR_SELECTED = Color.rgb(0x42, 0x86, 0xFE);
    private static final int COLOR_ALERT = Color.rgb(0xFF, 0x8A, 0x00);

    private final TextView titleView;
    private final TextView previousView;
    private final TextView nextView;
    /**
     * Index 0 is the title row, 1 the weekday initials and 2 to 7 the six weeks; setCalendarParams
     * divides the height by this length.
     */
    private final LinearLayout[] rows = new LinearLayout[8];
    /**
     * Six weeks of seven days; dayViews[i] always shows shownDays[i], so a click maps back to its
     * day by index alone.
     */
    private final TextView[] dayViews = new TextView[42];
    private final CalendarDay[] shownDays = new CalendarDay[42];

    /**
     * Lookups rely on CalendarDay's equality by year, month and day, so a fresh CalendarDay for
     * the same date matches.
     */
    private final Set<CalendarDay> alertDays = new HashSet<>();
    /**
     * Only the year and month of this day matter to refresh; showMonth keeps it on the first of
     * the month.
     */
    private CalendarDay currentDate;
    private CalendarDay selectedDate;
    private CalendarDay minimumDate;
    private CalendarDay maximumDate;
    private boolean showOtherDates;
    private OnDateChangedListener listener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout titleRow = newRow();
        previousView = newCell("<");
        titleView = newCell("");
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        nextView = newCell(">");
        titleRow.addView(previousView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        titleRow.addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 5));
        titleRow.addView(nextView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        previousView.setOnClickListener(v -> showMonth(-1));
        nextView.setOnClickListener(v -> showMonth(1));
        rows[0] = titleRow;

        LinearLayout weekRow = newRow();
        // getShortWeekdays is indexed by Calendar.SUNDAY..SATURDAY (1 to 7), hence the loop
        // bounds; the empty check keeps substring from failing on an empty name.
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            TextView cell = newCell(weekdays[i].isEmpty() ? "" : weekdays[i].substring(0, 1));
            cell.setTextColor(COLOR_OTHER_MONTH);
            weekRow.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        rows[1] = weekRow;

        for (int week = 0; week < 6; week++) {
            LinearLayout row = newRow();
            for (int d = 0; d < 7; d++) {
                // Row-major index, e.g. third week (week 2), fourth column (d 3) gives 17.
                final int index = week * 7 + d;
                TextView cell = newCell("");
                cell.setOnClickListener(v -> onDayClicked(index));
                dayViews[index] = cell;
                row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            rows[2 + week] = row;
        }
        for (LinearLayout row : rows) {
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        }
        // refresh returns early while currentDate is null, so it must be set before the first
        // refresh.
        currentDate = CalendarDay.today();
        refresh();
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private TextView newCell(String text) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cell.setTextColor(COLOR_TEXT);
        cell.setText(text);
        return cell;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Fits the calendar's eight rows (title, weekdays, six weeks) into the given height in px. */
    public void setCalendarParams(int height) {
        // Integer division: 500 px over 8 rows gives 62 px each, and the 4 px left over stay
        // unused.
        int rowHeight = height / rows.length;
        for (LinearLayout row : rows) {
            LayoutParams params = (LayoutParams) row.getLayoutParams();
            params.height = rowHeight;
            row.setLayoutParams(params);
        }
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    /** Marks these days (and only these) as having something to see. */
    public void setAlertCalendar(CalendarDay... days) {
        // The set is replaced, not added to; null entries and a null array just leave it empty.
        alertDays.clear();
        if (days != null) {
            for (CalendarDay day : days) {
                if (day != null) {
                    alertDays.add(day);
                }
            }
        }
        refresh();
    }

    public boolean getShowOtherDates() {
        return showOtherDates;
    }

    public void setShowOtherDates(boolean showOtherDates) {
        this.showOtherDates = showOtherDates;
        refresh();
    }

    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    /** Selects the day and shows its month; the listener is not told. */
    public void setSelectedDate(CalendarDay day) {
        selectedDate = day;
        // A null day clears the selection but leaves the month on show unchanged.
        if (day != null) {
            currentDate = day;
        }
        refresh();
    }

    public void setSelectedDate(Date date) {
        setSelectedDate(CalendarDay.from(date));
    }

    public void setSelectedDate(Calendar calendar) {
        setSelectedDate(calendar == null ? null : CalendarDay.from(calendar));
    }

    /** The month on show is the month of this day. */
    public CalendarDay getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(CalendarDay day) {
        // A null day is ignored rather than clearing the month on show.
        if (day != null) {
            currentDate = day;
            refresh();
        }
    }

    public CalendarDay getMinimumDate() {
        return minimumDate;
    }

    /** null: no earliest day. */
    public void setMinimumDate(CalendarDay day) {
        minimumDate = day;
        refresh();
    }

    public void setMinimumDate(@NonNull Date date) {
        setMinimumDate(CalendarDay.from(date));
    }

    public CalendarDay getMaximumDate() {
        return maximumDate;
    }

    /** null: no latest day. */
    public void setMaximumDate(CalendarDay day) {
        maximumDate = day;
        refresh();
    }

    public void setMaximumDate(@NonNull Date date) {
        setMaximumDate(CalendarDay.from(date));
    }

    private boolean isInRange(CalendarDay day) {
        // Both ends are inclusive: the minimum and maximum days themselves can be picked.
        return (minimumDate == null || !day.isBefore(minimumDate)) && (maximumDate == null || !day.isAfter(maximumDate));
    }

    private void showMonth(int offset) {
        // Moving to day 1 before adding the month keeps currentDate on the first, e.g. 2024/01/31
        // with offset 1 becomes 2024/02/01; Calendar.add carries over the year, so December plus
        // one gives January of the next year.
        Calendar calendar = currentDate.getCalendar();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, offset);
        currentDate = CalendarDay.from(calendar);
        refresh();
    }

    private void onDayClicked(int index) {
        CalendarDay day = shownDays[index];
        if (day == null || !isInRange(day)) {
            return;
        }
        // Days of neighbouring months are hidden unless showOtherDates is on, so clicks on them
        // are dropped here as well.
        if (day.getMonth() != currentDate.getMonth() && !showOtherDates) {
            return;
        }
        // This also moves currentDate to the picked day, so picking a day from a neighbouring
        // month switches the view to that month.
        setSelectedDate(day);
        if (listener != null) {
            listener.onDateChanged(this, day);
        }
    }

    private void refresh() {
        if (currentDate == null) {
            return;
        }
        // Locale.US keeps the digits ASCII whatever the device locale, e.g. "2024/03".
        titleView.setText(String.format(Locale.US, "%d/%02d", currentDate.getYear(), currentDate.getMonth() + 1));
        Calendar first = currentDate.getCalendar();
        first.set(Calendar.DAY_OF_MONTH, 1);
        CalendarDay firstOfMonth = CalendarDay.from(first);

        // The previous arrow stays enabled while that month's last day is in range; with minimum
        // 2024/03/10, April enables it (03/31) but March disables it (02/29 is before the
        // minimum).
        Calendar lastOfPrevious = (Calendar) first.clone();
        lastOfPrevious.add(Calendar.DAY_OF_MONTH, -1);
        previousView.setEnabled(minimumDate == null || !CalendarDay.from(lastOfPrevious).isBefore(minimumDate));
        previousView.setTextColor(previousView.isEnabled() ? COLOR_TEXT : COLOR_DISABLED);
        Calendar firstOfNext = (Calendar) first.clone();
        firstOfNext.add(Calendar.MONTH, 1);
        // Likewise the next arrow needs the next month's first day to be no later than the
        // maximum.
        nextView.setEnabled(maximumDate == null || !CalendarDay.from(firstOfNext).isAfter(maximumDate));
        nextView.setTextColor(nextView.isEnabled() ? COLOR_TEXT : COLOR_DISABLED);

        Calendar cursor = (Calendar) first.clone();
        // Backs up to the Sunday to match the weekday row: if the first is a Wednesday
        // (DAY_OF_WEEK 4) the grid starts 3 days earlier, and a first falling on Sunday (1) needs
        // no shift.
        cursor.add(Calendar.DAY_OF_MONTH, -(first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        for (int i = 0; i < dayViews.length; i++) {
            CalendarDay day = CalendarDay.from(cursor);
            shownDays[i] = day;
            // Only the month is compared; 42 days starting at most six days before the first span
            // no more than three consecutive months, so the same month number from another year
            // can't appear.
            bindDay(dayViews[i], day, day.getMonth() == firstOfMonth.getMonth());
            cursor.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void bindDay(TextView cell, CalendarDay day, boolean inMonth) {
        // INVISIBLE rather than GONE, so the hidden cell still holds its column width and the week
        // stays aligned.
        if (!inMonth && !showOtherDates) {
            cell.setText("");
            cell.setBackground(null);
            cell.setVisibility(View.INVISIBLE);
            return;
        }
        cell.setVisibility(View.VISIBLE);
        cell.setText(String.valueOf(day.getDay()));
        boolean enabled = isInRange(day);
        cell.setEnabled(enabled);
        // equals on a null selectedDate returns false, so with no selection every day falls to the
        // alert and range styling.
        if (day.equals(selectedDate)) {
            cell.setBackground(circle(COLOR_SELECTED, true));
            cell.setTextColor(Color.WHITE);
        } else {
            cell.setBackground(alertDays.contains(day) ? circle(COLOR_ALERT, false) : null);
            // Disabled wins over other-month, so an out-of-range day from a neighbouring month is
            // shown in the disabled grey.
            cell.setTextColor(!enabled ? COLOR_DISABLED : inMonth ? COLOR_TEXT : COLOR_OTHER_MONTH);
        }
    }

    private GradientDrawable circle(int color, boolean filled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        if (filled) {
            drawable.setColor(color);
        } else {
            // An outline of 2 dp with no fill, so the day number stays readable in the normal text
            // colour.
            drawable.setStroke(dp(2), color);
        }
        return drawable;
    }
}
