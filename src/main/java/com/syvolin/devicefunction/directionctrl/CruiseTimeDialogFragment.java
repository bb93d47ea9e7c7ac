/*
 * Lets the user choose between a full-day cruise and a custom hour range, then hands the result to
 * the parent PTZControlFragment as start and end seconds of the day. The factory stores the
 * initial seconds. onActivityCreated looks up the views, derives cruiseMode from those seconds,
 * and sizes the layout with updateLayoutForMode. It then fills the hour wheels with setupWheels,
 * which reads cruiseMode and so must run after it is set. Clicks switch mode, cancel, or validate
 * and submit the selection.
 */
package com.syvolin.devicefunction.directionctrl;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.devicefunction.R;
import kankan.wheel.widget.CustomWheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

public class CruiseTimeDialogFragment extends DialogFragment implements View.OnClickListener {
    private View rootView;

    private RelativeLayout contentLayout;

    private ImageView customTimeRightIv;
    private ImageView fullDayRightIv;

    private LinearLayout wheelLayout;

    private CustomWheelView startTimeWheel;
    private CustomWheelView endTimeWheel;

    private ArrayList<String> hourLabels;

    /**
     * When false, neither the mask layer nor the cancel button closes the dialog; only a
     * successful OK does.
     */
    private boolean cancelable = true;
    private int cruiseMode;//0表示全天巡航，1表示自定义时间段巡航
    /**
     * Start and end of the cruise period in seconds since midnight, as passed to the factory; the
     * pairs 0 and 86400, and 0 and 0, both open as a full day.
     */
    private int startSeconds;
    private int endSeconds;

    public static CruiseTimeDialogFragment newInstance(int startSeconds, int endSeconds) {
        return createWithCancelable(true, startSeconds, endSeconds);
    }

    public static CruiseTimeDialogFragment createWithCancelable(boolean cancelable, int startSeconds, int endSeconds) {
        CruiseTimeDialogFragment dialogFragment = new CruiseTimeDialogFragment();
        dialogFragment.cancelable = cancelable;
        dialogFragment.startSeconds = startSeconds;
        dialogFragment.endSeconds = endSeconds;
        return dialogFragment;
    }

    private void setupWheels() {
        hourLabels = new ArrayList<>();
        // There are exactly 24 labels, so a wheel index equals an hour of the day.
        for (int i = 0; i < 24; i++) {
            hourLabels.add(DateUtils2.formatHour(i));
        }
        ArrayWheelAdapter hourAdapter =
                new ArrayWheelAdapter<>(getActivity().getApplicationContext(), hourLabels.toArray());
        endTimeWheel.setViewAdapter(hourAdapter);
        startTimeWheel.setViewAdapter(hourAdapter);
        // Cyclic wheels wrap from 23 back to 0 and the other way.
        endTimeWheel.setCyclic(true);
        startTimeWheel.setCyclic(true);
        startTimeWheel.setDrawShadows(false);
        endTimeWheel.setDrawShadows(false);
        startTimeWheel.setForegroudDrawableRightPadding(0);
        endTimeWheel.setForegroudDrawableLeftPadding(0);
        // Outside custom mode, or with a negative second count, the wheels start at items 8 and
        // 18, and they keep those values if the user later switches to custom. Otherwise each
        // wheel shows the whole hour of its value: for example, 9000 / 3600 gives item 2, and the
        // remaining minutes are dropped.
        if(startSeconds < 0 || endSeconds < 0 || cruiseMode != 1) {
            startTimeWheel.setCurrentItem(8);
            endTimeWheel.setCurrentItem(18);
        } else {
            int startHour = startSeconds / 3600;
            int endHour = endSeconds / 3600;
            startTimeWheel.setCurrentItem(startHour);
            endTimeWheel.setCurrentItem(endHour);
        }
    }

