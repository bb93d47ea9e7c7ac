/*
 * One Robolectric test follows a bound n10 gateway from its row on home through the details screen
 * to its settings. Each screen is built from the intent the previous one started. The storage text
 * and the firmware badge fill in later, so the test waits for them. The upgrade path confirms a
 * dialog and then waits for the next one. Deleting must finish the settings screen, start home and
 * remove the gateway from DeviceManager.
 */
package com.dorvania.yicamera.activity.n10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.DeviceListJobsTest;
import com.syvolin.base.view.LabelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.camera.CameraDevice;

/** The gateway's settings, reached from its row on home, show its storage from the device, its firmware row
 * upgrades it, and deleting it unbinds it and goes home. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingJobTest {

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void theGatewaysSettingsShowItsStorageAndDeleteIt() {
        CameraDevice gateway = BoundCamera.bind("n10");
        // Home lists the gateway among the kits; its row opens the gateway, whose gear opens its settings.
        MainActivity main = DeviceListJobsTest.tapFirst(5);
        Intent toGateway = shadowOf(main).getNextStartedActivity();
        // The uid extra ties the tapped row to the bound gateway.
        assertEquals(gateway.getUid(), toGateway.getStringExtra("uid"));
        GatewayDetailsActivity details = Robolectric.buildActivity(GatewayDetailsActivity.class, toGateway).setup().get();
        details.getMenu(R.id.setting).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        GatewaySettingActivity settings = Robolectric.buildActivity(GatewaySettingActivity.class, intent).setup().get();
        // LabelLayout exposes its description TextView, which stays empty until the storage state
        // is known.
        TextView storage = ((LabelLayout) settings.findViewById(R.id.llSdcardState)).getDescriptionView();
        SignedIn.until(() -> storage.getText().length() > 0);
        assertEquals(settings.getString(R.string.storage_status_good), storage.getText().toString());

        TextView firmware = ((LabelLayout) settings.findViewById(R.id.llFirmwareUpdate)).getDescriptionView();
        // The badge is a background on the description view, so a non-null background means an
        // update is offered.
        SignedIn.until(() -> firmware.getBackground() != null); // the cloud offers new firmware: the badge shows
        settings.findViewById(R.id.llFirmwareUpdate).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(GatewayUpgradeActivity.class.getName(), next.getComponent().getClassName());
        GatewayUpgradeActivity upgrade = Robolectric.buildActivity(GatewayUpgradeActivity.class, new Intent(next)).setup().get();
        View button = upgrade.findViewById(R.id.btnUpgrade);
        SignedIn.until(() -> button.getVisibility() == View.VISIBLE && button.isEnabled());
        button.performClick();
        // The first dialog asks to confirm the upgrade, and its right-hand button goes ahead.
        SignedIn.until(() -> DialogClicks.shown(upgrade) != null);
        DialogClicks.right(upgrade);
        // Downloaded (not "Download failed"): the screen offers to restart the gateway on the new firmware.
        SignedIn.until(() -> DialogClicks.shown(upgrade) != null);
        // The message is read from the dialog's content view to tell success apart from a failure
        // text.
        TextView downloaded = DialogClicks.shown(upgrade).getView().findViewById(com.syvolin.base.R.id.tvAntsDialogContent);
        assertEquals(upgrade.getString(R.string.update_hint_device_downloadSuccess3), downloaded.getText().toString());

        settings.findViewById(R.id.btnDelete).performClick();
        // The right-hand button confirms the delete.
        DialogClicks.right(settings);
        SignedIn.until(settings::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A null lookup means the gateway is no longer held locally for the account.
        assertNull(DeviceManager.getDeviceManager().getDeviceByUid(gateway.getUid()));
    }
}
