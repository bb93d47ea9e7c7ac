package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorvania.yicamera.config2.FirmwareCompat;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J30: the code on the camera, as the scanner decodes it, picks the model and opens its pairing step. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionQRCodeScanJobTest {

    private AppVersionQRCodeScanActivity scan(String code) {
        Intent intent = new Intent().putExtra("INTENT_FROM", 2);
        AppVersionQRCodeScanActivity activity = Robolectric.buildActivity(AppVersionQRCodeScanActivity.class, intent).setup().get();
        // The scanner view hands each decoded frame to its result handler, the activity.
        activity.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aUsCameraCodeOpensTheWifiPairingWait() {
        AppVersionQRCodeScanActivity activity = scan("Y5US1234567ABCDEFGHI");
        assertEquals("h20", FirmwareCompat.productKey);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaitConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void aCodeOfAnotherLengthIsRefusedAndNothingOpens() {
        AppVersionQRCodeScanActivity activity = scan("Y5US123");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(false, activity.isFinishing());
    }
}
