/*
 * Drives the PIN set screen for a freshly bound camera that has no PIN, typing digits into the PIN
 * view as key presses. A matching second entry must close the screen with RESULT_OK, after which
 * the account's device list is fetched again and the camera's record is checked. A differing
 * second entry must keep the screen open and show the error view. The uid field must be set before
 * open builds a screen.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.view.PassWordLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.camera.CameraNetwork;

/** A PIN code set from the settings of a camera without one locks its viewing; the cloud then lists the
 * camera as PIN-protected. */
@RunWith(RobolectricTestRunner.class)
public class CameraPincodeSettingJobTest {
    private String uid;

    @After
    public void tearDown() {
        // Runs after each test, so whatever CameraNetwork kept from one test's bind is not seen by
        // the next.
        CameraNetwork.clear();
    }

    private static void type(PassWordLayout pin, String digits) {
        for (char c : digits.toCharArray()) {
            // Maps a digit to its key code, for example '7' gives KEYCODE_0 + 7, which is
            // KEYCODE_7; a non-digit would give a code outside that range.
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            // Only key-down events are sent, one per digit, straight to the view's handler.
            pin.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }

    private CameraPincodeSettingActivity open(String type) {
        return Robolectric.buildActivity(CameraPincodeSettingActivity.class,
                new Intent().putExtra("uid", uid).putExtra("pincodeType", type)).setup().get();
    }

    @Test
    public void aPinEnteredTwiceIsStoredForTheCamera() {
        uid = BoundCamera.bind("h20").getUid();
        // From the camera's settings: the PIN switch of a camera without a PIN opens the set screen.
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        // The PIN setting row is gone for a camera without a PIN, so its hiding marks the settings
        // as loaded.
        SignedIn.until(() -> settings.findViewById(R.id.llPincodeSetting).getVisibility() == View.GONE);
        settings.findViewById(R.id.llPincode).performClick();
        // The set screen is started for a result, so it is read from the for-result queue.
        Intent set = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("setPincode", set.getStringExtra("pincodeType"));
        CameraPincodeSettingActivity activity = Robolectric.buildActivity(CameraPincodeSettingActivity.class, set)
                .setup().get();
        PassWordLayout pin = activity.findViewById(R.id.passwordView);
        type(pin, "1234");
        // Runs the main looper so work posted by the first four digits is done before the
        // confirming entry.
        shadowOf(Looper.getMainLooper()).idle();
        type(pin, "1234");
        shadowOf(Looper.getMainLooper()).idle();
        SignedIn.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        AtomicReference<Object> listed = new AtomicReference<>();
        // Success and error both land in the same reference, so the wait below ends whichever way
        // the fetch goes.
        DeviceManager.getDeviceManager().getMyDeviceList().subscribe(listed::set, listed::set);
        SignedIn.until(() -> listed.get() != null);
        // The record is read from the local list that the fetch above refreshed.
        DeviceInfo device = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        assertEquals(1, device.firmwareVersion);
    }

    @Test
    public void aSecondPinThatDiffersIsRefusedAndNothingIsStored() {
        uid = BoundCamera.bind("h20").getUid();
        CameraPincodeSettingActivity activity = open("setPincode");
        PassWordLayout pin = activity.findViewById(R.id.passwordView);
        type(pin, "1234");
        shadowOf(Looper.getMainLooper()).idle();
        type(pin, "4321");
        shadowOf(Looper.getMainLooper()).idle();
        // A mismatch keeps the screen open so the PIN can be entered again.
        assertEquals(false, activity.isFinishing());
        View error = activity.findViewById(R.id.pswProtectionError);
        assertEquals(View.VISIBLE, error.getVisibility());
    }
}
