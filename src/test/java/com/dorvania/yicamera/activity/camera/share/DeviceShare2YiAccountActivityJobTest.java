/*
 * Signs up a friend, then the owner, who stays signed in, binds a camera and invites the friend by
 * typing the friend's account into the share screen. The found account is confirmed in the dialog,
 * and the test waits for the next screen to be started. It then checks the success toast and that
 * the share list opens for the same uid.
 */
package com.dorvania.yicamera.activity.camera.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dorvania.yicamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner finds a friend's account, sends the invitation, and lands on the camera's share list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShare2YiAccountActivityJobTest {

    @Test
    public void invitationBySearchedAccount() throws Exception {
        ShareTestUsers.signUpAndSignIn("friend@example.com");
        ShareTestUsers.signUpAndSignIn("owner@example.com");
        ShareTestUsers.bindCamera("CAMUID00000000000001", "DID001", "yunyi.camera.v1");

        DeviceShare2YiAccountActivity activity = Robolectric.buildActivity(DeviceShare2YiAccountActivity.class,
                new Intent().putExtra("uid", "CAMUID00000000000001")).setup().get();
        ((TextView) activity.findViewById(R.id.actvShareAccount)).setText("friend@example.com");
        activity.findViewById(R.id.btnShare).performClick();
        ShareTestUsers.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog found = ShadowDialog.getLatestDialog();
        found.findViewById(R.id.btnOk).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        ShareTestUsers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(activity.getString(R.string.share_hint_shareNotificationSuccessful), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CAMUID00000000000001", next.getStringExtra("uid"));
    }
}
