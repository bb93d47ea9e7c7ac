package com.syvolin.babycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.fragment.DeviceListJobsTest;
import com.syvolin.cloud.newCloud.activity.InternationalPurchaseActivity;
import com.syvolin.cloud.newCloud.download.CloudManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J101: buying the baby service with no baby camera on the account stops at the "no baby camera" dialog; with a
 * baby camera bound whose free service is still to be taken, home offers the service once the app has checked the
 * service state (as arming from home does), and the offer opens the service page for that camera.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyServiceIntroductionActivityJobTest {

    @Test
    public void withoutABabyCameraBuyingStopsAndWithOneHomeOffersTheService() throws Exception {
        SignedIn.user();
        BabyServiceIntroductionActivity activity =
                Robolectric.buildActivity(BabyServiceIntroductionActivity.class).setup().get();
        activity.findViewById(R.id.tvBuyBaby).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(!dialog.isShowing());

        String uid = BoundCamera.bind("y501c").getUid();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        RecyclerView list = main.findViewById(com.dorvania.yicamera.R.id.rvDeviceList);
        SignedIn.until(() -> DeviceListJobsTest.row(list, 4) >= 0 && CloudManager.getInstance().getFreeCloudInfo(uid) != null);
        main.findViewById(com.dorvania.yicamera.R.id.rlArmed).performClick();
        SignedIn.until(() -> BabyInfoManager.instance() != null && BabyInfoManager.instance().getBabyServiceStatus() != null);
        home.pause().resume();
        View offer = main.findViewById(com.dorvania.yicamera.R.id.baby_service_activate_remind);
        assertEquals(View.VISIBLE, offer.getVisibility());

        shadowOf(main).clearNextStartedActivities();
        offer.performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InternationalPurchaseActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("path").endsWith("&uid=" + uid));
    }
}
