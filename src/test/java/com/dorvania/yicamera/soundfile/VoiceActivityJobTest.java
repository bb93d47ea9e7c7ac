package com.dorvania.yicamera.soundfile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J41: a doorbell voice reply is recorded, named and uploaded, and then listed from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class VoiceActivityJobTest {
    @Test
    public void aRecordedReplyIsUploadedAndListed() throws IOException {
        SignedIn.user();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceActivity activity = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        activity.findViewById(R.id.addNewVoice).performClick();
        SignedIn.until(() -> recorder(activity) != null && recorder(activity).getDialog() != null);
        Dialog dialog = recorder(activity).getDialog();
        dialog.findViewById(R.id.recordStatus).performClick();
        // The microphone's part: Robolectric's MediaRecorder writes nothing, so the test puts a
        // recorded file (an AAC header and silence) where the app's recorder writes, with its length.
        String path = ReflectionHelpers.getField(recorder(activity), "audioPath");
        byte[] aac = new byte[2048];
        aac[0] = (byte) 0xFF;
        aac[1] = (byte) 0xF1;
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(aac);
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        dialog.findViewById(R.id.recordStatus).performClick();
        ((EditText) dialog.findViewById(R.id.recordName)).setText("Be right there");
        dialog.findViewById(R.id.saveRecord).performClick();

        SignedIn.until(() -> recorder(activity) == null);
        RecyclerView list = activity.findViewById(R.id.voiceList);
        SignedIn.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    private static VoiceRecordingFragment recorder(VoiceActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VoiceRecordingFragment) {
                return (VoiceRecordingFragment) f;
            }
        }
        return null;
    }
}
