/*
 * Robolectric tests cover the message centre and the device-state message page against the test
 * cloud. The first test binds a camera and has a second account invite the first user's id to
 * another camera. It signs back in, marks the camera offline, and waits for the centre's offline
 * row and invitation subtitle before tapping the offline row. The second test opens the
 * device-state page twice before either resumes, then opens it once more, and expects one message
 * row each time. The helpers scan only the RecyclerView children that are attached, matching rows
 * by subtitle or title text.
 */
package com.dorvania.yicamera.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.db.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.camera.CameraDevice;

/**
 * The message centre shows the camera's offline message and opens the device-state messages; a share
 * invitation another account sent reads as an invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    @Test
    public void anOfflineCameraAndAnInvitationShowInTheMessageCentre() throws Exception {
        CameraDevice camera = BoundCamera.bind("h20");
        String me = UserManager.getInstance().getUserInfo().getEmail();
        // The user name, not the email, is the id that the invitation below is sent to.
        String myId = UserManager.getInstance().getUserInfo().getUserName();
        ShareTestUsers.signUpAndSignIn("friend82@example.com");
        ShareTestUsers.bindCamera("CAMUID00000000000082", "DID082", "yunyi.camera.v1");
        ShareTestUsers.invite("CAMUID00000000000082", myId);
        // Switches back to the first account before loading devices and opening the centre, so the
        // invitation is seen by the invited user.
        SignedIn.as(me, SignedIn.PASSWORD);
        ShareTestUsers.loadDevices();
        TestAntsApplication.cloud.setOnline(camera.getUid(), false);
        // The expected text is built from the stored nickname, so it matches whatever name the
        // bind gave the camera.
        String offline = DeviceManager.getDeviceManager().getDeviceByUid(camera.getUid()).nickName + " went offline";
        NotificationActivity centre = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        SignedIn.until(() -> row(centre, offline) != null);
        SignedIn.until(() -> invitation(centre) != null);
        // The subtitle is passed as the assertion message, so a failure shows the actual text.
        assertTrue(invitation(centre), invitation(centre).endsWith(" invited you to share a camera"));

        row(centre, offline).performClick();
        Intent next = shadowOf(centre).getNextStartedActivity();
        assertEquals(DeviceStateMessageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aMessageFetchedByTwoOpeningsAtOnceIsStoredOnce() throws Exception {
        CameraDevice camera = BoundCamera.bind("h20");
        TestAntsApplication.cloud.setOnline(camera.getUid(), false);
        // the device-state page opened twice at once (a double tap): both ask for the same new messages
        ActivityController<DeviceStateMessageActivity> first = Robolectric.buildActivity(DeviceStateMessageActivity.class).create();
        ActivityController<DeviceStateMessageActivity> second = Robolectric.buildActivity(DeviceStateMessageActivity.class).create();
        first.start().postCreate(null).resume().visible();
        second.start().postCreate(null).resume().visible();
        SignedIn.until(() -> messages(first.get()) == 1 && messages(second.get()) == 1);
        // opened again with nothing new on the server, the page lists the stored messages
        DeviceStateMessageActivity again = Robolectric.buildActivity(DeviceStateMessageActivity.class).setup().get();
        SignedIn.until(() -> messages(again) > 0);
        // A second stored copy of the message would make this 2. The wait above for more than 0
        // keeps the check from reading the list before it loads.
        assertEquals(1, messages(again));
    }

    /** The message rows (not the date rows) the device-state page shows. */
    private static int messages(DeviceStateMessageActivity page) {
        RecyclerView list = page.findViewById(R.id.recyclerView);
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only message rows contain tvMessage; in date rows the lookup returns null, so they
            // are not counted.
            if (list.getChildAt(i).findViewById(R.id.tvMessage) != null) {
                count++;
            }
        }
        return count;
    }

    /** The subtitle of the camera-sharing row, once it shows one. */
    private static String invitation(NotificationActivity centre) {
        RecyclerView list = centre.findViewById(com.syvolin.babycam.R.id.recyclerView);
        String sharing = centre.getString(R.string.share_device_message_share_title);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(com.syvolin.cloud.R.id.tvTitle);
            TextView subtitle = list.getChildAt(i).findViewById(R.id.tvSubTitle);
            // Other rows may lack a title, so the title is checked for null first. An empty
            // subtitle means the row is not filled yet, so null is returned and the wait keeps
            // polling.
            if (title != null && sharing.contentEquals(title.getText()) && subtitle.getText().length() > 0) {
                return subtitle.getText().toString();
            }
        }
        return null;
    }

    /**
     * Returns the first attached row whose subtitle equals the text, or null while no such row is
     * laid out.
     */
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
