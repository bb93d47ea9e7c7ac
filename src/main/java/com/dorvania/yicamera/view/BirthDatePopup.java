/*
 * Shows a bottom-anchored popup with month, day and year wheels for picking a birth date no later
 * than today, and reports the result through DateSelectListener. The constructor wires the wheels
 * once. Changing the year rebuilds the month wheel and the day wheel, and in the current year the
 * month wheel stops at the current month. Changing the month rebuilds only the day wheel, and each
 * change then clamps the selected index into the new range. Wheel indices are zero-based and
 * become calendar values by adding 1900 to the year and 1 to the month and day. Callers set a
 * listener, may preset a date, then call setVisible(true).
 */
package com.dorvania.yicamera.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DateTimeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 出生日期选择器
 */
public class BirthDatePopup {
    private Activity activity;
    private PopupWindow popupWindow;
    private TextView cancelView;
    private TextView confirmView;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView yearWheel;

    /**
     * Shared day adapters for full months, reused on every month or year change; only the partial
     * current month gets a fresh adapter.
     */
    private NumericWheelAdapter adapter28Days;
    private NumericWheelAdapter adapter29Days;
    private NumericWheelAdapter adapter30Days;
    private NumericWheelAdapter adapter31Days;

    private String[] monthNames;
    /**
     * Ordered January to December, so index i is month i+1; monthNames and getMonthName both rely
     * on this order.
     */
    private final int[] monthNameResIds = new int[]{
            R.string.system_month_jan,
            R.string.system_month_feb,
            R.string.system_month_mar,
            R.string.system_month_apr,
            R.string.system_month_may,
            R.string.system_month_june,
            R.string.system_month_july,
            R.string.system_month_aug,
            R.string.system_month_sept,
            R.string.system_month_oct,
            R.string.system_month_nov,
            R.string.system_month_dec
    };

    /**
     * Null until setDateListener is called; while it is null, the cancel and confirm buttons do
     * nothing and the popup stays open.
     */
    private DateSelectListener dateListener;

    public interface DateSelectListener {
        void onDateSelected(int year, int month, int day);
        void onShow();
        void onDismiss();
        void onCancel();
    }

    public BirthDatePopup(Activity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.pop_set_user_birth, null);

        // 初始化所有控件
        monthWheel = contentView.findViewById(R.id.month_wv);
        dayWheel = contentView.findViewById(R.id.day_wv);
        yearWheel = contentView.findViewById(R.id.year_wv);
        cancelView = contentView.findViewById(R.id.cancel_tv);
        confirmView = contentView.findViewById(R.id.confirm_tv);

        cancelView.setOnClickListener(clickListener);
        confirmView.setOnClickListener(clickListener);

        monthNames = new String[monthNameResIds.length];
        for (int i = 0; i < monthNameResIds.length; i++) {
            monthNames[i] = activity.getString(monthNameResIds[i]);
        }

        // 预先创建各天数的adapter
        adapter31Days = new NumericWheelAdapter(activity, 1, 31);
        adapter30Days = new NumericWheelAdapter(activity, 1, 30);
        adapter28Days = new NumericWheelAdapter(activity, 1, 28);
        adapter29Days = new NumericWheelAdapter(activity, 1, 29);

        monthWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, monthNames));
        monthWheel.setCurrentItem(0);
        dayWheel.setViewAdapter(adapter31Days);
        dayWheel.setCurrentItem(0);
        // The year wheel starts at 1900, so everywhere below the item index plus 1900 is the year;
        // for example, index 114 is 2014.
        yearWheel.setViewAdapter(new NumericWheelAdapter(activity, 1900, Integer.valueOf(DateTimeUtil.getTodayYear())));
        // 默认选中1970年
        yearWheel.setCurrentItem(70);

        // Rebuilds the day range for the newly chosen month, then pulls the day back to the last
        // valid item if it fell off the end. Moving from January 31 (day index 30) to February of
        // a non-leap year gives 28 items, so the day becomes index 27, February 28.
        monthWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                int year = yearWheel.getCurrentItem() + 1900;
                int day = dayWheel.getCurrentItem();

                updateDayWheel(year, newValue + 1);
                // 要保证天数也不越界
                if (day >= dayWheel.getViewAdapter().getItemsCount()) {
                    dayWheel.setCurrentItem(dayWheel.getViewAdapter().getItemsCount() - 1);
                }
            }

        });

        // A year change can shrink both wheels: in the current year the month wheel lists only
        // months up to today, and the day wheel is rebuilt for the month that was selected before
        // this change.
        yearWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                // month is one-based while the count is a number of items, so month >= count
                // catches every index at or past the last item; setting the last item when it is
                // already selected changes nothing.
                int month = monthWheel.getCurrentItem() + 1;
                int day = dayWheel.getCurrentItem();

                int year = newValue + 1900;
                updateMonthWheel(year);
                updateDayWheel(year, month);

                // 要保证月份和天数也不越界
                if (month >= monthWheel.getViewAdapter().getItemsCount()) {
                    monthWheel.setCurrentItem(monthWheel.getViewAdapter().getItemsCount() - 1);
                }
                if (day >= dayWheel.getViewAdapter().getItemsCount()) {
                    dayWheel.setCurrentItem(dayWheel.getViewAdapter().getItemsCount() - 1);
                }
            }
        });

        // The popup is full width and takes its height from the layout; an outside touch may
        // dismiss it, which also reaches onDismiss through the listener below.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popAlarmAnimation);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dateListener != null) {
                    dateListener.onDismiss();
                }
            }
        });
    }

    /**
     * 判断是否闰年
     */
    private boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year (divisible by 100 but not by 400), while 2000
        // and 2024 are.
        return (year % 100 != 0 && year % 4 == 0 || year % 400 == 0);
    }

    /**
     * month is one-based here, unlike the wheel indices.
     */
    private boolean hasThirtyOneDays(int month) {
        return (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 ||
                month == 10 || month == 12);
    }

    private boolean isFebruary(int month) {
        return (month == 2);
    }

    /**
     * 根据month和year来设置dayWheel可选范围
     */
    private void updateDayWheel(int year, int month) {
        // 选择的是今年的当前月份，只能到今天
        if (year == Integer.valueOf(DateTimeUtil.getTodayYear()) &&
                month == Integer.valueOf(DateTimeUtil.getTodayMonth())) {
            // For today's year and month the day range ends at today, so no future date can be
            // picked; this adapter is built fresh each time because its length varies.
            dayWheel.setViewAdapter(new NumericWheelAdapter(activity, 1, Integer.valueOf(DateTimeUtil.getTodayDay())));
        } else {
            if (hasThirtyOneDays(month)) {
                dayWheel.setViewAdapter(adapter31Days);
            } else if (isFebruary(month)) {
                if (isLeapYear(year)) {
                    dayWheel.setViewAdapter(adapter29Days);
                } else {
                    dayWheel.setViewAdapter(adapter28Days);
                }
            } else {
                dayWheel.setViewAdapter(adapter30Days);
            }
        }
    }

    /**
     * Only today's year is trimmed: if the current month is March the wheel holds the first three
     * names, otherwise all twelve.
     */
    private void updateMonthWheel(int year) {
        if (year == Integer.valueOf(DateTimeUtil.getTodayYear())) {
            int month = Integer.valueOf(DateTimeUtil.getTodayMonth());
            String[] names = new String[month];
            for (int i = 0; i < month; i++) {
                names[i] = monthNames[i];
            }
            monthWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, names));
        } else {
            monthWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, monthNames));
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_tv:
                    // Closing the popup also triggers the dismiss listener set in initViews, so
                    // onDismiss accompanies every cancel and confirm.
                    if (dateListener != null) {
                        popupWindow.dismiss();
                        dateListener.onCancel();
                    }
                    break;
                case R.id.confirm_tv:
                    if (dateListener != null) {
                        popupWindow.dismiss();
                        // Turns the zero-based wheel indices back into a calendar date; for
                        // example, indices 70, 2 and 14 give 1970, 3, 15.
                        int year = yearWheel.getCurrentItem() + 1900;
                        int month = monthWheel.getCurrentItem() + 1;
                        int day = dayWheel.getCurrentItem() + 1;
                        dateListener.onDateSelected(year, month, day);
                    }
                    break;
            }
        }
    };

    /**
     * month is one-based (1 to 12); any other value throws ArrayIndexOutOfBoundsException.
     */
    public String getMonthName(int month) {
        return activity.getString(monthNameResIds[month - 1]);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Builds the day range for the target month first so that day - 1 is a valid index when it is
     * set; the month wheel is not trimmed here and the values are not range-checked.
     */
    public void setDate(int year, int month, int day) {
        updateDayWheel(year, month);
        yearWheel.setCurrentItem(year - 1900);
        monthWheel.setCurrentItem(month - 1);
        dayWheel.setCurrentItem(day - 1);
    }

    public void setDateFromString(String time) {
        // 使用正则表达式判断time格式，形如20140302
        Pattern pattern = Pattern.compile("^\\d{8}$");
        Matcher matcher = pattern.matcher(time);
        if (matcher.matches()) {
            // Only exactly eight digits are accepted, read as yyyyMMdd; for example, "20140302"
            // becomes 2014, 3, 2. Any other string leaves the wheels unchanged.
            setDate(Integer.valueOf(time.substring(0, 4)),
                    Integer.valueOf(time.substring(4, 6)),
                    Integer.valueOf(time.substring(6, 8)));
        }
    }

    public void setDateListener(DateSelectListener dateListener) {
        this.dateListener = dateListener;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            // The popup is made focusable before it is shown so it can take input, then placed at
            // the bottom of the activity's decor view; hiding goes through dismiss and so reaches
            // onDismiss.
            popupWindow.setFocusable(true);
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            if (dateListener != null) {
                dateListener.onShow();
            }
        } else {
            popupWindow.dismiss();
        }
    }
}
