package com.syvolin.babycam.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.dorvania.yicamera.fragment.DeviceListJobsTest;
import com.syvolin.babycam.BabyInfoEditActivity;
import com.syvolin.babycam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J97: a baby camera's live view, opened from home, starts on its baby tab, which, with no baby yet, leads to
 * setting one up for that camera.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyControllerFragmentJobTest {

    @Test
    public void theBabyTabOfABabyCameraLeadsToBabySetup() throws Exception {
        String uid = BoundCamera.bind("y501c").getUid();
        MainActivity main = DeviceListJobsTest.tapFirstCamera();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        BabyControllerFragment tab = (BabyControllerFragment) player.getSupportFragmentManager()
                .findFragmentById(com.dorvania.yicamera.R.id.smallContainer);
        tab.requireView().findViewById(R.id.babyNotBind).performClick();
        ShareTestUsers.waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(BabyInfoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, next.getStringExtra("uid"));
    }
}
