package com.dorvania.yicamera.activity.camera;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.util.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** J36: live view of one bound camera: the player connects over P2P, shows its video and takes a snapshot. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityJobTest {
    private ActivityController<PlayerActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        CameraNetwork.clear();
    }

    @Test
    public void liveViewConnectsStreamsAndSavesASnapshot() {
        CameraDevice camera = BoundCamera.bind("h20");
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("uid", camera.getUid())).setup();
        PlayerActivity activity = controller.get();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
        File dcim = new File(FileUtils.getDcimFilePath(".jpg")).getParentFile();
        int before = dcim.exists() ? dcim.list().length : 0;
        activity.findViewById(R.id.btnSnapshot).performClick();
        SignedIn.until(() -> dcim.exists() && dcim.list().length > before);
    }
}
