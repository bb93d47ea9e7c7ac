/*
 * Sets up an accepted share by signing in as each side in turn: the keeper invites the viewer, the
 * viewer accepts every invitation, and the keeper signs back in and loads the device list. The
 * test then opens the share from the camera's share list, flips the video permission switch and
 * waits for the success toast. Finally the access right the cloud reports must differ from the one
 * read before the change.
 */
package com.dorvania.yicamera.activity.camera.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareDetail;
import com.syvolin.base.view.LabelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The owner opens an accepted share from the camera's share list and changes its permissions. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShareDetailActivityJobTest {

    @Test
    public void permissionChangeReachesTheCloud() throws Exception {
        String guest = ShareTestUsers.signUpAndSignIn("viewer@example.com");
        ShareTestUsers.signUpAndSignIn("keeper@example.com");
        ShareTestUsers.bindCamera("CAMUID00000000000003", "DID003", "yunyi.camera.v1");
        ShareTestUsers.invite("CAMUID00000000000003", guest);
        ShareTestUsers.signIn("viewer@example.com");
        ShareTestUsers.acceptAll();
        ShareTestUsers.signIn("keeper@example.com");
        ShareTestUsers.loadDevices();
        // The access right before the change, read through the app's own share-detail call.
        String before = details().get(0).accessRight;

        DeviceShareActivity shares = Robolectric.buildActivity(DeviceShareActivity.class,
                new Intent().putExtra("uid", "CAMUID00000000000003")).setup().get();
        RecyclerView list = shares.findViewById(com.syvolin.babycam.R.id.recyclerView);
        // Waits for the row at adapter position 1, the one clicked to open the detail screen.
        ShareTestUsers.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(shares).getNextStartedActivity();
        assertEquals(DeviceShareDetailActivity.class.getName(), open.getComponent().getClassName());

        DeviceShareDetailActivity detail = Robolectric.buildActivity(DeviceShareDetailActivity.class, open).setup().get();
        ((LabelLayout) detail.findViewById(R.id.llPermissionVideo)).getIndicatorView().performClick();
        ShareTestUsers.waitFor(() -> detail.getString(R.string.share_hint_permissionSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(detail.getString(R.string.share_hint_permissionSuccess), ShadowToast.getTextOfLatestToast());
        assertNotEquals(before, details().get(0).accessRight);
    }

    /**
     * The callback stores the list and await waits for it to be non-null; if no list arrives,
     * await gives up after about 5 s and returns null.
     */
    @SuppressWarnings("unchecked")
    private static List<DeviceShareDetail> details() throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        DeviceShareManager.getInstance().getDeviceShareDetails("CAMUID00000000000003", (ok, code, list) -> got.set(list));
        return (List<DeviceShareDetail>) ShareTestUsers.await(got);
    }
}
