package com.dorvania.yicamera.activity.n10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import standin.camera.CameraDevice;

/** J76: the gateway's settings, reached from its row on home, show its storage from the device, and deleting it unbinds it and goes home. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingJobTest {

    @Test
    public void theGatewaysSettingsShowItsStorageAndDeleteIt() {
        CameraDevice gateway = BoundCamera.bind("n10");
        // Home lists the gateway among the kits; its row opens the gateway, whose gear opens its settings.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rvDeviceList);
        SignedIn.until(() -> DeviceListJobsTest.row(list, 5) >= 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(DeviceListJobsTest.row(list, 5)).itemView.performClick();
        Intent toGateway = shadowOf(main).getNextStartedActivity();
        assertEquals(gateway.getUid(), toGateway.getStringExtra("uid"));
        GatewayDetailsActivity details = Robolectric.buildActivity(GatewayDetailsActivity.class, toGateway).setup().get();
        details.getMenu(R.id.setting).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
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
