package com.dorvania.yicamera.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.album.VideoClipActivity;
import com.dorvania.yicamera.activity.album.VideoClipJobTest;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.util.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J80: a downloaded alert clip plays, is saved to the album, is shared and goes on to the clip editor. */
@RunWith(RobolectricTestRunner.class)
public class AlertClipJobTest {

    @Test
    public void theClipIsSavedSharedAndOpensInTheEditor() throws Exception {
        Alert alert = new Alert();
        alert.setDeviceUid("TNPUSAQ-333333-ABCDE");
        alert.setTime(1765792800000L);
        alert.setVideoUrls("http://127.0.0.1/clip.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageAlertVideoPlayActivity.class)
                .putExtra("path", VideoClipJobTest.video(3).getPath())
                .putExtra("alertInfo", alert)
                .putExtra("nickname", "Door");
        MessageAlertVideoPlayActivity player = Robolectric.buildActivity(MessageAlertVideoPlayActivity.class, intent).setup().get();

        File dcim = new File(FileUtils.getDcimPath());
        player.findViewById(R.id.alertSave).performClick();
        SignedIn.until(() -> dcim.list() != null && dcim.list().length == 1);
        assertTrue(dcim.listFiles()[0].getName().endsWith(".mp4"));

        player.findViewById(R.id.alertShare).performClick();
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/video/"));

        player.findViewById(R.id.alertEdit).performClick();
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoClipActivity.class.getName(), edit.getComponent().getClassName());
    }
}
