package com.syvolin.cloud.newCloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.cloud.R;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.dorvania.yicamera.TestAntsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J48 my cloud service, J49 subscriptions, J53 charge code, J55 cloud-not-ready notice. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceJobsTest {

    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        Cameras.await(150, done);
    }

    /** The list's row at position, laid out (each row fills the list's height). */
    private static android.view.View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void notReadyShowsItsNotice() {
        NotReadyActivity a = Robolectric.buildActivity(NotReadyActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.tvNotReady)).getText().length() > 0);
    }

    @Test
    public void aChargeCodeIsRedeemedOnceAndAnUnknownOneRefusedInline() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        Cameras.bind("CAMCARD1", "yunyi.camera.y20");
        ChargeCodeActivity a = Robolectric.buildActivity(ChargeCodeActivity.class,
                new Intent().putExtra("uid", "CAMCARD1")).setup().get();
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

        TestAntsApplication.cloud.issueChargeCode("123456789012345678", 30);
        a.findViewById(R.id.tvConfirm).performClick();
        await(a::isFinishing);
        Intent toConfirm = shadowOf(a).getNextStartedActivity();
        assertEquals(ChargeCodeConfirmActivity.class.getName(), toConfirm.getComponent().getClassName());
        ChargeCodeConfirmActivity confirm = Robolectric.buildActivity(ChargeCodeConfirmActivity.class, toConfirm).setup().get();
        confirm.findViewById(R.id.tvConfirm).performClick();
        await(confirm::isFinishing);
        assertTrue(confirm.isFinishing());
        assertTrue(Cameras.first(CloudManager.getInstance().queryDeviceCloudInfo("CAMCARD1")).isInService());

        ChargeCodeActivity again = Robolectric.buildActivity(ChargeCodeActivity.class,
                new Intent().putExtra("uid", "CAMCARD1")).setup().get();
        ((EditText) again.findViewById(R.id.etPassword)).setText("123456789012345678");
        again.findViewById(R.id.tvConfirm).performClick();
        String used = again.getString(R.string.cloud_card_input_sub_invalid_used);
        await(() -> used.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(used, ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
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
    public void subscriptionsShowNoServiceUntilBoughtAndAPlanMovesToAnotherCamera() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        Cameras.bind("CAMSUB1", "yunyi.camera.y20");
        CloudManagementActivity a = Robolectric.buildActivity(CloudManagementActivity.class).setup().get();
        android.view.View empty = a.findViewById(R.id.rl_empty_service);
        await(() -> empty.getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, empty.getVisibility());

        // A plan bought for the first camera is moved to a second one on its managing screen.
        Cameras.bind("CAMSUB2", "yunyi.camera.y20");
        Cameras.paidPlan("CAMSUB1");
        CloudManagementActivity paid = Robolectric.buildActivity(CloudManagementActivity.class).setup().get();
        RecyclerView services = paid.findViewById(R.id.recyclerView);
        await(() -> services.getAdapter() != null && services.getAdapter().getItemCount() > 0);
        row(services, 0).findViewById(R.id.rl_camera).performClick();
        Intent toManage = shadowOf(paid).getNextStartedActivity();
        assertEquals(CloudManagementServiceManageActivity.class.getName(), toManage.getComponent().getClassName());
        CloudManagementServiceManageActivity manage = Robolectric.buildActivity(CloudManagementServiceManageActivity.class,
                toManage).setup().get();
        RecyclerView rows = manage.findViewById(R.id.recyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());
        int covered = row(rows, 0).findViewById(R.id.iv_in_service).isSelected() ? 0 : 1;
        row(rows, covered).performClick();
        row(rows, 1 - covered).performClick();
        manage.findViewById(R.id.tv_save).performClick();
        com.dorvania.yicamera.Screens.tapInDialog(manage, R.id.btnAntsDialogRight);
        String saved = manage.getString(R.string.cloud_subscription_manager_modify_device_success);
        await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(java.util.List.of("CAMSUB2"),
                Cameras.first(CloudManager.getInstance().queryAllServices()).get(0).getUidList());
    }
}
