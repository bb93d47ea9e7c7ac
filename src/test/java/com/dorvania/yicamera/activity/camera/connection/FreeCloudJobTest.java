package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.newCloud.activity.PurchaseJobsTest;
import com.syvolin.cloud.newCloud.download.CloudManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A newly bound camera is offered its free cloud service once (Activate opens the store's page for it); after it
 * is taken, only buying is. */
@RunWith(RobolectricTestRunner.class)
public class FreeCloudJobTest {
    /** The bind-success page's cloud button, once the camera's free-service offer is in. */
    private static Button offer(String uid) throws InterruptedException {
        CameraBindSuccessActivity a = Robolectric.buildActivity(CameraBindSuccessActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a.findViewById(R.id.btnBuyCloud);
    }

    @Test
    public void freeServiceIsOfferedOnceAfterBinding() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        Cameras.bind("CAMFREE1", "yunyi.camera.y20");
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        Button activate = offer("CAMFREE1");
        assertEquals(c.getString(R.string.cloud_activate_go), activate.getText().toString());
        activate.performClick();  // the store's page for the camera's free service
        String page = PurchaseJobsTest.storePage(
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(page, page.endsWith("#/toCloudActivate" + PurchaseJobsTest.cameraQuery("CAMFREE1")));
        Cameras.first(CloudManager.getInstance().activateDeviceCloud("CAMFREE1"));
        assertEquals(c.getString(R.string.cloud_purchase), offer("CAMFREE1").getText().toString());
    }
}
