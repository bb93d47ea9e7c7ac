/*
 * Shows a right-aligned dialog in which the user picks a date from a calendar and a time from
 * three hour, minute and second wheels. It then passes the chosen instant to the activity-scoped
 * MultiPlayerViewModel as a start time. Both pickers write into one shared Calendar, which
 * whichever listener fires first creates from the current moment. The calendar listener sets year,
 * month and day, and the wheel listener sets hour, minute and second, so any field the user never
 * touches keeps its value from when the Calendar was created. Each change reformats the whole
 * instant and copies its date or time half into the matching header label. OK commits the value,
 * while Cancel closes without writing anything.
 */
package com.syvolin.yiplayer.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.syvolin.base.ui.BaseDialogFragment;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.view.calendar.CalendarDay;
import com.syvolin.base.view.calendar.MaterialCalendarView;
import com.syvolin.base.view.calendar.OnDateChangedListener;
import com.syvolin.devicefunction.widget.WheelView;
import com.syvolin.log.AntsLog;
import com.syvolin.yiplayer.R;
import com.syvolin.yiplayer.view.TimePickerView;
import com.syvolin.yiplayer.viewmodel.MultiPlayerViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimingPlayFragment extends BaseDialogFragment implements View.OnClickListener {
    private MultiPlayerViewModel viewModel;
    private MaterialCalendarView calendarView;
    private LinearLayout calendarContainer;
    private TimePickerView timePickerView;
    private TextView dateText, timeText;
    /**
     * Stays null until the date or time changes or OK is pressed. Each of those paths creates it
     * with Calendar.getInstance().
     */
    private Calendar selectedCalendar;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_timing_play_dialog;
    }

    @Override
    public int getGravity() {
        return Gravity.RIGHT;
    }

    @Override
    public void onClick(View v) {
        // The date and time rows toggle their pickers independently, so both can be open at the
        // same time.
        if(v.getId() == R.id.llDate){
            if(calendarContainer.getVisibility() == View.VISIBLE){
                calendarContainer.setVisibility(View.GONE);
            }else{
                calendarContainer.setVisibility(View.VISIBLE);
            }
        }else if(v.getId() == R.id.llTime){
            if(timePickerView.getVisibility() == View.VISIBLE){
                timePickerView.setVisibility(View.GONE);
            }else{
                timePickerView.setVisibility(View.VISIBLE);
            }
        }else if(v.getId() == R.id.tvCancel){
            dismissAllowingStateLoss();
        }else if(v.getId() == R.id.tvOk){
            // If nothing was picked, the committed start time is the moment OK is pressed.
            if(selectedCalendar == null){
                selectedCalendar = Calendar.getInstance();
            }
            viewModel.setStartTime(selectedCalendar.getTimeInMillis());
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity()).get(MultiPlayerViewModel.class);
        // The fragment is the lifecycle owner, so values are delivered only once it has started,
        // which is after onViewCreated has assigned calendarView.
        viewModel.getCalendarDays().observe(this, days -> {
            if(days != null){
                calendarView.setAlertCalendar(days);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 分辨率适配
        int height = getResources().getDisplayMetrics().heightPixels - getResources().getDimensionPixelSize(R.dimen.height_42dp);
        // The available height is the screen height minus the 42dp header. For example, 1080 px on
        // a density-3 screen gives 1080 - 126 = 954, and 954 * 7 / 8 = 834 after integer division.
        int calendarHeight = height * 7 / 8;
        // The container adds 20dp on each side of the calendar's width. With 20dp = 60 px this
        // gives 834 + 120 = 954.
        int calendarWidth = calendarHeight + getResources().getDimensionPixelSize(R.dimen.height_20dp) * 2;
        calendarContainer = view.findViewById(R.id.llCalendar);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerParams.width = calendarWidth;
        containerParams.addRule(RelativeLayout.LEFT_OF, R.id.vLine);
        calendarContainer.setLayoutParams(containerParams);


        // calendar view
        calendarView = view.findViewById(R.id.calendarView);
        calendarView.setCalendarParams(height);
        calendarView.setShowOtherDates(true);
        calendarView.setMaximumDate(new Date());
        // The earliest selectable date is 31 × 24 hours before now. The 1000L keeps the math in
        // long, because 2,678,400,000 ms is larger than Integer.MAX_VALUE.
        calendarView.setMinimumDate(new Date(new Date().getTime() - 1000L * 60 * 60 * 24 * 31));
        calendarView.setSelectedDate(new Date());
        calendarView.setOnDateChangedListener(new OnDateChangedListener() {
            @Override
            public void onDateChanged(MaterialCalendarView widget, CalendarDay date) {
                AntsLog.d("TimingPlayFragment", "------------- onDateChanged = " + date.getDate());
                if (selectedCalendar == null) {
                    selectedCalendar = Calendar.getInstance();
                }
                // Only the date fields change here. The time of day stays as the wheels or the
                // Calendar's creation left it.
                selectedCalendar.set(Calendar.YEAR, date.getYear());
                selectedCalendar.set(Calendar.MONTH, date.getMonth());
                selectedCalendar.set(Calendar.DATE, date.getDay());
                String display = DateUtils2.formatDateTime(selectedCalendar.getTimeInMillis());
                if (!TextUtils.isEmpty(display)) {
                    // The formatted text is expected to be a date and a time joined by one space.
                    // Empty text or any other shape leaves the label unchanged.
                    String[] s = display.split(" ");
                    if (s.length == 2) {
                        dateText.setText(s[0]);
                    }
                }
            }
        });
        // Applies any days already loaded now, instead of waiting for the observer to deliver them
        // after the fragment starts.
        if(viewModel.getCalendarDays().getValue() != null){
            calendarView.setAlertCalendar(viewModel.getCalendarDays().getValue());
        }
        // The calendar view is calendarHeight wide and the full available height tall.
        LinearLayout.LayoutParams calendarParams = new LinearLayout.LayoutParams(calendarHeight, height);
        calendarView.setLayoutParams(calendarParams);


        view.findViewById(R.id.llDate).setOnClickListener(this);
        view.findViewById(R.id.llTime).setOnClickListener(this);
        view.findViewById(R.id.tvCancel).setOnClickListener(this);
        view.findViewById(R.id.tvOk).setOnClickListener(this);
        dateText = view.findViewById(R.id.tvDate);
        timeText = view.findViewById(R.id.tvTime);

        // set init date and time value
        String current = DateUtils2.formatDateTime(new Date().getTime());
        if (!TextUtils.isEmpty(current)) {
            String[] currents = current.split(" ");
            if (currents.length == 2) {
                dateText.setText(currents[0]);
                timeText.setText(currents[1]);
            }
        }

        // set datas
        List<String[]> datas = new ArrayList<>();
        // Wheel items are the decimal strings 0–23 and 0–59, so each item's index equals its
        // value. This lets the wheel listener store getCurrentItem() directly.
        String hours[] = new String[24];
        for(int i = 0; i < 24; ++i){
            hours[i] = String.valueOf(i);
        }
        String minutes[] = new String[60];
        String seconds[] = new String[60];
        for(int i = 0; i < 60; ++i){
            minutes[i] = String.valueOf(i);
            seconds[i] = String.valueOf(i);
        }
        datas.add(hours);
        datas.add(minutes);
        datas.add(seconds);
        List<Integer> currentIndexes = new ArrayList<>();
        // The initial wheel positions are the current hour, minute and second, which are valid
        // indexes into the lists above.
        currentIndexes.add(new Date().getHours());
        currentIndexes.add(new Date().getMinutes());
        currentIndexes.add(new Date().getSeconds());
        timePickerView = view.findViewById(R.id.timePickerView);
        timePickerView.setData(datas, currentIndexes);
        timePickerView.setOnWheelViewScrolledListener(new TimePickerView.OnWheelViewScrolledListener() {
            @Override
            public void onWheelsScrolled(List<WheelView> views) {
                if (selectedCalendar == null) {
                    selectedCalendar = Calendar.getInstance();
                }
                // Fields are updated only when exactly three wheels are reported. Otherwise the
                // label is still refreshed from the unchanged calendar.
                if(views != null && views.size() == 3){
                    selectedCalendar.set(Calendar.HOUR_OF_DAY, views.get(0).getCurrentItem());
                    selectedCalendar.set(Calendar.MINUTE, views.get(1).getCurrentItem());
                    selectedCalendar.set(Calendar.SECOND, views.get(2).getCurrentItem());
                }
                String display = DateUtils2.formatDateTime(selectedCalendar.getTimeInMillis());
                if (!TextUtils.isEmpty(display)) {
                    String[] s = display.split(" ");
                    if (s.length == 2) {
                        timeText.setText(s[1]);
                    }
                }
            }
        });
    }
}
