package com.dorvania.yicamera.activity.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.view.media.IjkVideoView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** J85: a snapshot and a recording taken in a camera's live view are listed in the album, which the live view's
 * 'saved' prompt opens, and open in the viewer and the player. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobTest {

    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    /** Taps Enter album on the prompt the live view shows once it has saved a snapshot or a recording (saved: its words). */
    private static AlbumActivity enterAlbum(PlayerActivity live, int saved) {
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.until(() -> {
            PopupWindow prompt = shadowOf(app).getLatestPopupWindow();
            TextView words = prompt == null || !prompt.isShowing() ? null : prompt.getContentView().findViewById(R.id.tvSaveMsg);
            return words != null && words.getText().toString().equals(app.getString(saved));
        });
        Screens.touch(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnEnterAlbum));
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    @Test
    public void theLiveViewsSnapshotAndRecordingAreListedAndOpen() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity live = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("is_need_pin_code", true).putExtra("uid", camera.getUid())).setup().get();
        SignedIn.until(live.findViewById(R.id.btnSnapshot)::isEnabled);
        live.findViewById(R.id.btnSnapshot).performClick();
        AlbumActivity album = enterAlbum(live, R.string.profile_album_hint_save_capture);
        GridView grid = album.findViewById(R.id.photoGridView);
        SignedIn.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount() && shadowOf(album).peekNextStartedActivity() == null; i++) {
            grid.performItemClick(null, i, 0);
        }
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewerActivity shown = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
        assertEquals(false, shown.isFinishing());

        live.findViewById(R.id.btnRecord).performClick();
        long started = System.currentTimeMillis();
        SignedIn.until(() -> System.currentTimeMillis() - started > 2500);
        live.findViewById(R.id.btnRecord).performClick();
        SignedIn.until(() -> new File(FileUtils.getYiCameraDcimDir()).listFiles((d, n) -> n.endsWith(".mp4")).length > 0);
        File clip = new File(FileUtils.getYiCameraDcimDir()).listFiles((d, n) -> n.endsWith(".mp4"))[0];
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        AlbumActivity videos = enterAlbum(live, R.string.profile_album_save_video);
        SignedIn.until(() -> videos.findViewById(R.id.videoGridView) != null
                && ((GridView) videos.findViewById(R.id.videoGridView)).getAdapter().getCount() > 0);
        ((GridView) videos.findViewById(R.id.videoGridView)).performItemClick(null, 0, 0);
        Intent player = shadowOf(videos).getNextStartedActivity();
        VideoPlayActivity playing = Robolectric.buildActivity(VideoPlayActivity.class, player).setup().get();
        IjkVideoView view = playing.findViewById(R.id.videoView);
        SignedIn.until(view::isPlaying);
    }
}
