package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J94: someone a camera was shared with leaves it from its settings; the cloud no longer lists it for them. */
@RunWith(RobolectricTestRunner.class)
public class CameraSharedSettingActivityJobTest {

    @Test
    public void leavingASharedCamera() throws Exception {
        String guest = ShareTestUsers.signUpAndSignIn("guest@example.com");
        ShareTestUsers.signUpAndSignIn("host@example.com");
        ShareTestUsers.bindCamera("CAMUID00000000000004", "DID004", "yunyi.camera.v1");
        ShareTestUsers.invite("CAMUID00000000000004", guest);
        ShareTestUsers.signIn("guest@example.com");
        ShareTestUsers.acceptAll();
        assertEquals(1, ShareTestUsers.loadDevices().size());

        CameraSharedSettingActivity activity = Robolectric.buildActivity(CameraSharedSettingActivity.class,
                new Intent().putExtra("uid", "CAMUID00000000000004")).setup().get();
        activity.findViewById(R.id.btnCameraRemove).performClick();
        DialogClicks.right(activity);
        ShareTestUsers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShareTestUsers.loadDevices().isEmpty());
    }
}
