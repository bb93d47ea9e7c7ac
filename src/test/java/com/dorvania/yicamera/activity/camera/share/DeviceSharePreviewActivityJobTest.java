/*
 * Sets up one camera shared with one friend who accepts, then opens the share preview from the My
 * tab's row. Its only entry must show the camera's nickname as DeviceManager holds it and a share
 * count of 1. Touching the entry must start the share screen for that camera's uid.
 */
package com.dorvania.yicamera.activity.camera.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The preview (from the My tab's row) lists my cameras with the number of people each is shared with; picking
 * one opens its share screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSharePreviewActivityJobTest {

    @Test
    public void myCameraLeadsToItsShareScreen() throws Exception {
        String friend = ShareTestUsers.signUpAndSignIn("previewfriend@example.com");
        ShareTestUsers.signUpAndSignIn("preview@example.com");
        ShareTestUsers.bindCamera("CAMUID00000000000005", "DID005", "yunyi.camera.v1");
        ShareTestUsers.invite("CAMUID00000000000005", friend);
        ShareTestUsers.signIn("previewfriend@example.com");
        ShareTestUsers.acceptAll();
        ShareTestUsers.signIn("preview@example.com");
        // loadDevices fills DeviceManager, which the nickname check below reads.
        ShareTestUsers.loadDevices();

        Intent toPreview = Screens.myTabRow(R.id.llSharePreview);
        assertEquals(DeviceSharePreviewActivity.class.getName(), toPreview.getComponent().getClassName());
        DeviceSharePreviewActivity activity = Robolectric.buildActivity(DeviceSharePreviewActivity.class, toPreview).setup().get();
        RecyclerView list = activity.findViewById(R.id.device_share_rv);
        ShareTestUsers.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Only the one bound camera is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        String name = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.device_name_tv))
                .getText().toString();
        assertEquals(com.dorvania.yicamera.db.DeviceManager.getDeviceManager()
                .getDeviceByUid("CAMUID00000000000005").nickName, name);
        // share_device_count formatted with 1, the single friend who accepted.
        assertEquals(activity.getString(R.string.share_device_count, 1), ((TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.device_desc_tv)).getText().toString());
        // Screens.touch is used on the row here, and the started intent is then read from the
        // shadow.
        Screens.touch(list.findViewHolderForAdapterPosition(0).itemView);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CAMUID00000000000005", next.getStringExtra("uid"));
    }
}
