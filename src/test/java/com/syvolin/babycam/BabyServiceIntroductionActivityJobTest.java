package com.syvolin.babycam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.dorvania.yicamera.base.UserManager;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.newCloud.activity.PurchaseJobsTest;
import com.syvolin.cloud.newCloud.download.CloudManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J101: activating the baby service for the account's baby camera (which may still take its free service), from the
 * offer home shows once it has loaded the service state or from the introduction, opens the store page for that camera,
 * by its name; once the service has ended, Renew opens the store. */
@RunWith(RobolectricTestRunner.class)
public class BabyServiceIntroductionActivityJobTest {

    @Test
    public void activateOpensTheStorePageForTheBabyCamera() throws Exception {
        String uid = BoundCamera.bind("y501c").getUid();
        String userId = UserManager.getInstance().getUserInfo().getUserId();
        TestAntsApplication.cloud.e911Purchase(userId, 30); // E911's reminder, which comes first, is done with
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View offer = main.findViewById(com.dorvania.yicamera.R.id.baby_service_activate_remind);
        SignedIn.until(() -> offer.getVisibility() == View.VISIBLE);
        offer.performClick();
        String fromHome = PurchaseJobsTest.storePage(shadowOf(main).getNextStartedActivity());
        assertTrue(fromHome, fromHome.endsWith(PurchaseJobsTest.cameraQuery(uid)));
        // what the bind-success page and the diary tab ask before the diary offers the service
        Cameras.first(CloudManager.getInstance().queryFreeCloudInfo(uid));
        BabyInfoManager.Companion.instance(userId).updateBabyServiceStatus().blockingGet();
        BabyServiceIntroductionActivity activity =
                Robolectric.buildActivity(BabyServiceIntroductionActivity.class).setup().get();
        activity.findViewById(R.id.tvBuyBaby).performClick();
        String page = PurchaseJobsTest.storePage(shadowOf(activity).getNextStartedActivity());
        assertTrue(page, page.endsWith(PurchaseJobsTest.cameraQuery(uid)));

        // the service bought and ended: the baby service home offers to renew it
        TestAntsApplication.cloud.baby().purchase(userId, System.currentTimeMillis() - 60000);
        BabyServiceActivity home = Robolectric.buildActivity(BabyServiceActivity.class).setup().get();
        ShareTestUsers.waitFor(() -> home.findViewById(R.id.service_expired).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.renew_block).performClick();
        PurchaseJobsTest.storePage(shadowOf(home).getNextStartedActivity());
    }
}
