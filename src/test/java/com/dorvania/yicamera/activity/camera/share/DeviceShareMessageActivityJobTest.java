/*
 * Covers the pushed-invitation route: an inviter binds a camera and invites the invitee, who signs
 * in, opens home, and then opens the share message screen from a push of type share. Clicking the
 * invitation opens the result screen, whose accept button must show the acceptance toast and start
 * the main screen on the camera tab. The home screen built earlier, still open, must then list the
 * camera.
 */
package com.dorvania.yicamera.activity.camera.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.bean.deviceshare.DeviceMessagePushInfo;
import com.dorvania.yicamera.fragment.DeviceListJobsTest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The invitee opens the pushed invitation and accepts it; the camera tab follows, and home, left open, lists the
 * camera. The QR route is DeviceShareQrJobTest's (each in its own run). */
@RunWith(RobolectricTestRunner.class)
public class DeviceShareMessageActivityJobTest {

    @Test
    public void pushedInvitationIsAccepted() throws Exception {
        String friend = ShareTestUsers.signUpAndSignIn("invitee@example.com");
        ShareTestUsers.signUpAndSignIn("inviter@example.com");
        ShareTestUsers.bindCamera("CAMUID00000000000002", "DID002", "yunyi.camera.v1");
        ShareTestUsers.invite("CAMUID00000000000002", friend);
        ShareTestUsers.signIn("invitee@example.com");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cameras = home.findViewById(R.id.rvDeviceList);
        shadowOf(home).clearNextStartedActivities();

        DeviceMessagePushInfo push = new DeviceMessagePushInfo();
        push.setType("share");
        DeviceShareMessageActivity messages = Robolectric.buildActivity(DeviceShareMessageActivity.class,
                new Intent().putExtra("DEVICE_PUSH_MESSAGE", push)).setup().get();
        RecyclerView list = messages.findViewById(com.syvolin.babycam.R.id.recyclerView);
        // More than one child is needed, since the row clicked is at position 1.
        ShareTestUsers.waitFor(() -> list.getChildCount() > 1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(messages).getNextStartedActivity();
        assertEquals(DeviceShareResultActivity.class.getName(), open.getComponent().getClassName());

        DeviceShareResultActivity result = Robolectric.buildActivity(DeviceShareResultActivity.class, open).setup().get();
        result.findViewById(R.id.btnInvitationAccept).performClick();
        ShareTestUsers.waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
        assertEquals(result.getString(R.string.share_acceptInvitation), ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(result).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main_fragment extra carries the camera tab's button id.
        assertEquals(R.id.rbCameraTab, main.getIntExtra("main_fragment", 0));
        // Home was built before accepting and never rebuilt, so the camera has to reach its
        // existing list.
        SignedIn.until(() -> DeviceListJobsTest.row(cameras, 4) >= 0);
    }
}
