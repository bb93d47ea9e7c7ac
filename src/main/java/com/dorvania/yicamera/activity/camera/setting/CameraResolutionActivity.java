/*
 * Lets the user pick one of three video resolutions for a camera and hands the choice back to the
 * caller. The current id arrives in the "ResolutionID" extra and is clamped to 1 when out of
 * range. Each row click updates resolutionId and the three row icons. Leaving by back or by the
 * navigation icon returns RESULT_OK with the new id, but only when it differs from the incoming
 * extra.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;

public class CameraResolutionActivity extends SimpleBarRootActivity {
    // 1 = 720P, 2 = 1080P, 3 = super 1080P
    private int resolutionId;
    private String uid;
    private DeviceInfo deviceInfo;
    private ImageView superResolutionIcon;
    private ImageView resolution1080Icon;
    private ImageView resolution720Icon;

    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Clicks on any other view are passed to super and leave resolutionId unchanged.
        switch (view.getId()) {
            case R.id.llResolutionSuper1080P:
                resolutionId = 3;
                break;
            case R.id.llResolution1080P:
                resolutionId = 2;
                break;
            case R.id.llResolution720P:
                resolutionId = 1;
                break;
        }
        // The selected row's icon is disabled and the other two are enabled, so a disabled icon
        // marks the current choice. For example, id 2 disables only the 1080P icon.
        superResolutionIcon.setEnabled(resolutionId != 3);
        resolution1080Icon.setEnabled(resolutionId != 2);
        resolution720Icon.setEnabled(resolutionId != 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_resolution);
        setTitle(R.string.cameraSetting_basic_HD);
        uid = getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (deviceInfo == null) {
            finish();
            return;
        }

        LabelLayout llResolutionSuper1080P = findView(R.id.llResolutionSuper1080P);
        // The super-1080P row is hidden on H30 devices, but an id of 3 from the extra is still
        // kept.
        llResolutionSuper1080P.setVisibility(deviceInfo.isH30() ? View.GONE : View.VISIBLE);
        LabelLayout llResolution1080P = findView(R.id.llResolution1080P);
        LabelLayout llResolution720P = findView(R.id.llResolution720P);
        superResolutionIcon = llResolutionSuper1080P.getIconView();
        resolution1080Icon = llResolution1080P.getIconView();
        resolution720Icon = llResolution720P.getIconView();

        llResolutionSuper1080P.setOnClickListener(this);
        llResolution1080P.setOnClickListener(this);
        llResolution720P.setOnClickListener(this);

        resolutionId = getIntent().getIntExtra("ResolutionID", -1);
        // A missing extra (-1) or an unknown id falls back to 1.
        if (resolutionId < 1 || resolutionId > 3) {
            resolutionId = 1;
        }
        superResolutionIcon.setEnabled(resolutionId != 3);
        resolution1080Icon.setEnabled(resolutionId != 2);
        resolution720Icon.setEnabled(resolutionId != 1);
    }

    @Override
    public void onNavigationIconClick(View v) {
        // The comparison uses the raw extra, not the clamped field. So an incoming -1 that was
        // clamped to 1 counts as a change, and 1 is returned.
        int resolutionId = getIntent().getIntExtra("ResolutionID", -1);
        if (resolutionId == this.resolutionId) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("ResolutionID", this.resolutionId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
