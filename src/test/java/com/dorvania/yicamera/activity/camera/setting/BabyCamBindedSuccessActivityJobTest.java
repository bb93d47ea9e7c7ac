/*
 * Pairs a baby camera, follows the paired screen's "next" into the new-baby form, saves a baby
 * there, then asks the baby service directly for the user's babies. Each screen is built from the
 * intent the previous one started, so the camera's uid travels in its extras from pairing to the
 * form. The test then checks the saved nickname through the API rather than the screen.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.camera.connection.ConnectionForBarcodeActivity;
import com.dorvania.yicamera.activity.camera.connection.WifiPairingJobTest;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceAllType;
import com.syvolin.babycam.BabyHttp;
import com.syvolin.babycam.BabyInfoApi;
import com.syvolin.babycam.BabyInfoEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A baby camera paired from its tile goes on to the baby-cam paired screen, whose "next" opens, with no baby yet, the new-baby form for that camera. */
@RunWith(RobolectricTestRunner.class)
public class BabyCamBindedSuccessActivityJobTest {

    @Test
    public void nextLeadsToCreatingABaby() throws Exception {
        ConnectionForBarcodeActivity bind = WifiPairingJobTest.pair(DeviceAllType.DeviceType.DEVICE_Y501C, "BABYCAM0000000000102");
        // The user name is read now, while signed in after pairing, because the baby list is
        // queried by it at the end.
        String userId = UserManager.getInstance().getUserInfo().getUserName();
        Screens.scrollToAndTouch(bind.findViewById(R.id.next));
        // Peeking leaves the started intent in the queue, so the next line still gets it; the wait
        // covers pairing that finishes later.
        SignedIn.until(() -> shadowOf(bind).peekNextStartedActivity() != null);
        Intent toPaired = shadowOf(bind).getNextStartedActivity();
        assertEquals(BabyCamBindedSuccessActivity.class.getName(), toPaired.getComponent().getClassName());
        BabyCamBindedSuccessActivity paired = Robolectric.buildActivity(BabyCamBindedSuccessActivity.class, toPaired).setup().get();
        // The paired screen starts the form inside the click, so the intent can be read right away
        // with no wait.
        paired.findViewById(R.id.next).performClick();
        Intent next = shadowOf(paired).getNextStartedActivity();
        assertEquals(BabyInfoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BABYCAM0000000000102", next.getStringExtra("uid"));
        assertTrue(paired.isFinishing());

        // The controller is kept so the form can be paused, stopped and destroyed at the end.
        org.robolectric.android.controller.ActivityController<BabyInfoEditActivity> screen =
                Robolectric.buildActivity(BabyInfoEditActivity.class, next).setup();
        BabyInfoEditActivity edit = screen.get();
        ShareTestUsers.waitFor(() -> edit.findViewById(com.syvolin.babycam.R.id.etNick) != null);
        ((EditText) edit.findViewById(com.syvolin.babycam.R.id.etNick)).setText("Leo");
        android.view.View save = edit.findViewById(com.syvolin.babycam.R.id.tvSave);
        // The wait ends either way; the assert then gives a readable failure if Save was never
        // laid out with a width.
        ShareTestUsers.waitFor(() -> save.getWidth() > 0);
        assertTrue("Save has no width to tap", save.getWidth() > 0);
        save.performClick();
        // The add-new view appearing is taken as the sign that the save went through and the form
        // moved on.
        ShareTestUsers.waitFor(() -> edit.findViewById(com.syvolin.babycam.R.id.addNew) != null);

        // Index 0 is read because the user had no baby before this save, so the only baby listed
        // should be the one just saved.
        assertEquals("Leo", BabyHttp.retrofit.create(BabyInfoApi.class).getBabyList(userId).blockingGet().data
                .get(0).getNickName());
        screen.pause().stop().destroy();
    }
}
