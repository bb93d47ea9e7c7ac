/*
 * Binds one camera and opens its network info and network check screens with the same uid intent.
 * The info screen must show the Wi-Fi name and address the camera reported. The check screen must
 * reach the excellent rating, show an NC-prefixed ID and list one checked address.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.syvolin.base.view.LabelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera's network info, and its network check shown as a rated report per address. */
@RunWith(RobolectricTestRunner.class)
public class CameraNetworkMonitoringActivityJobTest {

    @Test
    public void theCamerasNetworkIsShownAndItsCheckRatedAndListed() {
        Intent intent = new Intent().putExtra("uid", BoundCamera.bind("yunyi.camera.v1").getUid());
        // What the camera reported as it bound: its Wi-Fi and address on the in-process network.
        CameraNetworkInfoActivity info = Robolectric.buildActivity(CameraNetworkInfoActivity.class, intent).setup().get();
        assertEquals("HomeNet", ((LabelLayout) info.findViewById(R.id.llWifiName)).getDescriptionView()
                .getText().toString());
        assertEquals("127.0.0.1", ((LabelLayout) info.findViewById(R.id.llIP)).getDescriptionView()
                .getText().toString());

        CameraNetworkMonitoringActivity activity = Robolectric.buildActivity(CameraNetworkMonitoringActivity.class, intent).setup().get();
        // The rating is compared with the string resource, not a literal, so the check holds under
        // any locale.
        TextView rating = activity.findViewById(R.id.networkState);
        // Full signal: every packet sent came back.
        String excellent = activity.getString(R.string.system_excellent);
        // The check finishes after setup, so the test waits for the rating text rather than
        // reading it at once.
        SignedIn.until(() -> excellent.equals(rating.getText().toString()));

        assertTrue(((TextView) activity.findViewById(R.id.networkMonitoringId)).getText().toString().startsWith("ID:NC"));
        // One row is expected, one for the single address the check covers.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.networkRecyclerView)).getAdapter().getItemCount());
    }
}
