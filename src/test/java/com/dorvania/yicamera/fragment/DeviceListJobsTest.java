package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvania.yicamera.Cameras;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J23: the home Cameras tab lists the account's cameras, and a tap opens the camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {

    static int cameraRow(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 4) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theBoundCameraIsListedAndOpens() {
        SignedIn.user();
        Cameras.bind("TNPUSAQ-222222-ABCDE", "did222222", "yunyi.camera.v1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rvDeviceList);
        SignedIn.until(() -> cameraRow(list) >= 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(cameraRow(list)).itemView.performClick();

        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dorvania.yicamera.activity.camera.PlayerActivity", player.getComponent().getClassName());
        assertEquals("TNPUSAQ-222222-ABCDE", player.getStringExtra("uid"));
    }
}
