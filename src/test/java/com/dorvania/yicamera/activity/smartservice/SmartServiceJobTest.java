package com.dorvania.yicamera.activity.smartservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorvania.yicamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J59: with no smart service bought the hub offers it, and buying leads to the service plans page. */
@RunWith(RobolectricTestRunner.class)
public class SmartServiceJobTest {
    @Test
    public void unpaidHubOffersTheServicePlans() {
        SmartServiceActivity a = Robolectric.buildActivity(SmartServiceActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_no_buy_smart).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_already_buy_smart).getVisibility());
        a.findViewById(R.id.iv_buy_service).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SmartServiceIntroAndPurcharse.class.getName(), next.getComponent().getClassName());
    }
}
