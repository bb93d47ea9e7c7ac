package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.cloud.Cameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The backup period for the router's disk is kept on the cloud and read back. */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoBackupActivityJobTest {

    private static View monthIcon(CameraVideoBackupActivity activity) {
        return ((LabelLayout) activity.findViewById(R.id.llDiskBackupMonth)).getIconView();
    }

    @Test
    public void aMonthlyBackupPeriodIsSavedAndReadBack() throws Exception {
        String uid = BoundCamera.bind("yunyi.camera.v1").getUid();
        Intent intent = new Intent().putExtra("uid", uid);
        CameraVideoBackupActivity activity = Robolectric.buildActivity(CameraVideoBackupActivity.class, intent).setup().get();
        // The router and its disk are found: the backup switch row shows.
        SignedIn.until(() -> !activity.isLoading() && activity.findViewById(R.id.llRouterBackupSwitch).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.llDiskBackupMonth).performClick();
        // A longer period than the week before is saved on leaving without asking.
        activity.onBackPressed();
        SignedIn.until(activity::isFinishing);
        assertEquals(2, Cameras.first(DeviceManager.getInstance().getDeviceInfo(uid)).routerBackup.backupPeriod);

        CameraVideoBackupActivity again = Robolectric.buildActivity(CameraVideoBackupActivity.class, intent).setup().get();
        // The chosen period's icon is the one shown disabled.
        SignedIn.until(() -> !again.isLoading() && !monthIcon(again).isEnabled());
    }
}
