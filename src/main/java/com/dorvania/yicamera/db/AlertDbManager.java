/*
 * Persists camera alert records in a local SQLite table and reads them back as AlertInfo objects.
 * A process-wide singleton must be given a Context through init before use. That call builds the
 * nested open helper, which creates the table and, on any schema version change, drops and
 * rebuilds it. Writers map each AlertInfo field onto a column and insert with replace-on-conflict
 * keyed by m_id, so inserting and updating share one path. The query method assembles its SQL from
 * optional filters and converts each row back. Each data method that reaches the database opens
 * it, does its work and closes it again, logging and swallowing exceptions instead of throwing.
 */
package com.dorvania.yicamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.AlertInfo;
import com.decoder.util.DateUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class AlertDbManager {

    private static final String TAG = "AlertDbManager";
    private static final String DATABASE_NAME = "alert.db";
    private static final String TABLE_NAME = "alert";
    /**
     * Raising or lowering this number makes the helper drop the alert table on the next open,
     * discarding every stored alert.
     */
    private static final int DATABASE_VERSION = 16;

    private static AlertDbManager instance;
    /**
     * A non-null context marks the manager as initialised; init ignores later calls, so the first
     * Context passed in is the one kept.
     */
    private Context context;
    private AlertDbHelper dbHelper;

    private AlertDbManager() {
    }

    /**
     * Lazily creates the single shared instance; the null check is repeated inside the class lock
     * so two threads racing past the first check cannot both construct one.
     */
    public static AlertDbManager getInstance() {
        if (instance == null) {
            synchronized (AlertDbManager.class) {
                if (instance == null) {
                    instance = new AlertDbManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any data method; until then dbHelper is null, and those methods fail inside
     * their try blocks and only log the exception.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new AlertDbHelper(context);
        }
    }

    /**
     * Writes the whole list in one transaction. If any insert throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back every row of the batch. An alert whose m_id already
     * exists replaces the stored row.
     */
    public void addAlertInfoList(List<AlertInfo> alertInfoList) {
        SQLiteDatabase db = null;
        try {
            long beginTime = System.currentTimeMillis();
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (AlertInfo alertInfo : alertInfoList) {
                ContentValues values = new ContentValues();
                // Column names differ from the field names; getAlertInfo reads each field back
                // from the same column, so both mappings must change together.
                values.put("m_id", alertInfo.alertId);
                values.put("uid", alertInfo.uid);
                values.put("did", alertInfo.did);
                values.put("yi_type", alertInfo.yiType);
                values.put("content", alertInfo.message);
                values.put("yi_sub_type", alertInfo.yiSubType);
                values.put("mi_type", alertInfo.pushTitle);
                values.put("mi_key", alertInfo.pushContent);
                values.put("value_name", alertInfo.eventDesc);
                values.put("video_url", alertInfo.videoUrl);
                values.put("image_url", alertInfo.imageUrl);
                values.put("m_time", alertInfo.time);
                values.put("video_out_time", alertInfo.durationMillis);
                values.put("image_out_time", alertInfo.lastPushTime);
                values.put("category", alertInfo.category);
                values.put("is_clicked", alertInfo.count);
                // alert_date is derived from time here rather than taken from the AlertInfo, and
                // getAlertInfo never reads it back.
                values.put("alert_date", DateUtil.formatToEventDateStyle(alertInfo.time));
                values.put("photo_password", alertInfo.secondaryImageUrl);
                values.put("video_password", alertInfo.remark);
                values.put("is_h18_or_m20_mi", alertInfo.version);
                values.put("original_alert_time", alertInfo.originalTime);
                values.put("download_task_progress", alertInfo.pushStatus);
                // stored inverted: 0 means the flag is set
                values.put("is_my", alertInfo.pushEnabled ? 0 : 1);
                values.put("alert_id", alertInfo.alertTag);
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            AntsLog.d(TAG, "addAlertInfoList spends:" + (System.currentTimeMillis() - beginTime) + " millisecond, and insert:" + alertInfoList.size() + " items");
        } catch (Exception e) {
            AntsLog.d(TAG, "addAlertInfoList throw exception:" + e.getMessage());
        } finally {
            if (db != null) {
                // endTransaction must run before close; it commits only when
                // setTransactionSuccessful was reached and otherwise rolls back.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Inserts with replace-on-conflict, so an alert whose m_id is not yet stored is added rather
     * than ignored; it runs without an explicit transaction.
     */
    public void updateAlertInfo(AlertInfo alertInfo) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("m_id", alertInfo.alertId);
            values.put("uid", alertInfo.uid);
            values.put("did", alertInfo.did);
            values.put("yi_type", alertInfo.yiType);
            values.put("content", alertInfo.message);
            values.put("yi_sub_type", alertInfo.yiSubType);
            values.put("mi_type", alertInfo.pushTitle);
            values.put("mi_key", alertInfo.pushContent);
            values.put("value_name", alertInfo.eventDesc);
            values.put("video_url", alertInfo.videoUrl);
            values.put("image_url", alertInfo.imageUrl);
            values.put("m_time", alertInfo.time);
            values.put("video_out_time", alertInfo.durationMillis);
            values.put("image_out_time", alertInfo.lastPushTime);
            values.put("category", alertInfo.category);
            values.put("is_clicked", alertInfo.count);
            values.put("alert_date", DateUtil.formatToEventDateStyle(alertInfo.time));
            values.put("photo_password", alertInfo.secondaryImageUrl);
            values.put("video_password", alertInfo.remark);
            values.put("is_h18_or_m20_mi", alertInfo.version);
            values.put("original_alert_time", alertInfo.originalTime);
            values.put("download_task_progress", alertInfo.pushStatus);
            values.put("is_my", alertInfo.pushEnabled ? 0 : 1);
            values.put("alert_id", alertInfo.alertTag);
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            AntsLog.d(TAG, "updateAlertInfo throw exception:" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes the rows whose m_id matches any id in the list, using one bound placeholder per id
     * so the ids are never spliced into the SQL text.
     */
    public void deleteAlertInfo(List<String> alertIdList) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            StringBuffer sb = new StringBuffer();
            List<String> bindArgs = new ArrayList<>();
            sb.append("(");
            for (String alertId : alertIdList) {
                sb.append("?,");
                bindArgs.add(String.valueOf(alertId));
            }
            // Drops the trailing comma, so for three ids "(?,?,?," becomes "(?,?,?" and then
            // "(?,?,?)".
            sb.deleteCharAt(sb.length() - 1);
            sb = sb.append(")");
            String sql = "delete from " + TABLE_NAME + " where m_id in " + sb;
            AntsLog.d(TAG, "deleteAlertInfo:" + sql);
            db.execSQL(sql, bindArgs.toArray());
        } catch (Exception e) {
            AntsLog.d(TAG, "deleteAlertInfo throw exception:" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void removeAllAlertInfo() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // A null where clause deletes every row while keeping the table itself.
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            AntsLog.d(TAG, "removeAllAlertInfo throw exception:" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns an empty list when uidList is null or empty, and null when the query or row
     * conversion throws, so callers must handle both results.
     */
    public List<AlertInfo> getAlertInfo(int deviceVersion, String did, List<Integer> categoryList,
                                        long startTime, long endTime, int beginIndex, int endIndex, List<String> uidList) {
        List<AlertInfo> alertInfoList = new ArrayList<>();
        if (uidList == null || uidList.size() <= 0) {
            return alertInfoList;
        }
        String sql = "";
        List<String> selectionArgs = new ArrayList<>();
        // A positive endTime selects the filtered query. Otherwise only the version filter,
        // ordering and paging apply, and did, uidList, categoryList and startTime are ignored.
        if (endTime > 0) {
            StringBuffer sb = new StringBuffer();
            List<String> didArgs = new ArrayList<>();
            sb.append("(");
            for (String di : uidList) {
                sb.append("?,");
                didArgs.add(String.valueOf(di));
            }
            sb.deleteCharAt(sb.length() - 1);
            sb = sb.append(")");
            // An explicit did takes priority; only when it is empty are the uidList values matched
            // against the did column.
            if (TextUtils.isEmpty(did)) {
                sql = "select * from " + TABLE_NAME + " where m_time >= " + startTime + " and m_time <= " + endTime + " and did in " + sb.toString();
                selectionArgs.addAll(didArgs);
            } else {
                sql = "select * from " + TABLE_NAME + " where m_time >= " + startTime + " and m_time <= " + endTime + " and did = ?";
                selectionArgs.add(did);
            }
            if (categoryList != null && categoryList.size() > 0) {
                String condition = "";
                int index = 0;
                // Joins the categories with commas and inlines them, so for [1, 3, 5] the clause
                // becomes " and category in (1,3,5)".
                for (; index < categoryList.size() - 1; ++index) {
                    condition += String.valueOf(categoryList.get(index)) + ",";
                }
                condition = condition + String.valueOf(categoryList.get(index));
                sql = sql + " and category in (" + condition + ")";
            }
            // Only the values 0 and 1 filter on is_h18_or_m20_mi; any other deviceVersion returns
            // rows for both.
            if (deviceVersion == 0 || deviceVersion == 1) {
                sql += " and is_h18_or_m20_mi = " + deviceVersion;
            }
            sql += " order by m_time desc";
            // Paging applies only when both indexes are set, and endIndex is exclusive: beginIndex
            // 20 and endIndex 40 give " limit 20 offset 20", which are rows 20 through 39 of the
            // newest-first order.
            if (beginIndex != -1 && endIndex != -1) {
                sql += " limit " + (endIndex - beginIndex) + " offset " + beginIndex;
            }
        } else {
            sql = "select * from " + TABLE_NAME;
            if (deviceVersion == 0 || deviceVersion == 1) {
                sql += " where is_h18_or_m20_mi =" + deviceVersion;
            }
            sql += " order by m_time desc";
            if (beginIndex != -1 && endIndex != -1) {
                sql += " limit " + (endIndex - beginIndex) + " offset " + beginIndex;
            }
        }
        AntsLog.d(TAG, "getAlertInfo sql:" + sql);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs.toArray(new String[0]));
            while (cursor.moveToNext()) {
                AlertInfo alertInfo = new AlertInfo();
                alertInfo.alertId = cursor.getString(cursor.getColumnIndex("m_id"));
                alertInfo.alertTag = cursor.getString(cursor.getColumnIndex("alert_id"));
                alertInfo.uid = cursor.getString(cursor.getColumnIndex("uid"));
                alertInfo.did = cursor.getString(cursor.getColumnIndex("did"));
                alertInfo.yiType = cursor.getInt(cursor.getColumnIndex("yi_type"));
                alertInfo.yiSubType = cursor.getInt(cursor.getColumnIndex("yi_sub_type"));
                alertInfo.pushTitle = cursor.getString(cursor.getColumnIndex("mi_type"));
                alertInfo.message = cursor.getString(cursor.getColumnIndex("content"));
                alertInfo.pushContent = cursor.getString(cursor.getColumnIndex("mi_key"));
                alertInfo.eventDesc = cursor.getString(cursor.getColumnIndex("value_name"));
                alertInfo.videoUrl = cursor.getString(cursor.getColumnIndex("video_url"));
                alertInfo.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
                // The time columns are declared VARCHAR, so they are read as strings and parsed. A
                // null or non-numeric value throws, and the catch then makes the whole call return
                // null.
                alertInfo.time = Long.valueOf(cursor.getString(cursor.getColumnIndex("m_time")));
                alertInfo.durationMillis = Long.valueOf(cursor.getString(cursor.getColumnIndex("video_out_time")));
                alertInfo.lastPushTime = Long.valueOf(cursor.getString(cursor.getColumnIndex("image_out_time")));
                alertInfo.category = cursor.getInt(cursor.getColumnIndex("category"));
                alertInfo.count = cursor.getInt(cursor.getColumnIndex("is_clicked"));
                alertInfo.secondaryImageUrl = cursor.getString(cursor.getColumnIndex("photo_password"));
                alertInfo.remark = cursor.getString(cursor.getColumnIndex("video_password"));
                alertInfo.version = cursor.getInt(cursor.getColumnIndex("is_h18_or_m20_mi"));
                alertInfo.originalTime = cursor.getString(cursor.getColumnIndex("original_alert_time"));
                alertInfo.pushStatus = cursor.getInt(cursor.getColumnIndex("download_task_progress"));
                // Reverses the inversion applied when writing, so pushEnabled round-trips
                // unchanged.
                alertInfo.pushEnabled = cursor.getInt(cursor.getColumnIndex("is_my")) == 0;
                alertInfoList.add(alertInfo);
            }
        } catch (Exception e) {
            AntsLog.d(TAG, "getAlertInfo throw exception:" + e.getMessage());
            // Discards any rows already converted, so a failure partway through never yields a
            // partial list.
            alertInfoList = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return alertInfoList;
    }

    private class AlertDbHelper extends SQLiteOpenHelper {

        public AlertDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // m_id is the primary key, which is what lets the replace-on-conflict inserts
            // overwrite an existing alert.
            String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(m_id VARCHAR(50) NOT NULL PRIMARY KEY, uid VARCHAR(20) NULL, did VARCHAR(30) NULL, alert_id VARCHAR(20) NULL, yi_type INTEGER, "
                    + "yi_sub_type INTEGER, mi_type VARCHAR(20) NULL, mi_key VARCHAR(20) NULL, value_name VARCHAR(30) NULL, "
                    + "content VARCHAR(100) NULL, video_url VARCHAR(100) NULL, image_url VARCHAR(100) NULL, m_time VARCHAR(20) NULL, "
                    + "video_out_time VARCHAR(20) NULL, image_out_time VARCHAR(20) NULL, category INTEGER, is_clicked INTEGER, alert_date VARCHAR(20) NULL,"
                    + " photo_password VARCHAR(20), video_password VARCHAR(20), is_h18_or_m20_mi INTEGER, original_alert_time VARCHAR(20) NULL, is_my INTEGER ,download_task_progress INTEGER  "
                    + ")";
            db.execSQL(CREATE_TABLE);
        }

        // Any version change drops and recreates the table.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
                String DROP_TABLE = "drop table if exists " + TABLE_NAME;
                db.execSQL(DROP_TABLE);
                onCreate(db);
            }
        }

        /**
         * Overridden because SQLiteOpenHelper throws on a downgrade by default; here a lower
         * version is handled like an upgrade, by dropping and recreating the table.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
                String DROP_TABLE = "drop table if exists " + TABLE_NAME;
                db.execSQL(DROP_TABLE);
                onCreate(db);
            }
        }

    }

}
