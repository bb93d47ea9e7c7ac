/*
 * Walks the doorbell voice-reply flow through VoiceActivity's dialog fragments and then
 * PlayerActivity. The first test records, with the test itself writing the recorded file, then
 * saves, names and renames the voice. In the player's reply tab it taps the voice and checks that
 * the doorbell's voiceId setting equals the id VoiceManager keeps. The second test covers the
 * microphone permission being answered while the screen is paused. recorder and renamer return
 * null once their dialogs are dismissed, which the waits use to tell that a dialog has closed.
 */
package com.dorvania.yicamera.soundfile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.view.TabLayout;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** A doorbell voice reply is recorded, named and uploaded, and then listed from the cloud; renamed from the
 * list, it is sent from the doorbell's reply tab, and the doorbell plays it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceActivityJobTest {
    @After
    public void tearDown() {
        // Clears CameraNetwork after each test, so the doorbell bound in one test is not left for
        // the next.
        CameraNetwork.clear();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aRecordedReplyIsUploadedListedRenamedAndSent() throws IOException {
        CameraDevice doorbell = BoundCamera.bind("33");  // the doorbell's product type
        // The permission is granted before the activity starts, unlike in the second test, so the
        // record tap can start recording directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceActivity activity = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        // the empty list's hint draws the add button's icon where it says to tap
        TextView hint = activity.findViewById(R.id.clickToRecord);
        SignedIn.until(hint::isShown);
        // The first ImageSpan in the hint text is the icon, and its drawable must come from
        // baby_ic_add.
        ImageSpan icon = ((Spanned) hint.getText()).getSpans(0, hint.length(), ImageSpan.class)[0];
        assertEquals(R.drawable.baby_ic_add, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Screens.touch(activity.findViewById(R.id.addNewVoice));
        // The recorder fragment is added after the tap, and its Dialog exists only once the
        // fragment has created it, so the test waits for both.
        SignedIn.until(() -> recorder(activity) != null && recorder(activity).getDialog() != null);
        Dialog dialog = recorder(activity).getDialog();
        // The first tap on recordStatus starts recording. The second tap, after the file is in
        // place, stops it.
        dialog.findViewById(R.id.recordStatus).performClick();
        // The microphone's part: Robolectric's MediaRecorder writes nothing, so the test puts a
        // recorded file (an AAC header and silence) where the app's recorder writes, with its length.
        String path = ReflectionHelpers.getField(recorder(activity), "audioPath");
        // A 2048-byte buffer that is zero apart from the two header bytes set next.
        byte[] aac = new byte[2048];
        aac[0] = (byte) 0xFF;
        aac[1] = (byte) 0xF1;
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(aac);
        }
        // Both the metadata retriever shadow and the media player shadow are told the file lasts
        // 3000 ms, so either way of measuring it gives the same length.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        dialog.findViewById(R.id.recordStatus).performClick();
        ((EditText) dialog.findViewById(R.id.recordName)).setText("Be right there");
        dialog.findViewById(R.id.saveRecord).performClick();

        // A null recorder means the save dismissed the dialog.
        SignedIn.until(() -> recorder(activity) == null);
        RecyclerView list = activity.findViewById(R.id.voiceList);
        // The list fills only after the upload and the cloud listing, so the test waits for
        // exactly one item.
        SignedIn.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // A view holder exists only after the RecyclerView has laid out its rows.
        SignedIn.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        Screens.touch(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.voiceOptions));
        // The options menu is a PopupWindow, and Robolectric's latest popup gives its content view
        // with the rename entry.
        View options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        options.findViewById(R.id.rename).performClick();
        SignedIn.until(() -> renamer(activity) != null && renamer(activity).getDialog() != null);
        Dialog rename = renamer(activity).getDialog();
        ((EditText) rename.findViewById(R.id.recordName)).setText("On my way");
        rename.findViewById(R.id.saveRecord).performClick();
        SignedIn.until(() -> renamer(activity) == null);

        // The doorbell's reply tab lists the voice under its new name; a tap has the doorbell play it.
        com.dorvania.yicamera.activity.camera.PlayerActivity player = Robolectric.buildActivity(
                com.dorvania.yicamera.activity.camera.PlayerActivity.class,
                new Intent().putExtra("uid", doorbell.getUid())).setup().get();
        TabLayout tabs = player.findViewById(R.id.tabLayout);
        tabs.getTabButton(8).performClick();
        // The reply list is looked up only after tab 8's button is clicked, since its view is not
        // there before.
        SignedIn.until(() -> player.findViewById(R.id.voiceRespList) != null);
        RecyclerView replies = player.findViewById(R.id.voiceRespList);
        SignedIn.until(() -> replies.getAdapter().getItemCount() == 1);
        // Measuring and laying out by hand at 1080 x 1920 makes the RecyclerView bind its rows, so
        // position 0 has a view holder.
        replies.measure(0, 0);
        replies.layout(0, 0, 1080, 1920);
        View reply = replies.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("On my way", ((TextView) reply.findViewById(R.id.voiceRespName)).getText().toString());
        reply.performClick();
        // The tap makes the doorbell store the voice's id under doorbell/voiceId. The test waits
        // for it, then compares it as a string with voiceId().
        SignedIn.until(() -> doorbell.getSetting("doorbell", "voiceId") != null);
        assertEquals(String.valueOf(voiceId()), doorbell.getSetting("doorbell", "voiceId"));
    }

    /** The microphone is allowed at the system's prompt, whose answer comes while the screen is paused under it:
     * once back, the recorder records and shows it. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void recordingStartsOnceTheMicrophoneIsAllowedAtThePrompt() {
        // No permission is granted here, so the record tap ends at the permission request.
        BoundCamera.bind("33");
        ActivityController<VoiceActivity> screen = Robolectric.buildActivity(VoiceActivity.class).setup();
        VoiceActivity activity = screen.get();
        Screens.touch(activity.findViewById(R.id.addNewVoice));
        Screens.tapInDialog(activity, R.id.recordStatus);
        // The pause comes before the answer, as it does when the system prompt covers the screen.
        screen.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The answer is handed over directly with request code 11 and RECORD_AUDIO granted.
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        screen.resume();
        // Only after resume is the recorder's recording view expected to show.
        SignedIn.until(() -> recorder(activity).getDialog().findViewById(R.id.recording).isShown());
    }

    /** The id of the user's one voice, as the app keeps it. */
    private static long voiceId() {
        // VoiceManager is looked up by the signed-in account, the same one the app saved the voice
        // under.
        String account = UserManager.getInstance().getUserInfo().getUserAccount();
        // Blocks on the list and takes its first entry, since the test has saved exactly one
        // voice.
        return VoiceManager.Companion.getOrCreate(account).getVoiceList(false).blockingGet().get(0).getId();
    }

    private static VoiceRenameFragment renamer(VoiceActivity activity) {
        // Returns the rename dialog fragment while it is added, or null after it is dismissed.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VoiceRenameFragment) {
                return (VoiceRenameFragment) f;
            }
        }
        return null;
    }

    private static VoiceRecordingFragment recorder(VoiceActivity activity) {
        // Returns the recording dialog fragment while it is added, or null after it is dismissed.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VoiceRecordingFragment) {
                return (VoiceRecordingFragment) f;
            }
        }
        return null;
    }
}
