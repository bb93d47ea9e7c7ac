/*
 * Runs E911 flows through the app's activities under Robolectric for a signed-in user. The flows
 * are: adding an address from the address list and assigning a bound camera to it, buying the
 * service from the home reminder and the player's icon and then authorizing it, and sending an
 * alarm from the player's E911 icon. Steps alternate between real clicks and building the next
 * activity from the intent the previous one started. TestAntsApplication.cloud is used to set up
 * purchases and to read back what the app sent. The first two tests keep a MainActivity open, so
 * the way its reminder's visibility changes shows that the home screen re-read the E911 state.
 */
package com.syvolin.cloud.e911;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.base.UserManager;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.R;
import com.syvolin.cloud.e911.activity.E911Activity;
import com.syvolin.cloud.e911.activity.EmergencyResponseActivity;
import com.syvolin.cloud.e911.activity.EnterAddressActivity;
import com.syvolin.cloud.e911.activity.SelectDeviceActivity;
import com.syvolin.cloud.e911.bean.AddressInfo;
import com.syvolin.cloud.newCloud.activity.PurchaseJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An emergency address added (from the address list's add icon) and a camera assigned, E911 bought (from the
 * store page home's E911 reminder and the player's E911 icon open without a plan) and Noonlight authorized, each refreshing the E911 reminder of
 * the home left open, an alarm from the E911 icon the player shows a US account. */
@RunWith(RobolectricTestRunner.class)
public class E911JobsTest {
    /**
     * 150 tries of 20 ms gives about 3 s. Cameras.await returns without failing, so each caller
     * follows it with an assertion or a getNextStartedActivity.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        Cameras.await(150, done);
    }

    /** The user authorizes Noonlight on the page the app was given; its address. */
    static String authorizeNoonlight() throws Exception {
        // Fetches the authorize URL through the app's E911 service, then opens it with a phone
        // number appended. That phone, 5550100, is what the stored E911 info reports later.
        String url = Cameras.first(E911Manager.instance.e911Service.getE911AuthUrl()).getAuthorizeUrl();
        new java.net.URL(url + "&phone=5550100").openStream().close();
        return url;
    }

    @Test
    public void addressIsSavedAndACameraAssigned() throws Exception {
        String userId = SignedIn.user().getUserId();
        Cameras.bind("CAME911A", "yunyi.camera.y20");
        // Granted before MainActivity is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View reminder = home.findViewById(com.dorvania.yicamera.R.id.e911_reminder);
        // The reminder must be visible before the purchase below; its later hiding then proves
        // that the home screen refreshed.
        SignedIn.until(() -> reminder.getVisibility() == View.VISIBLE);
        TestAntsApplication.cloud.e911Purchase(userId, 30); // bought on the web meanwhile
        Cameras.first(E911Manager.instance.requestE911Info()); // as the screens that open the address list do
        EmergencyResponseActivity list = Robolectric.buildActivity(EmergencyResponseActivity.class).setup().get();
        await(() -> list.findViewById(R.id.ivAddAddress) != null); // the list's header, once laid out
        list.findViewById(R.id.ivAddAddress).performClick();
        // Takes the intent the click recorded and builds the new EnterAddressActivity from it, so
        // its extras carry over.
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(EnterAddressActivity.class.getName(), add.getComponent().getClassName());
        EnterAddressActivity a = Robolectric.buildActivity(EnterAddressActivity.class, add).setup().get();
        ((EditText) a.findViewById(R.id.etAddress1)).setText("1 Main St");
        ((EditText) a.findViewById(R.id.etCity)).setText("Springfield");
        ((EditText) a.findViewById(R.id.etState)).setText("il");
        ((EditText) a.findViewById(R.id.etZip)).setText("62701");
        // The state is typed as lower-case "il"; afterwards only the first address line is
        // checked, as stored for the camera.
        a.findViewById(R.id.tvSaveAddress).performClick();
        // The next activity is waited for rather than read at once after the click.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
        SelectDeviceActivity d = Robolectric.buildActivity(SelectDeviceActivity.class, next).setup().get();
        // Runs pending main-thread work before Select All and Save are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        d.findViewById(R.id.tvSelectAll).performClick();
        d.findViewById(R.id.tvSaveDevice).performClick();
        // Saving the assignment finishes the activity, and the cloud then holds "1 Main St" for
        // CAME911A.
        await(d::isFinishing);
        assertEquals("1 Main St", TestAntsApplication.cloud.e911AddressOf("CAME911A"));
        SignedIn.until(() -> reminder.getVisibility() == View.GONE); // home read the service again
    }