    private void updateLayoutForMode() {
        // Any value other than 1 is normalised to full-day mode (0), which hides the wheels and
        // sets the content to 300 dp; custom mode shows the wheels at 425 dp.
        if(cruiseMode != 1) {
            cruiseMode = 0;
            customTimeRightIv.setSelected(false);
            fullDayRightIv.setSelected(true);
            wheelLayout.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.height = ScreenUtils.dpToPxInt(300.0f,getContext());
            contentLayout.setLayoutParams(params);

        } else {
            customTimeRightIv.setSelected(true);
            fullDayRightIv.setSelected(false);

            wheelLayout.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.height = ScreenUtils.dpToPxInt(425.0f,getContext());
            contentLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView.findViewById(R.id.mask_layer).setOnClickListener(this);

        RelativeLayout customTimeRl = rootView.findViewById(R.id.custom_time_cruise_rl);
        RelativeLayout fullDayRl = rootView.findViewById(R.id.fullday_cruise_rl);
        customTimeRightIv = rootView.findViewById(R.id.custom_time_cruise_right_iv);
        fullDayRightIv = rootView.findViewById(R.id.fullday_cruise_right_iv);
        TextView cancelTv = rootView.findViewById(R.id.tv_cancel);
        TextView okTv = rootView.findViewById(R.id.tv_ok);

        customTimeRl.setOnClickListener(this);
        fullDayRl.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        okTv.setOnClickListener(this);

        contentLayout = rootView.findViewById(R.id.content);
        wheelLayout = rootView.findViewById(R.id.wheel_ll);

        endTimeWheel = rootView.findViewById(R.id.endTime);
        startTimeWheel = rootView.findViewById(R.id.startTime);

        // Both 0–0 and 0–86400 count as full day. Any other pair, including negative values, opens
        // in custom mode, where negative values still fall back to the default wheel positions.
        if((startSeconds == 0 && endSeconds == 0)
                || (startSeconds == 0 && endSeconds == (24*3600))) {
            cruiseMode = 0;
        } else {
            cruiseMode = 1;
        }

        updateLayoutForMode();

        setupWheels();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.mask_layer) {
            if(cancelable) {
                dismiss();
            }
        } else   if(v.getId() == R.id.custom_time_cruise_rl) {
            cruiseMode = 1;
            updateLayoutForMode();
        } else if(v.getId() == R.id.fullday_cruise_rl) {
            cruiseMode = 0;
            updateLayoutForMode();
        } else if(v.getId() == R.id.tv_cancel) {
            if(cancelable) {
                dismiss();
            }
        } else if(v.getId() == R.id.tv_ok) {
            // The dialog must be shown through a PTZControlFragment's child FragmentManager;
            // otherwise this cast or the call on its result fails.
            PTZControlFragment parentFragment = (PTZControlFragment) getParentFragment();
            if(cruiseMode == 0) {
                parentFragment.setCruisePeriod(0, 24*3600);
                dismiss();
            } else if(cruiseMode == 1) {
                int endIdx = endTimeWheel.getCurrentItem();
                int startIdx = startTimeWheel.getCurrentItem();
                // End index 0 means midnight at the end of the day, so it is accepted with any
                // start and becomes hour 24; any other end must be later than the start. For
                // example, start 22 and end 0 give 79200–86400, and start 0 and end 0 give
                // 0–86400. Start 10 and end 9 show the hint and keep the dialog open.
                if (endIdx > 0 && startIdx >= endIdx) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.camera_cruise_hint_custom_time2), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if(endIdx == 0) {
                        endIdx = 24 ;
                    }
                    parentFragment.setCruisePeriod(3600 * startIdx, 3600 * endIdx);
                }
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            // With a transparent window background, only the inflated layout is drawn.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        rootView = inflater.inflate(R.layout.devfun_dialog_fragment_cruise_time, container);
        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    public void show(FragmentManager manager) {
        // Shows the dialog without a tag.
        show(manager.beginTransaction(), null);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The tag argument is ignored; this overload always uses a fixed tag.
        show(manager.beginTransaction(), "CruiseModeDialogFragment");
    }

}
