/*
 * Keeps one manager, created lazily, for the cloud_image table in cloud_image.db at schema version
 * 1. init must be called with a Context before removeAllCloudImage, because the helper stays null
 * until then; later init calls keep the first helper. removeAllCloudImage empties the table and
 * reports success as a boolean instead of throwing.
 */
package com.dorvania.yicamera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvolin.log.AntsLog;

public class CloudImageDbManager {
    private static CloudImageDbManager instance;

    private CloudImageDbHelper helper;
    private static String TAG = "CloudImageDbManager";

    public static CloudImageDbManager getInstance() {
        if (instance == null) {
            instance = new CloudImageDbManager();
        }
        return instance;
    }

    public void init(Context context) {
        if (helper == null) {
            helper = new CloudImageDbHelper(context);
        }
    }

    /**
     * Deletes every row and closes the database. Any exception, including the one raised when init
     * has not yet set the helper, is logged and returned as false.
     */
    public boolean removeAllCloudImage() {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("cloud_image", null, null);
            db.close();
        } catch (Exception e) {
            AntsLog.d(TAG, "removeAllCloudImage Exception:" + e.toString());
            return false;
        }
        return true;
    }

    private class CloudImageDbHelper extends SQLiteOpenHelper {

        public CloudImageDbHelper(Context context) {
            super(context, "cloud_image.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is a text primary key, so each row is keyed by a string rather than an automatic
            // number.
            db.execSQL("CREATE TABLE cloud_image(" +
                    "_id VARCHAR(50) NOT NULL PRIMARY KEY, " +
                    "uid VARCHAR(32), " +
                    "image_url VARCHAR(128), " +
                    "image_password VARCHAR(64), " +
                    "create_time INTEGER(8), " +
                    "header_id INTEGER(8), " +
                    "expire_time INTEGER(8), " +
                    "image_date VARCHAR(20) NULL, " +
                    "cloud_type INTEGER " +
                    ")");
        }

        /**
         * Any version change downward discards the table with all its rows and recreates it empty.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists cloud_image");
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
