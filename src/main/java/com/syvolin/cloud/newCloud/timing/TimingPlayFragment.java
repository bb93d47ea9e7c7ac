/*
 * A dialog that lets the user pick a moment, down to the second, within the last 31 days, and
 * hands it to an OnTimeSelectedListener as epoch milliseconds. Two tabs switch between a calendar
 * and three hour, minute and second wheels, and both start at the current moment. The calendar
 * listener writes year, month and day into one shared Calendar, and the wheel listener writes
 * hour, minute and second into it. Each listener creates that Calendar on first use and refreshes
 * its own label. OK dismisses the dialog and reports the Calendar, while cancel and outside
 * touches report nothing.
 */
package com.syvolin.cloud.newCloud.timing;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syvolin.base.log.AppLogger;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.view.calendar.CalendarDay;
import com.syvolin.base.view.calendar.MaterialCalendarView;
import com.syvolin.base.view.calendar.OnDateChangedListener2;
import com.syvolin.cloud.R;
import com.syvolin.cloud.widget.TimePickerView;
import com.syvolin.devicefunction.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimingPlayFragment extends DialogFragment implements View.OnClickListener {
    private OnTimeSelectedListener listener;
    private MaterialCalendarView calendarView;
    private TimePickerView timePicker;
    /**
     * The shared result is null until the first date change, wheel scroll or OK press. It is then
     * created at the current moment, so any field that no listener has set keeps that moment's
     * value.
     */
    private Calendar calendar;
    /**
     * Dates to mark on the calendar. Only the array constructor sets this field.
     */
    private CalendarDay[] alertDays;
    private TextView dateText;
    private TextView timeText;
    private LinearLayout dateLayout;
    private LinearLayout timeLayout;
    private LinearLayout calendarLayout;

    private void initViews(View view) {
        this.calendarLayout = view.findViewById(R.id.llCalendar);
        this.calendarView = view.findViewById(R.id.calendarView);
        this.calendarView.setShowOtherDates(true);
        // Today is the latest selectable date and also the initial selection, which is set below.
        this.calendarView.setMaximumDate(new Date());
        // earliest selectable date: 31 days back
        this.calendarView.setMinimumDate(new Date(new Date().getTime() - 2678400000L));
        this.calendarView.setSelectedDate(new Date());
        // A null or empty array leaves the calendar without marks.
        CalendarDay[] calendarDayArr = this.alertDays;
        if (calendarDayArr != null && calendarDayArr.length > 0) {
            this.calendarView.setAlertCalendar(calendarDayArr);
        }
        this.calendarView.setOnDateChangedListener(new OnDateChangedListener2() {
            @Override // com.syvolin.base.view.calendar.OnDateChangedListener2
            public void onDateChanged(MaterialCalendarView widget, CalendarDay date) {
                AppLogger.errorWithTag("TimingPlayFragment", "------------- onDateChanged = " + date);
                if (TimingPlayFragment.this.calendar == null) {
                    TimingPlayFragment.this.calendar = Calendar.getInstance();
                }
                // The time part is left alone, so a time picked earlier survives a date change.
                TimingPlayFragment.this.calendar.set(Calendar.YEAR, date.getYear());
                TimingPlayFragment.this.calendar.set(Calendar.MONTH, date.getMonth());
                TimingPlayFragment.this.calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
                // The formatted text must split on spaces into exactly two parts, read as date and
                // then time. Otherwise the date label is left unchanged.
                String formatDateTime = DateUtils2.formatDateTimeSeconds(TimingPlayFragment.this.calendar.getTimeInMillis());
                if (!TextUtils.isEmpty(formatDateTime) && formatDateTime.split(" ").length == 2) {
                    TimingPlayFragment.this.dateText.setText(formatDateTime.split(" ")[0]);
                }
            }
        });
        this.dateLayout = view.findViewById(R.id.llDate);
        this.dateLayout.setOnClickListener(this);
        this.timeLayout = view.findViewById(R.id.llTime);
        this.timeLayout.setOnClickListener(this);
        // The selected tab is grey and the other one white. The date tab starts selected, which
        // matches the calendar being shown at the end of setup.
        this.dateLayout.setBackgroundColor(Color.parseColor("#DBDCE1"));
        this.timeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        view.findViewById(R.id.tvCancel).setOnClickListener(this);
        view.findViewById(R.id.tvOk).setOnClickListener(this);
        this.dateText = view.findViewById(R.id.tvDate);
        this.timeText = view.findViewById(R.id.tvTime);
        // Both labels start at the current moment and use the same two-part split as the
        // listeners.
        String nowText = DateUtils2.formatDateTimeSeconds(new Date().getTime());
        if (!TextUtils.isEmpty(nowText) && nowText.split(" ").length == 2) {
            this.dateText.setText(nowText.split(" ")[0]);
            this.timeText.setText(nowText.split(" ")[1]);
        }
        // The wheel data is a list of three string arrays: hours 0 to 23, then minutes and seconds
        // 0 to 59. The values are unpadded, so 5 appears as "5".
        ArrayList wheelItems = new ArrayList();
        String[] hourArr = new String[24];
        for (int i = 0; i < 24; i++) {
            hourArr[i] = String.valueOf(i);
        }
        String[] minuteArr = new String[60];
        String[] secondArr = new String[60];
        for (int value = 0; value < 60; value++) {
            minuteArr[value] = String.valueOf(value);
            secondArr[value] = String.valueOf(value);
        }
        wheelItems.add(hourArr);
        wheelItems.add(minuteArr);
        wheelItems.add(secondArr);
        // Every array holds its own index as its value, so each wheel's starting position equals
        // the current hour, minute or second. For example, 14:07:30 gives positions 14, 7 and 30.
        ArrayList initialPositions = new ArrayList();
        initialPositions.add(Integer.valueOf(new Date().getHours()));
        initialPositions.add(Integer.valueOf(new Date().getMinutes()));
        initialPositions.add(Integer.valueOf(new Date().getSeconds()));
        this.timePicker = view.findViewById(R.id.timePickerView);
        this.timePicker.setData(wheelItems, initialPositions);
        this.timePicker.setOnWheelViewScrolledListener(new TimePickerView.WheelScrollListener() {
            @Override // com.syvolin.cloud.widget.TimePickerView.WheelScrollListener
            public void onWheelsScrolled(List<WheelView> wheelViews) {
                if (TimingPlayFragment.this.calendar == null) {
                    TimingPlayFragment.this.calendar = Calendar.getInstance();
                }
                // The time fields are set only when exactly three wheels exist, but the label is
                // refreshed either way.
                if (wheelViews != null && wheelViews.size() == 3) {
                    // getCurrentItem returns an index, which equals the value for these arrays, so
                    // position 9 on the first wheel sets hour 9.
                    TimingPlayFragment.this.calendar.set(Calendar.HOUR_OF_DAY, wheelViews.get(0).getCurrentItem());
                    TimingPlayFragment.this.calendar.set(Calendar.MINUTE, wheelViews.get(1).getCurrentItem());
                    TimingPlayFragment.this.calendar.set(Calendar.SECOND, wheelViews.get(2).getCurrentItem());
                }
                String formatDateTime = DateUtils2.formatDateTimeSeconds(TimingPlayFragment.this.calendar.getTimeInMillis());
                if (!TextUtils.isEmpty(formatDateTime) && formatDateTime.split(" ").length == 2) {
                    TimingPlayFragment.this.timeText.setText(formatDateTime.split(" ")[1]);
                }
            }
        });
        // The calendar panel is shown on open, and the wheel panel's starting visibility is left
        // to the layout.
        this.calendarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setTimeListener(OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // The tabs swap which picker is visible and which tab carries the grey highlight. The
        // shared Calendar is not touched.
        if (v.getId() == R.id.llDate) {
            this.timePicker.setVisibility(View.GONE);
            this.calendarLayout.setVisibility(View.VISIBLE);
            this.dateLayout.setBackgroundColor(Color.parseColor("#DBDCE1"));
            this.timeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        } else if (v.getId() == R.id.llTime) {
            this.calendarLayout.setVisibility(View.GONE);
            this.timePicker.setVisibility(View.VISIBLE);
            this.timeLayout.setBackgroundColor(Color.parseColor("#DBDCE1"));
            this.dateLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        } else if (v.getId() == R.id.tvCancel) {
            // Cancel closes the dialog without calling the listener.
            dismissAllowingStateLoss();
        } else if (v.getId() == R.id.tvOk) {
            // With no earlier interaction the Calendar is created here, so the reported time is
            // the moment OK is pressed, not the moment the dialog opened.
            if (this.calendar == null) {
                this.calendar = Calendar.getInstance();
            }
            // The dialog is dismissed before the listener runs. dismissAllowingStateLoss avoids an
            // exception if the state has already been saved.
            dismissAllowingStateLoss();
            OnTimeSelectedListener onTimeSelectedListener = this.listener;
            if (onTimeSelectedListener != null) {
                onTimeSelectedListener.onTimeSelected(this.calendar.getTimeInMillis());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.YiDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_time, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Touching outside cancels the dialog, which, like Cancel, never calls the listener.
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        // The factor 1.0 makes the dialog the full screen width.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (((double) getActivity().getResources().getDisplayMetrics().widthPixels) * 1.0d);
        // Writing the attributes back is what applies the new width.
        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are wired here, after onCreateView has inflated the layout.
        initViews(view);
    }

    /**
     * The no-argument constructor leaves alertDays null, so no dates are marked.
     */
    public TimingPlayFragment() {
    }

    public TimingPlayFragment(CalendarDay[] calendarDays) {
        this.alertDays = calendarDays;
    }

    /**
     * Receives the picked moment as epoch milliseconds, with the chosen fields read in the
     * device's default time zone.
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(long timeMillis);
    }
}
