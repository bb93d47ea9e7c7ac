package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.album.VideoClipJobTest;
import com.dorvania.yicamera.activity.message.MessageAlertVideoPlayActivity;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.view.media.IjkVideoView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;

/** J78: the Alerts tab lists the alerts the bound camera raised (row 0 of the list is its header); a tap on one
 * with a clip downloads it and plays it. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTabJobTest {

    /** A camera's three-second alert clip, stored on the cloud as the camera would upload it; its address. */
    public static String uploadClip(String name) throws Exception {
        String clip = TestAntsApplication.cloud.url() + "/files/" + name;
        HttpURLConnection put = (HttpURLConnection) new URL(clip).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(Files.readAllBytes(VideoClipJobTest.video(3).toPath()));
        assertEquals(200, put.getResponseCode());
        return clip;
    }

    @Test
    public void theAlertsTabListsTheCamerasAlertsAndPlaysAClip() throws Exception {
        CameraDevice camera = BoundCamera.bind("h20");
        String clip = uploadClip("alerts-tab-clip.mp4");
        TestAntsApplication.cloud.raiseAlert(camera.getUid(), 0, 1, "", "");
        TestAntsApplication.cloud.raiseAlert(camera.getUid(), 0, 2, "", clip);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbAlertTab).performClick();
        SignedIn.until(() -> count(main) == 3);
        assertEquals(3, count(main));

        shadowOf(main).clearNextStartedActivities();
        RecyclerView list = main.findViewById(R.id.cameraAlertList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) { // the row with a clip's thumbnail: the person alert
            android.view.View thumbnail = list.getChildAt(i).findViewById(R.id.messageItemAlertImg);
            if (thumbnail != null && thumbnail.getVisibility() == android.view.View.VISIBLE) {
                list.getChildAt(i).performClick();
            }
        }
        SignedIn.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageAlertVideoPlayActivity.class.getName(), open.getComponent().getClassName());
        MessageAlertVideoPlayActivity player = Robolectric.buildActivity(MessageAlertVideoPlayActivity.class, open).setup().get();
        IjkVideoView video = player.findViewById(R.id.videoView); // the player takes this id once set up
        SignedIn.until(video::isPlaying);
        assertEquals(camera.getUid(), ((Alert) open.getParcelableExtra("alertInfo")).getDeviceUid());
    }

    private static int count(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.cameraAlertList);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }
}
