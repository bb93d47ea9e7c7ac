package com.syvolin.babycam;

import static org.junit.Assert.assertEquals;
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

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Activating the baby service for the account's baby camera (which may still take its free service), from the
 * offer home shows once it has loaded the service state or from the introduction, opens the store page for that camera,
 * by its name; once its free service is taken and the service has ended, Renew opens the store. */
@RunWith(RobolectricTestRunner.class)
public class BabyServiceIntroductionActivityJobTest {
    /** The cloud's server closes connections left idle for 1 s (30 s otherwise; it looks every 100 ms). */
    @BeforeClass
    public static void shortIdleTimeout() {
        System.setProperty("sun.net.httpserver.idleInterval", "1");
        System.setProperty("sun.net.httpserver.clockTick", "100");
    }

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
        // the store activates the camera's free service there; the app asks the camera's offer again
        Cameras.first(CloudManager.getInstance().activateDeviceCloud(uid));
        Cameras.first(CloudManager.getInstance().queryFreeCloudInfo(uid));

        // a pause, in which the server closes the idle connections: the next requests are still answered at once
        Thread.sleep(1500);
        // the service bought and ended: the baby service home offers to renew it
        TestAntsApplication.cloud.baby().purchase(userId, System.currentTimeMillis() - 60000);
        BabyServiceActivity home = Robolectric.buildActivity(BabyServiceActivity.class).setup().get();
        ShareTestUsers.waitFor(() -> home.findViewById(R.id.service_expired).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.service_expired).getVisibility());
        home.findViewById(R.id.renew_block).performClick();
        PurchaseJobsTest.storePage(shadowOf(home).getNextStartedActivity());
    }
}
