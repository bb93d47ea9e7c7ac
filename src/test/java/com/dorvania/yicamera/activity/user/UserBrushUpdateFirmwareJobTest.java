package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.service.UpdateFirmwareTcpService;
import com.syvolin.base.util.PreferenceManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.hotspot.CameraHotspot;

/** J110: the downloaded restore package is flashed onto a camera over its hotspot, and the camera reboots on it. */
@RunWith(RobolectricTestRunner.class)
public class UserBrushUpdateFirmwareJobTest {

    @Test
    public void flashesTheCamerasImageFromThePackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraHotspot camera = CameraHotspot.start(3, "3.0.0_20240101");
        PreferenceManager.getInstance().putString("DEBUG_HOTSPOT_ADDRESS", camera.address());
        // what the download step leaves: the restore package, a folder with one image per camera type
        File pkg = new File(app.getExternalCacheDir(), "update_restore.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("restore/y10_restore.bin"));
            zip.write("1.9.0_20261215\ny10 image".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("restore/y32_restore.bin"));
            zip.write("3.1.0_20261215\ny32 image".getBytes(StandardCharsets.UTF_8));
        }
        ConfigStore.setFirmwareUpdateManualPath(pkg.getPath());
        Intent bind = new Intent(app, UpdateFirmwareTcpService.class);
        UpdateFirmwareTcpService service = Robolectric.buildService(UpdateFirmwareTcpService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateFirmwareTcpService.class), service.onBind(bind));

        UserBrushUpdateFirmwareActivity screen = Robolectric.buildActivity(UserBrushUpdateFirmwareActivity.class).setup().get();
        long end = System.currentTimeMillis() + 20_000;
        while (camera.reboots() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("3.1.0_20261215", camera.version());
        assertEquals(1, camera.reboots());
        assertTrue(((TextView) screen.findViewById(R.id.tvFirmware)).getText().toString().endsWith("3.1.0_20261215"));
        assertFalse(pkg.exists());
        assertEquals("", ConfigStore.getFirmwareUpdateManualPath());
    }
}
