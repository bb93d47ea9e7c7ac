package com.syvolin.babycam.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.syvolin.babycam.BabyInfoEditActivity;
import com.syvolin.babycam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J97: the live view's baby tab, for a camera with no baby yet, leads to setting one up for that camera. */
@RunWith(RobolectricTestRunner.class)
public class BabyControllerFragmentJobTest {

    @Test
    public void cameraWithoutBabyLeadsToBabySetup() throws Exception {
        ShareTestUsers.signUpAndSignIn("controller@example.com");
        ShareTestUsers.bindCamera("BABYCAM0000000000097", "DID097", "yunyi.camera.v1");
        ShareTestUsers.loadDevices();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BabyControllerFragment tab = BabyControllerFragment.Companion.getInstance("BABYCAM0000000000097");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        tab.requireView().findViewById(R.id.babyNotBind).performClick();
        ShareTestUsers.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(BabyInfoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BABYCAM0000000000097", next.getStringExtra("uid"));
    }
}
