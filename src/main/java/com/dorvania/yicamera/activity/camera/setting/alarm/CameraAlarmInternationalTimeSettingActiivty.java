/*
 * Lets the user choose between a full-time alert period and a custom one, and hands the choice
 * back to the caller as extras. onCreate reads the incoming alertFlag and Timeperiods extras and
 * keeps copies of both. Clicks on the two labels flip isFullTime, and a click on the custom label
 * while it is already chosen opens CameraAlarmCustomizeActivity, whose result replaces
 * timePeriods. Back and the navigation icon both go through onNavigationIconClick, which may ask
 * for confirmation before returnResult compares the current values with the copies.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;

/**
 * 推送时间段设置
 */
public class CameraAlarmInternationalTimeSettingActiivty extends SimpleBarRootActivity {
    /**
     * Title of the full-time label; it is disabled while full-time is the chosen option, and
     * customTimeTitleView is always set to the opposite state.
     */
    private TextView fullTimeTitleView;
    private TextView customTimeTitleView;
    /**
     * originalAlertFlag and originalTimePeriods keep the values received in onCreate, so
     * returnResult can tell whether anything changed.
     */
    private String alertFlag, timePeriods, originalAlertFlag, originalTimePeriods;
    private boolean isFullTime;

    /**
     * Maps the choice to alertFlag "1" (full time) or "3" (custom), then finishes, setting a
     * result only when the flag or the periods differ from what came in. If either original is
     * null or empty, the comparison is skipped and RESULT_OK is always sent. Example: an incoming
     * flag "2" left on custom becomes "3", which differs, so a result is sent.
     */
    private void returnResult() {
        alertFlag = isFullTime ? "1" : "3";
        if (!TextUtils.isEmpty(originalTimePeriods) && !TextUtils.isEmpty(originalAlertFlag)
                && originalTimePeriods.equals(timePeriods) && originalAlertFlag.equals(alertFlag)) {
            finish();
        } else {
            Intent data = new Intent();
            data.putExtra("alertFlag", alertFlag);
            data.putExtra("Timeperiods", timePeriods);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void setDrawableLeftAndPadding(TextView view) {
        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alarm, 0, 0, 0);
        view.setCompoundDrawablePadding(ScreenUtils.dpToPx(10.0F));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2011 is the custom-period editor started from onClick; only RESULT_OK with data
        // replaces timePeriods, and isFullTime is left unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2011:
                switch (resultCode) {
                    case RESULT_OK:
                        if (data != null) {
                            timePeriods = data.getStringExtra("Timeperiods");
                        }
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through the same check as the toolbar icon, so an empty custom
        // period can also raise the confirmation dialog.
        onNavigationIconClick(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.internationalCustomTime:
                // A first click on the custom label only switches the selection; the editor opens
                // only when custom is already selected.
                if (isFullTime) {
                    isFullTime = false;
                    customTimeTitleView.setEnabled(false);
                    fullTimeTitleView.setEnabled(true);
                } else {
                    // The activity's own launch intent is reused, so the editor receives every
                    // incoming extra with Timeperiods replaced by the current value. The originals
                    // were already copied in onCreate, so overwriting this extra does not affect
                    // the change check.
                    Intent intent = getIntent();
                    intent.putExtra("Timeperiods", timePeriods);
                    intent.setClass(CameraAlarmInternationalTimeSettingActiivty.this, CameraAlarmCustomizeActivity.class);
                    startActivityForResult(intent, 2011);
                }
                break;
            case R.id.internationalFullTime:
                if (!isFullTime) {
                    isFullTime = true;
                    fullTimeTitleView.setEnabled(false);
                    customTimeTitleView.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_international_time_setting);
        setTitle(R.string.cameraSetting_alert_period);
        alertFlag = getIntent().getStringExtra("alertFlag");
        timePeriods = getIntent().getStringExtra("Timeperiods");
        // alert flag "1" means the full-time period
        isFullTime = "1".equals(alertFlag);
        originalAlertFlag = alertFlag;
        originalTimePeriods = timePeriods;
        LabelLayout fullTimeLabelLayout = findView(R.id.internationalFullTime);
        LabelLayout customTimeLabelLayout = findView(R.id.internationalCustomTime);
        fullTimeTitleView = fullTimeLabelLayout.getTitleView();
        customTimeTitleView = customTimeLabelLayout.getTitleView();
        setDrawableLeftAndPadding(fullTimeTitleView);
        setDrawableLeftAndPadding(customTimeTitleView);
        fullTimeTitleView.setEnabled(!isFullTime);
        customTimeTitleView.setEnabled(isFullTime);
        fullTimeLabelLayout.setOnClickListener(this);
        customTimeLabelLayout.setOnClickListener(this);
    }

    @Override
    public void onNavigationIconClick(View v) {
        // When the activity is already finishing, the dialog and result handling are skipped.
        if (isFinishing()) {
            finish();
            return;
        }
        // A custom choice with no periods (null, empty or the literal "[]") needs confirmation;
        // the left button's listener does nothing, and the right one returns the result anyway.
        if (!isFullTime && (TextUtils.isEmpty(timePeriods) || timePeriods.equals("[]"))) {
            getHelper().showConfirmDialog(R.string.cameraSetting_alert_period_hint_notSetted, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    returnResult();
                }
            });
            return;
        }
        returnResult();
    }
}
