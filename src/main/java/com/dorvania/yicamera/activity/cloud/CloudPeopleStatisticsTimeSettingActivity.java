/*
 * Lets the user choose between all-day mode and a custom start/end hour range. It starts from the
 * flag and hours passed in the launching Intent, which default to 0, 8 and 20. Tapping either row
 * switches `allDay` and flips which row title is enabled. Tapping the custom row while already in
 * custom mode builds (once) and shows a popup with two cyclic 24-hour wheels. On back or
 * navigation, the choice is compared with the incoming extras and returned with RESULT_OK only
 * when something changed.
 */
package com.dorvania.yicamera.activity.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class CloudPeopleStatisticsTimeSettingActivity extends SimpleBarRootActivity {

    /**
     * Both wheels stay null until the custom-time popup is first built, which is the only path
     * that shows the sure/cancel buttons using them.
     */
    private WheelView startWheel;
    private WheelView endWheel;
    //是否全部时间开启总开关

    private boolean allDay = true;
    /**
     * 0 means all day and any other value means custom; on exit it is recomputed from `allDay` as
     * 0 or 1.
     */
    private int alertFlag;
    /**
     * Hour of day 0–23, also used directly as an index into `hours` and as a wheel position.
     */
    private int startHour;
    private int endHour;
    /**
     * Besides holding the wheel labels, a null value marks that the popup views have not been
     * built yet.
     */
    private ArrayList<String> hours;
    private PopupWindow popupWindow;
    private TextView timeText;
    private TextView openTime;
    private TextView closeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_time_setting);

        setTitle(R.string.cloud_peopleCountStatistics);

        alertFlag = getIntent().getIntExtra("alertFlag", 0);
        startHour = getIntent().getIntExtra("alertStartTime", 8);
        endHour = getIntent().getIntExtra("alertEndTime", 20);
        // Any nonzero incoming flag, not only 1, opens the screen in custom mode.
        allDay = (alertFlag == 0) ? true : false;
        initView();
    }

    @Override
    public void onNavigationIconClick(View view) {
        alertFlag = allDay ? 0 : 1;
        int oldAlertFlag = getIntent().getIntExtra("alertFlag", 0);
        int oldAlarmStartTime = getIntent().getIntExtra("alertStartTime", 8);
        int oldAlarmEndTime = getIntent().getIntExtra("alertEndTime", 20);
        // If all-day mode was in effect before and after, the screen closes without a result, so
        // hours picked during a temporary switch to custom are dropped.
        if (alertFlag == 0 && alertFlag == oldAlertFlag) {
            finish();
        } else if (alertFlag != oldAlertFlag || oldAlarmStartTime != startHour || oldAlarmEndTime != endHour) {
            Intent intent = new Intent();
            intent.putExtra("alertFlag", alertFlag);
            // In all-day mode the incoming hours are echoed back unchanged, so the caller keeps
            // its previous custom range.
            intent.putExtra("alertStartTime", allDay ? oldAlarmStartTime : startHour);
            intent.putExtra("alertEndTime", allDay ? oldAlarmEndTime : endHour);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Nothing differs from the incoming extras, so no result is set and the caller sees
            // RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through the same comparison so the result is set before finishing.
        onNavigationIconClick(null);
    }

    private void initView() {
        LabelLayout fullTimeLabel = findView(R.id.llFullTime);
        LabelLayout customTimeLabel = findView(R.id.llCustomTime);
        openTime = fullTimeLabel.getTitleView();
        openTime.setText(R.string.system_allDay);
        closeTime = customTimeLabel.getTitleView();
        closeTime.setText(R.string.cloud_customTimePeriod);
        timeText = customTimeLabel.getDescriptionView();
        setRightIcon(openTime);
        setRightIcon(closeTime);
        // The title of the active mode is disabled and the other one enabled; `onClick` keeps this
        // inverse pairing whenever the mode changes.
        openTime.setEnabled(!allDay);
        closeTime.setEnabled(allDay);
        // The incoming range is shown even in all-day mode, so the custom row always displays the
        // last range.
        timeText.setText(DateTimeUtil.formatHour(startHour) + "-" + DateTimeUtil.formatHour(endHour));

        fullTimeLabel.setOnClickListener(this);
        customTimeLabel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.sureAlarmTime:
                //确定
                startHour = startWheel.getCurrentItem();
                endHour = endWheel.getCurrentItem();
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // No order between start and end is enforced, so a range such as 22 to 06 is
                // stored as picked.
                timeText.setText(hours.get(startHour) + "-" + hours.get(endHour));
                break;
            case R.id.cancelAlarmTime:
                //取消
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.llFullTime:
                //全日开关
                if (!allDay) {
                    allDay = true;
                    openTime.setEnabled(false);
                    closeTime.setEnabled(true);
                }
                break;
            case R.id.llCustomTime:
                //自定义时段
                if (allDay) {
                    allDay = false;
                    closeTime.setEnabled(false);
                    openTime.setEnabled(true);
                } else {
                    if (hours == null) {
                        View view = getLayoutInflater().inflate(R.layout.pop_setting_alarm_time, null);
                        TextView tvDescription = view.findViewById(R.id.tvSettingAlarmTime);
                        tvDescription.setText(R.string.cloud_setTimePeriod);
                        endWheel = view.findViewById(R.id.endTime);
                        startWheel = view.findViewById(R.id.startTime);
                        view.findViewById(R.id.sureAlarmTime).setOnClickListener(this);
                        view.findViewById(R.id.cancelAlarmTime).setOnClickListener(this);

                        hours = new ArrayList<>();
                        for (int i = 0; i < 24; i++) {
                            hours.add(DateTimeUtil.formatHour(i));
                        }
                        // One adapter feeds both wheels, since both list the same 24 hours.
                        ArrayWheelAdapter<Object> hourAdapter = new ArrayWheelAdapter<>(this, hours.toArray());
                        endWheel.setViewAdapter(hourAdapter);
                        startWheel.setViewAdapter(hourAdapter);

                        endWheel.setCyclic(true);
                        startWheel.setCyclic(true);
                        // Both wheels start at position 12 here, but are moved to the current
                        // hours just before every showing.
                        endWheel.setCurrentItem(hours.size() / 2);
                        startWheel.setCurrentItem(hours.size() / 2);

                        timeText.setText(hours.get(startHour) + "-" + hours.get(endHour));


                        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        popupWindow.setAnimationStyle(R.style.popAlarmAnimation);
                        popupWindow.setOutsideTouchable(true);
                        // An empty background drawable is set so that, together with
                        // outside-touchable, tapping outside dismisses the popup.
                        BitmapDrawable dw = new BitmapDrawable();
                        popupWindow.setBackgroundDrawable(dw);

                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Restores full window alpha on every dismissal, whether by sure,
                                // cancel or an outside tap.
                                CloudPeopleStatisticsTimeSettingActivity.this.getHelper().setWindowAlpha(1.0f, false);
                            }
                        });
                    }
                    getHelper().setWindowAlpha(0.5f, true);
                    // Resetting the wheels on each opening means any scrolling done before a
                    // cancel is discarded.
                    startWheel.setCurrentItem(startHour);
                    endWheel.setCurrentItem(endHour);
                    popupWindow.setFocusable(true);
                    popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                }
                break;
        }
    }


    /**
     * Puts the alarm icon as the left compound drawable with 10dp padding between icon and text.
     */
    private void setRightIcon(TextView edittext) {
        edittext.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm, 0, 0, 0);
        edittext.setCompoundDrawablePadding(ScreenUtils.dpToPx(10.0F));
    }
}
