/*
 * Stores one upload record per device in a local SQLite table, keyed by the device id, and reads
 * it back or empties the table. init must run before any other call, since it creates the helper
 * that each synchronized operation opens the database from. Inserting for a device that already
 * has a row replaces that row, so the table holds at most one record per device.
 */
package com.dorvania.yicamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvania.yicamera.bean.CloudUploadInfo;
import com.syvolin.log.AntsLog;

public class TimelapsedVideoDbManager {
    private static TimelapsedVideoDbManager instance;
    private Context context;
    private TimelapsedVideoDbHelper dbHelper;

    private TimelapsedVideoDbManager() {
    }

    /**
     * The deviceId is written to local_path, which is the table's primary key and also the column
     * that queryVideo matches on.
     */
    private ContentValues toContentValues(CloudUploadInfo uploadInfo) {
        ContentValues values = new ContentValues();
        values.put("local_path", uploadInfo.deviceId);
        values.put("video_download_url", uploadInfo.downloadUrl);
        values.put("video_share_url", uploadInfo.videoShareUrl);
        values.put("upload_url", uploadInfo.uploadUrl);
        values.put("create_time", uploadInfo.createdTime);
        return values;
    }

    public static TimelapsedVideoDbManager getInstance() {
        if (instance == null) {
            instance = new TimelapsedVideoDbManager();
        }
        return instance;
    }

    /**
     * Only the first call takes effect, and later contexts are ignored.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new TimelapsedVideoDbHelper(context);
        }
    }

    /**
     * Returns the row id reported by insertWithOnConflict, or -1 when the input is null or an
     * exception is caught; SQLite itself also reports -1 for a failed insert.
     */
    public synchronized long insertVideo(CloudUploadInfo uploadInfo) {
        if (uploadInfo == null) {
            return -1;
        }
        long id = -1;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            id = db.insertWithOnConflict("local_timelapsed_video",
                    null, toContentValues(uploadInfo), SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }


    /**
     * Returns the record for deviceId, or null when no row matches or an exception is caught.
     * Because local_path is the primary key, at most one row can match, so only the first row is
     * read.
     */
    public synchronized CloudUploadInfo queryVideo(String deviceId) {
        CloudUploadInfo info = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select * from local_timelapsed_video where local_path = ?";
            // A null deviceId becomes the text "null" through String.valueOf instead of being
            // bound as a null argument.
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(deviceId)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    info = new CloudUploadInfo();
                    info.deviceId = cursor.getString(cursor.getColumnIndex("local_path"));
                    info.uploadUrl = cursor.getString(cursor.getColumnIndex("upload_url"));
                    info.videoShareUrl = cursor.getString(cursor.getColumnIndex("video_share_url"));
                    info.downloadUrl = cursor.getString(cursor.getColumnIndex("video_download_url"));
                    info.createdTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Removes every row but keeps the table, and an SQLException is only printed.
     */
    public synchronized void clearAll() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from local_timelapsed_video";
            db.execSQL(sql);
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Version 1 of local_timelapsed_video.db; a change of version in either direction drops the
     * stored records and recreates the table.
     */
    private class TimelapsedVideoDbHelper extends SQLiteOpenHelper {
        public TimelapsedVideoDbHelper(Context context) {
            super(context, "local_timelapsed_video.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            String sql = "CREATE TABLE local_timelapsed_video(" +
                    "local_path VARCHAR(100) NOT NULL PRIMARY KEY, " +
                    "upload_url VARCHAR(100)" + ", " +
                    "video_share_url VARCHAR(100), " +
                    "create_time INTEGER" + ", " +
                    "video_download_url VARCHAR(100)" +
                    ");";
            sqLiteDatabase.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("TimelapsedVideoDbManager", "onUpgrade from " + oldVersion + " to " + newVersion);
                String sql = "drop table if exists local_timelapsed_video;";
                db.execSQL(sql);
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overridden so that a lower stored version rebuilds the table instead of failing,
            // which is what SQLiteOpenHelper does by default.
            if (oldVersion != newVersion) {
                AntsLog.d("TimelapsedVideoDbManager", "onDowngrade from " + oldVersion + " to " + newVersion);
                String sql = "drop table if exists local_timelapsed_video;";
                db.execSQL(sql);
                onCreate(db);
            }
        }
    }

}
