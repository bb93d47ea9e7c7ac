/*
 * Shows whether two conditions for continuous monitoring are met: device power and all-day cloud
 * support. Power comes from a boolean Intent extra. Cloud support is read synchronously from
 * `CloudManager` for the device uid passed in. Each row gets a yes/no icon, colour and text, and
 * when all-day cloud is missing a purchase link is shown. The link logs a click event, stores a
 * preference flag and opens the purchase page in `H5Activity`. The power icon animation started in
 * `onCreate` is stopped in `onDestroy`.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.config2.ServerUrls;
import com.syvolin.base.h5.H5Activity;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.cloud.newCloud.download.CloudManager;

public class MonitoringConditionActivity extends SimpleBarRootActivity {

    /**
     * Kept as a field so `onDestroy` can stop the same drawable that `onCreate` started.
     */
    private Drawable powerDrawable;
    private TextView powerStatusView;
    private ImageView powerIconView;
    private TextView cloudStatusView;
    private TextView openCloudView;
    private String deviceUid;
    private boolean powerOn;
    private boolean supportAllDay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monitoring_condition);

        setTitle(R.string.camera_w10_condition_keepMonitoring);
        deviceUid = getIntent().getStringExtra("DEVICE_UID");
        // Missing extra defaults to false, which shows the power condition as unmet.
        powerOn = getIntent().getBooleanExtra("DEVICE_POWER", false);
        powerStatusView = findView(R.id.tvPower);
        powerIconView = findView(R.id.ivPower);
        powerDrawable = powerIconView.getDrawable();
        // The instanceof test alone already excludes null; only an animated icon is started.
        if (powerDrawable != null && powerDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable) powerDrawable).start();
        }
        cloudStatusView = findView(R.id.tvCloud);
        openCloudView = findView(R.id.tvOpenCloud);
        openCloudView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticHelper.reportClickEvent(MonitoringConditionActivity.this, StatisticHelper.ClickEvent.DISCOVER_CLOUD_PURCHASE_CLICK);
                // The flag is written before the purchase page opens, so it is set even if the
                // user leaves that page at once.
                PreferenceManager.getInstance().putBoolean("IS_CLOUD_INTRODUCTION_CLICKED", true);
                Intent intent = new Intent(MonitoringConditionActivity.this, H5Activity.class);
                intent.putExtra("path", ServerUrls.getCloudBuyH5Url());
                startActivity(intent);
            }
        });
        loadCloudSupport();
    }

    /**
     * Reads both `powerOn` and `supportAllDay`, so it must run after both are assigned.
     */
    private void updateStatusViews() {
        if (powerOn) {
            powerStatusView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_monitor_condition_yes), null, null, null);
            powerStatusView.setTextColor(getResources().getColor(R.color.green));
            powerStatusView.setText(R.string.system_achieved);
        } else {
            powerStatusView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_monitor_condition_no), null, null, null);
            powerStatusView.setTextColor(getResources().getColor(R.color.color_FF5500));
            powerStatusView.setText(R.string.system_unachieved);
        }

        if (supportAllDay) {
            cloudStatusView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_monitor_condition_yes), null, null, null);
            cloudStatusView.setTextColor(getResources().getColor(R.color.green));
            // The purchase link is hidden when all-day cloud is already supported and shown
            // otherwise.
            openCloudView.setVisibility(View.GONE);
            cloudStatusView.setText(R.string.system_achieved);
        } else {
            cloudStatusView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_monitor_condition_no), null, null, null);
            cloudStatusView.setTextColor(getResources().getColor(R.color.color_FF5500));
            openCloudView.setVisibility(View.VISIBLE);
            cloudStatusView.setText(R.string.system_unachieved);
        }
    }


    private void loadCloudSupport() {
        // Called only from `onCreate`, so a purchase made from the opened page is not reflected
        // until this screen is recreated.
        supportAllDay = CloudManager.getInstance().getDeviceCloudInfo(deviceUid).isSupportAllDay();
        updateStatusViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (powerDrawable != null) {
            if (powerDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) powerDrawable).stop();
            }
            // Dropping the reference after stopping keeps a second stop from running.
            powerDrawable = null;
        }
    }
}
