package com.syvolin.cloud.newCloud.timing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.syvolin.base.view.calendar.CalendarDay;
import com.syvolin.base.view.calendar.MaterialCalendarView;

/**
 * A month calendar in a dialog. The given days (null entries are skipped) are marked as having
 * video; picking a day hands its start time in ms to the listener and closes the dialog.
 */
public class CalendarDialog extends DialogFragment {
    private final CalendarDay[] days;
    private OnDateSelectedListener listener;

    public CalendarDialog() {
        this(new CalendarDay[0]);
    }

    public CalendarDialog(CalendarDay[] days) {
        this.days = days;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MaterialCalendarView calendarView = new MaterialCalendarView(getContext());
        calendarView.setAlertCalendar(days);
        calendarView.setOnDateChangedListener((widget, date) -> {
            if (listener != null && date != null) {
                listener.onDateSelected(date.getDate().getTime());
            }
            dismiss();
        });
        return calendarView;
    }

    public interface OnDateSelectedListener {
        void onDateSelected(long time);
    }
}
