package com.dorvania.yicamera.activity.n10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.view.LabelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraDevice;

/** J76: the gateway's settings show its storage from the device, and deleting it unbinds it and goes home. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingJobTest {

    @Test
    public void theGatewaysSettingsShowItsStorageAndDeleteIt() {
        CameraDevice gateway = BoundCamera.bind("n10");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GatewaySettingActivity.class).putExtra("uid", gateway.getUid());
        GatewaySettingActivity settings = Robolectric.buildActivity(GatewaySettingActivity.class, intent).setup().get();
        TextView storage = ((LabelLayout) settings.findViewById(R.id.llSdcardState)).getDescriptionView();
        SignedIn.until(() -> storage.getText().length() > 0);
        assertEquals(settings.getString(R.string.storage_status_good), storage.getText().toString());

        settings.findViewById(R.id.btnDelete).performClick();
        DialogClicks.right(settings);
        SignedIn.until(settings::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(DeviceManager.getDeviceManager().getDeviceByUid(gateway.getUid()));
    }
}
