package com.syvolin.babycam.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.syvolin.babycam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J100: with no recorded voice yet, the voice screen says so and "click to record" opens the recorder. */
@RunWith(RobolectricTestRunner.class)
public class BabyVoiceActivityJobTest {

    @Test
    public void emptyListOpensTheRecorder() throws Exception {
        ShareTestUsers.signUpAndSignIn("voice@example.com");
        BabyVoiceActivity activity = Robolectric.buildActivity(BabyVoiceActivity.class).setup().get();
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.noVoiceHint) != null
                && activity.findViewById(R.id.noVoiceHint).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noVoiceHint).getVisibility());
        activity.findViewById(R.id.clickToRecord).performClick();
        ShareTestUsers.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("voice_recording") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("voice_recording") instanceof VoiceRecordingFragment);
    }
}
