/*
 * Lets the user set a video record length from 6 to 60 seconds on a seek bar with progress 0 to
 * 100. The two are linked by progress = (s - 6) * 100 / 54 and s = p * 54 / 100 + 6. The starting
 * value comes from the server when the intent has "fromPlayer", and otherwise from the
 * RECORD_DURATION_KEY extra. Only the device types listed in onCreate get the floating seconds
 * label, which updates while dragging. On exit, a result is returned only if the value differs
 * from the intent extra.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.ScreenUtils;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

public class CameraRecoedDurationActivity extends SimpleBarRootActivity implements SeekBar.OnSeekBarChangeListener {

    private SeekBar durationSeekBar;
    private TextView minDurationText;
    private TextView maxDurationText;
    private TextView currentDurationText;

    private int durationSeconds;
    private TextView explainText;
    /**
     * Stays false when the uid matches no stored device, which turns off the floating label and
     * live updates while dragging.
     */
    private boolean durationLimited;
    private String uid;

    /**
     * Falls back to 6 seconds (progress 0) when the reply has no video-record block or the request
     * fails. The label is refreshed only on a successful reply.
     */
    private void loadServerDuration() {
        showLoading();
        DeviceManager.getDeviceManager().getDeviceInfo(uid).as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new BaseObserver<ServerDeviceInfo>() {
                    @Override
                    public void onNext(ServerDeviceInfo serverDeviceInfo) {
                        dismissLoading();
                        AntsLog.d("getServerDeviceInfo", "------- " + (serverDeviceInfo == null ? null : serverDeviceInfo.appParam));
                        if (serverDeviceInfo != null && serverDeviceInfo.videoRecord != null) {
                            durationSeconds = serverDeviceInfo.videoRecord.recordLength;
                        } else {
                            durationSeconds = 6;
                        }
                        // For example, 33 s gives (33 - 6) * 100 / 54 = 50, and 60 s gives 100.
                        int durationProgress = (durationSeconds - 6) * 100 / 54;
                        durationSeekBar.setProgress(durationProgress);
                        if (durationLimited && durationSeconds >= 6 && durationSeconds <= 60) {
                            updateDurationLabel(durationSeconds);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                        durationSeconds = 6;
                        int durationProgress = (durationSeconds - 6) * 100 / 54;
                        durationSeekBar.setProgress(durationProgress);
                    }
                });
    }

    /**
     * Places the label above the thumb. The track width is the screen width minus 30 dp on each
     * side, and the label is shifted left by the same fraction as the value; at 33 s it sits at
     * half of that width. Small dp nudges are added below 10 s and taken off above 50 s, with the
     * largest at 60 s.
     */
    private void updateDurationLabel(int durationSeconds) {
        int marginLeftMax = ScreenUtils.screenWidth - 2 * ScreenUtils.dpToPx(30.0F);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentDurationText.getLayoutParams();
        int marginLeft = (int) (marginLeftMax * ((durationSeconds - 6) * 100.0f / 54) / 100);
        if (durationSeconds < 10 && marginLeft > 0) {
            marginLeft += ScreenUtils.dpToPx(2.0F);
        }
        if (durationSeconds == 60) {
            marginLeft -= ScreenUtils.dpToPx(8.0F);
        } else if (durationSeconds > 50) {
            marginLeft -= ScreenUtils.dpToPx(2.0F);
        }
        layoutParams.leftMargin = marginLeft;
        currentDurationText.setLayoutParams(layoutParams);
        currentDurationText.setText(String.valueOf(durationSeconds) + "s");
        currentDurationText.setVisibility(View.VISIBLE);
        // The fixed minimum label is hidden for 6 to 10 s, and the maximum label for 56 to 60 s.
        if (durationSeconds < 11) {
            minDurationText.setVisibility(View.GONE);
        } else {
            minDurationText.setVisibility(View.VISIBLE);
        }
        if (durationSeconds > 55) {
            maxDurationText.setVisibility(View.GONE);
        } else {
            maxDurationText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_record_duration);
        setTitle(R.string.camera_setting_storage_video_length_title);

        uid = getIntent().getStringExtra("uid");

        durationSeekBar = findView(R.id.frequencySeekBar);
        durationSeekBar.setOnSeekBarChangeListener(this);
        if (getIntent().hasExtra("fromPlayer")) {
            loadServerDuration();
        } else {
            durationSeconds = getIntent().getIntExtra("RECORD_DURATION_KEY", 6);
            int durationProgress = (durationSeconds - 6) * 100 / 54;
            durationSeekBar.setProgress(durationProgress);
        }
        minDurationText = findView(R.id.min_duration);
        maxDurationText = findView(R.id.max_duration);
        currentDurationText = findView(R.id.current_duration);
        explainText = findView(R.id.frequencyExplainText);
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (deviceInfo != null){
            // durationLimited is true only for the device types checked here.
            durationLimited = deviceInfo.isW102() || deviceInfo.isD201() || deviceInfo.isW12ga() || deviceInfo.isW102s();
        }
        if (deviceInfo != null && deviceInfo.isD201()){
            explainText.setText(R.string.cameraSetting_recording_duration_content_d201);
        }
        if (durationLimited) {
            if (durationSeconds >= 6 && durationSeconds <= 60) {
                updateDurationLabel(durationSeconds);
            }
        }
    }

    @Override
    public void onNavigationIconClick(View v) {
        // If the extra is absent, as can happen on the fromPlayer launch, the value is compared
        // with the default of 6.
        if (getIntent().getIntExtra("RECORD_DURATION_KEY", 6) == (durationSeconds)) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("RECORD_DURATION_KEY", durationSeconds);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (durationLimited) {
            // Values set in code through setProgress arrive with fromUser false, so they leave
            // durationSeconds unchanged.
            if (fromUser) {
                durationSeconds = progress * 54 / 100 + 6;
                updateDurationLabel(durationSeconds);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Runs for every device type, so devices without the live label still record the value
        // when the thumb is released; for example, progress 50 gives 50 * 54 / 100 + 6 = 33.
        durationSeconds = seekBar.getProgress() * 54 / 100 + 6;
    }
}
