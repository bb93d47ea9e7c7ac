package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.camera.CameraDevice;

/** The Alerts tab lists the alerts the bound camera raised (row 0 of the list is its header); filtered to one
 * kind, a row that showed another kind shows this one's words and icon; a tap on one with a clip downloads it and plays it. */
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
    @Config(qualifiers = "w393dp-h851dp")
    public void theAlertsTabListsTheCamerasAlertsFiltersThemAndPlaysAClip() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: the face alert's tar is no picture itself
        CameraDevice camera = BoundCamera.bind("h20");
        String clip = uploadClip("alerts-tab-clip.mp4");
        TestAntsApplication.cloud.raiseAlert(camera.getUid(), 0, 1, "", clip); // motion, with a clip and no picture
        TestAntsApplication.cloud.raiseAlert(camera.getUid(), 0, 2, "", "");
        Thread.sleep(1000); // a second later: the face alert heads the list
        TestAntsApplication.cloud.raiseFaceAlert(camera.getUid(), 1, clip);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbAlertTab).performClick();
        SignedIn.until(() -> count(main) == 4);
        RecyclerView list = main.findViewById(R.id.cameraAlertList);
        SignedIn.until(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.messageItemAlertImg)).getDrawable() instanceof BitmapDrawable);

        // only motion alerts: the face alert's row now shows the motion alert's words, icon and no picture
        main.findViewById(R.id.cameraDynamic).performClick();
        ListView types = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cameraTypeList);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (main.getString(R.string.alert_type_motion).equals(((Pair<?, ?>) types.getAdapter().getItem(i)).first)) {
                types.performItemClick(null, i, 0);
            }
        }
        SignedIn.until(() -> count(main) == 2 && list.getChildCount() == 2);
        View row = list.getChildAt(1);
        assertEquals(main.getString(R.string.alert_detected_motion), ((TextView) row.findViewById(R.id.messageItemSmg)).getText().toString());
        assertTrue(row.findViewById(R.id.messageItemSmg).isShown() && row.findViewById(R.id.messageTypeAlertImg).isShown());
        assertNull(((ImageView) row.findViewById(R.id.messageItemAlertImg)).getDrawable());

        shadowOf(main).clearNextStartedActivities();
        Screens.touch(row);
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
