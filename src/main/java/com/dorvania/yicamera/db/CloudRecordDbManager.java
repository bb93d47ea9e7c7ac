/*
 * Keeps one manager, created on the first getInstance call, that owns the helper for
 * cloud_record.db at schema version 3. init stores a helper built from the first Context it
 * receives. That helper creates the cloud_record table and, on any version change up or down,
 * drops the table and builds it again, so stored rows do not survive a version change.
 */
package com.dorvania.yicamera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvolin.log.AntsLog;

public class CloudRecordDbManager {
    private static CloudRecordDbManager instance;
    private static final String TAG = "e0";

    private CloudRecordDbHelper helper;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static CloudRecordDbManager getInstance() {
        if (instance == null) {
            instance = new CloudRecordDbManager();
        }
        return instance;
    }

    /**
     * Later calls, even with another Context, leave the first helper in place.
     */
    public void init(Context context) {
        if (helper == null) {
            helper = new CloudRecordDbHelper(context);
        }
    }

    private class CloudRecordDbHelper extends SQLiteOpenHelper {

        public CloudRecordDbHelper(Context context) {
            // Raising this number drops every stored record the next time the database is opened,
            // through onUpgrade.
            super(context, "cloud_record.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is an INTEGER PRIMARY KEY, so SQLite fills it from the rowid when an insert
            // leaves it out.
            db.execSQL("CREATE TABLE cloud_record(" +
                    "_id INTEGER NOT NULL PRIMARY KEY , " +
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
                    "status INTEGER" +
                    ");");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d(TAG, "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists cloud_record");
                onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists cloud_record");
                onCreate(db);
            }
        }
    }
}
