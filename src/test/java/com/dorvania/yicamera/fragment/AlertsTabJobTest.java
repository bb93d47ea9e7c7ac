package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;

/** J78: the Alerts tab lists the alerts the bound camera raised (row 0 of the list is its header). */
@RunWith(RobolectricTestRunner.class)
public class AlertsTabJobTest {

    @Test
    public void theAlertsTabListsTheCamerasAlerts() {
        CameraDevice camera = BoundCamera.bind("h20");
        TestAntsApplication.cloud.raiseAlert(camera.getUid(), 0, 1, "", "");
        TestAntsApplication.cloud.raiseAlert(camera.getUid(), 0, 2, "", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbAlertTab).performClick();
        SignedIn.until(() -> count(main) == 3);
        assertEquals(3, count(main));
    }

    private static int count(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.cameraAlertList);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }
}
