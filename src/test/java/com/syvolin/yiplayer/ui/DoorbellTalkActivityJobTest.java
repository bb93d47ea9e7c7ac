package com.syvolin.yiplayer.ui;


import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.soundfile.Voice;
import com.dorvania.yicamera.soundfile.VoiceManager;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.yiplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A doorbell ring opens the live talk screen, which connects to the doorbell over P2P; talking sends the
 * phone's voice to the doorbell. Full screen turns the screen to landscape with the bell's name over the video; back
 * turns it to the portrait screen that first opened. */
@RunWith(RobolectricTestRunner.class)
public class DoorbellTalkActivityJobTest {
    private ActivityController<DoorbellTalkActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        CameraNetwork.clear();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aRingOpensTheTalkScreenConnectedToTheDoorbell() {
        CameraDevice doorbell = BoundCamera.bind("d201");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(DoorbellTalkActivity.class,
                new Intent().putExtra("uid", doorbell.getUid()).putExtra("alert_time", System.currentTimeMillis()));
        controller.setup();
        SignedIn.until(() -> doorbell.getConnectionCount() > 0);
        // Full screen takes a touch once the first picture is in; the turn then comes as Android delivers it.
        DoorbellTalkActivity activity = controller.get();
        AntsVideoPlayer3 video = activity.findViewById(R.id.videoPlayer);
        SignedIn.until(() -> video.getPicture() != null);
        Rect[] firstOpen = places(activity);
        Screens.touch(activity.findViewById(R.id.ivFullscreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("w851dp-h393dp-land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idle();
        // The bell's name shows whole in the window, over the video, and its branch of the screen is drawn after the video's.
        View title = activity.findViewById(R.id.landTitle);
        View player = activity.findViewById(R.id.rlPlayer);
        Rect name = new Rect();
        Rect picture = new Rect();
        assertTrue(title.getGlobalVisibleRect(name) && name.width() == title.getWidth() && name.height() == title.getHeight());
        assertTrue(player.getGlobalVisibleRect(picture) && picture.contains(name));
        ViewGroup screen = activity.findViewById(R.id.contentView);
        View branch = title;
        while (branch.getParent() != screen) {
            branch = (View) branch.getParent();
        }
        assertTrue(screen.indexOfChild(branch) > screen.indexOfChild(player));
        // Once the doorbell's device info is in, the talk button toggles talking on a touch.
        View talk = activity.findViewById(R.id.llTalk);
        SignedIn.until(talk::hasOnClickListeners);
        Screens.touch(talk);
        SignedIn.until(() -> doorbell.getTalkBytes() > 0);
        Screens.touch(talk);
        // Talking stopped, back turns the screen to portrait, where the title bar and the Ignore/Talk/Message row are where
        // they first were.
        Screens.touch(activity.findViewById(R.id.landBack));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("w393dp-h851dp-port");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(firstOpen, places(activity));
    }

    /** A voice reply is tapped in the message panel, which back closes before the bell answers: the talk screen
     * stays, its loading goes, talk waits while the bell plays the reply and works once it has played. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aReplyWhosePanelClosesBeforeTheBellAnswersLeavesTalkWorking() throws Exception {
        CameraDevice doorbell = BoundCamera.bind("d201");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The account's one reply, 1 s long, uploaded as the voice screen uploads it.
        VoiceManager voices = new VoiceManager(UserManager.getInstance().getUserInfo().getAccount());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reply.aac");
        Files.write(file.toPath(), new byte[2048]);
        Voice reply = new Voice();
        reply.setName("On my way");
        reply.setUrl(voices.getUploadUrl(file.getPath()).blockingGet());
        reply.setFileSize(2048);
        reply.setLength(1);
        assertTrue(voices.uploadVoice2(reply).blockingGet());
        controller = Robolectric.buildActivity(DoorbellTalkActivity.class,
                new Intent().putExtra("uid", doorbell.getUid()).putExtra("alert_time", System.currentTimeMillis()));
        controller.setup();
        DoorbellTalkActivity activity = controller.get();
        View talk = activity.findViewById(R.id.llTalk);
        SignedIn.until(talk::hasOnClickListeners);
        Screens.touch(activity.findViewById(R.id.llMessage));
        ResponseMessageDialog panel = (ResponseMessageDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("ResponseMessageDialog");
        RecyclerView list = panel.getDialog().findViewById(R.id.rvMessage);
        SignedIn.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The bell is slow to answer (the test holds it until the panel is closed).
        synchronized (doorbell) {
            Screens.touch(list.findViewHolderForAdapterPosition(0).itemView);
            panel.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            panel.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            SignedIn.until(() -> !panel.isAdded());
        }
        SignedIn.until(() -> !activity.isLoading());
        assertTrue(doorbell.getSetting("doorbell", "voiceId") != null);
        Screens.touch(talk);
        assertEquals(activity.getString(R.string.doorbell_message_playing), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screens.touch(talk);
        SignedIn.until(() -> doorbell.getTalkBytes() > 0);
        Screens.touch(talk);
    }

    /** A ring from a bell no longer on the account closes the talk screen. */
    @Test
    public void aRingFromABellNoLongerBoundClosesTheScreen() {
        SignedIn.user();
        ActivityController<DoorbellTalkActivity> gone = Robolectric.buildActivity(DoorbellTalkActivity.class,
                new Intent().putExtra("uid", "TNPUSAQ-000000-GONE")).create().start();
        assertTrue(gone.get().isFinishing());
        gone.stop().destroy();
    }

    /** Where the title bar and the Ignore, Talk and Message buttons lie in the window. */
    private static Rect[] places(DoorbellTalkActivity activity) {
        int[] ids = {R.id.rlTitle, R.id.llIgnore, R.id.llTalk, R.id.llMessage};
        Rect[] places = new Rect[ids.length];
        for (int i = 0; i < ids.length; i++) {
            View view = activity.findViewById(ids[i]);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            places[i] = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        }
        return places;
    }
}
