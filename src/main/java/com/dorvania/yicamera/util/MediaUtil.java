/*
 * Reads duration, MIME type and frame size from local media files with MediaMetadataRetriever,
 * falling back to fixed defaults when a path is empty or reading fails, and opens a
 * MediaPlayerView for playback. Each reader creates its own retriever and releases it in a finally
 * block through releaseQuietly, so a failure during reading never leaks it.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.dorvania.yicamera.view.media.player.MediaPlayerView;
import com.syvolin.log.AntsLog;

public class MediaUtil {
    public static void openMediaView(Context context, int duration) {
        // Builds a fresh player view for this context each call and starts it with the given
        // duration.
        new MediaPlayerView(context).play(duration);
    }

    /**
     * Returns the duration metadata, which Android reports in milliseconds, or 0 for an empty path
     * or any failure.
     */
    public static long getVideoDuration(String filePath) {
        AntsLog.d("MediaUtil", "getDuration filePath:" + filePath);
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration key gives null, and parseLong(null) throws NumberFormatException,
            // which the catch below turns into 0.
            return Long.parseLong(duration);
        } catch (Exception e) {
            AntsLog.d("MediaUtil", "getDuration Exception:" + e);
            return 0;
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * Release errors are printed but not thrown, so they cannot replace the value or exception of
     * the caller's try block.
     */
    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the empty string for an empty path or a failure. It reads the MIME type key, so the
     * result may be null when that key is absent.
     */
    public static String getMimeType(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        String type = "";
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(filePath);
            type = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseQuietly(retr);
        }
        return type;
    }

    /**
     * Returns {width, height}, defaulting to 640 by 360 for an empty path or unreadable metadata.
     */
    public static int[] getVideoSize(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return new int[]{640, 360};
        }
        int width = 640;
        int height = 360;
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(videoUrl);
            String widthStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String rotationStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Width is parsed before height, so if only the height key is missing the result keeps
            // the real width and the default 360.
            width = Integer.parseInt(widthStr);
            height = Integer.parseInt(rotationStr);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseQuietly(retr);
        }
        return new int[]{width, height};
    }
}
