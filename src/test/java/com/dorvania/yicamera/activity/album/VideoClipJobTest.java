/*
 * Trims a saved video and sends it on to the background-music screen, which saves it with a track.
 * The video helper builds a real video file with FFmpegExecutor, then waits on a flag until the
 * command succeeds. The test hands that file to the trimming screen in a VideoInfo and taps Next.
 * It takes the started intent's VideoInfo to the music screen, picks a track and taps Next again.
 * Each started intent is peeked until present, then taken and checked, so the steps must run in
 * this order. scrollToAndTouch waits for layout before scrolling a control into view and touching
 * it.
 */
package com.dorvania.yicamera.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.ffmpeg.FFmpegCommand;
import com.syvolin.ffmpeg.FFmpegExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A saved video is trimmed and handed on to the background-music screen, which adds a track and saves it. */
@RunWith(RobolectricTestRunner.class)
public class VideoClipJobTest {

    /** A few-second video of one picture, as the album holds (made with the FFmpeg stand-in). */
    public static File video(int seconds) throws Exception {
        // Both files use fixed names in the cache folder, so each call writes over the previous
        // call's picture and video.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File picture = new File(dir, "frame.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A four-byte file is written here and given to the command as its input image.
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        File video = new File(dir, "saved.mp4");
        // The callback sets this flag and the polling loop reads it, so an atomic value keeps the
        // change visible across threads.
        AtomicBoolean done = new AtomicBoolean();
        FFmpegExecutor.execute(new FFmpegExecutor.Callback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(int error) {
                // A failed command ends the fixture with an AssertionError that carries the error
                // code.
                throw new AssertionError("fixture " + error);
            }
        }, FFmpegCommand.fromImage(picture.getPath(), seconds, video.getPath(), "320x180"));
        // This blocks until onSuccess has run, so the returned file is complete when the caller
        // uses its path.
        SignedIn.until(done::get);
        return video;
    }

    @Test
    public void theTrimmedClipGoesOnToTheMusicScreen() throws Exception {
        VideoInfo info = new VideoInfo();
        info.filePath = video(4).getPath();
        // VideoInfo travels as an intent extra and is read back later with getParcelableExtra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoClipActivity.class).putExtra("videoInfo", info);
        VideoClipActivity clip = Robolectric.buildActivity(VideoClipActivity.class, intent).setup().get();
        // The clip's duration label turning visible is the sign that the screen has read the video
        // and Next can act on it.
        SignedIn.until(() -> clip.findViewById(R.id.tvClipDuration).getVisibility() == android.view.View.VISIBLE);

        scrollToAndTouch(clip.findViewById(R.id.btnNext));
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns it.
        SignedIn.until(() -> shadowOf(clip).peekNextStartedActivity() != null);
        Intent music = shadowOf(clip).getNextStartedActivity();
        assertEquals(VideoBackgroundMusicActivity.class.getName(), music.getComponent().getClassName());
        VideoInfo out = music.getParcelableExtra("videoInfo");
        assertTrue(new File(out.filePath).length() > 0);
        // The trimmed file's duration, 4000 ms, is registered with the metadata shadow so the
        // music screen can read the video's length.
        ShadowMediaMetadataRetriever.addMetadata(out.filePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // Every media source the music screen previews reports 2000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // previews the tracks
        VideoBackgroundMusicActivity tracks = Robolectric.buildActivity(VideoBackgroundMusicActivity.class, music).setup().get();
        scrollToAndTouch(tracks.findViewById(R.id.rbMusicFlower));
        scrollToAndTouch(tracks.findViewById(R.id.btnNext));
        SignedIn.until(() -> shadowOf(tracks).peekNextStartedActivity() != null);
        Intent play = shadowOf(tracks).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // By the time the player starts, the trimming screen has been finished.
        assertTrue(clip.isFinishing());  // the saved video's player replaces the trimming screen
        VideoInfo saved = play.getParcelableExtra("videoInfo");
        // The saved result is written into the album's DCIM folder, not the cache.
        assertTrue(saved.filePath.startsWith(FileUtils.getYiCameraDcimDir()));
        // the saved video carries the track: a sound track beside the picture
        assertTrue(new String(Files.readAllBytes(new File(saved.filePath).toPath()), StandardCharsets.ISO_8859_1).contains("soun"));
    }

    /** Scrolls the screen until the control is in sight, as a finger does, and touches it. */
    private static void scrollToAndTouch(android.view.View control) {
        // A height of 0 means the control is not laid out yet, and the rectangle below would be
        // empty.
        SignedIn.until(() -> control.getHeight() > 0);
        // The rectangle is in the control's own coordinates; true asks the scrolling parents to
        // jump there at once rather than animate.
        control.requestRectangleOnScreen(new android.graphics.Rect(0, 0, control.getWidth(), control.getHeight()), true);
        Screens.touch(control);
    }
}
