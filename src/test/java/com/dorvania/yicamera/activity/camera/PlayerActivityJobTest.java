package com.dorvania.yicamera.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.base.util.PreferenceManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** J36: a camera's live view, opened as the device list opens it, shows the camera's frames: a snapshot
 * and a recording of them land in the album, listening and muting reach the camera, the quality changes. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityJobTest {
    private ActivityController<PlayerActivity> controller;

    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    private static int albumFiles(String extension) {
        File[] files = new File(FileUtils.getYiCameraDcimDir()).listFiles((dir, name) -> name.endsWith(extension));
        return files == null ? 0 : files.length;
    }

    private PlayerActivity open(CameraDevice camera) {
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("is_need_pin_code", true).putExtra("uid", camera.getUid())).setup();
        PlayerActivity activity = controller.get();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
        SignedIn.until(activity.findViewById(R.id.btnSnapshot)::isEnabled);
        return activity;
    }

    @Test
    public void theLiveViewSnapsRecordsListensAndChangesQuality() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity activity = open(camera);
        activity.findViewById(R.id.btnSnapshot).performClick();
        SignedIn.until(() -> albumFiles(".jpg") > 0);

        activity.findViewById(R.id.btnListen).performClick();
        SignedIn.until(camera::isListenedTo);
        activity.findViewById(R.id.btnListen).performClick();
        SignedIn.until(() -> !camera.isListenedTo());

        activity.findViewById(R.id.rlResolutionPortrait).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.tvHigh).performClick();
        assertEquals(1, PreferenceManager.getInstance().getInt("CAMERA_PLAYER_HD", -1));

        activity.findViewById(R.id.btnRecord).performClick();
        // Leaving the screen ends the recording; one under two seconds would be dropped as too short.
        long started = System.currentTimeMillis();
        SignedIn.until(() -> System.currentTimeMillis() - started > 2500);
        controller.pause();
        SignedIn.until(() -> albumFiles(".mp4") > 0);
    }
}
