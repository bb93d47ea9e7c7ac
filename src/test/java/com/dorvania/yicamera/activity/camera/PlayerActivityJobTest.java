package com.dorvania.yicamera.activity.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.base.util.PreferenceManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** A camera's live view, opened as the device list opens it, shows the camera's frames: a snapshot
 * and a recording of them land in the album, listening, muting and talking reach the camera (the phone's voice
 * while talking), the quality changes; full screen turns the same screen to landscape with its controls in the window
 * while the video plays, and its back button turns it back to portrait. After what keeps the session (quality SD to
 * Auto and back, the phone's home button and back, camera settings and back) the loading circle goes as the picture plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityJobTest {
    private ActivityController<PlayerActivity> controller;

    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    private static int albumFiles(String extension) {
        File[] files = new File(FileUtils.getYiCameraDcimDir()).listFiles((dir, name) -> name.endsWith(extension));
        return files == null ? 0 : files.length;
    }

    private PlayerActivity open(CameraDevice camera) {
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("is_need_pin_code", true).putExtra("uid", camera.getUid())).setup();
        PlayerActivity activity = controller.get();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
        SignedIn.until(activity.findViewById(R.id.btnSnapshot)::isEnabled);
        // the first live picture lays the first-run guide over the screen; a touch puts it away
        SignedIn.until(() -> activity.findViewById(R.id.llCameraGuide) != null);
        Screens.touch(activity.findViewById(R.id.llCameraGuide));
        return activity;
    }

    /** The turn the app asked for, as Android delivers it: the same activity gets the new configuration. */
    private PlayerActivity turn(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void assertInWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view + " at " + at[0] + "," + at[1], view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0
                && at[1] >= 0 && at[0] + view.getWidth() <= view.getRootView().getWidth() && at[1] + view.getHeight() <= view.getRootView().getHeight());
    }

    /** The picture plays on and within 3 s the loading circle is gone, with Snapshot, Record, Full screen and quality
     * usable (the circle goes when the first picture after the player's command is new video information). */
    public static void playsWithoutCircle(android.app.Activity activity) {
        AntsVideoPlayer3 player = activity.findViewById(R.id.videoPlayer);
        View circle = ((ViewGroup) activity.findViewById(R.id.rlCameraProgressLayout)).getChildAt(0);
        Bitmap shown = player.getPicture();
        SignedIn.until(() -> player.getPicture() != null && player.getPicture() != shown);
        long end = System.currentTimeMillis() + 3000;
        SignedIn.until(() -> !circle.isShown() || System.currentTimeMillis() > end);
        assertFalse("the loading circle stays over the playing picture", circle.isShown());
        for (int id : new int[]{R.id.btnSnapshot, R.id.btnRecord, R.id.btnFullScreen, R.id.rlResolutionPortrait}) {
            assertTrue(activity.findViewById(id).isShown() && activity.findViewById(id).isEnabled());
        }
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void theLiveViewSnapsRecordsListensTalksChangesQualityAndGoesFullScreen() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity activity = open(camera);
        // quality SD to Auto and back (both 320x180), the phone's home button and back, the gear's camera settings and back
        for (int quality : new int[]{R.id.tvAuto, R.id.tvNormal}) {
            Screens.touch(activity.findViewById(R.id.rlResolutionPortrait));
            Screens.touch(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(quality));
            playsWithoutCircle(activity);
        }
        controller.pause().stop().restart().resume();
        playsWithoutCircle(activity);
        Screens.touch(activity.findViewById(R.id.btnCameraSetting));
        assertEquals(CameraSettingActivity.class.getName(), Screens.next(activity));
        controller.pause().stop().restart().resume();
        playsWithoutCircle(activity);

        Screens.touch(activity.findViewById(R.id.btnSnapshot));
        SignedIn.until(() -> albumFiles(".jpg") > 0);

        Screens.touch(activity.findViewById(R.id.btnListen));
        SignedIn.until(camera::isListenedTo);
        Screens.touch(activity.findViewById(R.id.btnListen));
        SignedIn.until(() -> !camera.isListenedTo());

        View talk = activity.findViewById(R.id.btnSpeak);
        // talk on and off twice: each time the phone's voice reaches the camera, and ending it leaves the app running
        for (int i = 0; i < 2; i++) {
            int sent = camera.getTalkBytes();
            Screens.finger(talk, MotionEvent.ACTION_DOWN, talk.getWidth() / 2f);
            SignedIn.until(camera::isSpeakerOn);
            SignedIn.until(() -> camera.getTalkBytes() > sent);
            Screens.finger(talk, MotionEvent.ACTION_UP, talk.getWidth() / 2f);
            SignedIn.until(() -> !camera.isSpeakerOn());
        }

        Screens.touch(activity.findViewById(R.id.rlResolutionPortrait));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Screens.touch(popup.findViewById(R.id.tvHigh));
        assertEquals(1, PreferenceManager.getInstance().getInt("CAMERA_PLAYER_HD", -1));
        // once the camera's high-quality pictures play, the loading spinner the switch showed is gone
        AntsVideoPlayer3 player = activity.findViewById(R.id.videoPlayer);
        SignedIn.until(() -> player.getPicture() != null && player.getPicture().getWidth() >= 1280);
        assertFalse(((ViewGroup) activity.findViewById(R.id.rlCameraProgressLayout)).getChildAt(0).isShown());

        Screens.touch(activity.findViewById(R.id.btnRecord));
        // Tapping it again ends the recording in live view; one under two seconds would be dropped as too short.
        long started = System.currentTimeMillis();
        SignedIn.until(() -> System.currentTimeMillis() - started > 2500);
        Screens.touch(activity.findViewById(R.id.btnRecord));
        SignedIn.until(() -> albumFiles(".mp4") > 0);

        Screens.touch(activity.findViewById(R.id.btnFullScreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertSame(activity, turn("w851dp-h393dp-land"));
        assertEquals(851, activity.getResources().getConfiguration().screenWidthDp);
        // the first full screen lays the pan/tilt tip over the screen; a touch puts it away
        ViewGroup screen = activity.findViewById(R.id.contentView);
        Screens.touch(screen.getChildAt(screen.getChildCount() - 1));
        for (int id : new int[]{R.id.videoPlayer, R.id.btnQuitFullScreen, R.id.btnListen2, R.id.btnSpeak2, R.id.btnSnapshot2, R.id.btnRecord2}) {
            assertInWindow(activity.findViewById(id));
        }
        assertFalse(activity.findViewById(R.id.llPortraitInfo).isShown());
        AntsVideoPlayer3 video = activity.findViewById(R.id.videoPlayer);
        Bitmap shown = video.getPicture();
        SignedIn.until(() -> video.getPicture() != shown);

        Screens.touch(activity.findViewById(R.id.btnQuitFullScreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertSame(activity, turn("w393dp-h851dp-port"));
        assertFalse(activity.findViewById(R.id.hllButtonsWrap).isShown());
        for (int id : new int[]{R.id.btnSnapshot, R.id.btnSpeak, R.id.btnRecord, R.id.btnFullScreen, R.id.tabLayout}) {
            assertInWindow(activity.findViewById(id));
        }
    }

    /** Talking sends the camera what the phone's microphone picks up, not silence. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void talkingSendsWhatTheMicrophoneHears() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                java.util.Arrays.fill(audioData, offset, offset + size, (byte) 0x20);
                return size;
            }
        });
        CameraDevice camera = BoundCamera.bind("h30");
        View talk = open(camera).findViewById(R.id.btnSpeak);
        Screens.finger(talk, MotionEvent.ACTION_DOWN, talk.getWidth() / 2f);
        SignedIn.until(() -> camera.getTalkBytes() > 0);
        assertTrue(camera.heardVoice());
        Screens.finger(talk, MotionEvent.ACTION_UP, talk.getWidth() / 2f);
    }

    private static void drag(View timeline, int toX) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            Screens.finger(timeline, action, action == MotionEvent.ACTION_DOWN ? 100 : toX);
        }
    }

    /** Dragging the timeline back from live shows the time under the camera's uid, and letting go plays the SD
     * card from the time it stops at, under the camera's name; a speed picked from the Speed popup reaches the camera.
     * After each drag and the speed change the loading circle goes as the picture plays. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void theTimelinePlaysTheSdCardFromTheChosenTime() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity activity = open(camera);
        CameraHistorySeekBarOrigin timeline = activity.findViewById(R.id.horizontalVideoSeekBar);
        SignedIn.until(() -> ReflectionHelpers.<Boolean>getField(timeline, "hasEvents"));
        long now = System.currentTimeMillis();
        drag(timeline, 300);
        TextView label = activity.findViewById(R.id.tvTimeHalf);
        assertTrue(label.getText().toString(), label.getText().toString().startsWith(camera.getUid() + " | "));
        long chosen = timeline.getProgress();
        assertTrue(chosen < now - 60_000);
        SignedIn.until(() -> camera.getPlaybackStart() > 0);
        assertEquals(chosen / 1000, camera.getPlaybackStart(), 2);
        // dragging on while the SD card plays shows the time under the camera's name (the cloud names it by its model)
        drag(timeline, 150);
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("h30 | "));
        long playing = camera.getPlaybackStart(); // the drag's seek reaches the camera a second after it
        SignedIn.until(() -> camera.getPlaybackStart() != playing);
        playsWithoutCircle(activity);

        Screens.touch(activity.findViewById(R.id.rlSpeedPortrait));
        View speeds = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View x4 = speeds.findViewById(R.id.tv4X);
        Screens.touch(x4);
        assertTrue("a finger's height: " + x4.getHeight(), x4.getHeight() >= 48 * x4.getResources().getDisplayMetrics().density);
        SignedIn.until(() -> Integer.valueOf(4).equals(camera.getSetting("play_mode", "speed")));
        playsWithoutCircle(activity);
    }
}
