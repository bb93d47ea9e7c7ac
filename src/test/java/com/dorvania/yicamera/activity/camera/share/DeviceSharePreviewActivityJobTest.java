package com.dorvania.yicamera.activity.camera.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J93: the preview lists my cameras; picking one opens its share screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSharePreviewActivityJobTest {

    @Test
    public void myCameraLeadsToItsShareScreen() throws Exception {
        ShareTestUsers.signUpAndSignIn("preview@example.com");
        ShareTestUsers.bindCamera("CAMUID00000000000005", "DID005", "yunyi.camera.v1");
        ShareTestUsers.loadDevices();

        DeviceSharePreviewActivity activity = Robolectric.buildActivity(DeviceSharePreviewActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.device_share_rv);
        ShareTestUsers.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        String name = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.device_name_tv))
                .getText().toString();
        assertEquals(com.dorvania.yicamera.db.DeviceManager.getDeviceManager()
                .getDeviceByUid("CAMUID00000000000005").nickName, name);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CAMUID00000000000005", next.getStringExtra("uid"));
    }
}
