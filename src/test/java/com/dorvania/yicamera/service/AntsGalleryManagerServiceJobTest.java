/*
 * Follows the gallery service from MainActivity's start request to the video database. The test
 * finds the service intent MainActivity started, copies a video into the media directory, runs the
 * service with that intent and waits until VideoDbManager lists the file. A local
 * ants.gallery.operation broadcast then asks for that path to be dropped, and the test waits for
 * the table to empty.
 */
package com.dorvania.yicamera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.album.VideoClipJobTest;
import com.dorvania.yicamera.db.VideoDbManager;
import com.dorvania.yicamera.util.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service MainActivity starts indexes the album's videos and drops one the gallery removes. */
@RunWith(RobolectricTestRunner.class)
public class AntsGalleryManagerServiceJobTest {

    @Test
    public void theAlbumsVideosAreIndexedAndARemovedOneDropped() throws Exception {
        SignedIn.user();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started services are kept in order. The loop takes them one by one, skipping intents
        // without a component, until it reaches the one for AntsGalleryManagerService.
        Intent start = shadowOf(main).getNextStartedService();
        while (start.getComponent() == null || !start.getComponent().getClassName().equals(AntsGalleryManagerService.class.getName())) {
            start = shadowOf(main).getNextStartedService();
        }
        File dcim = new File(FileUtils.getMediaDirectory());
        dcim.mkdirs();
        File video = new File(dcim, "20261215101010123.mp4");
        // The file is in place before the service starts, so the service's scan can find it.
        Files.copy(VideoClipJobTest.video(2).toPath(), video.toPath());
        // The service is created with the intent MainActivity built, then given a start command
        // with flags 0 and start id 1.
        Robolectric.buildService(AntsGalleryManagerService.class, start).create().startCommand(0, 1);
        // Indexing is polled, not assumed done when startCommand returns.
        SignedIn.until(() -> VideoDbManager.getInstance().getVideoDao().queryVideos(false).size() == 1);
        assertEquals(video.getPath(), VideoDbManager.getInstance().getVideoDao().queryVideos(false).get(0).filePath);

        // Operation 1002 with MSG_FILE_PATH is the request that, as the next wait shows, removes
        // that path's row.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("ants.gallery.operation")
                .putExtra("msg_gallery_db_opt", 1002).putExtra("MSG_FILE_PATH", video.getPath()));
        SignedIn.until(() -> VideoDbManager.getInstance().getVideoDao().queryVideos(false).isEmpty());
        // Looking the row up by video_file_path shows it is gone, not merely missing from
        // queryVideos(false).
        assertNull(VideoDbManager.getInstance().getVideoDao().queryVideo("video_file_path", video.getPath()));
    }
}
