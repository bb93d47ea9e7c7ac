/*
 * Builds the row from the base_label_layout children plus one indicator view added in code at the
 * end, filling them from the labelIcon, labelTitle, labelSubtitle, labelDescription and
 * labelIndicator XML attributes. Callers change the row after creation through the getters, which
 * return the views themselves.
 */
package com.syvolin.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.base.R;

/**
 * A settings row: optional icon, a title with an optional subtitle under it, an optional
 * description on the right, and an indicator at the end (an arrow, a zjSwitch, or nothing; set in
 * XML with labelIndicator). setLayoutEnable greys the row out and makes it ignore taps.
 */
public class LabelLayout extends LinearLayout {

    public static final int INDICATOR_ARROW = 0;
    public static final int INDICATOR_SWITCH = 1;
    public static final int INDICATOR_NONE = 2;

    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;
    private View indicatorView;

    public LabelLayout(Context context) {
        this(context, null);
    }

    public LabelLayout(Context context, AttributeSet attrs) {
        // Default attribute values come from the BaseLabelLayout style, passed as defStyleRes.
        super(context, attrs, 0, R.style.BaseLabelLayout);
        // Attaching to this makes the layout's views direct children of the row, so the indicator
        // added later comes after all of them.
        LayoutInflater.from(context).inflate(R.layout.base_label_layout, this, true);
        iconView = findViewById(R.id.base_label_icon);
        titleView = findViewById(R.id.base_label_title);
        subtitleView = findViewById(R.id.base_label_subtitle);
        descriptionView = findViewById(R.id.base_label_description);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LabelLayout);
        Drawable icon = array.getDrawable(R.styleable.LabelLayout_labelIcon);
        String title = array.getString(R.styleable.LabelLayout_labelTitle);
        String subtitle = array.getString(R.styleable.LabelLayout_labelSubtitle);
        String description = array.getString(R.styleable.LabelLayout_labelDescription);
        int indicator = array.getInt(R.styleable.LabelLayout_labelIndicator, INDICATOR_ARROW);
        // The TypedArray is recycled once every value is read; nothing reads from it after this.
        array.recycle();

        // The icon's visibility changes only when an icon is given; otherwise it keeps whatever
        // the layout file sets, and the subtitle works the same way.
        if (icon != null) {
            iconView.setImageDrawable(icon);
            iconView.setVisibility(VISIBLE);
        }
        // A missing title or description sets null, which shows as empty text.
        titleView.setText(title);
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);
        }
        descriptionView.setText(description);

        if (indicator == INDICATOR_SWITCH) {
            indicatorView = new zjSwitch(context);
        } else {
            // Any value other than the switch builds the arrow, so unknown values show an arrow;
            // INDICATOR_NONE builds it too but hides it, so getIndicatorView never returns null.
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.base_ic_arrow);
            indicatorView = arrow;
            if (indicator == INDICATOR_NONE) {
                arrow.setVisibility(GONE);
            }
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The gap between the indicator and the rest of the row comes from base_label_gap.
        params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.base_label_gap));
        addView(indicatorView, params);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    public View getIndicatorView() {
        return indicatorView;
    }

    /**
     * A disabled row is drawn faded and neither it nor its indicator reacts to taps.
     */
    public void setLayoutEnable(boolean enable) {
        setEnabled(enable);
        // setEnabled on the row does not reach its children, so the indicator is disabled by its
        // own call; the title and other inner views keep their own enabled state.
        indicatorView.setEnabled(enable);
        setAlpha(enable ? 1f : 0.4f);
    }
}
