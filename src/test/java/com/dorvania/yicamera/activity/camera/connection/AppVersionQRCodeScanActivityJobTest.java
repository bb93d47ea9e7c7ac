package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.config.RegionManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Set the region from the camera's QR code, from the region screen. The phone camera's decoding is not here:
 * the decoded text is handed to the screen's scanner result handler, as the scanner view does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppVersionQRCodeScanActivityJobTest {
    @Test
    public void scannedCodeSetsRegion() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginAreaSelectActivity area = Robolectric.buildActivity(LoginAreaSelectActivity.class).setup().get();
        // the scan tip lives in the area pop-up, which no code of the first commit shows: tapped as it stands;
        // its click asks for the camera, then opens the scanner
        android.view.View tips = org.robolectric.util.ReflectionHelpers.getField(area, "tipsText");
        tips.performClick();
        Intent scan = shadowOf(area).getNextStartedActivity();
        assertEquals(AppVersionQRCodeScanActivity.class.getName(), scan.getComponent().getClassName());

        AppVersionQRCodeScanActivity scanner = Robolectric.buildActivity(AppVersionQRCodeScanActivity.class, scan).setup().get();
        scanner.handleResult(new Result("01DE0000000000000000", null, null, BarcodeFormat.QR_CODE));
        assertEquals("DE", RegionManager.getCurrentLocale().code);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());

        shadowOf(area).receiveResult(scan, Activity.RESULT_OK, new Intent());
        assertEquals("Germany", ((android.widget.TextView) area.findViewById(R.id.tvCurrentSelectArea)).getText().toString());
    }
}
