package com.syvolin.yiplayer.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.newCloud.fragment.CloudVideoJobsTest;
import com.syvolin.cloud.newCloud.media.CloudVideoView;
import com.syvolin.yiplayer.R;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** The multi-view opens the user's online cameras in its tiles, each connected to its camera; a touch on a
 * tile shows the title bar again, whose "Select cameras" opens the camera choice; timed playback plays the tiles'
 * cloud recordings from the time picked. */
@RunWith(RobolectricTestRunner.class)
public class MutiPlayerActivityJobTest {
    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    private static TimingPlayFragment timing(MutiPlayerActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimingPlayFragment && f.getView() != null) {
                return (TimingPlayFragment) f;
            }
        }
        return null;
    }

    private static CloudVideoView cloudView(View view) {
        if (view instanceof CloudVideoView) {
            return (CloudVideoView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CloudVideoView found = cloudView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void theMultiViewConnectsItsCamerasAndPlaysTheCloudFromThePickedTime() throws Exception {
        CameraDevice camera = BoundCamera.bind("h30");
        Cameras.paidPlan(camera.getUid());
        MutiPlayerActivity activity = Robolectric.buildActivity(MutiPlayerActivity.class).setup().get();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
        // The title bar hides 5 s after it shows; a touch on a tile brings it back, with its "Select cameras".
        View title = activity.findViewById(R.id.rlMultiTitle);
        SignedIn.until(() -> title.getTranslationY() < 0);
        Screens.touch(activity.findViewById(R.id.fragment_container1));
        SignedIn.until(() -> title.getTranslationY() == 0 && title.getAlpha() == 1);
        Screens.touch(activity.findViewById(R.id.tvSelect));
        assertEquals(SelectMutiPlayerActivity.class.getName(), Screens.next(activity));

        activity.findViewById(R.id.tvTiming).performClick();
        SignedIn.until(() -> timing(activity) != null);
        View dialog = timing(activity).getView();
        dialog.findViewById(R.id.llTime).performClick();
        // Two minutes back on the minute wheel.
        ViewGroup picker = dialog.findViewById(R.id.timePickerView);
        WheelView minutes = (WheelView) picker.getChildAt(1);
        int minute = (minutes.getCurrentItem() + 58) % 60;
        TextView time = dialog.findViewById(R.id.tvTime);
        String shown = time.getText().toString();
        minutes.scroll(-2, 100);
        SignedIn.until(() -> minutes.getCurrentItem() == minute && !time.getText().toString().equals(shown));
        Calendar picked = Calendar.getInstance();
        picked.set(Calendar.HOUR_OF_DAY, ((WheelView) picker.getChildAt(0)).getCurrentItem());
        picked.set(Calendar.MINUTE, minute);
        picked.set(Calendar.SECOND, ((WheelView) picker.getChildAt(2)).getCurrentItem());
        // The camera's cloud recordings: a minute around that time, two minutes some ten minutes earlier and
        // 40 seconds just before now; only the one at the picked time lasts a minute.
        long start = picked.getTimeInMillis() - 30000;
        TestAntsApplication.cloud.uploadCloudVideo(camera.getUid(), start - 600000, start - 480000, new byte[1000]);
        TestAntsApplication.cloud.uploadCloudVideo(camera.getUid(), start, start + 60000, new byte[1000]);
        long now = System.currentTimeMillis();
        TestAntsApplication.cloud.uploadCloudVideo(camera.getUid(), now - 60000, now - 20000, new byte[1000]);
        dialog.findViewById(R.id.tvOk).performClick();
        SignedIn.until(() -> cloudView(activity.getWindow().getDecorView()) != null
                && ((ViewGroup) cloudView(activity.getWindow().getDecorView())).getChildCount() > 0);
        CloudVideoView video = cloudView(activity.getWindow().getDecorView());
        CloudVideoJobsTest.showSurface(video);
        SignedIn.until(() -> video.getDuration() > 0);
        assertEquals(60000, video.getDuration());
    }
}
