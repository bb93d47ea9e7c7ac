/*
 * Builds a picker panel in code: a top bar with left and right text buttons, a row of equally wide
 * labelled wheel columns, and an optional clickable repeat row. The constructor reads XML
 * attributes, creates the three containers and stacks them vertically, with the button bar first
 * or last per the bottom-button flag. Wheels exist only after setData, which restacks the
 * containers and rebuilds the wheel row from the given item arrays. Clicks go to the select-action
 * listener; when exactly two wheels exist and constraints are on, each finished scroll passes both
 * wheels to the constraint listener.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DateTimePickerView extends LinearLayout {
    LinearLayout.LayoutParams bottomParams;
    private OnSelectActionListener selectActionListener;
    private OnConstraintListener constraintListener;
    private RelativeLayout topContainer;
    private RelativeLayout bottomContainer;
    private LinearLayout wheelContainer;
    private List<WheelView> wheelViews;
    private List<ArrayWheelAdapter<String>> wheelData;
    private List<String[]> wheelItems;
    private List<String> labels;
    private List<TextView> labelViews;
    private List<Integer> selectedPositions;
    private TextView tvLeft;
    private TextView tvRight;
    private TextView tvRepeatLabel;
    private TextView tvRepeatDays;
    private String leftButtonText;
    private String rightButtonText;
    private String repeatLabel;
    private String repeatDays;
    private boolean showRepeatDay;
    private boolean bottomButton;
    private boolean needConstraint;
    private boolean cyclic;
    /**
     * Set from the pickerCount attribute, then replaced in setData by the number of item arrays;
     * buildWheels loops this many times.
     */
    private int wheelCount = 1;
    private int textColor = Color.BLACK;
    private int buttonTextColor = Color.RED;
    /**
     * Field initializers run after the LinearLayout constructor, so getResources is already usable
     * here; the value is in pixels.
     */
    private float textSize = spToPx(14);
    /**
     * Shared by every wheel and ignores which wheel stopped: the first wheel is always passed as
     * the source and the second as the one to update.
     */
    private OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingFinished(WheelView wheel) {
            // needConstraint is read at every scroll end, so setNeedConstraint takes effect
            // without a rebuild.
            if (!wheelItems.isEmpty() && wheelViews.size() == 2 && needConstraint) {
                if (constraintListener != null) {
                    constraintListener.onConstraintChanged(wheelViews.get(0), wheelViews.get(1));
                }
            }
        }

        @Override
        public void onScrollingStarted(WheelView wheel) {

        }
    };
    /**
     * Full width and wrapped height for the wheel row; assigned in initViews before layoutChildren
     * first uses it.
     */
    LinearLayout.LayoutParams centerParams;

    /**
     * Passes a zero default style attribute so all setup runs in the three-argument constructor.
     */
    public DateTimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Scales by the display density and truncates toward zero, so 15dp at a scale of 2.75 gives 41
     * rather than 41.25.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Creates the top bar, wheel row and repeat row from the attribute values already read, then
     * stacks them; the wheel row stays empty until setData.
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
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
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
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topContainer.addView(tvLeft, leftParams);
        topContainer.addView(tvRight, rightParams);
        topContainer.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));

        wheelContainer = new LinearLayout(getContext());
        wheelContainer.setOrientation(HORIZONTAL);
        wheelContainer.setGravity(Gravity.CENTER);
        wheelContainer.setBackgroundColor(Color.WHITE);
        wheelContainer.setPadding(0, dpToPx(15), 0, dpToPx(15));
        centerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        bottomContainer = new RelativeLayout(getContext());
        tvRepeatLabel = new TextView(getContext());
        tvRepeatLabel.setGravity(Gravity.CENTER);
        tvRepeatLabel.setText(repeatLabel);
        tvRepeatLabel.setTextColor(textColor);
        RelativeLayout.LayoutParams repeatLabelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        repeatLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        repeatLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bottomContainer.addView(tvRepeatLabel, repeatLabelParams);
        tvRepeatDays = new TextView(getContext());
        tvRepeatDays.setTextSize(13);
        tvRepeatDays.setText(repeatDays);
        tvRepeatDays.setTextColor(textColor);
        tvRepeatDays.setGravity(Gravity.CENTER);
        tvRepeatDays.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrows_right, 0);
        tvRepeatDays.setCompoundDrawablePadding(dpToPx(5));
        RelativeLayout.LayoutParams repeatDaysParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        repeatDaysParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        repeatDaysParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomContainer.addView(tvRepeatDays, repeatDaysParams);
        bottomContainer.setBackgroundColor(Color.WHITE);
        bottomContainer.setPadding(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
        // The whole repeat row is the click target, not only the arrow text.
        bottomContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectActionListener != null) {
                    selectActionListener.onBottomButtonClick(DateTimePickerView.this);
                }
            }
        });

        // Created once and reused by every layoutChildren call, with 15dp above and below the
        // repeat row.
        bottomParams = generateDefaultLayoutParams();
        bottomParams.bottomMargin = dpToPx(15);
        bottomParams.topMargin = dpToPx(15);
        // GONE rather than INVISIBLE, so the row and its margins take no space.
        if (showRepeatDay) {
            bottomContainer.setVisibility(VISIBLE);
        } else {
            bottomContainer.setVisibility(GONE);
        }
        layoutChildren();
    }

    /**
     * The text values read here are copied into the views once by initViews; after that, only the
     * setters change them.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DateTimePickerView);
        leftButtonText = a.getString(R.styleable.DateTimePickerView_leftButtonText);
        rightButtonText = a.getString(R.styleable.DateTimePickerView_rightButtonText);
        wheelCount = a.getInt(R.styleable.DateTimePickerView_pickerCount, 1);
        textColor = a.getColor(R.styleable.DateTimePickerView_android_textColor, Color.BLACK);
        // Falls back to the 14sp pixel value, which the field initializer has already set before
        // the constructor body calls this method.
        textSize = a.getDimension(R.styleable.DateTimePickerView_android_textSize, textSize);
        repeatLabel = a.getString(R.styleable.DateTimePickerView_repeatLabel);
        showRepeatDay = a.getBoolean(R.styleable.DateTimePickerView_showRepeatDay, false);
        // textColor is read first so an unset button color falls back to the resolved text color
        // instead of red.
        buttonTextColor = a.getColor(R.styleable.DateTimePickerView_buttonTextColor, textColor);
        repeatDays = a.getString(R.styleable.DateTimePickerView_repeatDays);
        bottomButton = a.getBoolean(R.styleable.DateTimePickerView_isBottomButton, false);
        needConstraint = a.getBoolean(R.styleable.DateTimePickerView_needConstraint, false);
        cyclic = a.getBoolean(R.styleable.DateTimePickerView_isCyclic, false);
        a.recycle();
        // 设置垂直方向
        setOrientation(VERTICAL);

        // Orientation is set before initViews because generateDefaultLayoutParams there gives
        // full-width params only for a vertical layout.
        initViews();
    }

    /**
     * Like dpToPx, truncates to whole pixels before widening to float; 14sp at a scale of 2.625
     * gives 36.0, not 36.75.
     */
    private float spToPx(float spValue) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spValue,
                getResources().getDisplayMetrics());
    }

    /**
     * Detaches all three containers and re-adds them in order, so a flag changed through
     * setBottomButton only shows after the next call, which setData triggers.
     */
    private void layoutChildren() {
        removeAllViews();
        // With the flag set, the buttons go below the wheels and repeat row; otherwise they sit on
        // top.
        if (bottomButton) {
            addView(wheelContainer, centerParams);
            addView(bottomContainer, bottomParams);
            addView(topContainer, generateDefaultLayoutParams());
        } else {
            addView(topContainer, generateDefaultLayoutParams());
            addView(wheelContainer, centerParams);
            addView(bottomContainer, bottomParams);
        }
    }

    /**
     * Needs the lists created by setData; each pass adds one vertical column holding a 40dp label
     * above a 150dp wheel and appends to labelViews, wheelData and wheelViews in wheel order.
     */
    private void buildWheels() {
        layoutChildren();
        // Clearing old columns makes a repeated setData replace the wheels instead of adding more.
        wheelContainer.removeAllViews();
        for (int i = 0; i < wheelCount; i++) {
            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(VERTICAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView tv = new TextView(getContext());
            tv.setTextColor(textColor);
            tv.setGravity(Gravity.CENTER);
            // Labels apply only when there is exactly one per wheel; otherwise every column gets
            // an empty label.
            tv.setText(labels != null && labels.size() == wheelCount ? labels.get(i) : "");
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            labelViews.add(tv);
            ll.addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(40)));

            ArrayWheelAdapter<String> wheelAdapter = new ArrayWheelAdapter<String>(getContext(), wheelItems.get(i));
            wheelData.add(wheelAdapter);
            WheelView wv = new WheelView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(150));
            wv.setViewAdapter(wheelAdapter);
            // Saved positions are used only when there is one per wheel; otherwise each wheel
            // starts at its middle item, e.g. index 12 of 24 items or index 2 of 5.
            if (selectedPositions != null && !selectedPositions.isEmpty() && selectedPositions.size() == wheelCount) {
                wv.setCurrentItem(selectedPositions.get(i));
            } else if (wheelItems != null && !wheelItems.isEmpty() && wheelItems.size() == wheelCount) {
                wv.setCurrentItem(wheelItems.get(i).length / 2);
            }
            // Cyclic mode is applied only here, so setCyclic affects wheels built by a later
            // setData.
            wv.setCyclic(cyclic);
            wv.addScrollingListener(scrollListener);
            wheelViews.add(wv);
            ll.addView(wv, lp);
            // Zero width with weight 1 splits the row equally; three wheels each take a third.
            LinearLayout.LayoutParams wcLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            wcLp.weight = 1;
            wheelContainer.addView(ll, wcLp);
        }
    }

    public RelativeLayout getBottomContainer() {
        return bottomContainer;
    }

    /**
     * Returns a new list of each wheel's current index in wheel order; wheelViews is created by
     * setData, so call this after it.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < wheelViews.size(); i++) {
            WheelView wv = wheelViews.get(i);
            positions.add(wv.getCurrentItem());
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

    /**
     * Returns the live list, so a caller's changes alter which wheels the constraint callback and
     * getSelectedPositions see.
     */
    public List<WheelView> getWheelViews() {
        return wheelViews;
    }

    /**
     * wheelItems must be non-null and its size becomes the wheel count; labels and
     * selectedPositions are each used only when their size matches. Fresh lists are created before
     * buildWheels so a second call starts from empty lists.
     */
    public void setData(List<String[]> wheelItems, List<String> labels, List<Integer> selectedPositions) {
        this.wheelItems = wheelItems;
        this.labels = labels;
        wheelViews = new ArrayList<>();
        wheelData = new ArrayList<>();
        this.wheelItems = wheelItems;
        labelViews = new ArrayList<>();
        wheelCount = wheelItems.size();
        this.selectedPositions = selectedPositions;
        buildWheels();
    }

    /**
     * Only stored; takes effect when setData next restacks the containers.
     */
    public void setBottomButton(boolean bottomButton) {
        this.bottomButton = bottomButton;
    }

    public void setButtonTextColor(int color) {
        buttonTextColor = color;
        tvLeft.setTextColor(color);
        tvRight.setTextColor(color);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setLeftButtonText(String leftButtonText) {
        this.leftButtonText = leftButtonText;
        tvLeft.setText(leftButtonText);
    }

    public void setNeedConstraint(boolean needConstraint) {
        this.needConstraint = needConstraint;
    }

    public void setOnConstraintListener(OnConstraintListener listener) {
        constraintListener = listener;
    }

    public void setOnSelectActionListener(OnSelectActionListener listener) {
        this.selectActionListener = listener;
    }

    /**
     * Text set here goes through CommonUtils.formatRepeatDays, while the attribute value shown by
     * initViews is displayed as read.
     */
    public void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
        tvRepeatDays.setText(CommonUtils.formatRepeatDays(getContext(), repeatDays));
    }

    public void setRepeatLabel(String repeatLabel) {
        this.repeatLabel = repeatLabel;
        tvRepeatLabel.setText(repeatLabel);
    }

    public void setRightButtonText(String rightButtonText) {
        this.rightButtonText = rightButtonText;
        tvRight.setText(rightButtonText);
    }

    public void setShowRepeatDay(boolean showRepeatDay) {
        this.showRepeatDay = showRepeatDay;
        bottomContainer.setVisibility(showRepeatDay ? VISIBLE : GONE);
    }

    /**
     * Applies at once to the repeat row only; wheel labels pick up the stored color at the next
     * setData.
     */
    public void setTextColor(int color) {
        textColor = color;
        tvRepeatDays.setTextColor(color);
        tvRepeatLabel.setTextColor(color);
    }

    /**
     * The views get the raw value, which TextView.setTextSize(float) treats as sp, while the
     * stored pixel value sizes wheel labels built by the next setData.
     */
    public void setTextSize(float size) {
        textSize = spToPx(size);
        tvRepeatLabel.setTextSize(size);
        tvRepeatDays.setTextSize(size);
        tvLeft.setTextSize(size);
        tvRight.setTextSize(size);
    }

    /**
     * Runs after field initializers, then reads attributes and builds the views; attributes absent
     * from attrs keep their defaults.
     */
    public DateTimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Each callback receives this picker so one listener can serve several pickers; the bottom
     * callback fires for a tap anywhere on the repeat row.
     */
    public interface OnSelectActionListener {
        void onLeftButtonClick(DateTimePickerView dtpv);

        void onRightButtonClick(DateTimePickerView dtpv);

        void onBottomButtonClick(DateTimePickerView dtpv);
    }

    /**
     * Called with the first and second wheel whenever any wheel stops scrolling, only when exactly
     * two wheels exist and constraints are on.
     */
    public interface OnConstraintListener {
        void onConstraintChanged(WheelView currentView, WheelView updateView);
    }

}
