/*
 * Builds a settings row: a vertical LinearLayout holding one horizontal row. The row has an
 * optional left icon, a title with an optional subtitle that takes the leftover width, an optional
 * 1 px divider, and a right ImageView whose selected state is the checked state. Attributes are
 * read once in the constructor. Tapping the right icon toggles it and notifies the
 * CheckBoxListener, while isSelected and setSelected forward to that icon instead of this layout's
 * own state.
 */
package com.dorvania.yicamera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;

public class CheckBoxLayout extends LinearLayout {
    private TextView titleView;
    private TextView subTitleView;
    private ImageView leftIconView;
    private ImageView rightIconView;
    private View lineView;

    public CheckBoxListener checkBoxListener;

    /**
     * Null when no left icon attribute was set.
     */
    public ImageView getLeftIcon() {
        return leftIconView;
    }

    /**
     * Null when cbl_c_line is false.
     */
    public View getLineView() {
        return lineView;
    }

    public ImageView getRightIcon() {
        return rightIconView;
    }

    /**
     * Null when no subtitle attribute was set.
     */
    public TextView getSubTitle() {
        return subTitleView;
    }

    public TextView getTitle() {
        return titleView;
    }

    /**
     * Reads the right icon, so it reports the checked state rather than this layout's own
     * selection.
     */
    @Override
    public boolean isSelected() {
        return rightIconView.isSelected();
    }

    /**
     * 点击切换选中状态
     *
     * @param checkBoxListener
     */
    public void setCheckBoxListener(CheckBoxListener checkBoxListener) {
        this.checkBoxListener = checkBoxListener;
    }

    /**
     * Changes the checked state without calling the listener.
     */
    @Override
    public void setSelected(boolean selected) {
        rightIconView.setSelected(selected);
    }

    public CheckBoxLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(ScreenUtils.dpToPx(55));

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxLayout, 0, 0);
        Drawable leftIcon = array.getDrawable(R.styleable.CheckBoxLayout_cbl_b_leftIcon);
        Drawable rightIcon = array.getDrawable(R.styleable.CheckBoxLayout_cbl_d_rightIcon);
        String title = array.getString(R.styleable.CheckBoxLayout_cbl_f_title);
        String subTitle = array.getString(R.styleable.CheckBoxLayout_cbl_e_subTitle);
        // The divider is shown by default, and the checked state defaults to off.
        boolean line = array.getBoolean(R.styleable.CheckBoxLayout_cbl_c_line, true);
        boolean selected = array.getBoolean(R.styleable.CheckBoxLayout_cbl_a_selected, false);
        array.recycle();

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = ScreenUtils.dpToPx(10);

        if (leftIcon != null) {
            leftIconView = new ImageView(context);
            leftIconView.setImageDrawable(leftIcon);
            leftIconView.setPadding(0, pad, 0, pad);
            layout.addView(leftIconView);
        }

        LinearLayout middleLayout = new LinearLayout(context);
        middleLayout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setText(title);
        titleView.setSingleLine();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(getResources().getColor(R.color.black));
        middleLayout.addView(titleView);

        if (subTitle != null) {
            subTitleView = new TextView(context);
            subTitleView.setText(subTitle);
            subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            subTitleView.setTextColor(getResources().getColor(R.color.black50));
            middleLayout.addView(subTitleView);
        }

        // Zero width with weight 1 lets the text column fill whatever the icons and divider leave.
        LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        if (leftIcon != null) {
            middleParams.leftMargin = pad;
        }
        layout.addView(middleLayout, middleParams);

        if (line) {
            lineView = new View(context);
            lineView.setBackgroundColor(getResources().getColor(R.color.line_color));
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
            lineParams.leftMargin = pad;
            layout.addView(lineView, lineParams);
        }

        rightIconView = new ImageView(context);
        if (rightIcon != null) {
            rightIconView.setImageDrawable(rightIcon);
        } else {
            // Falls back to a built-in selection icon when no right icon is given.
            rightIconView.setImageResource(R.drawable.ic_yh_icon_select);
        }
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightIconView.setPadding(pad, pad, pad, pad);
        layout.addView(rightIconView, rightParams);


        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = ScreenUtils.dpToPx(6);
        params.bottomMargin = ScreenUtils.dpToPx(6);
        addView(layout, params);

        // The initial state is set before the click listener exists, so it is never reported.
        rightIconView.setSelected(selected);
        // Only the right icon gets a listener here, so taps elsewhere on the row do not toggle.
        rightIconView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rightIconView.setSelected(!rightIconView.isSelected());
                if (CheckBoxLayout.this.checkBoxListener != null) {
                    // The listener gets the state after the toggle.
                    CheckBoxLayout.this.checkBoxListener.onCheckChanged(CheckBoxLayout.this, rightIconView.isSelected());
                }
            }
        });
    }

    public interface CheckBoxListener {
        void onCheckChanged(CheckBoxLayout layout, boolean checked);
    }


}
