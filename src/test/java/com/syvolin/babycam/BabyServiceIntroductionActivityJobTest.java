package com.syvolin.babycam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J101: buying the baby service with no baby camera on the account stops at the "no baby camera" dialog. */
@RunWith(RobolectricTestRunner.class)
public class BabyServiceIntroductionActivityJobTest {

    @Test
    public void buyWithoutBabyCameraShowsTheNoDeviceDialog() throws Exception {
        ShareTestUsers.signUpAndSignIn("buy@example.com");
        BabyServiceIntroductionActivity activity =
                Robolectric.buildActivity(BabyServiceIntroductionActivity.class).setup().get();
        activity.findViewById(R.id.tvBuyBaby).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(!dialog.isShowing());
    }
}
