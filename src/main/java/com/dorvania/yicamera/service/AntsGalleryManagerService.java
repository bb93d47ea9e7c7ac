/*
 * Keeps a video index database in step with the .mp4 files of the media directory. Each start
 * command makes a hidden .thumbnails folder, collects videos missing from the index into
 * pendingVideos and posts code 1 so the handler inserts them as one batch. A local broadcast
 * receiver turns gallery operation intents into handler messages: code 2 deletes an entry by path
 * or by id, and code 3 adds one entry built from a new file. All database writes go through
 * messageHandler, so they run one at a time on its looper, and buildVideoInfo reads each file's
 * duration, genre and modification time into a VideoInfo.
 */
package com.dorvania.yicamera.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.db.VideoDbManager;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.message.MessageQueue;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AntsGalleryManagerService extends Service {
    private GalleryOperationReceiver galleryReceiver;
    private String thumbnailDirectory;
    private String mediaDirectory;
    /**
     * Filled by onStartCommand and drained by message code 1. Both run on the main looper, so the
     * batch is complete before the handler reads it and is emptied after insertion.
     */
    List<VideoInfo> pendingVideos = new LinkedList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service. Code 1
     * inserts the pending batch, code 2 deletes one row, and code 3 inserts the VideoInfo carried
     * in obj.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // An empty batch is skipped, so a scan that finds nothing new makes no
                    // database call.
                    if (pendingVideos.size() > 0) {
                        VideoDbManager.getInstance().getVideoDao().addVideos(pendingVideos);
                        pendingVideos.clear();
                    }
                    break;
                }
                case 2: {
                    // arg1 picks the key column. With 1, obj is a file path string; with 2, obj is
                    // a boxed int file id that is turned into text for the delete. Any other arg1
                    // is ignored.
                    if (msg.arg1 == 1) {
                        String filePath = (String) msg.obj;
                        VideoDbManager.getInstance().getVideoDao();
                        VideoDbManager.getInstance().getVideoDao().deleteVideo("video_file_path", filePath);
                    } else if (msg.arg1 == 2) {
                        int videoFileId = (int) msg.obj;
                        AntsLog.d("AntsGalleryManagerService", "videoFileId=" + videoFileId);
                        VideoDbManager.getInstance().getVideoDao();
                        VideoDbManager.getInstance().getVideoDao().deleteVideo("video_file_id", "" + videoFileId);
                    }
                    break;
                }
                case 3: {
                    VideoInfo videoInfo = (VideoInfo) msg.obj;
                    VideoDbManager.getInstance().getVideoDao().addVideo(videoInfo);
                    break;
                }
            }
        }
    };

    /**
     * Wraps the four values in a pooled Message and queues it on messageHandler. Callers must give
     * obj the type that handleMessage casts for that code, or the cast fails when the message
     * runs.
     */
    public void postMessage(int what, int arg1, int arg2, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onCreate() {
        galleryReceiver = new GalleryOperationReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ants.gallery.operation");
        // Registered with the in-process LocalBroadcastManager, so only broadcasts sent through
        // that same manager reach it. onDestroy removes it again.
        LocalBroadcastManager.getInstance(this).registerReceiver(galleryReceiver, intentFilter);

        AntsLog.d("AntsGalleryManagerService", "onCreate - Thread ID = " + Thread.currentThread().getId());

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AntsLog.d("AntsGalleryManagerService", "onStartCommand - startId = " + startId + ", Thread ID = " + Thread.currentThread().getId());
        AntsLog.d("AntsGalleryManagerService", "onStartCommand - MediaDirectory = " + FileUtils.getMediaDirectory());

        // Nothing is scanned or posted when the media directory is null or empty, and the
        // thumbnail folder is only created under a usable directory.
        mediaDirectory = FileUtils.getMediaDirectory();
        if (!TextUtils.isEmpty(mediaDirectory)) {
            thumbnailDirectory = mediaDirectory + File.separator + ".thumbnails";
            File file = new File(thumbnailDirectory);
            if (!file.exists()) {
                AntsLog.d("AntsGalleryManagerService", "onStartCommand - !file.exists()");
                file.mkdirs();
            }
            // Videos of the media directory that the index lacks are added as one batch (code 1).
            List<String> known = new ArrayList<>();
            // Collects the paths the index already holds. The later contains check on this list is
            // a linear search for every file.
            for (VideoInfo video : VideoDbManager.getInstance().getVideoDao().queryVideos(Boolean.FALSE)) {
                known.add(video.filePath);
            }
            // Only names ending in lowercase .mp4 are kept, so a file named CLIP.MP4 is not
            // indexed. listFiles returns null when the directory is missing or unreadable, and the
            // loop then sees no files.
            File[] files = new File(mediaDirectory).listFiles((dir, name) -> name.endsWith(".mp4"));
            for (File video : files == null ? new File[0] : files) {
                // A match needs the stored path to equal mediaDirectory, separator and file name
                // exactly. Any other spelling of the same file is indexed again.
                if (!known.contains(video.getPath())) {
                    pendingVideos.add(buildVideoInfo(video.getPath()));
                }
            }
            // Posted after the list is filled, so the handler inserts the whole batch in one
            // addVideos call.
            postMessage(1, 0, 0, null);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        AntsLog.d("AntsGalleryManagerService", "onBind - Thread ID = " + Thread.currentThread().getId());
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AntsLog.d("AntsGalleryManagerService", "onUnbind - Thread ID = " + Thread.currentThread().getId());
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        AntsLog.d("AntsGalleryManagerService", "onDestroy - Thread ID = " + Thread.currentThread().getId());
        if (galleryReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(galleryReceiver);
        }
        super.onDestroy();
    }

    private class GalleryOperationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ants.gallery.operation".equals(intent.getAction())) {
                // A missing extra gives -1, which matches no case. 1002 removes an entry and 1003
                // adds one.
                int operationType = intent.getIntExtra("msg_gallery_db_opt", -1);
                switch (operationType) {
                    case 1002:
                        handleFileRequest(intent);
                        break;
                    case 1003:
                        handleVideoFile(intent);
                        break;
                }
            }
        }

        private void handleVideoFile(Intent intent) {
            // An empty path does nothing. A path to a file that no longer exists is only logged.
            final String filePath = intent.getStringExtra("MSG_FILE_PATH");
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    // Metadata is read inside the submitted task. The result reaches the database
                    // only through a code 3 message, so the insert is serialized with the other
                    // handler work.
                    MessageQueue.getInstance(getApplication()).submit("AntsGalleryManagerReceiver", null, new Runnable() {
                        @Override
                        public void run() {
                            // Build the video information and pass it to the handler
                            Message msg = Message.obtain();
                            msg.what = 3;
                            msg.obj = buildVideoInfo(filePath);
                            messageHandler.sendMessage(msg);
                            AntsLog.d("AntsGalleryManagerReceiver", " filePath=" + filePath);
                        }
                    });
                } else {
                    AntsLog.d("AntsGalleryManagerReceiver","receive path is not exist");
                }
            }
        }

        private void handleFileRequest(Intent intent) {
            // video file needed to be removed from gallery
            String filePath = intent.getStringExtra("MSG_FILE_PATH");
            int fileId = intent.getIntExtra("MSG_FILE_ID", -1);
            // A path takes precedence over an id. If both are absent, or the id is -1, the intent
            // is dropped.
            if (!TextUtils.isEmpty(filePath)) {
                postMessage(2, 1, 0, filePath);
            } else if (fileId != -1) {
                postMessage(2, 2, 0, fileId);
            }
        }
    }

    /**
     * lastModified, filePath, dateText and dayId are always filled. Duration and genre are set
     * only when the retriever succeeds.
     */
    private VideoInfo buildVideoInfo(String filePath) {
        VideoInfo videoInfo = new VideoInfo();
        File file = new File(filePath);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(filePath);
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String genre = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            int duration = 0;
            if (!TextUtils.isEmpty(durationStr)) {
                // A non-numeric duration throws NumberFormatException. The catch below absorbs it,
                // and duration and genre stay unset.
                duration = Integer.valueOf(durationStr);
            }

            // Durations under one second are raised to 1000 ms, so a 450 ms clip and a file with
            // no duration tag both end up at 1000.
            videoInfo.duration = duration < 1000 ? 1000 : duration;
            videoInfo.genre = genre;

        } catch (Exception e) {
            AntsLog.d("AntsGalleryManagerService", "updateVideoInfo Exception:" + e);
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (java.io.IOException e) {
                AntsLog.d("AntsGalleryManagerService", "release Exception:" + e);
            }
        }
        // For a missing file lastModified is 0, so the date fields then describe the epoch.
        videoInfo.lastModified = file.lastModified();
        videoInfo.filePath = filePath;
        Date fileDate = new Date(videoInfo.lastModified);
        // Uses day-first order when RegionFlags.isEurope is set and year-first otherwise. Both
        // formats use the default locale and time zone.
        SimpleDateFormat dateFormat = RegionFlags.isEurope ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss") : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        videoInfo.dateText = dateFormat.format(fileDate);
        // The first eight characters of the yyyyMMddHHmmssSSS text are year, month and day. dayId
        // is therefore a yyyyMMdd number that is the same for all videos of one calendar day and
        // sorts in date order.
        videoInfo.dayId = Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(fileDate).substring(0, 8));
        AntsLog.d("AntsGalleryManagerService", " AntsGalleryManagerService:  videoInfo: " + videoInfo);
        return videoInfo;
    }
}
