package com.dorvania.yicamera.activity.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.db.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;

/** J82: the message centre shows the camera's offline message and opens the device-state messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    @Test
    public void anOfflineCameraShowsInTheMessageCentre() {
        CameraDevice camera = BoundCamera.bind("h20");
        TestAntsApplication.cloud.setOnline(camera.getUid(), false);
        String offline = DeviceManager.getDeviceManager().getDeviceByUid(camera.getUid()).nickName + " went offline";
        NotificationActivity centre = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        SignedIn.until(() -> row(centre, offline) != null);

        row(centre, offline).performClick();
        Intent next = shadowOf(centre).getNextStartedActivity();
        assertEquals(DeviceStateMessageActivity.class.getName(), next.getComponent().getClassName());
    }

    private static View row(NotificationActivity centre, String text) {
        RecyclerView list = centre.findViewById(com.syvolin.babycam.R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subtitle = list.getChildAt(i).findViewById(R.id.tvSubTitle);
            if (subtitle != null && text.contentEquals(subtitle.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
