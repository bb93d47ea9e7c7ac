/*
 * Checks CameraCommandHelper requests from end to end against a CameraDevice registered with
 * password "pw"; the tests never call connect. The first test sends settings and then reads them
 * back through the matching getters. The second adds a PTZ preset and follows it through the
 * device info until it is deleted. The into helper turns an AtomicReference into a response
 * callback, and waitFor polls those references while running the main looper. tearDown disconnects
 * the camera and empties CameraNetwork.
 */
package com.syvolin.camera.sdk;

import static com.syvolin.camera.sdk.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.TutkCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraCommandHelperTest {
    private AntsCamera camera;

    @Before
    public void setUp() {
        TutkCamera.init();
        CameraNetwork.add(new CameraDevice("UIDHELPER00000000001", "", "pw", "y30"));
        camera = new AntsCamera(CameraTestSupport.tutkDevice("UIDHELPER00000000001", "pw"));
    }

    @After
    public void tearDown() {
        camera.disconnect();
        CameraNetwork.clear();
    }

    /**
     * On success the result is stored in the reference. On error it throws AssertionError instead
     * of storing anything, so the reference stays null for a failed command.
     */
    private static <T> CameraCommandHelper.OnCommandResponse<T> into(final AtomicReference<T> result) {
        return new CameraCommandHelper.OnCommandResponse<T>() {
            @Override
            public void onResult(T obj) {
                result.set(obj);
            }

            @Override
            public void onError(int code) {
                throw new AssertionError("command failed: " + code);
            }
        };
    }

    @Test
    public void settingsSentThroughTheHelperComeBackOnTheMatchingGet() {
        CameraCommandHelper helper = camera.getCommandHelper();
        // Sent before the session is up: queued, then sent once connected.
        helper.setDayNight(2, null);
        helper.setMotionDetect(1, 0, 10, 20, 60, 80, null);
        helper.setDoorBellRemoveAlarmSwitch(true, null);

        AtomicReference<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> info = new AtomicReference<>();
        AtomicReference<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg> motion = new AtomicReference<>();
        AtomicReference<Boolean> removeAlarm = new AtomicReference<>();
        // The gets are issued after the sets, in the same order as the settings they read.
        helper.getDeviceInfo(into(info));
        helper.getMotionDetect(into(motion));
        helper.getDoorBellRemoveAlarmSwitch(into(removeAlarm));
        waitFor("the replies", () -> info.get() != null && motion.get() != null && removeAlarm.get() != null);

        assertEquals(2, info.get().day_night_mode);
        // The reply also updates the camera's own getCameraInfo().deviceInfo, so both sources read
        // mode 2.
        assertEquals(2, camera.getCameraInfo().deviceInfo.day_night_mode);
        // setMotionDetect's third and sixth arguments, 10 and 80, come back as top_left_x and
        // bottom_right_y.
        assertEquals(10, motion.get().top_left_x);
        assertEquals(80, motion.get().bottom_right_y);
        assertEquals(Boolean.TRUE, removeAlarm.get());
    }

    @Test
    public void aPresetStoredOnTheCameraIsListedInItsDeviceInfoUntilDeleted() {
        CameraCommandHelper helper = camera.getCommandHelper();
        AtomicReference<AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp> added = new AtomicReference<>();
        helper.addUserPtzPreset(into(added));
        waitFor("the preset", () -> added.get() != null);
        AtomicReference<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> info = new AtomicReference<>();
        helper.getDeviceInfo(into(info));
        waitFor("the device info", () -> info.get() != null);
        // The first preset added gets index 1 and is the only entry in presets.
        assertEquals(1, added.get().presetIndex);
        assertEquals(1, info.get().presets.size());

        AtomicReference<AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp> deleted = new AtomicReference<>();
        helper.delUserPtzPreset(added.get().presetIndex, true, into(deleted));
        // info is reset to null so that the wait below picks up the new reply, not the earlier
        // one; the delete's own reply is never waited on.
        info.set(null);
        helper.getDeviceInfo(into(info));
        waitFor("the device info", () -> info.get() != null);
        assertEquals(0, info.get().presets.size());
    }
}
