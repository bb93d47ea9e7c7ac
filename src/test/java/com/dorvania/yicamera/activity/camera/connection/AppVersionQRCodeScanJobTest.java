package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.bean.gson.LocaleInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The code on the camera, as the scanner decodes it, picks the model and opens its pairing step. */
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

    private static void region(String code) {
        for (LocaleInfo c : RegionManager.countries) {
            if (c.code.equals(code)) RegionManager.changeCountry(c);
        }
    }

    @After
    public void tearDown() {
        region("US");
    }

    /** A US camera scanned while the app is set to Germany does not pair there: the region dialog names the camera's
     * region, and its OK opens sign-in in that region. */
    @Test
    public void aUsCameraCodeInTheEuropeanRegionOpensSignInForTheUsRegion() {
        region("DE");
        AppVersionQRCodeScanActivity activity = scan("Y5US1234567ABCDEFGHI");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("This camera is for United States; choose the United States region to add it",
                ((android.widget.TextView) DialogClicks.shown(activity).getView().findViewById(com.syvolin.base.R.id.tvAntsDialogContent))
                        .getText().toString());
        DialogClicks.right(activity);
        assertEquals(LoginPlatformInternationalActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("US", RegionManager.getCurrentLocale().code);
    }

    @Test
    public void aCodeOfAnotherLengthIsRefusedAndNothingOpens() {
        AppVersionQRCodeScanActivity activity = scan("Y5US123");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(false, activity.isFinishing());
    }
}
