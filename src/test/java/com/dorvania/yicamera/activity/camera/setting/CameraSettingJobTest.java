/*
 * Opens a bound camera's settings, either directly with its uid or through the intent that home's
 * gear starts. One test checks the screen's layout, renames the camera through the rename screen,
 * sets a PIN on the cloud and reopens from home to see a PIN check. The other confirms removal and
 * expects home to open and the camera to leave the list. Both rely on reload to fetch the cloud's
 * device list into DeviceManager before reading a device.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.CameraSettingFragment;
import com.dorvania.yicamera.fragment.CameraSettingFragmentJobTest;
import com.syvolin.base.view.LabelLayout;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Open a camera's settings from home's gear (its PIN asked for only once it has one), rename it, remove
 * it from the account. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingJobTest {

    /**
     * Static and shared by the helpers and both tests; each test sets it by binding before any
     * lookup uses it.
     */
    private static String uid;

    /**
     * Opens the settings directly with the uid, skipping home and any PIN check.
     */
    private static CameraSettingActivity open() {
        uid = BoundCamera.bind("yunyi.camera.v1").getUid();
        Intent intent = new Intent().putExtra("uid", uid);
        CameraSettingActivity activity = Robolectric.buildActivity(CameraSettingActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * Success and error are both stored, so the wait ends on either outcome; reads made after it
     * use the refreshed local list.
     */
    private static void reload() {
        AtomicReference<Object> listed = new AtomicReference<>();
        DeviceManager.getInstance().getMyDeviceList().subscribe(listed::set, listed::set);
        SignedIn.until(() -> listed.get() != null);
    }

    /** The settings that home's gear opens for the camera. */
    private static CameraSettingActivity fromHome() {
        Intent gear = CameraSettingFragmentJobTest.settingsFromHome();
        // Starts recorded while home's gear was tapped are dropped, so later queue reads see only
        // starts made by the settings screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(CameraSettingActivity.class, gear).setup().get();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void settingsOpenFromHomeAskingForAPinOnlyWhenSetAndTheCameraIsRenamedOnTheCloud() {
        uid = BoundCamera.bind("yunyi.camera.v1").getUid();
        CameraSettingActivity activity = fromHome();
        // Lets work posted during setup run before checking that no PIN screen was started for a
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        // No for-result start means no PIN was asked for, since the camera has none yet.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof CameraSettingFragment);
        LabelLayout name = activity.findViewById(R.id.llCameraName);
        // A newly bound camera shows its model string as its name.
        assertEquals("yunyi.camera.v1", ((TextView) name.getDescriptionView()).getText().toString());

        // The rows (the name's, the cloud's unlock) are a finger's height, their titles off the left edge; a finger
        // opens the name's.
        android.view.ViewGroup unlock = activity.findViewById(R.id.rlUnlock);
        // Positions and sizes are only read once the unlock row is on screen.
        SignedIn.until(unlock::isShown);
        // Each pair holds a row and its title view, checked against the same two dimensions.
        for (android.view.View[] r : new android.view.View[][] {{name, name.getTitleView()}, {unlock, unlock.getChildAt(0)}}) {
            int[] row = new int[2];
            int[] title = new int[2];
            r[0].getLocationInWindow(row);
            r[1].getLocationInWindow(title);
            assertTrue(r[0].getHeight() >= activity.getResources().getDimensionPixelSize(R.dimen.base_label_min_height));
            // For example, a row at x 0 and a title at x 12 with 4 start padding gives 16, which
            // passes if base_label_padding is 16 px or less.
            assertTrue(title[0] + r[1].getPaddingStart() - row[0] >= activity.getResources().getDimensionPixelSize(R.dimen.base_label_padding));
        }
        Screens.touch(name);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraChangeNameActivity.class.getName(), next.getComponent().getClassName());
        CameraChangeNameActivity rename = Robolectric.buildActivity(CameraChangeNameActivity.class, next).setup().get();
        ((EditText) rename.findViewById(R.id.edtNickName)).setText("Hallway");
        rename.findViewById(R.id.btnSave).performClick();
        // Renaming finishes the screen only after the save, so the wait marks the cloud update.
        SignedIn.until(rename::isFinishing);

        // The cloud now holds the new name; reload brings it into DeviceManager.
        reload();
        assertEquals("Hallway", DeviceManager.getInstance().getDeviceByUid(uid).nickName);

        // A PIN set for the camera (on another phone): the gear now asks for it first.
        UserInfo user = UserManager.getInstance().getUserInfo();
        AtomicReference<Object> pinned = new AtomicReference<>();
        // The old PIN is passed empty because the camera had none; both outcomes end the wait
        // below.
        CloudApi.changePincode(user.getUserName(), uid, "", "1234", user.loadToken(), user.getTokenSecret())
                .subscribe(pinned::set, pinned::set);
        SignedIn.until(() -> pinned.get() != null);
        // Reloading takes the PIN state into the local list that the gear's screen reads.
        reload();
        CameraSettingActivity withPin = fromHome();
        // The PIN check is started for a result once the device is found to have a PIN, which may
        // happen after setup.
        SignedIn.until(() -> shadowOf(withPin).peekNextStartedActivityForResult() != null);
        Intent check = shadowOf(withPin).getNextStartedActivityForResult().intent;
        assertEquals(CameraPincodeSettingActivity.class.getName(), check.getComponent().getClassName());
        // checkPincode asks for the existing PIN, unlike the setPincode mode used when none is
        // set.
        assertEquals("checkPincode", check.getStringExtra("pincodeType"));
    }

    @Test
    public void removingTheCameraUnbindsItAndReturnsHome() {
        CameraSettingActivity activity = open();
        activity.findViewById(R.id.btnCameraRemove).performClick();
        // Confirms the removal dialog with its right button.
        DialogClicks.right(activity);
        SignedIn.until(activity::isFinishing);

        // Removal returns home, and home is the next started activity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        reload();
        // After reloading, the removed camera is no longer listed.
        assertNull(DeviceManager.getInstance().getDeviceByUid(uid));
    }
}
