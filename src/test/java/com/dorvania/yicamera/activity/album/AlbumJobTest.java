package com.dorvania.yicamera.activity.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.GridView;
import android.widget.ListView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.view.media.IjkVideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** J85: the album lists the photos and videos the app saved and opens them in the viewer and the player. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobTest {

    @Test
    public void aSavedPhotoAndVideoAreListedAndOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalCacheDir() + "/DCIM/YiCamera/" + UserManager.getInstance().getUserInfo().getUserId());
        dir.mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", new File(dir, "20261215101010123.jpg"));
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        SignedIn.until(() -> ((GridView) album.findViewById(R.id.photoGridView)).getAdapter() != null);
        GridView grid = album.findViewById(R.id.photoGridView);
        for (int i = 0; i < grid.getAdapter().getCount() && shadowOf(album).peekNextStartedActivity() == null; i++) {
            grid.performItemClick(null, i, 0);
        }
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewerActivity shown = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
        assertEquals(false, shown.isFinishing());

        File video = new File(dir, "20261215101111123.mp4");
        VideoClipJobTest.video(4).renameTo(video);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        album.findViewById(R.id.sp_title).performClick();
        ListView types = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        types.performItemClick(null, 1, 0);
        SignedIn.until(() -> album.findViewById(R.id.videoGridView) != null
                && ((GridView) album.findViewById(R.id.videoGridView)).getAdapter().getCount() > 0);
        ((GridView) album.findViewById(R.id.videoGridView)).performItemClick(null, 0, 0);
        Intent player = shadowOf(album).getNextStartedActivity();
        VideoPlayActivity playing = Robolectric.buildActivity(VideoPlayActivity.class, player).setup().get();
        IjkVideoView view = playing.findViewById(R.id.videoView);
        SignedIn.until(view::isPlaying);
        assertEquals(true, view.isPlaying());
        assertEquals(4000, view.getDuration());
    }
}
