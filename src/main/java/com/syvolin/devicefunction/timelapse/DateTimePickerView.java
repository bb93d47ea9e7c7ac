/*
 * Builds, entirely in code, a vertical picker with three rows: a top bar with left and right text
 * buttons, a horizontal container for wheels, and a repeat-days row. The constructor reads the XML
 * attributes in readAttributes, which then calls initViews to create the rows and layoutChildren
 * to add them in order. Taps on the buttons and on the repeat-days row go to a
 * SelectActionListener, with this view as the argument. Afterwards, each setter changes both the
 * stored field and the matching TextView. formatRepeatDays turns a comma-separated list of day
 * numbers into display text.
 */
package com.syvolin.devicefunction.timelapse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.devicefunction.R;
import kankan.wheel.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class DateTimePickerView extends LinearLayout {
    private boolean bottomButton;
    private RelativeLayout bottomContainer;
    private ConstraintListener constraintListener;
    private boolean needConstraint;
    private SelectActionListener selectActionListener;
    private boolean showRepeatDay;
    private RelativeLayout topContainer;
    private TextView tvLeft;
    private TextView tvRepeatDays;
    private TextView tvRepeatLabel;
    private TextView tvRight;
    /**
     * Full width and wrap height, used for the wheel container in both row orders.
     */
    LinearLayout.LayoutParams wheelLayoutParams;
    private LinearLayout wheelContainer;
    /**
     * Starts empty; getSelectedPositions reads one position from each entry.
     */
    private List<WheelView> wheelViews = new ArrayList<WheelView>();
    private String leftButtonText;
    private String rightButtonText;
    private int textColor = Color.BLACK;
    private int buttonTextColor = Color.RED;
    private String repeatLabel;
    private String repeatDays;

    /**
     * Default params with 15 dp top and bottom margins, built in initViews.
     */
    LinearLayout.LayoutParams bottomLayoutParams;

    public interface ConstraintListener {
    }

    public interface SelectActionListener {
        void onLeftButtonClick(DateTimePickerView dateTimePickerView);

        void onRightButtonClick(DateTimePickerView dateTimePickerView);

        void onRepeatDaysClick(DateTimePickerView dateTimePickerView);
    }

    public DateTimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unit 1 is TypedValue.COMPLEX_UNIT_DIP, and the cast truncates: for example, 15 dp at density
     * 2.625 is 39.375, which becomes 39 px.
     */
    private int dipToPx(float value) {
        return (int) TypedValue.applyDimension(1, value, getResources().getDisplayMetrics());
    }

    /**
     * Unit 2 is COMPLEX_UNIT_SP; the int cast drops the fraction before the value is widened back
     * to float.
     */
    private float spToPx(float value) {
        return (int) TypedValue.applyDimension(2, value, getResources().getDisplayMetrics());
    }

    /**
     * Requires readAttributes to have filled the text, colour and flag fields, because each view
     * copies them only once here; later changes go through the setters.
     */
    private void initViews() {
        topContainer = new RelativeLayout(getContext());
        tvLeft = new TextView(getContext());
        tvLeft.setText(leftButtonText);
        tvLeft.setTextColor(buttonTextColor);
        tvLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectActionListener != null) {
                    selectActionListener.onLeftButtonClick(DateTimePickerView.this);
                }
            }
        });
        RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tvRight = new TextView(getContext());
        tvRight.setText(rightButtonText);
        tvRight.setTextColor(buttonTextColor);
        tvRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectActionListener != null) {
                    selectActionListener.onRightButtonClick(DateTimePickerView.this);
                }
            }
        });
        RelativeLayout.LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topContainer.addView(tvLeft, leftLayoutParams);
        topContainer.addView(tvRight, rightLayoutParams);
        topContainer.setPadding(dipToPx(15.0f), dipToPx(15.0f), dipToPx(15.0f), dipToPx(15.0f));

        wheelContainer = new LinearLayout(getContext());
        wheelContainer.setOrientation(HORIZONTAL);
        wheelContainer.setGravity(Gravity.CENTER);
        wheelContainer.setBackgroundColor(Color.WHITE);
        wheelContainer.setPadding(0, dipToPx(15.0f), 0, dipToPx(15.0f));
        wheelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomContainer = new RelativeLayout(getContext());
        tvRepeatLabel = new TextView(getContext());
        tvRepeatLabel.setGravity(Gravity.CENTER);
        tvRepeatLabel.setText(repeatLabel);
        tvRepeatLabel.setTextColor(textColor);
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomContainer.addView(tvRepeatLabel, labelLayoutParams);

        tvRepeatDays = new TextView(getContext());
        tvRepeatDays.setTextSize(13);
        tvRepeatDays.setText(repeatDays);
        tvRepeatDays.setTextColor(textColor);
        tvRepeatDays.setGravity(Gravity.CENTER);
        tvRepeatDays.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrows_right, 0);
        tvRepeatDays.setCompoundDrawablePadding(dipToPx(5));
        RelativeLayout.LayoutParams repeatLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        repeatLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        repeatLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomContainer.addView(tvRepeatDays, repeatLayoutParams);
        bottomContainer.setBackgroundColor(Color.WHITE);
        bottomContainer.setPadding(dipToPx(15.0f), dipToPx(10.0f), dipToPx(15.0f), dipToPx(10.0f));
        bottomContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectActionListener != null) {
                    selectActionListener.onRepeatDaysClick(DateTimePickerView.this);
                }
            }
        });
        // Assigned here, after the rows exist, because layoutChildren below adds the bottom row
        // with these params.
        bottomLayoutParams = generateDefaultLayoutParams();
        bottomLayoutParams.bottomMargin = dipToPx(15.0f);
        bottomLayoutParams.topMargin = dipToPx(15.0f);
        // A row hidden with GONE takes no space, so the wheels sit right next to the top bar.
        if (showRepeatDay) {
            bottomContainer.setVisibility(VISIBLE);
        } else {
            bottomContainer.setVisibility(GONE);
        }
        layoutChildren();
    }

    /**
     * Null or empty means no repeat. Three exact strings map to the weekday, weekend and every-day
     * texts; the same days in another order, or with spaces, fall through to the list. Otherwise
     * each number n picks entry n-1 of the day-name array, and the entries are joined with "、":
     * for example, "2,4" gives entries 1 and 3 with one separator between them. Each token must
     * parse as an integer from 1 to the array length, or parseInt or the array lookup throws.
     */
    public static String formatRepeatDays(Context context, String repeatDays) {
        if (TextUtils.isEmpty(repeatDays)) {
            return context.getString(R.string.system_onlyOnce);
        }
        if (repeatDays.equals("2,3,4,5,6")) {
            return context.getString(R.string.system_weekdays);
        }
        if (repeatDays.equals("1,7")) {
            return context.getString(R.string.system_weekends);
        }
        if (repeatDays.equals("1,2,3,4,5,6,7")) {
            return context.getString(R.string.system_everyday);
        }
        StringBuilder sb = new StringBuilder();
        String[] repeatDayIndexArray = repeatDays.split(",");
        String[] repeatDayStringArray = context.getResources().getStringArray(R.array.alert_calendar_time);
        for (String repeatDayIndice : repeatDayIndexArray) {
            sb.append(repeatDayStringArray[Integer.parseInt(repeatDayIndice) - 1]);
            sb.append("、");
        }
        // Drops the separator added after the last day.
        return sb.toString().substring(0, sb.length() - 1);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DateTimePickerView);
        leftButtonText = array.getString(R.styleable.DateTimePickerView_leftButtonText);
        rightButtonText = array.getString(R.styleable.DateTimePickerView_rightButtonText);
        array.getInt(R.styleable.DateTimePickerView_pickerCount, 1);
        array.getBoolean(R.styleable.DateTimePickerView_isCyclic, false);
        textColor = array.getColor(R.styleable.DateTimePickerView_android_textColor, Color.BLACK);
        array.getDimension(R.styleable.DateTimePickerView_android_textSize, 14.0f);
        repeatLabel = array.getString(R.styleable.DateTimePickerView_repeatLabel);
        showRepeatDay = array.getBoolean(R.styleable.DateTimePickerView_showRepeatDay, false);
        // Defaults to textColor, so this read must stay after the textColor read above.
        buttonTextColor = array.getColor(R.styleable.DateTimePickerView_buttonTextColor, textColor);
        repeatDays = array.getString(R.styleable.DateTimePickerView_repeatDays);
        bottomButton = array.getBoolean(R.styleable.DateTimePickerView_isBottomButton, false);
        needConstraint = array.getBoolean(R.styleable.DateTimePickerView_needConstraint, false);
        // The TypedArray goes back to its pool; no attribute may be read after this.
        array.recycle();
        // The orientation is set before initViews so that the three rows stack vertically.
        setOrientation(VERTICAL);
        initViews();
    }

    private void layoutChildren() {
        // Clearing first stops the three rows from being added twice if this runs again.
        removeAllViews();
        // With bottomButton set, the order becomes wheels, then the repeat row, then the button
        // bar at the bottom; otherwise the button bar comes first.
        if (bottomButton) {
            addView(wheelContainer, wheelLayoutParams);
            addView(bottomContainer, bottomLayoutParams);
            addView(topContainer, generateDefaultLayoutParams());
            return;
        }
        addView(topContainer, generateDefaultLayoutParams());
        addView(wheelContainer, wheelLayoutParams);
        addView(bottomContainer, bottomLayoutParams);
    }

    public void setCyclic(boolean cyclic) {

    }

    public RelativeLayout getBottomContainer() {
        return this.bottomContainer;
    }

    /**
     * Gives one entry per wheel, in list order, each being that wheel's current item index; the
     * list is empty when there are no wheels.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> mDay = new ArrayList<Integer>();
        for (int i = 0; i < this.wheelViews.size(); i++) {
            mDay.add(this.wheelViews.get(i).getCurrentItem());
        }
        return mDay;
    }

    public RelativeLayout getTopContainer() {
        return this.topContainer;
    }

    public TextView getTvLeft() {
        return this.tvLeft;
    }

    public TextView getTvRepeatDays() {
        return this.tvRepeatDays;
    }

    public TextView getTvRepeatLabel() {
        return this.tvRepeatLabel;
    }

    public TextView getTvRight() {
        return this.tvRight;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it are seen by
     * getSelectedPositions.
     */
    public List<WheelView> getWheelViews() {
        return this.wheelViews;
    }

    /**
     * Only stores the flag. layoutChildren, which applies it, is called from initViews during
     * construction, so a later call does not reorder the rows.
     */
    public void setBottomButton(boolean bottomButton) {
        this.bottomButton = bottomButton;
    }

    /**
     * Updates both top-bar buttons; the repeat row keeps textColor.
     */
    public void setButtonTextColor(int buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
        this.tvLeft.setTextColor(buttonTextColor);
        this.tvRight.setTextColor(buttonTextColor);
    }

    public void setLeftButtonText(String leftButtonText) {
        this.leftButtonText = leftButtonText;
        this.tvLeft.setText(leftButtonText);
    }

    public void setNeedConstraint(boolean needConstraint) {
        this.needConstraint = needConstraint;
    }

    public void setOnConstraintListener(ConstraintListener constraintListener) {
        this.constraintListener = constraintListener;
    }

    public void setOnSelectActionListener(SelectActionListener selectActionListener) {
        this.selectActionListener = selectActionListener;
    }

    /**
     * Shows the text from formatRepeatDays, whereas the XML value set in initViews is shown
     * unformatted; the field keeps the raw string.
     */
    public void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
        this.tvRepeatDays.setText(formatRepeatDays(getContext(), repeatDays));
    }

    public void setRepeatLabel(String repeatLabel) {
        this.repeatLabel = repeatLabel;
        this.tvRepeatLabel.setText(repeatLabel);
    }

    public void setRightButtonText(String rightButtonText) {
        this.rightButtonText = rightButtonText;
        this.tvRight.setText(rightButtonText);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden repeat row gives up its space and its margins.
     */
    public void setShowRepeatDay(boolean showRepeatDay) {
        this.showRepeatDay = showRepeatDay;
        this.bottomContainer.setVisibility(showRepeatDay ? VISIBLE : GONE);
    }

    /**
     * Applies to the repeat label and the days text, not to the two buttons, which use
     * buttonTextColor.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.tvRepeatDays.setTextColor(textColor);
        this.tvRepeatLabel.setTextColor(textColor);
    }

    /**
     * The value is in sp, the unit TextView.setTextSize(float) uses; it is applied to all four
     * text views but not to any wheel.
     */
    public void setTextSize(float size) {
        this.tvRepeatLabel.setTextSize(size);
        this.tvRepeatDays.setTextSize(size);
        this.tvLeft.setTextSize(size);
        this.tvRight.setTextSize(size);
    }

    /**
     * The view tree exists only after readAttributes returns, so every setter depends on
     * construction having finished; the two-argument constructor passes 0 for defStyleAttr.
     */
    public DateTimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spToPx(14.0f);
        readAttributes(context, attrs, defStyleAttr);
    }
}
