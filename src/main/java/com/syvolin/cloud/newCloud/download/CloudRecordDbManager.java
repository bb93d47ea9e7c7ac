/*
 * Keeps cloud record entries (URLs, file paths, times, progress and status) in a local SQLite
 * table listed per user. Rows get an auto-assigned integer _id on insert; updates find a row by
 * device uid and create_time, and deletes use the _id values read back by queryAllRecords. init
 * must run with a Context first, and every method opens and closes the database itself. Errors are
 * logged, not thrown; only deleteRecords reports failure to its caller.
 */
package com.syvolin.cloud.newCloud.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvolin.base.log.AppLogger;
import com.syvolin.cloud.newCloud.bean.CloudRecordInfo;

import java.util.ArrayList;
import java.util.List;

public class CloudRecordDbManager {
    private static final String TAG = "x";

    private static CloudRecordDbManager instance = null;
    private CloudRecordDbManager.RecordDbHelper dbHelper;

    /**
     * Synchronized, so concurrent first calls still produce one instance; the instance has no
     * helper until init runs.
     */
    public static synchronized CloudRecordDbManager getInstance() {
        if (instance == null) {
            instance = new CloudRecordDbManager();
        }

        return instance;
    }

    /**
     * Opens cloud_record.db at schema version 3; any other stored version drops and recreates the
     * table, discarding all saved records.
     */
    private class RecordDbHelper extends SQLiteOpenHelper {
        public RecordDbHelper(Context context) {
            super(context, "cloud_record.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is an INTEGER PRIMARY KEY, so SQLite assigns it when insertRecord omits it; it
            // is the key deleteRecords matches.
            String sql = "CREATE TABLE cloud_record(_id INTEGER NOT NULL PRIMARY KEY , " +
                    "user_id_with_area VARCHAR(32), " +
                    "dev_uid VARCHAR(32), " +
                    "file_path VARCHAR(128), " +
                    "video_url VARCHAR(128), " +
                    "start_time INTEGER(8), " +
                    "create_time INTEGER(8), " +
                    "end_time INTEGER(8), " +
                    "timezone_id VARCHAR(64) , " +
                    "size INTEGER(4), " +
                    "progress INTEGER, " +
                    "cloud_type INTEGER, " +
                    "group_id VARCHAR(128), " +
                    "status INTEGER);";
            db.execSQL(sql);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AppLogger.errorWithTag(TAG, "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists cloud_record");
                onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AppLogger.errorWithTag(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists cloud_record");
                onCreate(db);
            }
        }
    }

