package com.dorvania.yicamera.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** A snapshot and a recording taken in a camera's live view are listed in the album, which the live view's
 * 'saved' prompt opens, and open in the viewer and the player; with storage mounted they are still there after home
 * starts again, and each day's heading takes a row of its own above that day's pictures; the album's back button
 * shows on its white bar and closes it. */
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
    @Config(qualifiers = "w393dp-h851dp")
    public void theLiveViewsSnapshotAndRecordingAreListedAndOpen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraDevice camera = BoundCamera.bind("h30");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup(); // home, as after signing in: the album is the user's folder
        PlayerActivity live = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("is_need_pin_code", true).putExtra("uid", camera.getUid())).setup().get();
        SignedIn.until(live.findViewById(R.id.btnSnapshot)::isEnabled);
        // a snapshot before the first picture saves nothing: the user snaps what the video shows
        SignedIn.until(() -> ((com.syvolin.camera.sdk.AntsVideoPlayer3) live.findViewById(R.id.videoPlayer)).getPicture() != null);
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

        Intent mine = Screens.myTabRow(R.id.llAlbum); // home starts again and empties its own cache folder
        long home = System.currentTimeMillis();
        SignedIn.until(() -> System.currentTimeMillis() - home > 1000);
        AlbumActivity again = Robolectric.buildActivity(AlbumActivity.class, mine).setup().get();
        GridView photos = again.findViewById(R.id.photoGridView);
        SignedIn.until(() -> photos.getAdapter().getCount() > 0 && photos.getChildCount() > 0);
        int first = 0;
        while (photos.getAdapter().getItem(first) == null) {
            first++;
        }
        View heading = photos.getChildAt(0);
        Rect seen = new Rect();
        ((ViewGroup) heading).getChildAt(0).getGlobalVisibleRect(seen); // the day's heading is seen across the grid
        assertEquals(photos.getWidth(), seen.width());
        assertTrue(photos.getChildAt(first).getTop() >= heading.getBottom()); // and its picture on a row below
        Screens.touch(again.findViewById(R.id.sp_title)); // the Videos tab
        ListView tabs = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        SignedIn.until(() -> tabs.getChildCount() > 1);
        Screens.touch(tabs.getChildAt(1));
        SignedIn.until(() -> again.findViewById(R.id.videoGridView) != null
                && ((GridView) again.findViewById(R.id.videoGridView)).getAdapter().getCount() > 0);
        ImageView back = again.findViewById(R.id.imageBack); // the dark back arrow that light bars show, not the dark bars' white one
        assertEquals(R.drawable.base_ic_back, shadowOf(back.getDrawable()).getCreatedFromResId());
        Screens.touch(back);
        assertTrue(again.isFinishing());
    }

    /** A video copied into the album under a name that is no date is left out, and the recordings after it show. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aVideoNamedWithoutADateLeavesTheOthersListed() throws java.io.IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SignedIn.user();
        Intent mine = Screens.myTabRow(R.id.llAlbum);
        assertTrue(new File(FileUtils.getYiCameraDcimDir(), "holiday.mp4").createNewFile());
        assertTrue(new File(FileUtils.getDcimFilePath(".mp4")).createNewFile());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, mine).setup().get();
        Screens.touch(album.findViewById(R.id.sp_title)); // the Videos tab
        ListView tabs = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        SignedIn.until(() -> tabs.getChildCount() > 1);
        Screens.touch(tabs.getChildAt(1));
        SignedIn.until(() -> album.findViewById(R.id.videoGridView) != null
                && ((GridView) album.findViewById(R.id.videoGridView)).getAdapter().getCount() > 0);
    }

    /** A video opened by its file's path, as the cloud downloads list opens one it saved in the album, is the one
     * the player shows (its length), not the album's newest. */
    @Test
    public void aVideoOpenedByItsPathIsTheOneShown() throws java.io.IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SignedIn.user();
        Robolectric.buildActivity(MainActivity.class).setup(); // home, as after signing in: the album is the user's folder
        File older = new File(FileUtils.getYiCameraDcimDir(), "20240101120000000.mp4");
        File newer = new File(FileUtils.getYiCameraDcimDir(), "20240102120000000.mp4");
        for (File video : new File[] {older, newer}) {
            java.nio.file.Files.copy(RuntimeEnvironment.getApplication().getAssets().open("welcome.mp4"), video.toPath());
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                    video == older ? "65000" : "2000");
        }
        VideoPlayActivity playing = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("videoInfo", older.getPath())).setup().get();
        assertEquals("01:05", ((TextView) playing.findViewById(com.syvolin.cloud.R.id.videoTotalTime)).getText().toString());
    }
}
