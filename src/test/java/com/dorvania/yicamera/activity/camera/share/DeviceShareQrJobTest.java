/*
 * Builds the owner's QR screen, reads the shown bitmap's pixels and decodes them with ZXing. It
 * then signs in as the invitee and passes the decoded result straight to the scan screen's
 * handleResult, with no camera involved. The result screen this starts must name the inviter, and
 * accepting must add the camera to the list of a home screen built before the scan.
 */
package com.dorvania.yicamera.activity.camera.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.bean.deviceshare.DeviceMessagePushInfo;
import com.dorvania.yicamera.fragment.DeviceListJobsTest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The QR route: the code the owner's screen shows, scanned, names the owner, and accepting it adds the camera.
 * Apart from the pushed invitation's test, as Glide's pictures in a second test of one run were refused. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShareQrJobTest {

    @Test
    public void scannedQrCodeIsAccepted() throws Exception {
        ShareTestUsers.signUpAndSignIn("invitee@example.com");
        ShareTestUsers.signUpAndSignIn("inviter@example.com");
        ShareTestUsers.bindCamera("CAMUID00000000000003", "DID003", "yunyi.camera.v1");
        DeviceShareQRCodeActivityGen owner = Robolectric.buildActivity(DeviceShareQRCodeActivityGen.class,
                new Intent().putExtra("uid", "CAMUID00000000000003")).setup().get();
        ImageView code = owner.findViewById(R.id.qrcode_image);
        // The image is read only once it is visible.
        ShareTestUsers.waitFor(() -> code.getVisibility() == View.VISIBLE);
        Bitmap picture = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        // With the stride equal to the width, getPixels packs the ARGB pixels row after row, the
        // layout RGBLuminanceSource reads.
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        Result scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)); // the app drew it whole and straight

        // Home is built before the scan, so its list can be checked for the camera after
        // accepting.
        ShareTestUsers.signIn("invitee@example.com");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceShareQRCodeScanActivity scan = Robolectric.buildActivity(DeviceShareQRCodeScanActivity.class).setup().get();
        scan.handleResult(scanned);
        DeviceShareResultActivity result = Robolectric.buildActivity(DeviceShareResultActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        // The inviter's name is the one SignedIn gives every test account.
        assertEquals("Tester", ((TextView) result.findViewById(R.id.tvInviterName)).getText().toString()); // SignedIn's name
        result.findViewById(R.id.btnInvitationAccept).performClick();
        SignedIn.until(() -> DeviceListJobsTest.row(home.findViewById(R.id.rvDeviceList), 4) >= 0);
    }
}
