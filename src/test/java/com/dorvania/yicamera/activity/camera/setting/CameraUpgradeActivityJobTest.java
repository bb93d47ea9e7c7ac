package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.camera.CameraDevice;
import standin.cloud.SettingsApi;

/** The camera takes the firmware the cloud offers, from the version row of its settings, and runs it after the restart. */
@RunWith(RobolectricTestRunner.class)
public class CameraUpgradeActivityJobTest {

    private static String version(CameraSettingBaseActivity settings) {
        return ((LabelLayout) settings.findViewById(R.id.llVersion)).getSubtitleView().getText().toString();
    }

    /** The camera's version row in its settings opens the upgrade screen; its offer is taken and, once the firmware is
     * downloaded, the screen offers to restart the camera on it. */
    private static CameraUpgradeActivity downloaded(CameraDevice camera) {
        Intent intent = new Intent().putExtra("uid", camera.getUid());
        CameraSettingBaseActivity settings = Robolectric.buildActivity(CameraSettingBaseActivity.class, intent).setup().get();
        SignedIn.until(() -> version(settings).endsWith("2.1.0_20240101"));
        settings.findViewById(R.id.llVersion).performClick();

        Intent next = shadowOf(settings).getNextStartedActivity();
        CameraUpgradeActivity upgrade = Robolectric.buildActivity(CameraUpgradeActivity.class, next).setup().get();
        View button = upgrade.findViewById(R.id.btnUpgrade);
        SignedIn.until(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        SignedIn.until(() -> DialogClicks.shown(upgrade) != null);
        DialogClicks.right(upgrade);
        // Downloaded: the screen offers to restart the camera on the new firmware.
        SignedIn.until(() -> DialogClicks.shown(upgrade) != null);
        return upgrade;
    }

    @Test
    public void theOfferedFirmwareIsInstalledAndShownAfterTheReboot() {
        CameraDevice camera = BoundCamera.bind("yunyi.camera.v1");
        CameraUpgradeActivity upgrade = downloaded(camera);
        Intent next = upgrade.getIntent();
        DialogClicks.right(upgrade);
        SignedIn.until(upgrade::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());

        // Once the camera has restarted, the upgrade screen opened again asks it for its version.
        AntsCamera appSide = CameraManagerProxy.getCamera(DeviceManager.getInstance().getDeviceByUid(camera.getUid()).toP2PDevice());
        SignedIn.until(() -> !appSide.isConnected());
        CameraUpgradeActivity again = Robolectric.buildActivity(CameraUpgradeActivity.class, next).setup().get();
        TextView current = again.findViewById(R.id.tvCurrentVersionNo);
        SignedIn.until(() -> SettingsApi.DEFAULT_RELEASE.equals(current.getText().toString()));
    }

    /** The restart offer after a finished download, left open past the 5-minute download timeout, stays the only dialog. */
    @Test
    public void noDownloadFailureFollowsAFinishedUpgrade() {
        CameraUpgradeActivity upgrade = downloaded(BoundCamera.bind("yunyi.camera.v1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(1, upgrade.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SimpleDialog && f.getView() != null).count());
    }
}
