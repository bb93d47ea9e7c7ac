/*
 * A guest and a host are signed up, and the host binds a camera and invites the guest. The guest
 * then signs back in and accepts, so the guest's list holds one camera that someone else owns. The
 * test reaches that camera's settings through the home-screen path that
 * CameraSettingFragmentJobTest drives and leaves it with the remove button and the dialog's right
 * button. It then checks that the screen hands over to MainActivity and that the guest's list is
 * empty.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.dorvania.yicamera.fragment.CameraSettingFragmentJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Someone a camera was shared with opens its settings from the Cameras tab (the shared camera's own screen) and
 * leaves it; the cloud no longer lists it for them. */
@RunWith(RobolectricTestRunner.class)
public class CameraSharedSettingActivityJobTest {

    @Test
    public void leavingASharedCamera() throws Exception {
        String guest = ShareTestUsers.signUpAndSignIn("guest@example.com");
        // The bind and the invite below follow the host's sign-up, so they are done as the host;
        // the guest has to sign in again before accepting.
        ShareTestUsers.signUpAndSignIn("host@example.com");
        ShareTestUsers.bindCamera("CAMUID00000000000004", "DID004", "yunyi.camera.v1");
        ShareTestUsers.invite("CAMUID00000000000004", guest);
        ShareTestUsers.signIn("guest@example.com");
        ShareTestUsers.acceptAll();
        // Precondition: exactly one listed camera, so the empty list at the end can only come from
        // leaving it.
        assertEquals(1, ShareTestUsers.loadDevices().size());

        Intent settings = CameraSettingFragmentJobTest.settingsFromHome();
        // For a camera the signed-in user was only invited to, the gear leads to the
        // shared-settings screen and not the owner's settings.
        assertEquals(CameraSharedSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("CAMUID00000000000004", settings.getStringExtra("uid"));

        CameraSharedSettingActivity activity = Robolectric.buildActivity(CameraSharedSettingActivity.class, settings)
                .setup().get();
        activity.findViewById(R.id.btnCameraRemove).performClick();
        // The right button of the dialog opened by the remove button confirms leaving.
        DialogClicks.right(activity);
        SignedIn.until(activity::isFinishing);

        // Home's own permission request may stand before the screen it returns to.
        Intent home = shadowOf(activity).getNextStartedActivity();
        // Each pass takes the next recorded start, so the first intent with an explicit component
        // is the one checked.
        while (home.getComponent() == null) {
            home = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(ShareTestUsers.loadDevices().isEmpty());
    }
}
