package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvania.yicamera.ApiCall;
import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.message.TimelapsedAlertVideoPlayActivity;
import com.dorvania.yicamera.api.CloudApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.bean.UserInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;

/** J87: a finished time-lapse is listed on the album's time-lapse tab; a tap downloads its video and plays it. */
@RunWith(RobolectricTestRunner.class)
public class TimelapsedFragmentJobTest {

    @Test
    public void aFinishedTimelapseDownloadsAndPlays() throws Exception {
        CameraDevice camera = BoundCamera.bind("30"); // server model 30: y30, which records time-lapses
        UserInfo user = UserManager.getInstance().getUserInfo();
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        // the job as the camera's time-lapse setting starts it, ending at once
        assertEquals(20000, ApiCall.of(cb -> new CloudApi(user.loadToken(), user.getTokenSecret())
                .setVideoRecord(0, user.getUserName(), camera.getUid(), now, "30", cb)).optInt("code"));

        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("IS_TIMELAPSED", true)).setup().get();
        TimelapsedFragment tab = (TimelapsedFragment) album.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TimelapsedFragment).findFirst().get();
        SignedIn.until(() -> !tab.items.isEmpty());
        TimelapsedPhotography video = tab.items.get(0);
        assertEquals(camera.getUid(), video.devUid);

        tab.onItemClick(null, 1); // the list's first row below its header
        SignedIn.until(() -> shadowOf(album).peekNextStartedActivity() != null);
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(TimelapsedAlertVideoPlayActivity.class.getName(), play.getComponent().getClassName());
        File file = new File(video.getLocalFilePath(album));
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("time-lapse " + camera.getUid()));
    }
}
