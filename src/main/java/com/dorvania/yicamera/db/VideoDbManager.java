/*
 * Gives access to one VideoDao, a SQLite helper for video.db whose video table stores one row per
 * video file path. getInstance and getVideoDao each create their object on the first call. The
 * VideoDao is held in a static field and built with the application Context, so all callers share
 * one helper. Reads go through one private query that sorts by last_modified and maps columns by
 * position; writes insert with replace on the unique path or delete by a chosen column.
 */
package com.dorvania.yicamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvania.yicamera.bean.VideoInfo;
import com.syvolin.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class VideoDbManager {
    private static VideoDbManager instance;
    private static VideoDao videoDao;

    private VideoDbManager() {

    }

    public static synchronized VideoDbManager getInstance() {
        if (instance == null) {
            instance = new VideoDbManager();
        }
        return instance;
    }

    /**
     * Synchronized, so concurrent first calls build only one VideoDao.
     */
    public synchronized VideoDao getVideoDao() {
        if (videoDao == null) {
            videoDao = new VideoDao(BaseApplication.getApplication());
        }
        return videoDao;
    }

    /** The album videos that AntsGalleryManagerService indexed, in video.db (key: the file path). */
    public class VideoDao extends SQLiteOpenHelper {
        /**
         * Package-private; other code gets the instance from getVideoDao.
         */
        VideoDao(Context context) {
            super(context, "video.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // video_file_path is UNIQUE, which is what lets addVideo replace a file's earlier row.
            db.execSQL("CREATE TABLE video (video_file_id INTEGER PRIMARY KEY AUTOINCREMENT, video_file_path TEXT UNIQUE,"
                    + " last_modified INTEGER, date_text TEXT, day_id INTEGER, duration INTEGER, genre TEXT)");
        }

        /**
         * The version stays 1, so this is not called; raising the version would leave the old
         * table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /** Newest first unless ascending. */
        public List<VideoInfo> queryVideos(Boolean ascending) {
            return query(null, null, ascending);
        }

        /** The row whose column uid (video_file_path or video_file_id) holds fileName, or null. */
        public VideoInfo queryVideo(String uid, String fileName) {
            // uid is placed in the SQL text as a column name, so it must be one of the video
            // columns; fileName is bound as an argument. Matches are sorted ascending, so the
            // oldest match is returned.
            List<VideoInfo> list = query(uid + " = ?", fileName, true);
            return list.isEmpty() ? null : list.get(0);
        }

        public void addVideo(VideoInfo info) {
            ContentValues values = new ContentValues();
            values.put("video_file_path", info.filePath);
            values.put("last_modified", info.lastModified);
            values.put("date_text", info.dateText);
            values.put("day_id", info.dayId);
            values.put("duration", info.duration);
            values.put("genre", info.genre);
            // Replace deletes the row that has the same video_file_path and inserts a new one, so
            // that file gets a new video_file_id.
            getWritableDatabase().insertWithOnConflict("video", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /**
         * One insert per item with no shared transaction; a null list throws.
         */
        public void addVideos(List<VideoInfo> infos) {
            for (VideoInfo info : infos) {
                addVideo(info);
            }
        }

        /** Deletes the rows whose column uid (video_file_path or video_file_id) holds fileName. */
        public void deleteVideo(String uid, String fileName){
            // As in queryVideo, uid is a column name written into the SQL text.
            getWritableDatabase().delete("video", uid + " = ?", new String[]{fileName});
        }

        /**
         * A null arg runs the query with no bound argument; an ascending value of null or false
         * sorts newest first. try-with-resources closes the cursor.
         */
        private List<VideoInfo> query(String where, String arg, Boolean ascending) {
            List<VideoInfo> list = new ArrayList<>();
            try (Cursor c = getReadableDatabase().query("video", null, where, arg == null ? null : new String[]{arg},
                    null, null, "last_modified" + (Boolean.TRUE.equals(ascending) ? " ASC" : " DESC"))) {
                while (c.moveToNext()) {
                    VideoInfo info = new VideoInfo();
                    // Columns are read by position in CREATE TABLE order, because the query asks
                    // for all columns; reordering the table means changing these indexes.
                    info.index = c.getInt(0);
                    info.filePath = c.getString(1);
                    info.lastModified = c.getLong(2);
                    info.dateText = c.getString(3);
                    info.dayId = c.getLong(4);
                    info.duration = c.getInt(5);
                    info.genre = c.getString(6);
                    list.add(info);
                }
            }
            return list;
        }
    }

}