    /**
     * Must precede every database method; without it dbHelper is null and each call fails inside
     * its try, which logs the error. A second call keeps the first helper.
     */
    public void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new RecordDbHelper(context);
        }
    }

    /**
     * A null record is ignored. Nothing is returned, so the caller learns neither the generated
     * _id nor whether the insert succeeded.
     */
    public void insertRecord(CloudRecordInfo recordInfo) {
        if (recordInfo == null) {
            return;
        }
        AppLogger.errorWithTag(TAG, "insertRecord");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("dev_uid", recordInfo.uid);
            contentValues.put("user_id_with_area", recordInfo.userId);
            contentValues.put("video_url", recordInfo.videoUrl);
            contentValues.put("file_path", recordInfo.filePath);
            contentValues.put("start_time", recordInfo.startTime);
            contentValues.put("end_time", recordInfo.endTime);
            contentValues.put("create_time", recordInfo.createTime);
            contentValues.put("timezone_id", recordInfo.timezoneId);
            contentValues.put("size", recordInfo.size);
            contentValues.put("progress", recordInfo.progress);
            contentValues.put("status", recordInfo.status);
            contentValues.put("cloud_type", recordInfo.cloudType);
            contentValues.put("group_id", recordInfo.groupId);

            // SQLiteDatabase.insert returns -1 instead of throwing on many SQL errors, and that
            // value is discarded here.
            db.insert("cloud_record", null, contentValues);
            db.close();

        } catch (Exception e) {
            AppLogger.errorWithTag(TAG, "insertRecord throw exception:" + e.getMessage());
        }
    }

    /**
     * Finds rows by dev_uid and create_time, which are therefore not updated, nor is
     * user_id_with_area. Every row sharing that pair is changed; if none matches, nothing happens
     * and nothing is reported.
     */
    public void updateRecord(CloudRecordInfo recordInfo) {
        if (recordInfo == null) {
            return;
        }
        AppLogger.errorWithTag(TAG, "updateRecord");
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("video_url", recordInfo.videoUrl);
            contentValues.put("file_path", recordInfo.filePath);
            contentValues.put("start_time", recordInfo.startTime);
            contentValues.put("end_time", recordInfo.endTime);
            contentValues.put("timezone_id", recordInfo.timezoneId);
            contentValues.put("size", recordInfo.size);
            contentValues.put("progress", recordInfo.progress);
            contentValues.put("status", recordInfo.status);
            contentValues.put("cloud_type", recordInfo.cloudType);
            contentValues.put("group_id", recordInfo.groupId);

            db.update("cloud_record", contentValues, "dev_uid = ? and create_time = " + recordInfo.createTime, new String[]{String.valueOf(recordInfo.uid)});
            db.close();

        } catch (Exception e) {
            AppLogger.errorWithTag(TAG, "updateRecord throw exception:" + e.getMessage());
        }
    }

    /**
     * Returns true for a null or empty list without touching the database, and false only when
     * opening or executing throws.
     */
    public boolean deleteRecords(List<CloudRecordInfo> recordInfoList) {
        boolean bStatus = true;

        if (recordInfoList != null && recordInfoList.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("(");
            for (CloudRecordInfo recordInfo : recordInfoList) {
                stringBuffer.append("'" + recordInfo.id + "',");
            }
            // Removes the trailing comma left by the loop: for ids 3 and 7 the buffer goes from
            // ('3','7', to ('3','7' and the next line closes it as ('3','7'). Quoted ids still
            // match because SQLite applies the _id column's integer affinity to the values in the
            // IN list.
            stringBuffer.deleteCharAt((stringBuffer.length() - 1));
            String sql = "delete from cloud_record where _id in " + stringBuffer.append(")");
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL(sql);
                db.close();
            } catch (Exception e) {
                bStatus = false;
                AppLogger.errorWithTag(TAG, "deleteRecord throw exception:" + e.getMessage());
            }
            // Logged after the try, so the statement appears in the log whether or not it ran.
            AppLogger.errorWithTag(TAG, "deleteRecord sql:" + sql);
        }

        return bStatus;
    }

    /**
     * Returns every record of the user, newest create_time first, with _id filled in for later
     * deletes. A null originUserId is bound as the text "null". On an error the list keeps
     * whatever rows were read before it.
     */
    public List<CloudRecordInfo> queryAllRecords(String originUserId) {
        List<CloudRecordInfo> recordInfoList = new ArrayList<CloudRecordInfo>();

        String sql = "select * from cloud_record where user_id_with_area = ?" + " order by create_time desc";
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(originUserId)});
            while (cursor.moveToNext()) {
                CloudRecordInfo recordInfo = new CloudRecordInfo();
                recordInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
                recordInfo.userId = cursor.getString(cursor.getColumnIndex("user_id_with_area"));
                recordInfo.uid = cursor.getString(cursor.getColumnIndex("dev_uid"));
                recordInfo.status = cursor.getInt(cursor.getColumnIndex("status"));
                recordInfo.cloudType = cursor.getInt(cursor.getColumnIndex("cloud_type"));
                recordInfo.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                recordInfo.videoUrl = cursor.getString(cursor.getColumnIndex("video_url"));
                recordInfo.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                recordInfo.timezoneId = cursor.getString(cursor.getColumnIndex("timezone_id"));
                recordInfo.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                recordInfo.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
                recordInfo.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                recordInfo.size = cursor.getInt(cursor.getColumnIndex("size"));
                recordInfo.progress = cursor.getInt(cursor.getColumnIndex("progress"));
                recordInfoList.add(recordInfo);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            AppLogger.errorWithTag(TAG, "queryAllRecords throw exception:" + e.getMessage());
        }
        AppLogger.errorWithTag(TAG, "queryAllRecords sql:" + sql);

        return recordInfoList;
    }
}
