/*
 * Robolectric tests cover two gateway pairing side screens, run with a plain Application instead
 * of the app's own. The help test clicks through to the last page and checks that the retry button
 * stays disabled until the power-light confirmation is tapped. It then checks that the button
 * finishes the screen with RESULT_OK. The bind-status test builds the screen with and without a
 * uid extra.
 */
package com.dorvania.yicamera.activity.n10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.n10.bind.GatewayConnectHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Gateway pairing side screens: the pairing help that ends in a retry, and the page for a gateway bound to another account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GatewayHelpScreensTest {

    @Test
    public void helpRetriesOnlyAfterThePowerLightIsConfirmed() {
        GatewayConnectHelpActivity activity = Robolectric.buildActivity(GatewayConnectHelpActivity.class).setup().get();
        Button next = activity.findViewById(R.id.btn_next);
        TextView powerLight = activity.findViewById(R.id.tvPowerLight);
        // The power-light confirmation is hidden on the first page.
        assertEquals(View.GONE, powerLight.getVisibility());
        next.performClick();
        // Two presses of Next reach the last page, where the button turns into the retry.
        next.performClick();
        // last page: the retry waits for the confirmation
        assertEquals(activity.getString(R.string.system_retry2), next.getText().toString());
        assertEquals(View.VISIBLE, powerLight.getVisibility());
        assertFalse(next.isEnabled());
        powerLight.performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(activity.isFinishing());
        // The caller receives RESULT_OK only through this path, after the confirmation was tapped.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void boundGatewayPageShowsItsNumberOnlyWhenGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NSDBindStatusActivity.class).putExtra("uid", "TNPGW01-123456-ABCDE");
        NSDBindStatusActivity withUid = Robolectric.buildActivity(NSDBindStatusActivity.class, intent).setup().get();
        TextView sn = withUid.findViewById(R.id.tvDeviceSn);
        assertEquals(View.VISIBLE, sn.getVisibility());
        // The device line is the formatted string with the uid filled in.
        assertEquals(withUid.getString(R.string.paring_n10_bind_device_sn, "TNPGW01-123456-ABCDE"), sn.getText().toString());
        withUid.findViewById(R.id.btn_back).performClick();
        assertTrue(withUid.isFinishing());

        NSDBindStatusActivity without = Robolectric.buildActivity(NSDBindStatusActivity.class).setup().get();
        // Without a uid extra, the device line stays hidden.
        assertEquals(View.GONE, without.findViewById(R.id.tvDeviceSn).getVisibility());
    }
}
