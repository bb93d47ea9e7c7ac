package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceAllType;
import com.dorvania.yicamera.bean.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J29: choosing a camera type on the add-device screen opens the next pairing step. */
@RunWith(RobolectricTestRunner.class)
public class CameraTypeSelectJobTest {

    @Test
    public void tappingAWifiCameraTypeOpensThePairingWait() {
        CameraTypeSelectActivity activity = Robolectric.buildActivity(CameraTypeSelectActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvCameraType);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View tile = null;
        for (int i = 0; i < list.getChildCount() && tile == null; i++) {
            View row = list.getChildAt(i).findViewById(R.id.flCamera);
            if (row != null) {
                DeviceAllType.DeviceType type = (DeviceAllType.DeviceType) row.getTag();
                if (DeviceInfo.getBindApproach(type.getCode()) == 0 && !"w102".equals(type.getCode())
                        && !type.getCode().startsWith("h30")) {
                    tile = row;
                }
            }
        }
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaitConnectionActivity.class.getName(), next.getComponent().getClassName());
    }
}
