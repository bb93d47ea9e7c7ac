/*
 * Binds a wired camera found on the LAN to the signed-in account. The test starts a GatewayDevice
 * under a fresh uid and lets the shared search helper pick it in CableNSDActivity. It follows the
 * started intents to the connect screen and then the barcode binding screen. It ends once the
 * success view shows and DeviceManager holds the uid. tearDown stops the device.
 */
package com.dorvania.yicamera.activity.cable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.connection.ConnectionForBarcodeActivity;
import com.dorvania.yicamera.activity.n10.NSDActivityJobTest;
import com.dorvania.yicamera.db.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.gateway.GatewayDevice;

/** A wired camera found on the LAN gets the account's bind key over the socket and is bound. */
@RunWith(RobolectricTestRunner.class)
public class CableNSDActivityJobTest {
    /**
     * This is kept in a field so tearDown can stop the device even when an assertion fails midway.
     */
    private GatewayDevice wired;

    @After
    public void tearDown() {
        // The field is still null when the test failed before the device was started.
        if (wired != null) {
            wired.stop();
        }
    }

    @Test
    public void aWiredCameraFoundOnTheLanIsBoundToTheAccount() {
        SignedIn.user();
        // The uid varies per run: for example, a nanoTime ending in 1234567 gives 434567 after the
        // modulo, plus 100000, which yields "TNPUSAQ-534567-WIRED".
        String uid = "TNPUSAQ-" + (100000 + System.nanoTime() % 800000) + "-WIRED";
        // The device gets the uid as both of its first two arguments, the model "h30", and the
        // cloud's bindDevice method.
        wired = new GatewayDevice(uid, uid, "h30", TestAntsApplication.cloud::bindDevice).start(0);
        ActivityController<CableNSDActivity> controller = Robolectric.buildActivity(CableNSDActivity.class);
        CableNSDActivity search = NSDActivityJobTest.pickFoundDevice(wired, controller);
        Intent toConnect = shadowOf(search).getNextStartedActivity();
        assertEquals(CableConnectActivity.class.getName(), toConnect.getComponent().getClassName());
        // The search screen is taken down before the connect screen is built.
        controller.pause().stop().destroy();

        ActivityController<CableConnectActivity> connect = Robolectric.buildActivity(CableConnectActivity.class, toConnect).setup();
        // setup() does not report window focus, so focus is delivered here before waiting for the
        // connect screen to move on.
        connect.windowFocusChanged(true);
        SignedIn.until(() -> shadowOf(connect.get()).peekNextStartedActivity() != null);
        Intent toBind = shadowOf(connect.get()).getNextStartedActivity();
        assertEquals(ConnectionForBarcodeActivity.class.getName(), toBind.getComponent().getClassName());
        ConnectionForBarcodeActivity bind = Robolectric.buildActivity(ConnectionForBarcodeActivity.class, toBind).setup().get();
        View success = bind.findViewById(R.id.rlCameraSuccess);
        // Both must hold: the success view is visible and the device is stored locally under the
        // same uid.
        SignedIn.until(() -> success.getVisibility() == View.VISIBLE
                && DeviceManager.getDeviceManager().getDeviceByUid(uid) != null);
    }
}
