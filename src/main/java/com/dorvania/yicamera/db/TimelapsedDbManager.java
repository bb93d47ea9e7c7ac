/*
 * Caches time-lapse photo records in a local SQLite table, accessed through a lazily created
 * singleton that must receive a Context via init before any other call. Every public operation is
 * synchronized on the instance and opens, uses and closes the database itself, so callers hold no
 * connection. Records are written with replace-on-conflict on the photo id, removed all at once,
 * by id list, or when a week old, and read back newest-first filtered by device uid and a
 * create_time window with optional paging, or reduced to a set of formatted days. create_time is
 * kept in seconds, so retireOutOfDate divides by 1000 and getAlertDays multiplies by 1000.
 */
package com.dorvania.yicamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.decoder.util.DateUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimelapsedDbManager {

    private Context context;

    private TimelapsedDbHelper dbHelper;

    private static TimelapsedDbManager INSTANCE;

    /**
     * Lazily creates the instance without locking; no database exists until init.
     */
    public static TimelapsedDbManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TimelapsedDbManager();
        }
        return INSTANCE;
    }

    private TimelapsedDbManager() {

    }

    /**
     * Keeps only the first Context; dbHelper stays null until this runs, so every other method
     * depends on it being called first.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new TimelapsedDbHelper(this.context);
        }
    }

    /**
     * A null record is ignored. id is the primary key, so inserting an existing id replaces that
     * row. Only SQLiteCantOpenDatabaseException is caught.
     */
    public synchronized void insert(TimelapsedPhotography photography) {
        if (photography == null) {
            return;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insertWithOnConflict("timelapsed", null, toContentValues(photography), SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace rule as insert, but all records go in one transaction, committed because
     * setTransactionSuccessful comes before endTransaction.
     */
    public synchronized void insertAll(List<TimelapsedPhotography> photographs) {
        if (photographs == null || photographs.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (TimelapsedPhotography item : photographs) {
                db.insertWithOnConflict("timelapsed", null, toContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every cached record; SQL errors are printed, not rethrown.
     */
    public synchronized void deleteAll() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String ex = "delete from timelapsed";
            logSql(ex);
            db.execSQL(ex);
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * True when a row matches both the device uid and the photo id. String.valueOf turns a null
     * argument into the text "null", which is then bound as the value.
     */
    public synchronized boolean exists(String uid, String photoId) {
        String sql = "select * from timelapsed where uid = ? and id = ?";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uid), String.valueOf(photoId)});
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.moveToFirst();
            cursor.close();
        }
        return exists;
    }

    /**
     * Deletes every record whose id equals a photoId in the list with one IN clause and bound
     * parameters; a null or empty list does nothing.
     */
    public synchronized void deleteByIds(List<TimelapsedPhotography> photos) {
        if (photos == null || photos.isEmpty())
            return;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<>();
            sb.append("(");
            for (TimelapsedPhotography item : photos) {
                sb.append("?").append(",");
                args.add(String.valueOf(item.photoId));
            }
            // Drops the trailing comma before closing: three photos give "(?,?,?)". The list is
            // non-empty here, so there is always a comma to remove.
            sb.deleteCharAt(sb.length() - 1).append(")");

            String ex = "delete from timelapsed where id in " + sb.toString();
            logSql(ex);
            db.execSQL(ex, args.toArray());
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public synchronized void retireOutOfDate() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // getOneWeekAgo is divided by 1000 because create_time is stored in seconds; rows at
            // or before that instant are deleted. Any exception is only logged.
            String ex = "delete from timelapsed where create_time <= " + TimelapsedPhotography.getOneWeekAgo() / 1000;
            logSql(ex);
            db.execSQL(ex);
            db.close();
        } catch (Exception e) {
            AntsLog.d("TimelapsedDbManager", "retireOutOfDate throw exception:" + e.getMessage());
        }
    }

    /**
     * Returns records newest first. An empty devs list returns nothing even when uid is set. With
     * endTime above 0, rows are limited to create_time in [startTime, endTime] and to the single
     * uid if it is non-empty, else to any uid in devs; with endTime 0 or below every record is
     * returned. offset and limit act as start and end indices: offset 20, limit 30 gives LIMIT 10
     * OFFSET 20; -1 in either skips paging.
     */
    public synchronized List<TimelapsedPhotography> queryPhotographs(String uid, long startTime, long endTime, int offset, int limit, List<String> devs) {
        List<TimelapsedPhotography> photographs = new ArrayList<>();
        if(devs == null || devs.isEmpty())
            return photographs;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "";
        List<String> args = new ArrayList<>();
        if (endTime > 0) {
            if (!TextUtils.isEmpty(uid)) {
                sql += " select * from timelapsed where uid = ? ";
                args.add(uid);
                // The time bounds are numbers concatenated into the SQL; only uid values go
                // through bound arguments.
                sql += " and create_time >= " + startTime + " and create_time <= " + endTime;
            } else {
                // One placeholder per device, e.g. two devices give "(?,?)", matched in order by
                // the entries added to args.
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                for (String dev : devs) {
                    sb.append("?").append(",");
                    args.add(String.valueOf(dev));
                }
                sb.deleteCharAt(sb.length() - 1).append(")");
                sql += " select * from timelapsed where uid in " + sb.toString();
                sql += " and create_time >= " + startTime + " and create_time <= " + endTime;
            }
        } else {
            // No arguments are added on this branch, so rawQuery receives an empty array.
            sql += " select * from timelapsed";
        }

        sql += " order by create_time desc ";

        if (offset != -1 && limit != -1) {
            sql += " limit " + (limit - offset) + " offset " + offset;
        }
        logSql(sql);

        // Errors from the query are not caught in this method and propagate to the caller.
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        if (cursor == null || cursor.isClosed()) {
            return photographs;
        }

        while (cursor.moveToNext()) {
            TimelapsedPhotography photography = new TimelapsedPhotography();
            photography.photoId = cursor.getString(cursor.getColumnIndex("id"));
            photography.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
            photography.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
            photography.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
            photography.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
            photography.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            // Column names map to fields as toContentValues writes them: enable to enabled,
            // user_id to userId, uid to devUid.
            photography.enabled = cursor.getInt(cursor.getColumnIndex("enable"));
            photography.state = cursor.getInt(cursor.getColumnIndex("state"));
            photography.type = cursor.getInt(cursor.getColumnIndex("type"));
            photography.userId = cursor.getString(cursor.getColumnIndex("user_id"));
            photography.devUid = cursor.getString(cursor.getColumnIndex("uid"));
            // is_clicked is stored as 1 or 0; any other value reads as false.
            photography.clicked = cursor.getInt(cursor.getColumnIndex("is_clicked")) == 1;
            photography.downloadState = cursor.getInt(cursor.getColumnIndex("download_state"));
            photography.downloadProgress = cursor.getInt(cursor.getColumnIndex("download_progress"));
            photography.videoPlayUrl = cursor.getString(cursor.getColumnIndex("video_play_url"));
            photography.videoLocalPath = cursor.getString(cursor.getColumnIndex("video_local_path"));
            // video_size holds localTimestamp, mirroring toContentValues.
            photography.localTimestamp = cursor.getLong(cursor.getColumnIndex("video_size"));
            photographs.add(photography);
        }
        cursor.close();
        db.close();
        return photographs;
    }

    /**
     * Returns each distinct formatted day that has a record for any of the given device uids; the
     * HashSet removes duplicate days and keeps no particular order. create_time is in seconds, so
     * it is multiplied by 1000 before formatting. If an exception occurs the list stays empty,
     * because results are copied only after the whole cursor has been read.
     */
    public synchronized List<String> getAlertDays(List<String> devs) {
        List<String> daysMilliSecond = new ArrayList<>();
        if (devs == null || devs.isEmpty())
            return daysMilliSecond;
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();
        sb.append("(");
        for (String dev : devs) {
            sb.append("?").append(",");
            args.add(String.valueOf(dev));
        }
        sb.deleteCharAt(sb.length() - 1).append(")");
        String sql = "select create_time from timelapsed where uid in " + sb.toString();
        logSql(sql);
        Set<String> set = new HashSet<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                set.add(DateUtil.formatToEventDateStyle(Long.parseLong(cursor.getString(0)) * 1000));
            }
            daysMilliSecond.addAll(set);
            cursor.close();
            db.close();
        } catch (Exception e) {
            AntsLog.d("TimelapsedDbManager", "getAlertDays throw exception:" + e.getMessage());
        }
        return daysMilliSecond;
    }

    /**
     * Inverse of the cursor mapping in queryPhotographs; clicked is stored as 1 or 0.
     */
    private ContentValues toContentValues(TimelapsedPhotography photography) {
        ContentValues values = new ContentValues();
        values.put("id", photography.photoId);
        values.put("start_time", photography.startTime);
        values.put("create_time", photography.createTime);
        values.put("update_time", photography.updateTime);
        values.put("end_time", photography.endTime);
        values.put("enable", photography.enabled);
        values.put("duration", photography.duration);
        values.put("video_play_url", photography.videoPlayUrl);
        values.put("user_id", photography.userId);
        values.put("state", photography.state);
        values.put("uid", photography.devUid);
        values.put("type", photography.type);
        values.put("is_clicked", photography.clicked ? 1 : 0);
        values.put("download_state", photography.downloadState);
        values.put("download_progress", photography.downloadProgress);
        values.put("video_local_path", photography.videoLocalPath);
        values.put("video_size", photography.localTimestamp);
        return values;
    }

    private void logSql(String sql) {
        AntsLog.d("TimelapsedDbManager", "sql: " + sql);
    }

    /**
     * Database file timelapsed.db at schema version 4; a version change drops the table and
     * recreates it, discarding all cached records.
     */
    private class TimelapsedDbHelper extends SQLiteOpenHelper {
        public TimelapsedDbHelper(Context context) {
            super(context, "timelapsed.db", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the primary key, which gives insert and insertAll their replace behaviour.
            db.execSQL("CREATE TABLE timelapsed("
                    + "id VARCHAR(50) NOT NULL PRIMARY KEY, "
                    + "start_time INTEGER ,"
                    + "create_time INTEGER ,"
                    + "update_time INTEGER ,"
                    + "end_time INTEGER ,"
                    + "enable INTEGER ,"
                    + "duration INTEGER , "
                    + "video_play_url VARCHAR(100) , "
                    + "user_id VARCHAR(20) , "
                    + "state INTEGER , "
                    + "uid VARCHAR(20), "
                    + "video_local_path VARCHAR(100), "
                    + "type INTEGER , "
                    + "video_size INTEGER , "
                    + "is_clicked INTEGER , "
                    + "download_state INTEGER , "
                    + "download_progress INTEGER"
                    + ");");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("TimelapsedDbManager", "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists timelapsed;");
                onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("TimelapsedDbManager", "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists timelapsed;");
                onCreate(db);
            }
        }
    }

}
