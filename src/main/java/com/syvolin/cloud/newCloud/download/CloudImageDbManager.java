/*
 * Caches cloud image records in a local SQLite table keyed by _id, grouped by uid and ordered by
 * create_time. init must run once with a Context before use; every method opens the database from
 * the shared helper, does its work and closes it again, so each call stands alone. Batch writes
 * run in one transaction, while deletes and queries bind the uid as a parameter and concatenate
 * time bounds as numbers. Failures are logged and reported as false or an empty or partial list
 * rather than thrown.
 */
package com.syvolin.cloud.newCloud.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.syvolin.base.log.AppLogger;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.cloud.newCloud.bean.CloudImageInfo;

import java.util.ArrayList;
import java.util.List;

public class CloudImageDbManager {
    private static CloudImageDbManager instance = null;
    private ImageDbHelper dbHelper;


    /**
     * Returns the one shared instance, creating it on first call; the instance holds no helper
     * until init runs.
     */
    public static CloudImageDbManager getInstance() {
        if (instance == null) {
            instance = new CloudImageDbManager();
        }

        return instance;
    }

      /**
       * Opens cl_cloud_image.db at schema version 1; when the stored file carries another version,
       * the upgrade or downgrade hook rebuilds the table.
       */
      private class ImageDbHelper extends SQLiteOpenHelper {
       public ImageDbHelper(Context context) {
           super(context, "cl_cloud_image.db", null, 1);
         }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // image_date is a text form of create_time written on each insert and update but never
            // read back by queryCloudImageList.
            String sql = "CREATE TABLE cloud_image(_id VARCHAR(50) NOT NULL PRIMARY KEY, " +
                    "uid VARCHAR(32), " +
                    "image_url VARCHAR(128), " +
                    "image_password VARCHAR(64), " +
                    "create_time INTEGER(8), " +
                    "header_id INTEGER(8), " +
                    "expire_time INTEGER(8), " +
                    "image_date VARCHAR(20) , " +
                    "cloud_type INTEGER )";
            db.execSQL(sql);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Any version change, up or down, drops the table and recreates it, so every cached
            // row is lost.
            if (oldVersion != newVersion) {
                AppLogger.errorWithTag("CloudImageDbManager", "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists cloud_image");
                onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AppLogger.errorWithTag("CloudImageDbManager", "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists cloud_image");
                onCreate(db);
            }
        }
    }

    /**
     * Must run before any method that reaches the database; until then dbHelper is null, and those
     * methods catch the resulting exception and return false or an empty list. Repeat calls keep
     * the first helper and ignore the new Context.
     */
    public void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new ImageDbHelper(context);
        }
    }

    /**
     * Returns true for a null or empty list without opening the database. Each record is written
     * with CONFLICT_REPLACE, so a row with the same _id is replaced wholesale rather than
     * rejected; for example, adding id A twice leaves one row holding the second values.
     */
    public boolean addCloudImageList(List<CloudImageInfo> cloudImageInfos) {
        if (cloudImageInfos == null || cloudImageInfos.isEmpty()) {
            return true;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (CloudImageInfo cloudImageInfo : cloudImageInfos) {
                ContentValues contentValue = new ContentValues();
                contentValue.put("_id", cloudImageInfo.id);
                contentValue.put("uid", cloudImageInfo.uid);
                contentValue.put("image_url", cloudImageInfo.imageUrl);
                contentValue.put("image_password", cloudImageInfo.imagePassword);
                contentValue.put("cloud_type", cloudImageInfo.type);
                contentValue.put("create_time", cloudImageInfo.createTime);
                contentValue.put("expire_time", cloudImageInfo.expireTime);
                contentValue.put("header_id", cloudImageInfo.headerId);
                contentValue.put("image_date", DateUtils2.formatIsoDate(cloudImageInfo.createTime));

                db.insertWithOnConflict("cloud_image", null, contentValue, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Marking success before endTransaction commits the batch; if any insert throws, the
            // catch ends the transaction unmarked and every row of this batch is rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            AppLogger.errorWithTag("CloudImageDbManager", "addCloudImageList add size " + cloudImageInfos.size() + " when time is " + System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            AppLogger.errorWithTag("CloudImageDbManager", "addCloudImageList Exception : " + e.toString());
            if (db != null && db.isOpen()) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
            return false;
        }
    }

    /**
     * Invalid input is treated as nothing to delete and still returns true: an empty uid, a
     * negative start, or an end before start. Both bounds are inclusive, so start 1000 and end
     * 2000 remove rows whose create_time is 1000, 1500 or 2000 for that uid.
     */
    public boolean deleteCloudImageList(String uid, long startTime, long endTime) {
        if (TextUtils.isEmpty(uid) || startTime < 0 || endTime < startTime) {
            return true;
        }

        try {
            String sql = "delete from cloud_image where uid = ? and create_time >= " + startTime + " and create_time <= " + endTime;
            AppLogger.errorWithTag("CloudImageDbManager", "deleteCloudImageList sql:" + sql);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL(sql, new Object[]{uid});
            db.close();
            return true;
        } catch (Exception e) {
            AppLogger.errorWithTag("CloudImageDbManager", "deleteCloudImageList Exception : " + e.toString());
            return false;
        }
    }

    /**
     * Rows are matched by _id, which is left out of the values so the key never changes. An id
     * with no stored row updates nothing and logs count 0; it is not inserted. All updates share
     * one transaction, so one failure rolls back the whole list.
     */
    public boolean updateCloudImageList(List<CloudImageInfo> cloudImageInfos) {
        if (cloudImageInfos == null || cloudImageInfos.isEmpty()) {
            return true;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (CloudImageInfo cloudImageInfo : cloudImageInfos) {
                ContentValues contentValue = new ContentValues();
                contentValue.put("uid", cloudImageInfo.uid);
                contentValue.put("image_url", cloudImageInfo.imageUrl);
                contentValue.put("image_password", cloudImageInfo.imagePassword);
                contentValue.put("create_time", cloudImageInfo.createTime);
                contentValue.put("cloud_type", cloudImageInfo.type);
                contentValue.put("expire_time", cloudImageInfo.expireTime);
                contentValue.put("header_id", cloudImageInfo.headerId);
                contentValue.put("image_date", DateUtils2.formatIsoDate(cloudImageInfo.createTime));

                String whereClause = "_id = ?";
                int count = db.update("cloud_image", contentValue, whereClause, new String[]{String.valueOf(cloudImageInfo.id)});
                AppLogger.errorWithTag("CloudImageDbManager", "count:" + count);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            return true;
        } catch (Exception e) {
            AppLogger.errorWithTag("CloudImageDbManager", "updateCloudImageList Exception:" + e.toString());
            if (db != null && db.isOpen()) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                db.close();
            }
            return false;
        }
    }

    /**
     * The time filter is applied only when both bounds are positive; passing 0 for either returns
     * the uid's rows from every time. A limit of 0 or less adds no LIMIT clause. A null uId is
     * bound as the text "null" through String.valueOf.
     */
    public List<CloudImageInfo> queryCloudImageList(String uId, long startMillionSeconds, long endMillionSeconds, int limit, boolean asc) {
        List<CloudImageInfo> ret = new ArrayList<>();

        String sql = "select * from cloud_image where uid = ?";
        if (startMillionSeconds > 0 && endMillionSeconds > 0) {
            sql = sql + " and create_time >= " + startMillionSeconds + " and create_time <= " + endMillionSeconds;
        }

        sql = sql + " order by create_time";
        if (asc) {
            sql = sql + " asc";
        } else {
            sql = sql + " desc";
        }
        if (limit != -1 && limit > 0) {
            sql = sql + " limit " + limit;
        }
        AppLogger.errorWithTag("CloudImageDbManager", "queryCloudImageList sql :" + sql);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uId)});
            // If reading throws partway, the catch keeps the rows already added, so the caller can
            // receive a partial list.
            while (cursor.moveToNext()) {
                CloudImageInfo cloudImageInfo = new CloudImageInfo();
                cloudImageInfo.id = cursor.getString(cursor.getColumnIndex("_id"));
                cloudImageInfo.uid = cursor.getString(cursor.getColumnIndex("uid"));
                cloudImageInfo.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                cloudImageInfo.imagePassword = cursor.getString(cursor.getColumnIndex("image_password"));
                cloudImageInfo.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                cloudImageInfo.type = cursor.getInt(cursor.getColumnIndex("cloud_type"));
                cloudImageInfo.expireTime = cursor.getLong(cursor.getColumnIndex("expire_time"));
                cloudImageInfo.headerId = cursor.getLong(cursor.getColumnIndex("header_id"));

                ret.add(cloudImageInfo);
            }
            cursor.close();
            db.close();

            AppLogger.errorWithTag("CloudImageDbManager", "queryCloudImageList uid:" + uId + ", startMillionSeconds:" + startMillionSeconds + ",endMillionSeconds:" + endMillionSeconds + ",limit:" + limit + ",cloudImageInfos size:" + ret.size());
        } catch (Exception e) {
            AppLogger.errorWithTag("CloudImageDbManager", "queryCloudImageList Exception:" + e.toString());
        }
        return ret;
    }

    /**
     * Deletes rows of every uid, not only the current one.
     */
    public boolean removeAllCloudImage() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("cloud_image", null, null);
            db.close();
            return true;
        } catch (Exception e) {
            AppLogger.errorWithTag("CloudImageDbManager", "removeAllCloudImage Exception:" + e.toString());
            return false;
        }
    }

    /**
     * userId only has to be non-empty; the delete itself is not filtered by uid, so old rows of
     * every uid are removed. A time of 0 sets the cutoff to now and removes every row created
     * before this call.
     */
    public boolean retireOutOfDate(String userId, int time) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        try {
            // Converts time days to milliseconds; for example, 7 gives 604,800,000. Rows with
            // create_time older than that many milliseconds before now are deleted.
            long end = System.currentTimeMillis() - time * 60L * 60 * 24 * 1000;
            String sql = "delete from cloud_image where create_time < " + end;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL(sql);
            db.close();
            return true;
        } catch (Exception e) {
            AppLogger.errorWithTag("CloudImageDbManager", "retireOutOfDate Exception:" + e.toString());
            return false;
        }
    }
}
