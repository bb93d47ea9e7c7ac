/*
 * Each test opens the tone screen with an intent carrying the current tone under
 * MESSAGE_WARNING_TONE_NAME, and checks which of the two rows shows its icon selected. It then
 * clicks the other row and presses back. The result is read from the shadow after back, under the
 * same extra key, as the text of one of two string resources. The tests run under a bare
 * Application, so the app's own Application class is not started.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dorvania.yicamera.R;
import com.syvolin.base.view.LabelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The alert tone of the app settings: the tone picked here goes back to the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageWarningToneActivityTest {

    /**
     * Builds the screen up to resumed, with the given tone name as its only extra.
     */
    private MessageWarningToneActivity open(String tone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageWarningToneActivity.class)
                .putExtra("MESSAGE_WARNING_TONE_NAME", tone);
        return Robolectric.buildActivity(MessageWarningToneActivity.class, intent).setup().get();
    }

    @Test
    public void thePickedToneIsHandedBack() {
        // An empty name opens with the system row selected.
        MessageWarningToneActivity activity = open("");
        LabelLayout cameraTone = activity.findViewById(R.id.yiTone);
        LabelLayout systemTone = activity.findViewById(R.id.normalTone);
        assertTrue(systemTone.getIconView().isSelected());
        assertFalse(cameraTone.getIconView().isSelected());

        cameraTone.performClick();
        // Back finishes the screen, and the result is checked only after it.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The camera row hands back the text of its string resource, not an id.
        assertEquals(activity.getString(R.string.profile_settings_newMsg_yitone),
                shadowOf(activity).getResultIntent().getStringExtra("MESSAGE_WARNING_TONE_NAME"));
    }

    @Test
    public void aStoredToneOpensSelectedAndFollowsTheSystemWhenUnpicked() {
        // A stored name of ring_sound opens with the camera row selected.
        MessageWarningToneActivity activity = open("ring_sound");
        LabelLayout cameraTone = activity.findViewById(R.id.yiTone);
        assertTrue(cameraTone.getIconView().isSelected());

        activity.findViewById(R.id.normalTone).performClick();
        activity.onBackPressed();

        // Picking the system row hands back the system_follow text.
        assertEquals(activity.getString(R.string.system_follow),
                shadowOf(activity).getResultIntent().getStringExtra("MESSAGE_WARNING_TONE_NAME"));
    }
}
