package com.syvolin.babycam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.syvolin.cloud.newCloud.activity.InternationalPurchaseActivity;
import com.syvolin.cloud.newCloud.activity.PurchaseJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J95: the store page's baby service entry opens the baby service home, which shows the account's service state and
 * its babies. */
@RunWith(RobolectricTestRunner.class)
public class BabyServiceActivityJobTest {

    @Test
    public void paidServiceShowsDaysLeft() throws Exception {
        String userId = ShareTestUsers.signUpAndSignIn("home@example.com");
        TestAntsApplication.cloud.baby().purchase(userId, System.currentTimeMillis() + 10L * 24 * 3600 * 1000 + 60000);
        InternationalPurchaseActivity store = Robolectric.buildActivity(InternationalPurchaseActivity.class,
                new Intent().putExtra("path", TestAntsApplication.cloud.url() + "/store")).setup().get();
        PurchaseJobsTest.pageCalls(store.findViewById(R.id.dWebview), "toAppBabyServiceList", "{}");
        Intent opened = shadowOf(store).getNextStartedActivity();
        assertEquals(BabyServiceActivity.class.getName(), opened.getComponent().getClassName());
        BabyServiceActivity activity = Robolectric.buildActivity(BabyServiceActivity.class, opened).setup().get();
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.service_active).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.service_active).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.service_nonactive).getVisibility());
        assertEquals(activity.getString(R.string.baby_service_head_content_subscribe, 10),
                ((TextView) activity.findViewById(R.id.service_des)).getText().toString());
    }
}
