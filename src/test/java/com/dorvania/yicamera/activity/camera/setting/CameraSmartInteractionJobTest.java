/*
 * The first test sets a China account and binds a model whose config offers voice control. It
 * opens the camera's settings from home, follows the voice row's intent and switches voice on,
 * then waits for the camera's own state to change. Gesture recognition is switched from its
 * screen, opened directly with only the camera's uid. Fresh copies of both screens must then show
 * both switches on, so the state is read from the camera and not kept in the screens. The second
 * test drops the camera from the local list and expects both screens to close as soon as they are
 * set up.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.CameraSettingFragmentJobTest;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;

/**
 * Voice control, opened from its row in the camera's settings (home's gear; a China account, the model's
 * config enables it), and gesture recognition are switched on the camera and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSmartInteractionJobTest {

    /**
     * Each row is a LabelLayout whose indicator view is the switch, so isChecked is the state the
     * screen currently shows.
     */
    private static zjSwitch toggle(android.app.Activity activity, int row) {
        return (zjSwitch) ((LabelLayout) activity.findViewById(row)).getIndicatorView();
    }

    @Test
    public void voiceControlAndGesturesAreSwitchedOnTheCamera() {
        // Voice control is offered to China accounts: the country picked as the login screen picks it.
        PreferenceManager.getInstance().putString("LoginSelectedCountry", "CN");
        // Both the stored login country and the region manager are set to the same country; get()
        // throws if "CN" is not among the known countries.
        RegionManager.changeCountry(RegionManager.countries.stream().filter(c -> c.code.equals("CN")).findFirst().get());
        CameraDevice camera = BoundCamera.bind("yunyi.camera.htwo1");
        CameraSettingActivity settings = CameraSettingFragmentJobTest.open(CameraSettingFragmentJobTest.settingsFromHome());
        Intent toVoice = Screens.tapRow(settings, R.id.llSmartVoice, CameraSmartInteractionActivity.class);
        CameraSmartInteractionActivity voice = Robolectric.buildActivity(CameraSmartInteractionActivity.class, toVoice).setup().get();
        // Waiting for a connection and for loading to end means the first read below reflects what
        // the camera reported, not the screen's default.
        SignedIn.until(() -> camera.getConnectionCount() > 0 && !voice.isLoading());
        assertFalse(toggle(voice, R.id.llSmartVoice).isChecked());
        voice.findViewById(R.id.llSmartVoice).performClick();
        // A boxed 2 is compared with equals, so a key the camera has not reported yet (null) reads
        // as false instead of throwing; 2 is the value the camera holds once voice is on.
        SignedIn.until(() -> Integer.valueOf(2).equals(camera.getDeviceInfo().get("v1_voice_ctrl")) && !voice.isLoading());

        Intent intent = new Intent().putExtra("uid", camera.getUid());
        CameraIntelligentGestureActivity gesture = Robolectric.buildActivity(CameraIntelligentGestureActivity.class, intent).setup().get();
        gesture.findViewById(R.id.smartGesture).performClick();
        SignedIn.until(() -> !gesture.isLoading());
        // The int 2 is boxed and compared by equals with the camera's stored value.
        assertEquals(2, camera.getDeviceInfo().get("v2_extend_gesture_mode"));

        // New activity instances have no state from the earlier screens, so a checked switch here
        // can only come from the camera.
        CameraSmartInteractionActivity voiceAgain = Robolectric.buildActivity(CameraSmartInteractionActivity.class, intent).setup().get();
        SignedIn.until(() -> toggle(voiceAgain, R.id.llSmartVoice).isChecked());
        CameraIntelligentGestureActivity gestureAgain = Robolectric.buildActivity(CameraIntelligentGestureActivity.class, intent).setup().get();
        SignedIn.until(() -> toggle(gestureAgain, R.id.smartGesture).isChecked());
    }

    @Test
    public void aCameraNoLongerListedClosesBothScreens() {
        CameraDevice camera = BoundCamera.bind("yunyi.camera.htwo1");
        Intent intent = new Intent().putExtra("uid", camera.getUid());
        // The camera leaves the local list (as a share given up does); its screens are opened again with its uid.
        DeviceManager.getDeviceManager().removeDeviceByUid(camera.getUid());
        // Finishing right after setup shows the screen checks the local list for its uid when it
        // is created.
        assertTrue(Robolectric.buildActivity(CameraSmartInteractionActivity.class, intent).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(CameraIntelligentGestureActivity.class, intent).setup().get().isFinishing());
    }
}
