/*
 * Picks one of two frequency fragments and returns the chosen frequency id. Users with the smart
 * service in the legacy region get AlarmFrequencyVipFragment, with a default id of 180 plus start
 * 3, end 10 and a minutes label as arguments. Everyone else gets AlarmFrequencyFragment with a
 * default of 0. Either fragment reports choices through FrequencyListener into frequencyId, and
 * leaving returns that id only when it differs from the incoming extra.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.fragment.AlarmFrequencyFragment;
import com.dorvania.yicamera.fragment.AlarmFrequencyVipFragment;
import com.syvolin.base.ui.SimpleBarRootActivity;

/**
 * 推送-通知频率
 */
public class CameraAlarmFrequencyActivity extends SimpleBarRootActivity {

    /**
     * Lets a fragment hand back the selected id; the activity only stores it.
     */
    public interface FrequencyListener {
        void onFrequencyChanged(int frequencyId);
    }

    /**
     * Overwritten in onCreate by loadCustomFlag before it is read.
     */
    private boolean customFrequency = true;
    private int frequencyId;

    private void loadCustomFlag() {
        customFrequency = UserManager.getInstance().getUserInfo().hasSmartService();
    }

    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_frequency);
        setTitle(R.string.cameraSetting_alert_frequency);
        loadCustomFlag();
        String mUid = getIntent().getStringExtra("uid");
        if (customFrequency && RegionFlags.isLegacy) {
            frequencyId = getIntent().getIntExtra("AlarmFrequencyID", 180);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            AlarmFrequencyVipFragment fragment = new AlarmFrequencyVipFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("AlarmFrequencyID", frequencyId);
            bundle.putInt("ALARM_START_TIME", 3);
            bundle.putInt("ALARM_END_TIME", 10);
            bundle.putInt("extra", R.string.system_time_minute);
            bundle.putString("uid", mUid);
            fragment.setArguments(bundle);
            // Keeps only the latest choice; nothing is returned until the user leaves.
            fragment.setFrequencyListener(id -> frequencyId = id);
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            frequencyId = getIntent().getIntExtra("AlarmFrequencyID", 0);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            AlarmFrequencyFragment fragment = new AlarmFrequencyFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("AlarmFrequencyID", frequencyId);
            bundle.putString("uid", mUid);
            fragment.setArguments(bundle);
            fragment.setFrequencyListener(id -> frequencyId = id);
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onNavigationIconClick(View view) {
        // The incoming extra defaults to -1 here, so when none was passed even the default id
        // counts as a change and is returned.
        int oldFrequencyId = getIntent().getIntExtra("AlarmFrequencyID", -1);
        if (oldFrequencyId == frequencyId) {
            // An unchanged id finishes without setResult, so the caller gets RESULT_CANCELED and
            // no data.
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("AlarmFrequencyID", frequencyId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
