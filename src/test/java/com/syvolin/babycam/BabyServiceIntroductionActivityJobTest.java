package com.syvolin.babycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.base.UserManager;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.newCloud.activity.InternationalPurchaseActivity;
import com.syvolin.cloud.newCloud.download.CloudManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J101: activating the baby service for the account's baby camera (which may still take its free service) opens the
 * store page for that camera. */
@RunWith(RobolectricTestRunner.class)
public class BabyServiceIntroductionActivityJobTest {

    @Test
    public void activateOpensTheStorePageForTheBabyCamera() throws Exception {
        String uid = BoundCamera.bind("y501c").getUid();
        String userId = UserManager.getInstance().getUserInfo().getUserId();
        // what the bind-success page and the diary tab ask before the diary offers the service
        Cameras.first(CloudManager.getInstance().queryFreeCloudInfo(uid));
        BabyInfoManager.Companion.instance(userId).updateBabyServiceStatus().blockingGet();
        BabyServiceIntroductionActivity activity =
                Robolectric.buildActivity(BabyServiceIntroductionActivity.class).setup().get();
        activity.findViewById(R.id.tvBuyBaby).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternationalPurchaseActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("path"), opened.getStringExtra("path").endsWith("&uid=" + uid));
    }
}
