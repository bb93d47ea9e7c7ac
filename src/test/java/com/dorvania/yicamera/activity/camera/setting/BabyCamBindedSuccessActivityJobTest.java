package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.syvolin.babycam.BabyHttp;
import com.syvolin.babycam.BabyInfoApi;
import com.syvolin.babycam.BabyInfoEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J102: "next" on the baby-cam paired screen opens, with no baby yet, the new-baby form for that camera. */
@RunWith(RobolectricTestRunner.class)
public class BabyCamBindedSuccessActivityJobTest {

    @Test
    public void nextLeadsToCreatingABaby() throws Exception {
        String userId = ShareTestUsers.signUpAndSignIn("paired@example.com");
        BabyCamBindedSuccessActivity paired = Robolectric.buildActivity(BabyCamBindedSuccessActivity.class,
                new Intent().putExtra("uid", "BABYCAM0001")).setup().get();
        paired.findViewById(R.id.next).performClick();
        Intent next = shadowOf(paired).getNextStartedActivity();
        assertEquals(BabyInfoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BABYCAM0001", next.getStringExtra("uid"));
        assertTrue(paired.isFinishing());

        org.robolectric.android.controller.ActivityController<BabyInfoEditActivity> screen =
                Robolectric.buildActivity(BabyInfoEditActivity.class, next).setup();
        BabyInfoEditActivity edit = screen.get();
        ShareTestUsers.waitFor(() -> edit.findViewById(com.syvolin.babycam.R.id.etNick) != null);
        ((EditText) edit.findViewById(com.syvolin.babycam.R.id.etNick)).setText("Leo");
        edit.findViewById(com.syvolin.babycam.R.id.tvSave).performClick();
        ShareTestUsers.waitFor(() -> edit.findViewById(com.syvolin.babycam.R.id.addNew) != null);

        assertEquals("Leo", BabyHttp.retrofit.create(BabyInfoApi.class).getBabyList(userId).blockingGet().data
                .get(0).getNickName());
        screen.pause().stop().destroy();
    }
}
