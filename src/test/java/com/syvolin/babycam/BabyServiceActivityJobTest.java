/*
 * Runs one path through the baby service screens against TestAntsApplication's cloud. It binds a
 * camera, buys ten days of service, and adds a baby bound to that camera. It then opens
 * BabyServiceActivity from the store page's toAppBabyServiceList call and checks the subscribed
 * state. It flips the diary switch and waits for BabyInfoManager to report the new state. Last, it
 * opens BabyDeviceManageActivity from the cameras row and compares the listed name with
 * DeviceManager's nickname for the camera.
 */
package com.syvolin.babycam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.babycam.mybaby.BabyDeviceManageActivity;
import com.syvolin.cloud.newCloud.activity.InternationalPurchaseActivity;
import com.syvolin.cloud.newCloud.activity.PurchaseJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store page's baby service entry opens the baby service home, which shows the account's service state and
 * its babies; a baby's page keeps its settings and lists its cameras by their names. */
@RunWith(RobolectricTestRunner.class)
public class BabyServiceActivityJobTest {

    @Test
    public void paidServiceShowsTheBabyAndKeepsItsDiarySetting() throws Exception {
        String uid = BoundCamera.bind("y501c").getUid();
        String userId = SignedIn.user().getUserId();
        // Expiry is now plus 864,000,000 ms (10 days) plus 60,000 ms. The extra minute keeps a
        // rounded-down day count at 10 after the seconds the test takes.
        TestAntsApplication.cloud.baby().purchase(userId, System.currentTimeMillis() + 10L * 24 * 3600 * 1000 + 60000);
        BabyInfo baby = new BabyInfo();
        baby.setNickName("Ada");
        BabyInfoManager babies = BabyInfoManager.Companion.instance(userId);
        // addBaby emits the new baby's id, which the binding and the later switch lookup use.
        long babyId = babies.addBaby(baby).blockingGet();
        babies.bindBabyIdToDevice(babyId, uid).blockingGet();

        InternationalPurchaseActivity store = Robolectric.buildActivity(InternationalPurchaseActivity.class,
                new Intent().putExtra("path", TestAntsApplication.cloud.url() + "/store")).setup().get();
        // The page's toAppBabyServiceList call with an empty JSON argument starts
        // BabyServiceActivity. Robolectric only records that intent, so it is read next.
        PurchaseJobsTest.pageCalls(store.findViewById(R.id.dWebview), "toAppBabyServiceList", "{}");
        Intent opened = shadowOf(store).getNextStartedActivity();
        assertEquals(BabyServiceActivity.class.getName(), opened.getComponent().getClassName());
        // The activity is built from the recorded intent, so it gets whatever extras the store
        // passed.
        BabyServiceActivity activity = Robolectric.buildActivity(BabyServiceActivity.class, opened).setup().get();
        // The service state loads after setup, so the test waits before checking the nonactive
        // view and the 10-day description.
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.service_active).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.service_nonactive).getVisibility());
        assertEquals(activity.getString(R.string.baby_service_head_content_subscribe, 10),
                ((TextView) activity.findViewById(R.id.service_des)).getText().toString());

        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.settingPannel) != null
                && activity.findViewById(R.id.settingPannel).getVisibility() == View.VISIBLE);
        assertEquals("Ada", ((TextView) activity.findViewById(R.id.baby_name)).getText().toString());
        assertEquals(activity.getString(R.string.baby_service_setting_diary_switch), // the switch's row says what it turns on
                ((TextView) activity.findViewById(R.id.diarySetting).findViewById(R.id.base_label_title)).getText().toString());
        zjSwitch diary = (zjSwitch) ((LabelLayout) activity.findViewById(R.id.diarySetting)).getIndicatorView();
        // The old state is read first so the check holds either way: diaryState should become 0 if
        // the switch was on, and 1 if it was off.
        boolean was = diary.isChecked();
        diary.performClick();
        SignedIn.until(() -> babies.getBabySwitch(babyId).blockingGet().getDiaryState() == (was ? 0 : 1));
        assertEquals(!was, diary.isChecked());

        // the baby's cameras, listed by their names
        activity.findViewById(R.id.cameraInUse).performClick();
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(BabyDeviceManageActivity.class.getName(), manage.getComponent().getClassName());
        BabyDeviceManageActivity cameras = Robolectric.buildActivity(BabyDeviceManageActivity.class, manage).setup().get();
        RecyclerView bound = cameras.findViewById(R.id.rvBindedDevices);
        ShareTestUsers.waitFor(() -> bound.getAdapter().getItemCount() == 1);
        // Measuring and laying out by hand makes the RecyclerView create its first row, so
        // getChildAt(0) has a view.
        bound.measure(1080, 1920);
        bound.layout(0, 0, 1080, 1920);
        // The expected name is the nickname DeviceManager holds for the bound uid, not a fixed
        // string.
        assertEquals(com.dorvania.yicamera.db.DeviceManager.getInstance().getDeviceByUid(uid).nickName,
                ((TextView) bound.getChildAt(0).findViewById(R.id.tvDeviceName)).getText().toString());
    }
}
