package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.newCloud.download.CloudManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J54: a newly bound camera is offered its free cloud service once; after it is taken, only buying is. */
@RunWith(RobolectricTestRunner.class)
public class FreeCloudJobTest {
    private static String offer(String uid) throws InterruptedException {
        CameraBindSuccessActivity a = Robolectric.buildActivity(CameraBindSuccessActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((Button) a.findViewById(R.id.btnBuyCloud)).getText().toString();
    }

    @Test
    public void freeServiceIsOfferedOnceAfterBinding() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        Cameras.bind("CAMFREE1", "yunyi.camera.y20");
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.cloud_activate_go), offer("CAMFREE1"));
        Cameras.first(CloudManager.getInstance().activateDeviceCloud("CAMFREE1"));
        assertEquals(c.getString(R.string.cloud_purchase), offer("CAMFREE1"));
    }
}
