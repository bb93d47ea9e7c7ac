/*
 * Robolectric tests of the baby voice screen. The first test binds a camera and opens the player
 * on its baby tab, then clears the first-run guide. It follows the record button's intent to the
 * voice screen and checks the empty hint and the recorder that "click to record" adds. The second
 * test opens the voice screen directly, then plays out a permission prompt by pausing, granting
 * and delivering the result, and resuming. The third applies a landscape turn and counts the voice
 * lists. tearDown clears the bound cameras after each test.
 */
package com.syvolin.babycam.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.syvolin.babycam.R;
import com.syvolin.babycam.controller.BabyControllerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.camera.CameraNetwork;

/** The baby tab's record button opens the voice screen, which with no recorded voice yet says so and "click to
 * record" opens the recorder. */
@RunWith(RobolectricTestRunner.class)
public class BabyVoiceActivityJobTest {

    /**
     * The cameras bound in a test stay in CameraNetwork until cleared, so clearing it after each
     * test keeps them out of the next one.
     */
    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void emptyListOpensTheRecorder() throws Exception {
        // Only the bound camera's uid is kept, and the player is opened with it.
        String uid = BoundCamera.bind("y501c").getUid();
        // the player as home's camera row opens it, on its baby tab
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("is_need_pin_code", true).putExtra("uid", uid)).setup().get();
        // The baby tab is a fragment in the player's small container, and it is added
        // asynchronously, so this polls for it.
        SignedIn.until(() -> player.getSupportFragmentManager()
                .findFragmentById(com.dorvania.yicamera.R.id.smallContainer) instanceof BabyControllerFragment);
        // the first live picture lays the first-run guide over the screen; a touch puts it away
        SignedIn.until(() -> player.findViewById(com.dorvania.yicamera.R.id.llCameraGuide) != null);
        Screens.touch(player.findViewById(com.dorvania.yicamera.R.id.llCameraGuide));
        // Activities the player started earlier are dropped, so the next read is the one the
        // record button starts.
        shadowOf(player).clearNextStartedActivities();
        // The button is found inside the baby tab's own view, not the activity's.
        Screens.touch(player.getSupportFragmentManager().findFragmentById(com.dorvania.yicamera.R.id.smallContainer)
                .requireView().findViewById(R.id.hintRecordBtn));
        Intent toVoices = shadowOf(player).getNextStartedActivity();
        assertEquals(BabyVoiceActivity.class.getName(), toVoices.getComponent().getClassName());

        // The voice screen is built from the recorded intent, so it gets whatever extras the tab
        // put in it.
        BabyVoiceActivity activity = Robolectric.buildActivity(BabyVoiceActivity.class, toVoices).setup().get();
        // The voice list loads asynchronously, and the hint only shows once the list turns out to
        // be empty.
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.noVoiceHint) != null
                && activity.findViewById(R.id.noVoiceHint).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noVoiceHint).getVisibility());
        activity.findViewById(R.id.clickToRecord).performClick();
        // The recorder is a fragment tagged voice_recording. It can be added after the click
        // returns, so it is polled for.
        ShareTestUsers.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("voice_recording") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("voice_recording") instanceof VoiceRecordingFragment);
    }

    /** Recording allowed through the system prompt, which pauses the screen while it asks: the recorder shows
     * that it records once the screen is back. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void recordingAllowedThroughThePromptStarts() throws Exception {
        ShareTestUsers.signUpAndSignIn("voiceprompt@example.com");
        // The screen is opened with an empty intent for a signed-in user who has no camera bound.
        ActivityController<BabyVoiceActivity> screen = Robolectric.buildActivity(BabyVoiceActivity.class, new Intent()).setup();
        BabyVoiceActivity activity = screen.get();
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.clickToRecord) != null
                && activity.findViewById(R.id.clickToRecord).isShown());
        Screens.touch(activity.findViewById(R.id.clickToRecord));
        ShareTestUsers.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("voice_recording") != null);
        // The recorder's views live in its dialog, so they are looked up through getDialog.
        VoiceRecordingFragment recorder = (VoiceRecordingFragment) activity.getSupportFragmentManager().findFragmentByTag("voice_recording");
        // Touching the record status is what leads to the permission request that the next steps
        // answer.
        Screens.touch(recorder.getDialog().findViewById(R.id.recordStatus));
        // A system prompt pauses the screen while it is shown, and this pause reproduces that.
        screen.pause();
        // The permission is granted in the shadow application before the result arrives, so a
        // later permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is delivered straight to the activity with request code 11, as the prompt's
        // answer would arrive.
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Resuming after the answer is the order a real prompt produces. The recording indicator
        // is checked only after it.
        screen.resume();
        assertEquals(View.VISIBLE, recorder.getDialog().findViewById(R.id.recording).getVisibility());
    }

    /** A turn rebuilds the voice screen with the one list it had. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void turnKeepsOneList() throws Exception {
        ShareTestUsers.signUpAndSignIn("voiceturn@example.com");
        ActivityController<BabyVoiceActivity> screen = Robolectric.buildActivity(BabyVoiceActivity.class, new Intent()).setup();
        // These qualifiers swap the portrait width and height and mark the screen as landscape.
        RuntimeEnvironment.setQualifiers("w851dp-h393dp-land");
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        // Idling runs the work the recreated screen posts, so its fragments are in place before
        // they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment manager brings back the list it held before the turn. A list added again on
        // recreation would make the count 2.
        int lists = 0;
        for (androidx.fragment.app.Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            lists += f instanceof BabyVoiceListFragment ? 1 : 0;
        }
        assertEquals(1, lists);
    }
}
