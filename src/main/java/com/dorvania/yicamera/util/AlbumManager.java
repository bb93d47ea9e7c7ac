/*
 * Keeps the phone-side album of camera photos and videos as a lazily created singleton. init must
 * run before any other call: it stores the context and content resolver and builds the two album
 * directory paths from external storage and the current user id. loadPhotoList and queryVideos
 * walk those directories for .jpg and .mp4 files, sort them newest-path-first and turn each file
 * name into a FileRecord or VideoInfo held in a field list. The delete and isSaved methods work
 * through MediaStore, and on API 28 and lower they first require storage permission.
 */
package com.dorvania.yicamera.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.FileRecord;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.db.VideoDbManager;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AlbumManager {
    /**
     * Created by the first getInstance call and reused afterwards, so the lists, counts and
     * context are shared by every caller.
     */
    private static AlbumManager instance;
    private Context context;
    /**
     * -1 means not counted yet. The class only changes the counts by deltas through the increment
     * and delete methods, and resetCounts puts them back to -1.
     */
    public int photoCount = -1;
    public int videoCount = -1;
    /**
     * getPhotoList and loadPhotoList return this same object, and each load clears it first, so a
     * caller's reference is emptied and refilled by the next load.
     */
    private List<FileRecord> photoList = new ArrayList<>();
    private List<VideoInfo> videoList = new ArrayList<>();
    /**
     * Set by init. On API 28 and lower it is under the external storage root when that exists;
     * otherwise it is under the app's external cache directory.
     */
    static String albumDir;
    /**
     * Always under the external storage root. When it equals albumDir it is not scanned a second
     * time.
     */
    private static String sdAlbumDir;
    private ContentResolver contentResolver;
    private String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private AlbumManager() {
    }

    public static AlbumManager getInstance() {
        if (instance == null) {
            instance = new AlbumManager();
        }
        return instance;
    }

    /**
     * Depth-first walk that returns every file below f whose name ends with suffix. The match is
     * case-sensitive, so ".JPG" is not found. A directory that cannot be listed gives null from
     * listFiles and adds nothing.
     */
    private List<File> findFiles(File f, String suffix) {
        List<File> result = new ArrayList<>();
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    result.addAll(findFiles(file, suffix));
                } else if (file.getName().endsWith(suffix)) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Both permissions are checked only up to API 28; later versions return true without asking
     * PermissionHelper.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return PermissionHelper.checkPermissions(context, permissions);
        } else {
            return true;
        }
    }

    /**
     * Reads a name laid out as yyyyMMddHHmmssSSS and writes it as minutes-precision text. An
     * unparsable name is logged and gives an empty string instead of an exception.
     */
    private String formatTime(String time) {
        SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date cdate = null;
        try {
            cdate = fromDateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The European flag picks a day-first pattern; otherwise the pattern is year-first.
        SimpleDateFormat sdf = RegionFlags.isEurope ? new SimpleDateFormat("dd/MM/yyyy HH:mm") : new SimpleDateFormat("yyyy/MM/dd HH:mm");
        if (cdate != null) {
            return sdf.format(cdate);
        } else {
            return "";
        }
    }

    private void showNoPermissionToast() {
        // Uses the context stored by init, so it fails if init has not run.
        Toast.makeText(context, context.getResources().getString(R.string.others_authority_sd), Toast.LENGTH_SHORT).show();
    }

    public void incrementPhotoCount() {
        photoCount += 1;
    }

    public void incrementVideoCount() {
        videoCount += 1;
    }

    public void resetCounts() {
        videoCount = -1;
        photoCount = -1;
    }

    /**
     * deleteIds is a comma-separated list of MediaStore image _ID values, each deleted by its own
     * call. photoCount drops by the number of split parts, whatever delete returned; an empty
     * string still splits into one part.
     */
    public void deletePhotos(String deleteIds) {
        String[] ids = deleteIds.split(",");
        int deleteId = 0;
        // On denial nothing is deleted and photoCount stays as it was.
        if (!hasStoragePermission()) {
            showNoPermissionToast();
            return;
        }
        for (String id : ids) {
            // Nothing is caught here, so an exception from the resolver stops the loop and skips
            // the count update.
            deleteId = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " = ?", new String[]{id});
            AntsLog.d("AlbumUtil", "deletePhoto deleteId : " + deleteId);
        }
        photoCount -= ids.length;
    }

    public void deleteVideos(String deleteIds, boolean needOldRoom) {
        String[] ids = deleteIds.split(",");
        int deleteId = 0;
        if (!hasStoragePermission()) {
            showNoPermissionToast();
            return;
        }
        for (String id : ids) {
            try {
                // Each failure is caught and logged as 0 rows, so the remaining ids are still
                // tried and videoCount is still reduced.
                deleteId = contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + " = ?", new String[]{id});
            } catch (Exception e) {
                e.printStackTrace();
                deleteId = 0;
            }
            AntsLog.d("AlbumUtil", "deleteVideo deleteId : " + deleteId);
        }
        this.videoCount -= ids.length;
    }

    public List<FileRecord> getPhotoList() {
        return photoList;
    }

    /**
     * Clears the shared list before the permission check, so a denied permission returns an empty
     * list.
     */
    public List<FileRecord> loadPhotoList() {
        photoList.clear();
        List<File> photos = null;
        if (!hasStoragePermission()) {
            return photoList;
        }
        photos = findFiles(new File(albumDir), ".jpg");
        // Checks the real grant state even on newer APIs, so the second directory is added only
        // when both permissions are granted and its path differs from albumDir.
        if (PermissionHelper.checkPermissions(context, permissions) && !sdAlbumDir.equals(albumDir)) {
            List<File> sdPhotos = findFiles(new File(sdAlbumDir), ".jpg");
            photos.addAll(sdPhotos);
        }
        if (photos != null && photos.size() > 0) {
            // File ordering compares path strings, so the reverse order puts later timestamp names
            // first within a directory, while the directory prefix decides the order across
            // directories.
            Collections.sort(photos, Collections.reverseOrder());
        }
        for (int i = 0; i < photos.size(); i++) {
            FileRecord fileRecord = new FileRecord();
            String path = photos.get(i).getAbsolutePath();
            // Takes the text between the last '/' and the last '.', such as the timestamp part of
            // a .jpg name.
            String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            String time = formatTime(name);
            // type receives the position in the sorted list.
            fileRecord.type = i;
            fileRecord.name = time;
            try {
                // The first eight characters, the yyyyMMdd part of the name, are stored as a
                // number. A short or non-numeric name leaves size at its default and the photo is
                // still added.
                fileRecord.size = Long.parseLong(name.substring(0, 8));
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileRecord.path = path;
            fileRecord.checked = false;
            photoList.add(fileRecord);
        }
        return photoList;
    }

    public void deliverPath(String recordName, boolean canPlay, PathCallback pathCallback) {
        // Calls back at once on the caller's thread with recordName unchanged.
        pathCallback.onPath(recordName);
    }

    public void deliverPathWithFlag(String recordName, boolean canPlay, boolean oldRoomFlag, PathCallback pathCallback) {
        pathCallback.onPath(recordName);
    }

    public List<VideoInfo> getVideoList() {
        return videoList;
    }

    /**
     * canPlay true looks the path up in the video_file_path column of the local database.
     * Otherwise it scans just that file through queryVideos, which also replaces videoList with at
     * most that one entry.
     */
    public VideoInfo getFirstVideo(String recordName, boolean canPlay) {
        if (canPlay) {
            return VideoDbManager.getInstance().getVideoDao().queryVideo("video_file_path", recordName);
        } else {
            List<VideoInfo> list = queryVideos(recordName);
            if (list == null || list.size() == 0) {
                return null;
            }
            return list.get(0);
        }
    }

    public List<VideoInfo> loadAllVideos() {
        // A null uri makes queryVideos scan the whole album.
        return queryVideos(null);
    }

    /**
     * The video list is cleared and rebuilt on every call. An exception in one file skips that
     * file, and the loop goes on with the rest.
     */
    public List<VideoInfo> queryVideos(String uri) {
        // The outer catch returns whatever videoList holds at that point.
        try {
            videoList.clear();
            List<File> videos = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (!hasStoragePermission()) {
                    showNoPermissionToast();
                    return videoList;
                }
                // A non-empty uri restricts the scan to that single file, on every API level.
                if (!TextUtils.isEmpty(uri)) {
                    videos = new ArrayList<>();
                    videos.add(new File(uri));
                } else {
                    videos = findFiles(new File(albumDir), ".mp4");
                }
            } else if (!TextUtils.isEmpty(uri)) {
                videos = new ArrayList<>();
                videos.add(new File(uri));
            } else {
                videos = findFiles(new File(albumDir), ".mp4");
            }
            // The second directory is appended only to a whole-album scan, not to a single uri.
            if (TextUtils.isEmpty(uri) && PermissionHelper.checkPermissions(context, permissions) && !sdAlbumDir.equals(albumDir)) {
                videos.addAll(findFiles(new File(sdAlbumDir), ".mp4"));
            }

            if (videos != null && videos.size() > 0) {
                Collections.sort(videos, Collections.reverseOrder());
            }
            for (int i = 0; i < videos.size(); i++) {
                MediaMetadataRetriever retriever = null;
                try {
                File file = videos.get(i);
                String path = file.getAbsolutePath();
                String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                String time = formatTime(name);
                VideoInfo videoInfo = new VideoInfo();
                // index is the position in the sorted file list, not in videoList, so indexes skip
                // any files that are dropped.
                videoInfo.index = i;
                videoInfo.path = path;
                videoInfo.filePath = path;
                videoInfo.time = time;
                // This throws if the name is shorter than 8 characters or not numeric. The catch
                // below then skips this file only.
                videoInfo.date = Long.parseLong(name.substring(0, 8));
                videoInfo.mimeType = MediaUtil.getMimeType(path);
                retriever = new MediaMetadataRetriever();
                // An existing non-empty file is added only if its duration metadata can be read. A
                // missing or empty file is still added with duration 0, which includes a single
                // uri that points to no file.
                if (file.isFile() && file.exists() && file.length() > 0) {
                    retriever.setDataSource(path);
                    if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null) {
                        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        // Clamps the duration to at least one second, so 400 ms is stored as 1000.
                        if (duration < 1000) {
                            duration = 1000;
                        }
                        videoInfo.duration = (int) duration;
                        videoInfo.checked = false;
                        videoList.add(videoInfo);
                    }
                } else {
                    videoInfo.duration = 0;
                    videoInfo.checked = false;
                    videoList.add(videoInfo);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The retriever is released for each file, including files that threw.
                    if (retriever != null) {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoList;
    }

    public List<VideoInfo> reloadVideos(boolean needOldRoom) {
        // Rescans the whole album, as loadAllVideos does.
        return loadAllVideos();
    }

    /**
     * Needs a current user, because the user id ends both album paths. If this has not run, the
     * other methods meet a null context, resolver or directory.
     */
    public void init(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
        // On API 28 and lower with storage present, albumDir and sdAlbumDir come out equal; on
        // later APIs albumDir moves to the app cache directory.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (Environment.getExternalStorageDirectory() != null) {
                albumDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/YiCamera/" + UserManager.getInstance().getUserInfo().getUserId();
            } else {
                albumDir = context.getExternalCacheDir() + "/DCIM/YiCamera/" + UserManager.getInstance().getUserInfo().getUserId();
            }
        } else {
            albumDir = this.context.getExternalCacheDir() + "/DCIM/YiCamera/" + UserManager.getInstance().getUserInfo().getUserId();
        }
        sdAlbumDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/YiCamera/" + UserManager.getInstance().getUserInfo().getUserId();
    }

    /**
     * The LIKE pattern wraps filePath in '%', so any DATA path that contains filePath matches, and
     * '%' or '_' inside filePath act as wildcards. Returns true when at least one row exists and
     * false on any error. The cursor is closed in finally, even after an early return.
     */
    public boolean isPhotoSaved(String filePath) {
        if (!hasStoragePermission()) {
            showNoPermissionToast();
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Images.Media.DATA + " like ?", new String[]{"%" + filePath + "%"}, null);

            if (cursor == null) {
                return false;
            }
            return cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Same LIKE lookup as isPhotoSaved, against the video table.
     */
    public boolean isVideoSaved(String filePath, boolean needOldRoom) {
        if (!hasStoragePermission()) {
            showNoPermissionToast();
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Video.Media.DATA + " like ?", new String[]{"%" + filePath + "%"}, null);
            AntsLog.d("AlbumUtil", "isSaved  filePath : " + filePath);
            if (cursor == null) {
                return false;
            }
            return cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public void scanMediaFile(Context context,String filePath) {
        Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file =new File(filePath);
        Uri uri =Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    public interface PathCallback {
        void onPath(String recordName);
    }
}
