/*
 * One Robolectric test signs a user in and takes the intent that the My tab's smart-service row
 * starts. It builds the hub from that intent and checks that, with nothing bought, the not-bought
 * panel shows and the bought panel is hidden. Pressing buy must then start the intro-and-purchase
 * screen.
 */
package com.dorvania.yicamera.activity.smartservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The hub (from the My tab's row), with no smart service bought, offers it, and buying leads to the service
 * plans page. */
@RunWith(RobolectricTestRunner.class)
public class SmartServiceJobTest {
    @Test
    public void unpaidHubOffersTheServicePlans() {
        // A freshly signed-in user has no smart service bought, which gives the not-bought state
        // checked below.
        SignedIn.user();
        Intent toHub = Screens.myTabRow(R.id.llSmartService);
        assertEquals(SmartServiceActivity.class.getName(), toHub.getComponent().getClassName());
        SmartServiceActivity a = Robolectric.buildActivity(SmartServiceActivity.class, toHub).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_no_buy_smart).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_already_buy_smart).getVisibility());
        a.findViewById(R.id.iv_buy_service).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SmartServiceIntroAndPurcharse.class.getName(), next.getComponent().getClassName());
    }
}
