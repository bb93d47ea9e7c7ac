/*
 * Checks where the add-device screen's tiles lead and what happens without Wi-Fi. tap builds a
 * fresh add screen, lays out its list so the rows exist, and clicks the first tile whose
 * DeviceType tag passes the predicate. It then returns the intent that click started;
 * WifiPairingJobTest reuses it to start pairing. The first test reaches the add screen from an
 * empty home and taps a plain camera, the N10 and the W10. The W10 is tapped after an N10 is
 * bound, because its bind page is offered only then. The second test puts the phone on mobile data
 * and expects a dialog whose OK finishes the screen.
 */
package com.dorvania.yicamera.activity.camera.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.n10.bind.GatewayBindTutorialActivity;
import com.dorvania.yicamera.bean.DeviceAllType;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.kami_h5.KamiH5Activity;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The add button on a new account's empty home opens the add-device screen; choosing a device type there opens
 * its next pairing step: Wi-Fi pairing for a camera, the gateway tutorial for the N10, and the kit's bind page for the
 * W10 once a gateway is bound.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTypeSelectJobTest {

    /** Opens the add screen, taps the first tile whose type matches, and returns what it started. */
    public static Intent tap(Predicate<DeviceAllType.DeviceType> which) {
        CameraTypeSelectActivity activity = Robolectric.buildActivity(CameraTypeSelectActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvCameraType);
        // RecyclerView creates child rows only on layout, so it is measured and laid out at an
        // exact 1080 by 4000 px. A matching tile beyond that height would not be a child; tile
        // would stay null and the click below would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View tile = null;
        for (int i = 0; i < list.getChildCount() && tile == null; i++) {
            // Each row can hold two tiles. The tile == null checks keep the first match, so
            // flCamera wins over flCamera2 in the same row.
            for (int id : new int[] {R.id.flCamera, R.id.flCamera2}) {
                View row = list.getChildAt(i).findViewById(id);
                // Untagged rows are skipped; tagged ones are read as DeviceType.
                if (tile == null && row != null && row.getTag() != null && which.test((DeviceAllType.DeviceType) row.getTag())) {
                    tile = row;
                }
            }
        }
        tile.performClick();
        // Idling runs any work the click posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void eachTileOpensItsPairingStep() {
        SignedIn.user();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The add button inside the empty-home layout, which a signed-in account with no devices
        // shows.
        Screens.touch(main.findViewById(R.id.llEmpty).findViewById(R.id.ivAddCameraGreen));
        assertEquals(CameraTypeSelectActivity.class.getName(), Screens.next(main));

        // First tile with bind approach 0 whose code is neither w102 nor starts with h30; it must
        // lead to WaitConnectionActivity.
        Intent next = tap(type -> DeviceInfo.getBindApproach(type.getCode()) == 0 && !"w102".equals(type.getCode())
                && !type.getCode().startsWith("h30"));
        assertEquals(WaitConnectionActivity.class.getName(), next.getComponent().getClassName());

        assertEquals(GatewayBindTutorialActivity.class.getName(),
                tap(type -> type == DeviceAllType.DeviceType.DEVICE_N10).getComponent().getClassName());

        // Bound before the W10 tap; each tap builds a new add screen, so this account state is
        // what differs.
        BoundCamera.bind("n10");
        Intent kit = tap(type -> type == DeviceAllType.DeviceType.DEVICE_W10);
        assertEquals(KamiH5Activity.class.getName(), kit.getComponent().getClassName());
        // The W10 intent names the bind page under the page key and w10 under the model key.
        assertEquals(KamiH5Activity.Companion.getWDeviceBindPage(), kit.getStringExtra(KamiH5Activity.Companion.getPageKey()));
        assertEquals("w10", kit.getStringExtra(KamiH5Activity.Companion.getModelKey()));
    }

    @Test
    public void withoutWifiTheAddScreenAsksForItAndOnlyQuits() {
        SignedIn.user();
        // The phone is on mobile data, with no Wi-Fi.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity")).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        CameraTypeSelectActivity add = Robolectric.buildActivity(CameraTypeSelectActivity.class).setup().get();
        // The dialog may appear after setup returns, so its presence is the wait condition.
        SignedIn.until(() -> DialogClicks.shown(add) != null);
        assertEquals(add.getString(R.string.pairing_step_phoneWifi), ((TextView) DialogClicks.shown(add).getView()
                .findViewById(com.syvolin.base.R.id.tvAntsDialogContent)).getText().toString());
        // The right button is the dialog's OK; finishing is the only result checked.
        DialogClicks.right(add);
        assertTrue(add.isFinishing());
    }
}