    @Test
    public void boughtServiceIsAuthorizedAtNoonlight() throws Exception {
        String uid = BoundCamera.bind("yunyi.camera.y20").getUid(); // a new US account's camera, no E911 plan
        String userId = UserManager.getInstance().getUserInfo().getUserId();
        Cameras.paidPlan(uid); // with a cloud plan the icon offers E911's own store page
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get(); // it fetches both
        View reminder = home.findViewById(com.dorvania.yicamera.R.id.e911_reminder);
        SignedIn.until(() -> reminder.getVisibility() == View.VISIBLE);
        reminder.performClick(); // the home reminder offers the same store page
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent fromHome = shadowOf(home).getNextStartedActivity();
        assertEquals(E911Activity.class.getName(), fromHome.getComponent().getClassName());
        // The path extra is also the assertion message, so a wrong route is printed when it fails.
        assertTrue(fromHome.getStringExtra("path"), fromHome.getStringExtra("path").endsWith("/#/toE911Buy"));
        // The uid extra tells the player which camera to open.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("uid", uid)).setup().get();
        player.findViewById(com.dorvania.yicamera.R.id.ivE911).performClick();
        await(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent opened = shadowOf(player).getNextStartedActivity();
        assertEquals(E911Activity.class.getName(), opened.getComponent().getClassName());
        E911Activity buy = Robolectric.buildActivity(E911Activity.class, opened).setup().get();
        WebView page = buy.findViewById(R.id.dWebview);
        assertTrue(PurchaseJobsTest.storePage(page).endsWith("/#/toE911Buy"));
        TestAntsApplication.cloud.e911Purchase(userId, 30);
        // After the cloud records the purchase, the page calls paymentSuccess with "3". The app
        // must then report E911 in use, and the home reminder must hide.
        PurchaseJobsTest.pageCalls(page, "paymentSuccess", "3");
        SignedIn.until(() -> E911Manager.instance.getE911InUse() && reminder.getVisibility() == View.GONE);
        // The authorization page is opened in E911Activity, with the path extra set to the
        // authorize URL.
        E911Activity auth = Robolectric.buildActivity(E911Activity.class,
                new Intent().putExtra("path", authorizeNoonlight())).setup().get();
        // The page calls e911AuthSuccess with an empty argument. The activity finishes, progress
        // becomes 1, and the phone appended earlier is stored.
        PurchaseJobsTest.pageCalls(auth.findViewById(R.id.dWebview), "e911AuthSuccess", "");
        await(auth::isFinishing);
        assertEquals(1, E911Manager.instance.getE911Info().getProgress());
        assertEquals("5550100", E911Manager.instance.getE911Info().getNoonlight().getPhone());
    }

    @Test
    public void alarmGoesOutFromThePlayersE911Icon() throws Exception {
        String uid = BoundCamera.bind("yunyi.camera.y20").getUid(); // a new US account's camera
        TestAntsApplication.cloud.e911Purchase(UserManager.getInstance().getUserInfo().getUserId(), 30);
        authorizeNoonlight();
        // Everything is set up through the service directly: a purchase, the authorization, and an
        // address that gets the camera assigned, passed as the uid followed by a comma.
        AddressInfo home = Cameras.first(E911Manager.instance.e911Service.addAddress(
                new AddressInfo(0, "Springfield", "2 Elm St", "", "IL", "62701", new java.util.ArrayList<>())));
        Cameras.first(E911Manager.instance.e911Service.updateDeviceAddresses(home.getAddressId(), "", uid + ","));
        // Fetched before the player starts, so the player reads E911 state that includes the
        // assigned camera.
        Cameras.first(E911Manager.instance.requestE911Info()); // as the home screen fetches it
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("uid", uid)).setup().get();
        View icon = player.findViewById(com.dorvania.yicamera.R.id.ivE911);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        // The icon opens a dialog fragment tagged "E911Dialog"; its tvSend button sends the alarm.
        await(() -> player.getSupportFragmentManager().findFragmentByTag("E911Dialog") != null);
        androidx.fragment.app.Fragment dialog = player.getSupportFragmentManager().findFragmentByTag("E911Dialog");
        dialog.requireView().findViewById(R.id.tvSend).performClick();
        await(() -> !TestAntsApplication.cloud.e911Alarms().isEmpty());
        // Each recorded alarm is a JSON object whose line1 and uid fields must match the assigned
        // address and the camera.
        assertEquals("2 Elm St", TestAntsApplication.cloud.e911Alarms().get(0).get("line1").getAsString());
        assertEquals(uid, TestAntsApplication.cloud.e911Alarms().get(0).get("uid").getAsString());
    }
}
