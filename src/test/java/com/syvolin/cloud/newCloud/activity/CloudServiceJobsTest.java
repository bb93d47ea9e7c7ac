/*
 * Robolectric tests walk the cloud-service screens as a user would: the not-ready notice,
 * redeeming a charge code, My cloud before and after a camera is paid, and the subscriptions list
 * with its plan moves and deletions. Each test signs in or binds cameras, builds an activity,
 * clicks or touches its views, and waits through await for answers that arrive later. An intent
 * one screen starts is popped from its shadow and used to build the next screen, so the extras
 * carry over. Results are read back from views, toasts, activity results and CloudManager's
 * queries against the test cloud.
 */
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
import com.syvolin.base.view.zjSwitch;
import com.syvolin.cloud.R;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** My cloud service, subscriptions, charge code, cloud-not-ready notice. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceJobsTest {

    /**
     * Every wait in this class goes through here, so all of them pass the same 150 to
     * Cameras.await along with the condition to poll.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        Cameras.await(150, done);
    }

    /** The list's row at position, laid out (each row fills the list's height). */
    private static android.view.View row(RecyclerView list, int position) {
        // The scroll must come before measure and layout: RecyclerView only binds the rows that
        // layout places, and nothing draws here to lay it out on its own.
        list.scrollToPosition(position);
        // Exact 1080×1920 specs give the list a fixed size, so a row that fills the list's height
        // is the only one bound after the scroll.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition returns null for a position that layout did not bind,
        // so a bad position fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void notReadyShowsItsNotice() {
        // setup() runs create, start, postCreate, resume and visible, so the notice text is
        // already bound when it is read.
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
        // 17 digits leave confirm disabled. Once the 18-digit code below is entered, the click
        // goes through to the cloud.
        code.setText("12345678901234567");
        assertFalse(a.findViewById(R.id.tvConfirm).isEnabled());
        code.setText("123456789012345678");
        a.findViewById(R.id.tvConfirm).performClick();
        TextView tip = a.findViewById(R.id.tvTip);
        String expected = a.getString(R.string.cloud_card_input_sub_invalid_none);
        // The cloud answers after the click, so the tip is polled. contentEquals compares the
        // CharSequence that getText returns without converting it first.
        await(() -> expected.contentEquals(tip.getText()));
        assertEquals(expected, tip.getText().toString());
        assertFalse(a.isFinishing());

        // The same 18-digit code now exists in the test cloud with 30, so the second click is
        // accepted and the screen finishes.
        TestAntsApplication.cloud.issueChargeCode("123456789012345678", 30);
        a.findViewById(R.id.tvConfirm).performClick();
        await(a::isFinishing);
        // getNextStartedActivity pops the intent, and that intent builds the confirm screen with
        // the extras the charge screen put on it.
        Intent toConfirm = shadowOf(a).getNextStartedActivity();
        assertEquals(ChargeCodeConfirmActivity.class.getName(), toConfirm.getComponent().getClassName());
        ChargeCodeConfirmActivity confirm = Robolectric.buildActivity(ChargeCodeConfirmActivity.class, toConfirm).setup().get();
        confirm.findViewById(R.id.tvConfirm).performClick();
        await(confirm::isFinishing);
        assertTrue(confirm.isFinishing());
        // After the confirm, the camera's cloud info from the cloud reports it in service.
        assertTrue(Cameras.first(CloudManager.getInstance().queryDeviceCloudInfo("CAMCARD1")).isInService());

        // A fresh screen with the already-redeemed code reports the used code in a toast instead
        // of the inline tip, and it stays open.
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
    @Config(qualifiers = "w393dp-h851dp")
    public void myCloudShowsThePlanOnceTheCameraIsPaid() throws Exception {
        // The uid comes from the bound camera, so the cloud queries below all address this camera.
        String uid = com.dorvania.yicamera.BoundCamera.bind("yunyi.camera.v1").getUid();
        CloudMyActivity unpaid = Robolectric.buildActivity(CloudMyActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        // The unpaid camera's upload switch becomes disabled once its state loads, so the test
        // waits for that before it checks the download row.
        await(() -> !unpaid.findViewById(R.id.myCloudSwitch).isEnabled());
        assertFalse(unpaid.findViewById(R.id.myCloudVideoDownload).isEnabled());
        // its free offer, in months, to be taken before its deadline
        TextView offer = unpaid.findViewById(R.id.serviceTimeText);
        await(() -> offer.getText().length() > 0);
        assertEquals(unpaid.getString(R.string.cloud_activate, unpaid.getString(R.string.system_oneMonth)),
                offer.getText().toString());
        // The expected text is built from the same deadline the cloud returned, formatted through
        // the same DateUtils2 call the screen is expected to use.
        long deadline = CloudManager.getInstance().getFreeCloudInfo(uid).getExpiredTime();
        assertTrue(deadline > System.currentTimeMillis());
        assertEquals(unpaid.getString(R.string.cloud_activateDeadline)
                        + com.syvolin.base.util.DateUtils2.INSTANCE.formatDateForLocale(deadline),
                ((TextView) unpaid.findViewById(R.id.expireTimeText)).getText().toString());
        // The renewal reminder stays hidden while nothing is bought.
        assertEquals(android.view.View.GONE, unpaid.findViewById(R.id.llCloudExpireReminder).getVisibility());

        // After the camera is paid, the settings screen's My cloud row appears, and it is used as
        // the entry to the paid screen.
        Cameras.paidPlan(uid);
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        android.view.View myCloud = settings.findViewById(com.dorvania.yicamera.R.id.myCloud);
        await(() -> myCloud.getVisibility() == android.view.View.VISIBLE);
        myCloud.performClick();
        // Built from the intent the row started, so the uid extra reaches My cloud the same way as
        // in the app.
        CloudMyActivity paid = Robolectric.buildActivity(CloudMyActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TextView status = ((LabelLayout) paid.findViewById(R.id.enterMyCloud)).getDescriptionView();
        await(() -> paid.getString(R.string.cloud_serviceUsing).contentEquals(status.getText()));
        assertEquals(paid.getString(R.string.cloud_serviceUsing), status.getText().toString());
        // Waits for the loading view to leave the layout, so the touch below comes after loading
        // has ended.
        com.dorvania.yicamera.SignedIn.until(() -> paid.findViewById(R.id.loadingMessage) == null);
        // Clears the intents started so far, so Screens.next reads only the one started by the
        // downloads touch.
        shadowOf(paid).clearNextStartedActivities();
        Screens.touch(paid.findViewById(R.id.myCloudVideoDownload));  // its downloads
        assertEquals(CloudVideoDownloadActivity.class.getName(), Screens.next(paid));
        // a month-long plan is not near its end: no renewal notice
        assertEquals(android.view.View.GONE, paid.findViewById(R.id.llCloudExpireReminder).getVisibility());
        // the buy row tells when the plan's next payment is due
        TextView due = ((LabelLayout) paid.findViewById(R.id.buyMyCloudLabel)).getSubtitleView();
        assertTrue(due.isShown());
        assertEquals(paid.getString(R.string.cloud_international_subscription_order_next_payment_time)
                + com.syvolin.base.util.DateUtils2.INSTANCE.formatDateNumeric(
                        Cameras.first(CloudManager.getInstance().queryDeviceCloudInfo(uid)).getEndTime()),
                due.getText().toString());

        // uploading turned off reaches the cloud, and My cloud reads it back
        zjSwitch upload = (zjSwitch) ((LabelLayout) paid.findViewById(R.id.myCloudSwitch)).getIndicatorView();
        assertTrue(upload.isChecked());
        Screens.touch(paid.findViewById(R.id.myCloudSwitch));
        // A query that throws counts as not yet, so polling goes on until the cloud reports upload
        // off.
        await(() -> {
            try {
                return !Cameras.first(CloudManager.getInstance().queryDeviceCloudInfo(uid)).isOpenCloud();
            } catch (Exception e) {
                return false;
            }
        });
        // A new My cloud instance reads the upload state from the cloud, not from the first
        // screen.
        CloudMyActivity again = Robolectric.buildActivity(CloudMyActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        TextView againStatus = ((LabelLayout) again.findViewById(R.id.enterMyCloud)).getDescriptionView();
        await(() -> again.getString(R.string.cloud_serviceUsing).contentEquals(againStatus.getText()));
        assertFalse(((zjSwitch) ((LabelLayout) again.findViewById(R.id.myCloudSwitch)).getIndicatorView()).isChecked());
        // upload is still the first screen's switch.
        assertFalse(upload.isChecked());  // and the switch stayed off where the user put it
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void subscriptionsShowNoServiceUntilBoughtAndAPlanMovesToAnotherCamera() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        Cameras.bind("CAMSUB1", "yunyi.camera.y20");
        // home's Cloud tab: its settings open My cloud, whose cloud plans row opens the subscriptions
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Touching the Cloud tab adds the cloud view, and its settings icon appears later, hence
        // the wait.
        Screens.touch(main.findViewById(com.dorvania.yicamera.R.id.rbCloudTab));
        com.dorvania.yicamera.SignedIn.until(() -> main.findViewById(R.id.cloud_setting_iv) != null);
        // Intents started while the tab opened are dropped, so the next pop is My cloud.
        shadowOf(main).clearNextStartedActivities();
        Screens.touch(main.findViewById(R.id.cloud_setting_iv));
        CloudMyActivity my = Robolectric.buildActivity(CloudMyActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // Touches wait for the free-charge layout, which shows only once My cloud has loaded.
        com.dorvania.yicamera.SignedIn.until(() -> my.findViewById(R.id.freeChargeLayout).isShown());  // loaded
        Screens.touch(my.findViewById(R.id.myDeviceManager));
        Intent toPlans = shadowOf(my).getNextStartedActivity();
        assertEquals(CloudManagementActivity.class.getName(), toPlans.getComponent().getClassName());
        CloudManagementActivity a = Robolectric.buildActivity(CloudManagementActivity.class, toPlans).setup().get();
        android.view.View empty = a.findViewById(R.id.rl_empty_service);
        // With no plan bought, the empty-service view turns visible once the list loads.
        await(() -> empty.getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, empty.getVisibility());

        // A plan bought for the first camera is moved to a second one on its managing screen.
        Cameras.bind("CAMSUB2", "yunyi.camera.y20");
        Cameras.paidPlan("CAMSUB1");
        // Built without extras, the plans screen lists the account's plans and not a single
        // camera's.
        CloudManagementActivity paid = Robolectric.buildActivity(CloudManagementActivity.class).setup().get();
        RecyclerView services = paid.findViewById(R.id.recyclerView);
        await(() -> services.getAdapter() != null && services.getAdapter().getItemCount() > 0);
        // The title is the plan's day count followed by the day word, for example "30" and then
        // that string.
        assertEquals("30" + paid.getString(R.string.cloud_motionDetected_day),  // the plan by its days
                ((TextView) row(services, 0).findViewById(R.id.tv_cloud_order_title)).getText().toString());
        // the cameras' plan states come on their own call, which the managing screen reads as it opens
        await(() -> CloudManager.getInstance().getDeviceCloudInfo("CAMSUB1") != null
                && CloudManager.getInstance().getDeviceCloudInfo("CAMSUB1").isInService());
        // Touching the plan's camera area opens the screen where the camera it covers is chosen.
        row(services, 0).findViewById(R.id.rl_camera).performClick();
        Intent toManage = shadowOf(paid).getNextStartedActivity();
        assertEquals(CloudManagementServiceManageActivity.class.getName(), toManage.getComponent().getClassName());
        CloudManagementServiceManageActivity manage = Robolectric.buildActivity(CloudManagementServiceManageActivity.class,
                toManage).setup().get();
        RecyclerView rows = manage.findViewById(R.id.recyclerView);
        // One row for each bound camera: CAMSUB1 and CAMSUB2.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("30-" + manage.getString(R.string.cloud_subscription_record_loop_fuction),
                ((TextView) manage.findViewById(R.id.tv_cloud_order_title)).getText().toString());
        // the camera it covers is ticked
        assertEquals(manage.getString(R.string.cloud_selected_camera_in_service_num_title, 1, 1),
                ((TextView) manage.findViewById(R.id.tv_service_list_num_title)).getText().toString());
        // Row order is not fixed, so the covered row is found by its ticked mark. If row 0 is
        // ticked, covered is 0 and row 1 is the other one. Otherwise covered is 1 and row 0 is the
        // other one.
        int covered = row(rows, 0).findViewById(R.id.iv_in_service).isSelected() ? 0 : 1;
        // Untick the covered camera first, then tick the other one, so the plan moves instead of
        // covering both.
        row(rows, covered).performClick();
        row(rows, 1 - covered).performClick();
        manage.findViewById(R.id.tv_save).performClick();
        // Save asks for confirmation, and the dialog's right button accepts it.
        com.dorvania.yicamera.Screens.tapInDialog(manage, R.id.btnAntsDialogRight);
        String saved = manage.getString(R.string.cloud_subscription_manager_modify_device_success);
        await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        // RESULT_OK is what the caller receives when this screen returns.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(manage).getResultCode());  // the plans list reloads on return
        // The cloud's first plan now lists only the second camera.
        assertEquals(java.util.List.of("CAMSUB2"),
                Cameras.first(CloudManager.getInstance().queryAllServices()).get(0).getUidList());

        // the Cameras tab shows the camera the plan covers as subscribed, the other one as to subscribe
        CloudManagementActivity tabs = Robolectric.buildActivity(CloudManagementActivity.class).setup().get();
        // A new screen reads the moved plan, and its loading view must be gone before the Cameras
        // tab is touched.
        com.dorvania.yicamera.SignedIn.until(() -> tabs.findViewById(R.id.loadingMessage) == null);
        Screens.touch(tabs.findViewById(R.id.rb_device));
        RecyclerView cameras = tabs.findViewById(R.id.recyclerView);
        java.util.Set<String> states = new java.util.HashSet<>();
        java.util.Set<String> expected = java.util.Set.of(tabs.getString(R.string.cloud_subscription_inService),
                tabs.getString(R.string.cloud_subscription));
        // The set is cleared and rebuilt on each poll, so texts left from an earlier pass cannot
        // make it match.
        await(() -> {
            states.clear();
            for (int i = 0; i < cameras.getAdapter().getItemCount(); i++) {
                states.add(((TextView) row(cameras, i).findViewById(R.id.tv_cloud_state)).getText().toString());
            }
            return states.equals(expected);
        });
        assertEquals(expected, states);

        // a plan that has ended (bought for no days) is deleted from the plans list by a long press
        TestAntsApplication.cloud.googlePlayPurchase("play-ended", "CAMSUB1", 0);
        // Acknowledging sends the purchase to the cloud. The wait below holds until the test cloud
        // records that acknowledgement.
        com.syvolin.cloud.billing.PurchaseManager.instance.acknowledgePurchase(null, "order-ended", "cloud_30d_monthly",
                "com.dorvania.yicamera.yilife", "play-ended", false, null);
        com.dorvania.yicamera.SignedIn.until(() -> TestAntsApplication.cloud.googlePlayAcknowledged("play-ended"));
        CloudManagementActivity plans = Robolectric.buildActivity(CloudManagementActivity.class).setup().get();
        RecyclerView list = plans.findViewById(R.id.recyclerView);
        // Two plans are now listed: the moved one and the ended one.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        String expired = plans.getString(R.string.h5_cloud_order_stateExpired);
        // The ended row is found by its expired bottom text, because the list order is not
        // assumed.
        int ended = expired.contentEquals(((TextView) row(list, 0).findViewById(R.id.tv_bottom)).getText()) ? 0 : 1;
        // A long press on the ended plan asks to delete it, and the dialog's right button
        // confirms.
        row(list, ended).findViewById(R.id.rl_pb).performLongClick();
        com.dorvania.yicamera.Screens.tapInDialog(plans, R.id.btnAntsDialogRight);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // Only the plan that is still running remains.
        assertFalse(expired.contentEquals(((TextView) row(list, 0).findViewById(R.id.tv_bottom)).getText()));
    }
}
