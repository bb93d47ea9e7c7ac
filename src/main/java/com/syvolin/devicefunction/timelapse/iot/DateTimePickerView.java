/*
 * A vertical picker widget with three rows: a top bar holding left, right and center texts, a row
 * of wheel columns, and an optional repeat-days row. The constructor reads the XML attributes and
 * builds the rows once, but builds no wheels; wheels are built only when setData is called, which
 * also rebuilds the row order. The lists wheelViews, wheelAdapters and wheelLabelViews are
 * parallel, indexed by column, and stay null until setData runs. Button and row clicks go to the
 * OnSelectActionListener; every wheel change, plus one call right after setData, goes to the
 * OnWheelViewScrolledListener with the whole wheel list.
 */
package com.syvolin.devicefunction.timelapse.iot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.devicefunction.R;
import com.syvolin.devicefunction.timelapse.iot.widget.OnWheelChangeListener;
import com.syvolin.devicefunction.timelapse.iot.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器
 */

public class DateTimePickerView extends LinearLayout {

    /**
     * Number of wheel columns; starts from the pickerCount attribute (default 1), but setData
     * overwrites it with the size of the item list.
     */
    private int pickerCount = 1;

    /**
     * Layout params for the repeat-days row, built in initViews with 15dp top and bottom margins.
     */
    LayoutParams bottomParams;

    private TextView tvLeft;
    private TextView tvRight;
    private TextView tvCenter;
    private TextView tvRepeatLabel;
    private TextView tvRepeatDays;

    private RelativeLayout topContainer;
    private RelativeLayout bottomContainer;
    private LinearLayout wheelContainer;
    LayoutParams wheelContainerParams;

    private OnSelectActionListener selectActionListener;
    private OnWheelViewScrolledListener wheelViewScrolledListener;
    /**
     * These lists are created fresh by each setData call and filled in column order by
     * createWheels, so index i in every list refers to the same column.
     */
    private List<WheelView> wheelViews;
    private List<ArrayWheelAdapter<String>> wheelAdapters;
    private List<TextView> wheelLabelViews;
    private List<String[]> wheelItems;
    /**
     * Column captions; used only when there is exactly one per column.
     */
    private List<String> labels;
    /**
     * Starting item index per column; used only when there is exactly one per column, otherwise
     * each wheel starts at its middle item.
     */
    private List<Integer> initialPositions;

    private String leftButtonText;
    private String rightButtonText;
    private String repeatLabel;
    private String repeatDays;

    private int textColor = Color.BLACK;
    private int buttonTextColor = Color.RED;
    /**
     * Held in pixels, because createWheels applies it to the wheel captions with COMPLEX_UNIT_PX.
     */
    private float textSize = spToPx(14);

    private boolean showRepeatDay;
    /**
     * When true, updateLayout puts the top button bar last, below the wheels and the repeat row.
     */
    private boolean isBottomButton;
    /**
     * Read only when wheels are built, so a change applies from the next setData.
     */
    private boolean isCyclic;


