/*
 * Covers QR sign-in confirmation under Robolectric. A signed-in user opens the scanner from the My
 * tab's row. The test hands a decoded QR result straight to handleResult, and the scanner starts
 * the confirm screen. Pressing its button sends the confirmation, after which the test cloud
 * records which user confirmed the token.
 */
package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.share.DeviceShareQRCodeScanActivity;
import com.dorvania.yicamera.bean.UserInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The QR code another screen shows is scanned (from the My tab's row), and the signed-in phone confirms that
 * sign-in. */
@RunWith(RobolectricTestRunner.class)
public class UserScanLoginJobTest {

    @Test
    public void theScannedSignInIsConfirmedForThisUser() {
        UserInfo user = SignedIn.user();
        // "QR" followed by 30 hex digits, 32 characters in all.
        String token = "QR" + "0123456789abcdef0123456789abcd";
        Intent toScan = Screens.myTabRow(R.id.llScanLogin);
        assertEquals(DeviceShareQRCodeScanActivity.class.getName(), toScan.getComponent().getClassName());
        DeviceShareQRCodeScanActivity scan = Robolectric.buildActivity(DeviceShareQRCodeScanActivity.class, toScan).setup().get();
        // The scan result is built directly with no camera, passing null raw bytes and null result
        // points.
        scan.handleResult(new Result(token, null, null, BarcodeFormat.QR_CODE));
        Intent toConfirm = shadowOf(scan).getNextStartedActivity();
        assertEquals(UserScanLoginActivity.class.getName(), toConfirm.getComponent().getClassName());

        UserScanLoginActivity confirm = Robolectric.buildActivity(UserScanLoginActivity.class, toConfirm).setup().get();
        confirm.findViewById(R.id.btn_login).performClick();
        // The confirm screen finishes once the confirmation has been handled.
        SignedIn.until(confirm::isFinishing);

        // The cloud maps the token to the user name that confirmed it, which must be the signed-in
        // user's.
        assertEquals(user.getUserName(), TestAntsApplication.cloud.scanLoginUser(token));
    }
}
