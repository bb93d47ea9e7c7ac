/*
 * Shows year, month and day pickers side by side with unit labels between them, limited to the
 * range given through setDate. setDateToPickerView fills the three PickerView children and wires
 * their listeners: a new year rebuilds the month list and then the day list, a new month rebuilds
 * the day list, and every change reports the clamped year, month and day to the OnSelectListener.
 * onMeasure splits the width into seven equal columns and both measures and positions the
 * children. onDraw paints a highlight band across the middle and the unit labels, and the pickers
 * are drawn over them.
 */
package com.syvolin.babycam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScrollDatePicker extends ViewGroup {

    PickerView yearPicker;
    PickerView monthPicker;
    PickerView dayPicker;
    Paint textPaint;
    /**
     * Month labels are unpadded and day labels two digits; a picker's label text is parsed back
     * into a number when it reports a selection.
     */
    static String[] monthlist = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
    static final String[] daylist = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
    /**
     * Inclusive range bounds, with months 1-based as passed to setDate.
     */
    int startYear, startMonth, startDay, endYear, endMonth, endDay;
    float yearTextX, monthTextX, dayTextX, textY;
    float textSize;

    String textYear, textMonth, textDay;
    DecimalFormat decimalFormat;
    Calendar calendar;
    /**
     * The current selection, with months 1-based; the reset methods clamp it into the allowed
     * range.
     */
    int selectedYear, selectedMonth, selectedDay;

    OnSelectListener onSelectListener;

    Rect heightRect;

    ArrayList<String>[] daylists;

    int selectedTextColor;
    private static final String TAG = "DatePicker";

    public ScrollDatePicker(Context context) {
        super(context);
        init(context);
    }

    public ScrollDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    private void init(Context context) {
        // A ViewGroup skips onDraw unless this flag is cleared, and the band and unit labels are
        // painted in onDraw.
        setWillNotDraw(false);
        yearPicker = new PickerView(context);
        monthPicker = new PickerView(context);
        dayPicker = new PickerView(context);
        addView(yearPicker);
        addView(monthPicker);
        addView(dayPicker);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textYear = "年";
        textMonth = "月";
        textDay = "日";

        calendar = GregorianCalendar.getInstance();
        decimalFormat = new DecimalFormat("00");
    }

    private void resetDayList() {
        Log.i(TAG, "resetDayList: "+selectedYear+"  "+selectedMonth);
        // Calendar months are 0-based, hence month - 1; day 1 is valid in every month, so
        // getActualMaximum then reads that month's length.
        calendar.set(selectedYear, selectedMonth - 1, 1);

        int start = 1;
        int end = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // If the whole range lies in one month, only startDay..endDay is offered; in the start
        // month days begin at startDay, and in the end month they stop at endDay. Example: range
        // 2023-03-15 to 2024-02-10 with 2024-02 selected lists days 1..10.
        if (startYear == endYear && startMonth == endMonth) {
            start = startDay;
            end = endDay;
        } else if (selectedYear == startYear && selectedMonth == startMonth) {
            start = startDay;
        } else if (selectedYear == endYear && selectedMonth == endMonth) {
            end = endDay;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            list.add(daylist[i - 1]);
        }
        dayPicker.setDataList(list);
        // The previous day is clamped into the new list and turned into an index: selectedDay 31
        // moving to that February becomes 10, at index 9.
        if (selectedDay < start) {
            selectedDay = start;
        } else if (selectedDay > end) {
            selectedDay = end;
        }
        dayPicker.setSelected(selectedDay - start);

    }

    private void resetMonthList() {
        int start = 1;
        int end = 12;
        // In a multi-year range the start year offers startMonth..12 and the end year 1..endMonth;
        // a one-year range offers startMonth..endMonth, and middle years keep 1..12. For 2023-03
        // to 2024-02 with 2023 selected, month 1 is clamped to 3 at index 0.
        if (selectedYear == startYear && selectedYear != endYear) {
            start = startMonth;
        } else if (startYear == endYear) {
            start = startMonth;
            end = endMonth;
        } else if (selectedYear == endYear) {
            end = endMonth;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            list.add(monthlist[i - 1]);
        }
        monthPicker.setDataList(list);
        if(selectedMonth<start){
            selectedMonth = start;
        }else if(selectedMonth>end){
            selectedMonth = end;
        }
        monthPicker.setSelected(selectedMonth - start);
    }

    private void setDateToPickerView() {
        // Builds four lists holding the first 28, 29, 30 and 31 day labels into daylists.
        daylists = new ArrayList[4];


        for (int i = 0; i < 4; i++) {
            ArrayList<String> list = new ArrayList<>();
            for (int j = 0; j < i + 28; j++) {
                list.add(daylist[j]);
            }
            daylists[i] = list;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = startYear; i <= endYear; i++) {
            list.add(String.valueOf(i));
        }
        yearPicker.setDataList(list);
        yearPicker.setCanScrollLoop(false);
        // Each picker starts at index 0, the first value of the range, matching the selectedYear,
        // selectedMonth and selectedDay set alongside it.
        yearPicker.setSelected(0);
        selectedYear = startYear;
        yearPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(View view, String select) {
                selectedYear = Integer.valueOf(select);
                // The month list is rebuilt first because resetDayList reads the clamped
                // selectedMonth.
                resetMonthList();
                resetDayList();
                onSelectListener.OnSelect(selectedYear, selectedMonth, selectedDay);
            }
        });
        int end = 12;
        if (startYear == endYear) {
            end = endMonth;
        }

        list.clear();
        for (int i = startMonth; i <= end; i++) {
            list.add(decimalFormat.format(i));
        }
        monthPicker.setDataList(list);
        monthPicker.setCanScrollLoop(false);
        monthPicker.setSelected(0);
        selectedMonth = startMonth;
        monthPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(View view, String select) {
                selectedMonth = Integer.valueOf(select);
                resetDayList();
                onSelectListener.OnSelect(selectedYear, selectedMonth, selectedDay);
            }
        });
        list.clear();
        int start = startDay;
        // Here end holds the last month shown, so with equal years this checks for a single-month
        // range; otherwise days run from startDay to the length of the start month.
        if (startYear == endYear && startMonth == end) {
            end = endDay;
        } else {
            calendar.set(startYear, startMonth - 1, startDay);
            end = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        for (int i = start; i <= end; i++) {
            list.add(decimalFormat.format(i));
        }
        dayPicker.setDataList(list);
        dayPicker.setCanScrollLoop(false);
        dayPicker.setSelected(0);
        selectedDay = startDay;
        dayPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(View view, String select) {
                selectedDay = Integer.valueOf(select);
                onSelectListener.OnSelect(selectedYear, selectedMonth, selectedDay);
            }
        });
        invalidate();
    }

    public OnSelectListener getOnSelectListener() {
        return onSelectListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.i(TAG, "onDraw: ");
        // textSize and heightRect are set in onMeasure, so drawing relies on a prior measure pass.
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.YELLOW);
        canvas.drawRect(heightRect, textPaint);
        textPaint.setColor(Color.BLACK);
        canvas.drawText(textYear, yearTextX, textY, textPaint);
        canvas.drawText(textMonth, monthTextX, textY, textPaint);
        canvas.drawText(textDay, dayTextX, textY, textPaint);
        // ViewGroup draws its children after onDraw returns, so the pickers appear above the
        // yellow band.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Log.i(TAG, "onMeasure: " + width + "  " + height);
        // Year picker takes columns 0-1, its label column 2, month picker 3, label 4, day picker
        // 5, label 6. A 700 x 700 view gives 100 px columns and 100 px text.
        int widthS = width / 7;
        textSize = height / 7f;
        textPaint.setTextSize(textSize);
        float textYearWidth = textPaint.measureText(textYear);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Subtracting the mean of the font's top and bottom places the text's vertical middle on
        // the view's center.
        textY = height / 2 - (fontMetrics.top + fontMetrics.bottom) / 2;
        yearTextX = widthS * 2 + (widthS - textYearWidth) / 2;
        float monthTextWidth = textPaint.measureText(textMonth);
        monthTextX = widthS * 4 + (widthS - monthTextWidth) / 2;

        float dayTextWidth = textPaint.measureText(textDay);
        dayTextX = widthS * 6 + (widthS - monthTextWidth) / 2;
        // The band is 18% of the height, centered vertically and spanning the full width.
        int textHeight = (int) (height * 0.18f);
        heightRect = new Rect(0, (height - textHeight) / 2, width, (height + textHeight) / 2);

        // The children are positioned here, which is why onLayout is empty.
        yearPicker.layout(0, 0, widthS * 2, height);
        yearPicker.measure(MeasureSpec.makeMeasureSpec(widthS * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        monthPicker.layout(widthS * 3, 0, widthS * 4, height);
        monthPicker.measure(MeasureSpec.makeMeasureSpec(widthS, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        dayPicker.layout(widthS * 5, 0, widthS * 6, height);
        dayPicker.measure(MeasureSpec.makeMeasureSpec(widthS, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Stores the inclusive range and rebuilds all three pickers, resetting the selection to the
     * range's first day.
     */
    public void setDate(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        Log.i(TAG, "setDate: ");
        this.startYear = startYear;
        this.startMonth = startMonth;
        this.startDay = startDay;
        this.endYear = endYear;
        this.endMonth = endMonth;
        this.endDay = endDay;
        setDateToPickerView();
    }


    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        /**
         * Receives the year, the 1-based month and the day after the month and day lists have been
         * clamped to the range.
         */
        void OnSelect(int year, int month, int day);
    }
}