    public DateTimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateTimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes must be read first, because initViews copies texts, colors and flags from the
        // fields they fill.
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * The result is truncated toward zero; for example 15dp at density 2.0 gives 30px, and 8dp at
     * density 1.5 gives 12px.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Builds the top bar, an empty wheel container and the repeat-days row, then places them
     * through updateLayout; the wheel columns are added later by createWheels.
     */
    private void initViews() {
        topContainer = new RelativeLayout(getContext());

        tvLeft = new TextView(getContext());
        // The ids are needed because the center text's RIGHT_OF and LEFT_OF rules refer to these
        // two views by id.
        tvLeft.setId(R.id.tvLeft);
        tvLeft.setText(leftButtonText);
        tvLeft.setTextColor(buttonTextColor);
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click with no listener set does nothing.
                if (selectActionListener != null) selectActionListener.onLeftClick(DateTimePickerView.this);
            }
        });
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);

        tvRight = new TextView(getContext());
        tvRight.setId(R.id.tvRight);
        tvRight.setText(rightButtonText);
        tvRight.setTextColor(buttonTextColor);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectActionListener != null) selectActionListener.onRightClick(DateTimePickerView.this);
            }
        });
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);

        tvCenter = new TextView(getContext());
        // Two minimum lines keep the top bar height the same whether the center text has one line
        // or none.
        tvCenter.setMinLines(2);
        tvCenter.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f);
        tvCenter.setTextColor(buttonTextColor);
        tvCenter.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Together with LEFT_OF, this fits the center text into the space between the two buttons,
        // so long text wraps instead of overlapping them.
        centerParams.addRule(RelativeLayout.RIGHT_OF,tvLeft.getId());
        centerParams.addRule(RelativeLayout.LEFT_OF,tvRight.getId());
        centerParams.leftMargin = dpToPx(8);
        centerParams.rightMargin = dpToPx(8);

        topContainer.addView(tvLeft, leftParams);
        topContainer.addView(tvRight, rightParams);
        topContainer.addView(tvCenter,centerParams);
        topContainer.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));

        wheelContainer = new LinearLayout(getContext());
        wheelContainer.setOrientation(HORIZONTAL);
        wheelContainer.setGravity(Gravity.CENTER);
        wheelContainer.setBackgroundColor(Color.WHITE);
        wheelContainer.setPadding(0, dpToPx(15), 0, dpToPx(15));
        // Full width and content height; the columns inside share the width by weight.
        wheelContainerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        bottomContainer = new RelativeLayout(getContext());
        tvRepeatLabel = new TextView(getContext());
        tvRepeatLabel.setGravity(Gravity.CENTER);
        tvRepeatLabel.setText(repeatLabel);
        tvRepeatLabel.setTextColor(textColor);
        RelativeLayout.LayoutParams repeatLabelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        repeatLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        repeatLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);

        bottomContainer.addView(tvRepeatLabel, repeatLabelParams);
        tvRepeatDays = new TextView(getContext());
        tvRepeatDays.setTextSize(13);
        tvRepeatDays.setText(repeatDays);
        tvRepeatDays.setTextColor(textColor);
        tvRepeatDays.setGravity(Gravity.CENTER);
        // Adds an arrow drawable to the right of the repeat-days text, with 5dp between them.
        tvRepeatDays.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrows_right, 0);
        tvRepeatDays.setCompoundDrawablePadding(dpToPx(5));
        RelativeLayout.LayoutParams repeatDaysParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        repeatDaysParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        repeatDaysParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomContainer.addView(tvRepeatDays, repeatDaysParams);
        bottomContainer.setBackgroundColor(Color.WHITE);
        bottomContainer.setPadding(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
        // The whole row is the click target, not only its texts.
        bottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectActionListener != null) selectActionListener.onBottomClick(DateTimePickerView.this);
            }
        });

        bottomParams = generateDefaultLayoutParams();
        bottomParams.bottomMargin = dpToPx(15);
        bottomParams.topMargin = dpToPx(15);

        // GONE takes the row out of the layout, so its margins take no space either.
        if (showRepeatDay) {
            bottomContainer.setVisibility(VISIBLE);
        } else {
            bottomContainer.setVisibility(GONE);
        }

        updateLayout();
    }

    /**
     * Turns a comma-separated list of day numbers into display text: empty or null gives the
     * one-time text, three exact strings map to fixed texts, and any other list is spelled out day
     * by day.
     */
    public static String getRepeatDaysText(Context context, String repeatDays) {
        if (TextUtils.isEmpty(repeatDays)) {
            return context.getString(R.string.camera_setting_alarm_customize_once);
        } else if (repeatDays.equals("2,3,4,5,6")) {
            return context.getString(R.string.camera_alarm_customize_workday);
        } else if (repeatDays.equals("1,7")) {
            return context.getString(R.string.camera_alarm_customize_weekend);
        } else if (repeatDays.equals("1,2,3,4,5,6,7")) {
            return context.getString(R.string.camera_alarm_customize_everyday);
        }

        final StringBuilder result = new StringBuilder();
        final String[] repeatArray = repeatDays.split(",");
        final String[] dayArray = context.getResources().getStringArray(R.array.alert_calendar_time);
        for (String repeat : repeatArray) {
            // Day n uses array entry n-1; for "1,3" the result is entry 0, "、", entry 2, "、". A
            // part that is not a number, or a number outside the array range, throws.
            result.append(dayArray[Integer.parseInt(repeat) - 1]).append("、");
        }
        // Drops the trailing separator, which is one char long; "1,3" ends as entry 0, "、", entry
        // 2.
        return result.toString().substring(0, result.length() - 1);
    }


    /**
     * Called once from the constructor; the TypedArray must be recycled after reading, and
     * setOrientation and initViews must come after all fields are set.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DateTimePickerView);
        leftButtonText = typedArray.getString(R.styleable.DateTimePickerView_leftButtonText);
        rightButtonText = typedArray.getString(R.styleable.DateTimePickerView_rightButtonText);
        pickerCount = typedArray.getInt(R.styleable.DateTimePickerView_pickerCount, 1);
        textColor = typedArray.getColor(R.styleable.DateTimePickerView_android_textColor, Color.BLACK);
        textSize = typedArray.getDimension(R.styleable.DateTimePickerView_android_textSize, spToPx(14));
        repeatLabel = typedArray.getString(R.styleable.DateTimePickerView_repeatLabel);
        showRepeatDay = typedArray.getBoolean(R.styleable.DateTimePickerView_showRepeatDay, false);
        // Defaults to textColor, which is why textColor has to be read before it.
        buttonTextColor = typedArray.getColor(R.styleable.DateTimePickerView_buttonTextColor, textColor);
        repeatDays = typedArray.getString(R.styleable.DateTimePickerView_repeatDays);
        isBottomButton = typedArray.getBoolean(R.styleable.DateTimePickerView_isBottomButton, false);
        isCyclic = typedArray.getBoolean(R.styleable.DateTimePickerView_isCyclic, false);

        typedArray.recycle();

        setOrientation(VERTICAL);

        initViews();

    }

    /**
     * The value is truncated to a whole pixel before it is returned as a float, so 14sp at a
     * scaled density of 2.75 gives 38.0, not 38.5.
     */
    private float spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * Re-adds the three rows in the order chosen by isBottomButton; removeAllViews comes first
     * because adding a view that already has a parent throws IllegalStateException.
     */
    private void updateLayout(){
        removeAllViews();

        if(isBottomButton){
            addView(wheelContainer,wheelContainerParams);
            addView(bottomContainer,bottomParams);
            addView(topContainer, generateDefaultLayoutParams());
        }else {
            addView(topContainer, generateDefaultLayoutParams());
            addView(wheelContainer,wheelContainerParams);
            addView(bottomContainer,bottomParams);
        }
    }

    /**
     * Builds one vertical column per entry of wheelItems, with a caption above a 150dp wheel. It
     * calls updateLayout first so that a changed isBottomButton takes effect.
     */
    private void createWheels() {
        updateLayout();
        // Clears the columns from any earlier setData call; the lists were already reset by
        // setData.
        wheelContainer.removeAllViews();

        for (int i = 0; i < pickerCount; i++) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            final TextView tvLabel = new TextView(getContext());
            tvLabel.setTextColor(textColor);
            tvLabel.setGravity(Gravity.CENTER);
            // Captions apply only when their count equals the column count; otherwise every
            // caption is empty.
            tvLabel.setText(labels != null && labels.size() == pickerCount ? labels.get(i) : "");
            tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            wheelLabelViews.add(tvLabel);
            layout.addView(tvLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(40)));

            ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(getContext(), wheelItems.get(i));
            wheelAdapters.add(adapter);
            WheelView wheelView = new WheelView(getContext());
            LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(150));

            wheelView.setViewAdapter(adapter);
            // Explicit positions win only when their count matches the column count; they are not
            // checked against each array's length.
            if (initialPositions != null && !initialPositions.isEmpty() && initialPositions.size() == pickerCount) {
                wheelView.setCurrentItem(initialPositions.get(i));
            } else if (wheelItems != null && !wheelItems.isEmpty() && wheelItems.size() == pickerCount) {
                // The middle item is the default start: 5 items give index 2, 4 items give index
                // 2, 1 item gives index 0.
                wheelView.setCurrentItem(wheelItems.get(i).length / 2);
            }
            wheelView.setCyclic(isCyclic);
            // All wheels share one listener, so a change in any column reports the whole list.
            wheelView.addChangingListener(wheelListener);
            wheelViews.add(wheelView);
            layout.addView(wheelView, wheelParams);

            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A zero width with equal weight gives every column the same share of the width.
            columnParams.weight = 1.0F;
            wheelContainer.addView(layout, columnParams);
        }
    }

    public RelativeLayout getBottomContainer() {
        return bottomContainer;
    }

    /**
     * Reads each wheel's current index in column order; needs setData to have run first, since
     * wheelViews is null until then.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < wheelViews.size(); i++) {
            positions.add(wheelViews.get(i).getCurrentItem());
        }
        return positions;
    }

    public RelativeLayout getTopContainer() {
        return topContainer;
    }

    public TextView getTvLeft() {
        return tvLeft;
    }

    public TextView getTvRepeatDays() {
        return tvRepeatDays;
    }

    public TextView getTvRepeatLabel() {
        return tvRepeatLabel;
    }

    public TextView getTvRight() {
        return tvRight;
    }

    public List<WheelView> getWheelViews() {
        return wheelViews;
    }

    /**
     * Replaces all wheel data and rebuilds the columns; wheelItems must not be null, because its
     * size sets the column count. With an empty list, no wheels are built and no callback fires.
     */
    public void setData(List<String[]> wheelItems, List<String> labels, List<Integer> intialPositions) {
        this.wheelItems = wheelItems;
        this.labels = labels;
        wheelViews = new ArrayList<>();
        wheelAdapters = new ArrayList<>();
        wheelLabelViews = new ArrayList<>();
        pickerCount = wheelItems.size();
        this.initialPositions = intialPositions;
        createWheels();

        if (!wheelItems.isEmpty()) {
            // Reports the starting positions once, so a listener sees the first state without
            // waiting for a scroll.
            if (wheelViewScrolledListener != null) wheelViewScrolledListener.onWheelViewScrolled(wheelViews);
        }
    }

    /**
     * Only stores the flag; the row order changes at the next setData, through createWheels and
     * updateLayout.
     */
    public void setBottomButton(boolean bottomButton) {
        isBottomButton = bottomButton;
    }

    public void setButtonTextColor(int buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
        tvLeft.setTextColor(buttonTextColor);
        tvRight.setTextColor(buttonTextColor);
    }

    public void setCenterText(String text){
        tvCenter.setText(text);
    }

    public void setCenterTextColor(int ColorText){
        tvCenter.setTextColor(ColorText);
    }

    /**
     * TextView.setTextSize(float) reads the value as sp.
     */
    public void setCenterTextSize(float text){
        tvCenter.setTextSize(text);
    }

    public void setCenterTextViewVisibility(int visibility){
        // Stops any running animation first, so it cannot undo the new visibility.
        tvCenter.clearAnimation();
        tvCenter.setVisibility(visibility);
    }

    public void setCyclic(boolean cyclic) {
        // Only stores the flag; wheels already built keep their old setting until setData rebuilds
        // them.
        isCyclic = cyclic;
    }

    /**
     * Shared by every wheel; forwards each change of any wheel to the scrolled listener with the
     * full wheel list.
     */
    private OnWheelChangeListener wheelListener = new OnWheelChangeListener() {
        @Override
        public void onChanged(WheelView wheel) {
            // Registered only by createWheels, which runs after setData has stored wheelItems, so
            // wheelItems is set whenever this runs.
            if (!wheelItems.isEmpty()) {
                if (wheelViewScrolledListener != null) {
                    wheelViewScrolledListener.onWheelViewScrolled(wheelViews);
                }
            }
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {

        }
    };

    public void setLeftButtonText(String leftButtonText) {
        this.leftButtonText = leftButtonText;
        tvLeft.setText(leftButtonText);
    }

    public void setOnSelectActionListener(OnSelectActionListener selectActionListener) {
        this.selectActionListener = selectActionListener;
    }

    public void setOnWheelViewScrolledListener(OnWheelViewScrolledListener wheelViewScrolledListener) {
        this.wheelViewScrolledListener = wheelViewScrolledListener;
    }

    public void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
        // Shows the formatted text from getRepeatDaysText, while the field keeps the raw day list.
        this.tvRepeatDays.setText(getRepeatDaysText(getContext(), repeatDays));
    }

    public void setRepeatLabel(String repeatLabel) {
        this.repeatLabel = repeatLabel;
        this.tvRepeatLabel.setText(repeatLabel);
    }

    public void setRightButtonText(String rightButtonText) {
        this.rightButtonText = rightButtonText;
        tvRight.setText(rightButtonText);
    }

    public void setShowRepeatDay(boolean showRepeatDay) {
        this.showRepeatDay = showRepeatDay;
        // Also applied once in initViews from the showRepeatDay attribute.
        bottomContainer.setVisibility(showRepeatDay ? VISIBLE : GONE);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.tvRepeatDays.setTextColor(textColor);
        this.tvRepeatLabel.setTextColor(textColor);
    }

    /**
     * The new size is applied in sp to the four texts listed here, while the stored field is used
     * in pixels for the captions of wheels built later.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        tvRepeatLabel.setTextSize(textSize);
        tvRepeatDays.setTextSize(textSize);
        tvLeft.setTextSize(textSize);
        tvRight.setTextSize(textSize);
    }

    /**
     * Receives clicks on the left text, the right text and the repeat-days row, with the picker
     * that was clicked.
     */
    public interface OnSelectActionListener {
        void onLeftClick(DateTimePickerView dateTimePickerView);
        void onRightClick(DateTimePickerView dateTimePickerView);
        void onBottomClick(DateTimePickerView dateTimePickerView);
    }

    /**
     * Called with the live wheel list after setData and after every wheel change; read
     * getCurrentItem from each view to get the positions.
     */
    public interface OnWheelViewScrolledListener {
        void onWheelViewScrolled(List<WheelView> wheelViews);
    }
}
