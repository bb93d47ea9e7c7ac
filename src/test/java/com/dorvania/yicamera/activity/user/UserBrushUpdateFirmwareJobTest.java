/*
 * A fake camera hotspot is started, and its address is stored under DEBUG_HOTSPOT_ADDRESS before
 * any screen opens, so the app talks to it. tap walks the welcome, download, hotspot, connect and
 * update screens in order, each built from the intent the one before started. The update service's
 * binder is registered with the shadow application before the update screen opens, since
 * Robolectric binds no real services. The main looper is then pumped until the camera reboots, and
 * the camera, the screen and the stored package path are checked.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.service.UpdateFirmwareTcpService;
import com.syvolin.base.util.PreferenceManager;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.cloud.SettingsApi;
import standin.hotspot.CameraHotspot;

/**
 * Manual flashing, from its welcome page (the My tab of a signed-in user opens it): the restore package is downloaded and checked, and after the hotspot
 * steps the camera's image from it is flashed onto a camera in restore mode, which reboots on it; Next, shown only then, leads home.
 */
@RunWith(RobolectricTestRunner.class)
public class UserBrushUpdateFirmwareJobTest {

    /**
     * Clicks the button, fails if the screen started is of another class, and builds that screen
     * up to resumed from its intent.
     */
    static <T extends Activity> T tap(Activity from, int id, Class<T> next) {
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    @Test
    public void flashesTheCamerasImageFromTheDownloadedPackage() throws Exception {
        SignedIn.user();
        // The hotspot starts with the version string it reports before flashing.
        CameraHotspot camera = CameraHotspot.start(3, "2.1.0_20240101");
        PreferenceManager.getInstance().putString("DEBUG_HOTSPOT_ADDRESS", camera.address());
        UserBrushWelcomeActivity welcome = Robolectric.buildActivity(UserBrushWelcomeActivity.class).setup().get();
        UserBrushDownloadActivity download = tap(welcome, R.id.btnNext, UserBrushDownloadActivity.class);
        // Next stays disabled until the download has finished and been checked.
        SignedIn.until(() -> download.findViewById(R.id.btnNext).isEnabled());
        File pkg = new File(ConfigStore.getFirmwareUpdateManualPath());
        assertTrue(pkg.exists());

        UserBrushStartHotspotActivity hotspot = tap(download, R.id.btnNext, UserBrushStartHotspotActivity.class);
        UserBrushConnectHotspotActivity connect = tap(hotspot, R.id.btnNext, UserBrushConnectHotspotActivity.class);
        // the screen binds the service; under Robolectric the test hands the bound service over
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, UpdateFirmwareTcpService.class);
        // The service is created by hand and its onBind binder registered, so a bindService call
        // from the update screen receives it; this has to come before the tap that opens that
        // screen.
        UpdateFirmwareTcpService service = Robolectric.buildService(UpdateFirmwareTcpService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateFirmwareTcpService.class), service.onBind(bind));
        UserBrushUpdateFirmwareActivity update = tap(connect, R.id.btnNext, UserBrushUpdateFirmwareActivity.class);
        assertFalse(update.findViewById(R.id.btnNext).isShown()); // no way home mid-flash
        // Runs up to 20 s of real time. Each pass moves the main looper on by 50 ms and sleeps 20
        // ms so the network threads can progress. The loop ends at the first reboot.
        long end = System.currentTimeMillis() + 20_000;
        while (camera.reboots() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Two more seconds of looper time let the screen handle the reboot and show Next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The version the camera now reports is the release from the package, after exactly one
        // reboot.
        assertEquals(SettingsApi.DEFAULT_RELEASE, camera.version());
        assertEquals(1, camera.reboots());
        assertEquals("Current version: " + SettingsApi.DEFAULT_RELEASE, ((TextView) update.findViewById(R.id.tvFirmware)).getText().toString());
        // The downloaded package is deleted and its stored path reset to empty.
        assertFalse(pkg.exists());
        assertEquals("", ConfigStore.getFirmwareUpdateManualPath());
        // Next can sit below the visible area, so it is scrolled to before it is touched.
        Screens.scrollToAndTouch(update.findViewById(R.id.btnNext));
        assertEquals(MainActivity.class.getName(), Screens.next(update));
    }
}
