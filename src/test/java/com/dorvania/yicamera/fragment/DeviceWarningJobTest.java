package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.dorvania.yicamera.Cameras;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.TimeUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.xiaomi.assemble.control.MiFirebaseMessagingService;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A camera of the armed Away scene sounds its alarm; home shows the warning, its dialog plays the alarm's clip
 * (after its full screen and back it looks as it opened; X closes it), tells the newest alarm and its time and opens
 * the camera's live view, and stopping the alarm turns it off on the cloud; another camera's alert push, while home is
 * open, shows that camera in the header, and Disarm closes its dialog. Home's Away button shows the loaded scene. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWarningJobTest {
    private static final String UID = "TNPUSAQ-252525-ABCDE";
    private static final String UID2 = "TNPUSAQ-252526-ABCDE";

    private static DeviceWarningFragment warning(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : java.util.List.<Fragment>of()) {
                if (c instanceof DeviceWarningFragment && c.getView() != null) {
                    return (DeviceWarningFragment) c;
                }
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void anAlarmingCameraIsShownOpensItsLiveViewAndIsTurnedOff() throws Exception {
        SignedIn.user();
        Cameras.bind(UID, "did252525", "yunyi.camera.v1");
        Cameras.bind(UID2, "did252526", "yunyi.camera.htwo1");
        AtomicReference<JSONObject> armed = new AtomicReference<>(); // Away, armed on another phone
        CloudApi.updateSceneStat(SceneDialogFragment.MODE_ARM, 1).subscribe(armed::set);
        SignedIn.until(() -> armed.get() != null);
        String clip = AlertsTabJobTest.uploadClip("warning-clip.mp4");
        TestAntsApplication.cloud.raiseAlert(UID, 1, 513, null, null);
        long time = TestAntsApplication.cloud.soundAlarm(UID, 1, 1537, clip);

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        View alertTitle = main.findViewById(R.id.rlAlertTitle);
        SignedIn.until(() -> alertTitle.getVisibility() == View.VISIBLE);
        assertTrue(main.findViewById(R.id.rlArmed).isSelected());
        Screens.touch(alertTitle);
        // the alarm's clip downloads and plays, its bar moving; X closes the dialog and home stays
        SignedIn.until(() -> warning(main) != null && warning(main).requireView().findViewById(R.id.ijkVideoView).isShown()
                && ((SeekBar) warning(main).requireView().findViewById(R.id.videoSeekBar)).getProgress() > 0);
        // full screen, the turn, Back and the turn back: the dialog looks as it opened, and X closes it
        View card = warning(main).requireView();
        int[] bar = at(card.findViewById(R.id.videoProgressLayout)), close = at(card.findViewById(R.id.ivClose)),
                buttons = at(card.findViewById(R.id.tvAlertDetail));
        Screens.touch(card.findViewById(R.id.albumFullScreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        turn(home, "w851dp-h393dp-land");
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            warning(main).getDialog().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        turn(home, "w393dp-h851dp-port");
        assertArrayEquals(bar, at(card.findViewById(R.id.videoProgressLayout)));
        assertArrayEquals(close, at(card.findViewById(R.id.ivClose)));
        assertArrayEquals(buttons, at(card.findViewById(R.id.tvAlertDetail)));
        assertTrue(at(card.findViewById(R.id.videoProgressLayout))[1] >= at(card.findViewById(R.id.ijkVideoView))[1]
                + card.findViewById(R.id.ijkVideoView).getHeight());
        Screens.touch(card.findViewById(R.id.ivClose));
        SignedIn.until(() -> warning(main) == null);
        Screens.touch(alertTitle);
        SignedIn.until(() -> warning(main) != null
                && warning(main).requireView().findViewById(R.id.tvWatchLive).getVisibility() == View.VISIBLE
                && !((TextView) warning(main).requireView().findViewById(R.id.tvAlertDetail)).getText().toString().isBlank());
        TextView detail = warning(main).requireView().findViewById(R.id.tvAlertDetail);
        assertEquals(main.getString(R.string.notification_y32_motion, DeviceManager.getInstance().getDeviceByUid(UID).nickName,
                TimeUtils.formatDateTime(time * 1000)), detail.getText().toString());
        shadowOf(main).clearNextStartedActivities();
        warning(main).requireView().findViewById(R.id.tvWatchLive).performClick();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dorvania.yicamera.activity.camera.PlayerActivity", live.getComponent().getClassName());
        assertEquals(UID, live.getStringExtra("uid"));

        warning(main).requireView().findViewById(R.id.tvAlertClose).performClick();
        SignedIn.until(() -> TestAntsApplication.cloud.alarmState(UID) == 1 && warning(main) == null
                && alertTitle.getVisibility() == View.GONE);

        TestAntsApplication.cloud.soundAlarm(UID2, 1, 1537, null);
        push(UID2);
        TextView name = main.findViewById(R.id.tvAlertDeviceName);
        SignedIn.until(() -> alertTitle.getVisibility() == View.VISIBLE
                && DeviceManager.getInstance().getDeviceByUid(UID2).nickName.equals(name.getText().toString()));
        Screens.touch(alertTitle);
        SignedIn.until(() -> warning(main) != null);
        Screens.touch(warning(main).requireView().findViewById(R.id.tvAlertDisarm));
        SignedIn.until(() -> warning(main) == null);
        assertFalse(main.isFinishing());
    }

    private static int[] at(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at;
    }

    /** The turn the app asked for, as Android delivers it: the same activity gets the new configuration. */
    private static void turn(ActivityController<MainActivity> home, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        home.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** An alert push for this camera as FCM hands it to the app (relayed to the Xiaomi push client). */
    private static void push(String uid) {
        Bundle push = new Bundle();
        push.putString("type", "1536");
        push.putString("uid", uid);
        push.putString("eventtype", "1");
        push.putString("time", String.valueOf(System.currentTimeMillis() / 1000));
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Camera");
        push.putString("gcm.n.body", "Alarm");
        Robolectric.buildService(MiFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
    }
}
