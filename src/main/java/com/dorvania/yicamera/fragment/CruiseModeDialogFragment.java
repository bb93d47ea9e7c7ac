/*
 * Lets the user pick either a full-day cruise or a custom start and end hour, and reports the
 * choice to the parent fragment as two second offsets within the day. The seconds passed to
 * newInstance set the starting mode in onActivityCreated. That method then lays out the mode rows
 * and fills two cyclic hour wheels, in that order, because both steps read cruiseMode. Tapping a
 * mode row switches cruiseMode and resizes the card, while OK checks the wheels and calls
 * setCruiseTime on the parent. Cancel and taps on the full-screen mask close the dialog only when
 * it was built cancelable.
 */
package com.dorvania.yicamera.fragment;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.util.TimeUtils;

import java.util.ArrayList;

import kankan.wheel.widget.CustomWheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CruiseModeDialogFragment extends DialogFragment implements View.OnClickListener {
    private ArrayList<String> hours;
    private CustomWheelView startTime;
    private CustomWheelView endTime;
    private LinearLayout llWheel;
    private RelativeLayout content;
    private ImageView customTimeCruiseRightImgView;
    private ImageView fullDayCruiseRightImgView;
    private View mRootView;
    /**
     * 0 means full day and 1 means custom hours; updateModeViews turns any other value into 0.
     */
    private int cruiseMode;
    /**
     * Offsets in seconds from midnight, given by the caller; they are read only while the views
     * are set up and are never updated from the wheels.
     */
    private int startTimeSeconds;
    private int endTimeSeconds;
    /**
     * Governs only the cancel text and the mask tap in onClick; OK and the mode rows dismiss or
     * switch regardless of it.
     */
    private boolean cancelable = true;

    public static CruiseModeDialogFragment newDefaultInstance(int startTimeSeconds, int endTimeSeconds) {
        return newInstance(true, startTimeSeconds, endTimeSeconds);
    }

    /**
     * The values are kept in fields, not in fragment arguments, so only the instance built here
     * carries them.
     */
    public static CruiseModeDialogFragment newInstance(boolean cancelable, int startTimeSeconds, int endTimeSeconds) {
        CruiseModeDialogFragment instance = new CruiseModeDialogFragment();
        instance.cancelable = cancelable;
        instance.startTimeSeconds = startTimeSeconds;
        instance.endTimeSeconds = endTimeSeconds;
        return instance;
    }

    /**
     * Marks the selected row and toggles the wheel row; the card grows from 300 dp to 425 dp in
     * custom mode, which makes room for the wheels below the rows.
     */
    private void updateModeViews() {
        if (cruiseMode != 1) {
            cruiseMode = 0;
            customTimeCruiseRightImgView.setSelected(false);
            fullDayCruiseRightImgView.setSelected(true);
            llWheel.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            layoutParams.height = ScreenUtils.dpToPx(300.0F);
            content.setLayoutParams(layoutParams);
        } else {
            customTimeCruiseRightImgView.setSelected(true);
            fullDayCruiseRightImgView.setSelected(false);
            llWheel.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
            layoutParams.height = ScreenUtils.dpToPx(425.0F);
            content.setLayoutParams(layoutParams);
        }
    }

    /**
     * Builds 24 labels whose index equals the hour and shares one adapter between both wheels, so
     * onClick can read a wheel's current item directly as an hour.
     */
    private void setupWheels() {
        hours = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            hours.add(TimeUtils.formatHour(hour));
        }
        ArrayWheelAdapter<Object> adapter_arrays = new ArrayWheelAdapter<>(getActivity().getApplicationContext(), hours.toArray());
        endTime.setViewAdapter(adapter_arrays);
        startTime.setViewAdapter(adapter_arrays);
        // Cyclic wheels wrap from 23 back to 0, which is how an end of midnight (item 0) is
        // chosen.
        endTime.setCyclic(true);
        startTime.setCyclic(true);
        startTime.setDrawShadows(false);
        endTime.setDrawShadows(false);
        startTime.setForegroudDrawableRightPadding(0);
        endTime.setForegroudDrawableLeftPadding(0);
        // Saved seconds are cut down to whole hours, so a start of 30600 lands on item 8; full-day
        // mode or a negative value opens the wheels at 8 and 18 instead.
        if (startTimeSeconds >= 0 && endTimeSeconds >= 0 && cruiseMode == 1) {
            int startHour = startTimeSeconds / 3600;
            int endHour = endTimeSeconds / 3600;
            startTime.setCurrentItem(startHour);
            endTime.setCurrentItem(endHour);
        } else {
            startTime.setCurrentItem(8);
            endTime.setCurrentItem(18);
        }
    }

    /**
     * Passes a null tag, unlike the overload below.
     */
    public void show(FragmentManager manager) {
        show(manager.beginTransaction(), null);
    }

    /**
     * Ignores the tag given and always uses the class name.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        show(manager.beginTransaction(), "CruiseModeDialogFragment");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRootView.findViewById(R.id.mask_layer).setOnClickListener(this);
        RelativeLayout customTimeRl = mRootView.findViewById(R.id.custom_time_cruise_rl);
        RelativeLayout fullDayRl = mRootView.findViewById(R.id.fullday_cruise_rl);
        customTimeCruiseRightImgView = mRootView.findViewById(R.id.custom_time_cruise_right_iv);
        fullDayCruiseRightImgView = mRootView.findViewById(R.id.fullday_cruise_right_iv);
        TextView mCancelTv = mRootView.findViewById(R.id.tv_cancel);
        TextView mOkTv = mRootView.findViewById(R.id.tv_ok);

        customTimeRl.setOnClickListener(this);
        fullDayRl.setOnClickListener(this);
        mCancelTv.setOnClickListener(this);
        mOkTv.setOnClickListener(this);

        content = mRootView.findViewById(R.id.content);
        llWheel = mRootView.findViewById(R.id.wheel_ll);
        endTime = mRootView.findViewById(R.id.endTime);
        startTime = mRootView.findViewById(R.id.startTime);

        // Both 0 to 0 and 0 to 86400 count as full day; any other pair opens in custom mode,
        // including negative seconds, which setupWheels then replaces with 8 and 18.
        if ((startTimeSeconds == 0 && endTimeSeconds == 0) || (startTimeSeconds == 0 && endTimeSeconds == 86400)) {
            cruiseMode = 0;
        } else {
            cruiseMode = 1;
        }
        // Must run after the views above are looked up and before setupWheels, which reads
        // cruiseMode.
        updateModeViews();
        setupWheels();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_time_cruise_rl:
                cruiseMode = 1;
                updateModeViews();
                break;
            case R.id.fullday_cruise_rl:
                cruiseMode = 0;
                updateModeViews();
                break;

            case R.id.tv_cancel:
            case R.id.mask_layer:
                if (cancelable) {
                    dismiss();
                }
                break;

            case R.id.tv_ok:
                // The dialog must be shown from a CruiseSettingFragment's child fragment manager;
                // any other parent fails this cast, and having no parent makes the calls below
                // throw.
                CruiseSettingFragment fragment = (CruiseSettingFragment) getParentFragment();
                if (cruiseMode == 0) {
                    // Full day is always reported as 0 to 86400, never as 0 to 0.
                    fragment.setCruiseTime(0, 86400);
                    dismiss();
                } else if (cruiseMode == 1) {
                    int endTimeHour = endTime.getCurrentItem();
                    int startTimeHour = startTime.getCurrentItem();
                    // An end at or before the start shows a toast and keeps the dialog open, for
                    // example 10 to 10 or 18 to 8; an end of 0 skips this check, so 22 to 0 is
                    // accepted.
                    if (endTimeHour > 0 && startTimeHour >= endTimeHour) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.camera_cruise_hint_custom_time2), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // an end hour of 0 stands for the end of the day
                    if (endTimeHour == 0) endTimeHour = 24;
                    // For example, 22 to midnight is sent as 79200 to 86400, and 0 to 0 is sent as
                    // 0 to 86400, the same as full day.
                    fragment.setCruiseTime(startTimeHour * 3600, endTimeHour * 3600);
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Clears the window background so that only the inflated layout, mask layer included, is
        // drawn.
        Window window = getDialog().getWindow();
        if (null != window) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        mRootView = inflater.inflate(R.layout.dialog_fragment_cruise_time, container);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Fills the screen so the mask layer covers everything around the card and
                // receives the outside taps.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
