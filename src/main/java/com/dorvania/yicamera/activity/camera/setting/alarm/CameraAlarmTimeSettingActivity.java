/*
 * Lets the user choose between a full-time alert period and a custom start and end hour, and hands
 * the choice back to the launching screen. onCreate reads the flag and hours from the intent and
 * initView shows them on two rows; whichever row is selected has its title disabled. Tapping the
 * custom row while it is already selected opens a bottom popup with two hour wheels, and only the
 * confirm button copies the wheel positions into startHour and endHour. On back or the navigation
 * icon, the current state is compared with the launching intent's extras, and a result is set only
 * when something differs.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CameraAlarmTimeSettingActivity extends SimpleBarRootActivity {
    private String alertFlag;//1=full time,2=custom time
    private int startHour;
    private int endHour;
    private boolean isFullTime = true;
    private TextView fullTimeTitle;
    private TextView customTimeTitle;
    private TextView customTimeDesc;
    /**
     * Null until the popup is first built, so it also marks whether the popup exists. Index i
     * holds the label for hour i, which lets a wheel position be used directly as an hour.
     */
    private ArrayList<String> hourList;

    private PopupWindow timePopup;
    private WheelView startTimeWheel;
    private WheelView endTimeWheel;

    /**
     * Builds 24 labels for hours 0 to 23 and gives both wheels the same adapter. Cyclic wheels let
     * scrolling past hour 23 wrap to 0. Both start at item 12 (24 / 2), but syncWheelPositions
     * overrides this before the popup is shown.
     */
    private void initWheels() {
        hourList = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hourList.add(DateTimeUtil.formatHour(i));
        }

        ArrayWheelAdapter mydate = new ArrayWheelAdapter(this, hourList.toArray());
        endTimeWheel.setViewAdapter(mydate);
        startTimeWheel.setViewAdapter(mydate);
        endTimeWheel.setCyclic(true);
        startTimeWheel.setCyclic(true);
        endTimeWheel.setCurrentItem(hourList.size() / 2);
        startTimeWheel.setCurrentItem(hourList.size() / 2);
    }

    /**
     * Puts the wheels back on the last confirmed hours each time the popup opens, so scrolling
     * followed by cancel or an outside tap leaves no trace.
     */
    private void syncWheelPositions() {
        startTimeWheel.setCurrentItem(startHour);
        endTimeWheel.setCurrentItem(endHour);
    }

    private void applyAlarmIcon(TextView titleView) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm, 0, 0, 0);
        titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(10.0F));
    }

    /**
     * The wheel positions are the hours themselves because of how hourList is indexed; for
     * example, positions 9 and 18 store startHour 9 and endHour 18.
     */
    private void confirmTimeSelection() {
        startHour = startTimeWheel.getCurrentItem();
        endHour = endTimeWheel.getCurrentItem();
        if (timePopup.isShowing()) timePopup.dismiss();
        customTimeDesc.setText(hourList.get(startHour) + "-" + hourList.get(endHour));
    }

    private void initView() {
        LabelLayout llFullTime = findView(R.id.llFullTime);
        LabelLayout llCustomTime = findView(R.id.llCustomTime);
        fullTimeTitle = llFullTime.getTitleView();
        customTimeTitle = llCustomTime.getTitleView();
        customTimeDesc = llCustomTime.getDescriptionView();
        applyAlarmIcon(fullTimeTitle);
        applyAlarmIcon(customTimeTitle);
        // The selected mode's title is disabled and the other is enabled: with isFullTime true,
        // the full-time title is disabled and the custom title is enabled.
        fullTimeTitle.setEnabled(!isFullTime);
        customTimeTitle.setEnabled(isFullTime);
        // hourList does not exist yet at this point, so the labels are formatted directly.
        customTimeDesc.setText(DateTimeUtil.formatHour(startHour) + "-" + DateTimeUtil.formatHour(endHour));

        llFullTime.setOnClickListener(this);
        llCustomTime.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Hardware back goes through the same result logic as the navigation icon, so changes are
        // reported either way.
        onNavigationIconClick(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llFullTime:
                if (isFullTime) {
                    // Full time is already selected, so there is no state to change.
                    return;
                } else {
                    isFullTime = true;
                    fullTimeTitle.setEnabled(false);
                    customTimeTitle.setEnabled(true);
                }
                break;
            case R.id.llCustomTime:
                // A first tap on the custom row only switches the mode; the popup opens on a later
                // tap while custom is already selected.
                if (isFullTime) {
                    isFullTime = false;
                    customTimeTitle.setEnabled(false);
                    fullTimeTitle.setEnabled(true);
                } else {
                    // The popup, wheels and button listeners are built only once and then reused
                    // on later taps.
                    if (hourList == null) {
                        View popupView = getLayoutInflater().inflate(R.layout.pop_setting_alarm_time, null);
                        endTimeWheel = popupView.findViewById(R.id.endTime);
                        startTimeWheel = popupView.findViewById(R.id.startTime);
                        popupView.findViewById(R.id.sureAlarmTime).setOnClickListener(this);
                        popupView.findViewById(R.id.cancelAlarmTime).setOnClickListener(this);
                        initWheels();
                        // This needs startHour and endHour to be within 0..23, because hourList
                        // has only those indices.
                        customTimeDesc.setText(hourList.get(startHour) + "-" + hourList.get(endHour));

                        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                        timePopup = new PopupWindow(popupView, -1, -2);
                        timePopup.setAnimationStyle(R.style.popAlarmAnimation);
                        timePopup.setOutsideTouchable(true);
                        // A background drawable is set so that touches outside the popup can
                        // dismiss it.
                        timePopup.setBackgroundDrawable(new BitmapDrawable());
                        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Runs on every way the popup can close (confirm, cancel or an
                                // outside tap), so the window's dimming is always undone.
                                CameraAlarmTimeSettingActivity.this.getHelper().setWindowAlpha(1.0F, false);
                            }
                        });
                    }
                    getHelper().setWindowAlpha(0.5F, true);
                    syncWheelPositions();
                    timePopup.setFocusable(true);
                    // Gravity 80 is Gravity.BOTTOM, so the popup slides up from the bottom of the
                    // screen.
                    timePopup.showAtLocation(getWindow().getDecorView(), 80, 0, 0);
                }
                break;
            case R.id.sureAlarmTime:
                confirmTimeSelection();
                break;
            case R.id.cancelAlarmTime:
                if (timePopup.isShowing()) timePopup.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_time_setting);
        setTitle(R.string.cameraSetting_alert_period);

        alertFlag = getIntent().getStringExtra("alertFlag");
        // The defaults 8 and 18 must match the ones in onNavigationIconClick, or an unchanged
        // screen would look changed.
        startHour = getIntent().getIntExtra("alertStartTime", 8);
        endHour = getIntent().getIntExtra("alertEndTime", 18);
        // Any flag other than "1", including a missing one, starts the screen in custom mode.
        isFullTime = "1".equals(alertFlag);

        initView();
    }

    @Override
    public void onNavigationIconClick(View v) {
        // With full time chosen, the screen simply finishes if the mode was already full time;
        // otherwise it returns flag "1" with zero hours. In custom mode it returns a result unless
        // both the flag and the hours are unchanged. For example, launched with "2", 8 and 18,
        // then confirmed as 9 to 18, it returns "2", 9 and 18.
        alertFlag = isFullTime ? "1" : "2";
        String backUpAlertFlag = getIntent().getStringExtra("alertFlag");
        int backUpAlertStartTime = getIntent().getIntExtra("alertStartTime", 8);
        int backUpAlertEndTime = getIntent().getIntExtra("alertEndTime", 18);
        if ("1".equals(alertFlag)) {
            if (alertFlag.equals(backUpAlertFlag)) finish();
            else {
                Intent intent = new Intent();
                intent.putExtra("alertFlag", alertFlag);
                intent.putExtra("alertStartTime", 0);
                intent.putExtra("alertEndTime", 0);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            if (alertFlag.equals(backUpAlertFlag)) {
                if (backUpAlertStartTime == startHour && backUpAlertEndTime == endHour) {
                    finish();
                    return;
                }
            }
            Intent intent = new Intent();
            intent.putExtra("alertFlag", alertFlag);
            // This branch is reached only in custom mode, so isFullTime is false and the real
            // hours are sent.
            intent.putExtra("alertStartTime", isFullTime ? 0 : startHour);
            intent.putExtra("alertEndTime", isFullTime ? 0 : endHour);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
