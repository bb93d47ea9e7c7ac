/*
 * Drives BabyInfoEditActivity for a freshly signed-up account and reads the outcome back through
 * BabyInfoApi. The first test fills in and saves a new baby. The second saves after the screen has
 * gone through pause, stop, start and resume. The third cancels the camera and checks that nothing
 * further is started. Each test signs up its own email, so their accounts differ.
 */
package com.syvolin.babycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A new baby's name and gender, saved from the edit screen, reach the account's baby list. */
@RunWith(RobolectricTestRunner.class)
public class BabyInfoEditActivityJobTest {

    @Test
    public void savedBabyIsListedForTheAccount() throws Exception {
        // Returns the user id the baby list is later fetched for.
        String userId = ShareTestUsers.signUpAndSignIn("edit@example.com");
        // Both passing BABYID_NOTSET here and leaving baby_id out in the second test lead to a new
        // baby, as the list sizes of 1 show.
        Intent intent = new Intent().putExtra("baby_id", BabyInfo.Companion.getBABYID_NOTSET())
                .putExtra("babyinfo_action", BabyInfoEditActivity.getACTION_EDIT());
        ActivityController<BabyInfoEditActivity> controller =
                Robolectric.buildActivity(BabyInfoEditActivity.class, intent).setup();
        BabyInfoEditActivity activity = controller.get();
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.etNick) != null);
        ((EditText) activity.findViewById(R.id.etNick)).setText("Mia");
        ((RadioButton) activity.findViewById(R.id.rbFemale)).setChecked(true);
        android.view.View save = activity.findViewById(R.id.tvSave);
        ShareTestUsers.waitFor(() -> save.getWidth() > 0);
        // If the wait ended without a width, this assert fails with a message.
        assertTrue("Save has no width to tap", save.getWidth() > 0);
        save.performClick();
        // Waiting for the activity to finish gives the save time to complete before the list is
        // fetched.
        ShareTestUsers.waitFor(activity::isFinishing);

        // The list comes straight from the API with blockingGet, not from the app's screens.
        List<BabyInfo> babies = BabyHttp.retrofit.create(BabyInfoApi.class).getBabyList(userId).blockingGet().data;
        assertEquals(1, babies.size());
        assertEquals("Mia", babies.get(0).getNickName());
        assertEquals(BabyInfo.Companion.getFEMALE(), babies.get(0).getGender());
        assertTrue(activity.isFinishing());
    }

    /** A form left for another screen (a photo pick) and come back to still saves the baby. */
    @Test
    public void babyIsSavedAfterTheFormCameBack() throws Exception {
        String userId = ShareTestUsers.signUpAndSignIn("back@example.com");
        ActivityController<BabyInfoEditActivity> controller = Robolectric.buildActivity(BabyInfoEditActivity.class,
                new Intent().putExtra("babyinfo_action", BabyInfoEditActivity.getACTION_EDIT())).setup();
        BabyInfoEditActivity activity = controller.get();
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.etNick) != null);
        // Runs the lifecycle through pause, stop, start and resume before the form is filled, as
        // when a photo pick leaves and returns.
        controller.pause().stop().start().resume();
        ((EditText) activity.findViewById(R.id.etNick)).setText("Noa");
        Screens.touch(activity.findViewById(R.id.tvSave));
        ShareTestUsers.waitFor(activity::isFinishing);

        List<BabyInfo> babies = BabyHttp.retrofit.create(BabyInfoApi.class).getBabyList(userId).blockingGet().data;
        assertEquals(1, babies.size());
        assertEquals("Noa", babies.get(0).getNickName());
    }

    /** The camera left without taking a photo opens no crop screen. */
    @Test
    public void cameraLeftWithoutAPhotoOpensNoCropScreen() throws Exception {
        ShareTestUsers.signUpAndSignIn("camera@example.com");
        // Camera permission and mounted storage are set up first, so the Photograph option can go
        // on to the capture intent asserted below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        BabyInfoEditActivity activity = Robolectric.buildActivity(BabyInfoEditActivity.class,
                new Intent().putExtra("babyinfo_action", BabyInfoEditActivity.getACTION_EDIT())).setup().get();
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.ivUserIcon) != null);
        Screens.touch(activity.findViewById(R.id.ivUserIcon));
        Screens.touch(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btnPhotograph));
        // The next started activity is the camera request.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled result with no data is fed back, after which no activity, such as a crop
        // screen, may be started.
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
