package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.dorvania.yicamera.Cameras;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.TimeUtils;
import com.syvolin.base.util.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J25: a camera of the armed Away scene sounds its alarm; home shows the warning, its dialog tells the newest alarm
 * and its time and opens the camera's live view, and stopping the alarm turns it off on the cloud. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWarningJobTest {
    private static final String UID = "TNPUSAQ-252525-ABCDE";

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
    public void anAlarmingCameraIsShownOpensItsLiveViewAndIsTurnedOff() {
        SignedIn.user();
        Cameras.bind(UID, "did252525", "yunyi.camera.v1");
        PreferenceManager.getInstance().putInt("DEVICE_STATE_SCENE", SceneDialogFragment.MODE_ARM);
        TestAntsApplication.cloud.raiseAlert(UID, 1, 513, null, null);
        long time = TestAntsApplication.cloud.soundAlarm(UID, 1, 1537);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View alertTitle = main.findViewById(R.id.rlAlertTitle);
        SignedIn.until(() -> alertTitle.getVisibility() == View.VISIBLE);
        alertTitle.performClick();
        SignedIn.until(() -> warning(main) != null
                && warning(main).requireView().findViewById(R.id.tvWatchLive).getVisibility() == View.VISIBLE);
        TextView detail = warning(main).requireView().findViewById(R.id.tvAlertDetail);
        assertEquals(main.getString(R.string.notification_y32_motion, DeviceManager.getInstance().getDeviceByUid(UID).nickName,
                TimeUtils.formatDateTime(time * 1000)), detail.getText().toString());
        shadowOf(main).clearNextStartedActivities();
        warning(main).requireView().findViewById(R.id.tvWatchLive).performClick();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dorvania.yicamera.activity.camera.PlayerActivity", live.getComponent().getClassName());
        assertEquals(UID, live.getStringExtra("uid"));

        warning(main).requireView().findViewById(R.id.tvAlertClose).performClick();
        SignedIn.until(() -> TestAntsApplication.cloud.alarmState(UID) == 1 && warning(main) == null);
    }
}
