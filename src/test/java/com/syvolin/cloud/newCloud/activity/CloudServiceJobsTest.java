package com.syvolin.cloud.newCloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.cloud.R;
import com.syvolin.cloud.Cameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J48 my cloud service, J49 subscriptions, J53 charge code, J55 cloud-not-ready notice. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceJobsTest {

    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        Cameras.await(150, done);
    }

    @Test
    public void notReadyShowsItsNotice() {
        NotReadyActivity a = Robolectric.buildActivity(NotReadyActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.tvNotReady)).getText().length() > 0);
    }

    @Test
    public void unknownChargeCodeIsRefusedInline() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        ChargeCodeActivity a = Robolectric.buildActivity(ChargeCodeActivity.class,
                new Intent().putExtra("uid", "CAM1")).setup().get();
        EditText code = a.findViewById(R.id.etPassword);
        code.setText("12345678901234567");
        assertFalse(a.findViewById(R.id.tvConfirm).isEnabled());
        code.setText("123456789012345678");
        a.findViewById(R.id.tvConfirm).performClick();
        TextView tip = a.findViewById(R.id.tvTip);
        String expected = a.getString(R.string.cloud_card_input_sub_invalid_none);
        await(() -> expected.contentEquals(tip.getText()));
        assertEquals(expected, tip.getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void myCloudShowsThePlanOnceTheCameraIsPaid() throws Exception {
        String uid = com.dorvania.yicamera.BoundCamera.bind("yunyi.camera.v1").getUid();
        CloudMyActivity unpaid = Robolectric.buildActivity(CloudMyActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        await(() -> !unpaid.findViewById(R.id.myCloudSwitch).isEnabled());
        assertFalse(unpaid.findViewById(R.id.myCloudVideoDownload).isEnabled());

        Cameras.paidPlan(uid);
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        android.view.View myCloud = settings.findViewById(com.dorvania.yicamera.R.id.myCloud);
        await(() -> myCloud.getVisibility() == android.view.View.VISIBLE);
        myCloud.performClick();
        CloudMyActivity paid = Robolectric.buildActivity(CloudMyActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TextView status = ((LabelLayout) paid.findViewById(R.id.enterMyCloud)).getDescriptionView();
        await(() -> paid.getString(R.string.cloud_serviceUsing).contentEquals(status.getText()));
        assertEquals(paid.getString(R.string.cloud_serviceUsing), status.getText().toString());
        assertTrue(paid.findViewById(R.id.myCloudVideoDownload).isEnabled());
    }

    @Test
    public void subscriptionsOfAnUnpaidAccountShowNoService() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        Cameras.bind("CAMSUB1", "yunyi.camera.y20");
        CloudManagementActivity a = Robolectric.buildActivity(CloudManagementActivity.class).setup().get();
        android.view.View empty = a.findViewById(R.id.rl_empty_service);
        await(() -> empty.getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, empty.getVisibility());
    }
}
