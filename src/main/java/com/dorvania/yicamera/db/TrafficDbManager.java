/*
 * Persists traffic usage records in a SQLite table named traffic and answers range and single-row
 * queries over them. Rows are keyed by a caller-supplied _id: the range query matches a user id as
 * a substring of that key, and the single-row query reads mMB for one exact key. init must run
 * first, because every method opens a connection from the helper it creates. Errors inside the try
 * blocks are logged and turned into empty, zero or false results; opening the database happens
 * before the try in the query and delete methods, so a failure there reaches the caller.
 */
package com.dorvania.yicamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvania.yicamera.bean.TrafficInfo;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class TrafficDbManager {
    /**
     * TrafficDbManager单利
     */
    private static TrafficDbManager instance;
    /**
     * Null until init runs, then shared by every method.
     */
    private TrafficDbHelper dbHelper;

    private TrafficDbManager() {
    }

    public static TrafficDbManager getInstance() {
        if (instance == null) {
            instance = new TrafficDbManager();
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context context
     */
    public void init(Context context) {
        // Repeated init calls reuse the first helper.
        if (dbHelper == null) {
            dbHelper = new TrafficDbHelper(context);
        }
    }

    /**
     * 根据id更新或插入TrafficInfo信息
     *
     * @param trafficInfo TrafficInfo对象
     */
    public void updateOrInsertTrafficInfo(TrafficInfo trafficInfo) {
        try {
            // Upsert by _id: CONFLICT_REPLACE deletes any existing row with that key and inserts
            // these values. The stored megabytes are therefore overwritten, not added to.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("_id", trafficInfo.id);
            values.put("mUid", trafficInfo.uid);
            values.put("mDid", trafficInfo.did);
            values.put("mTime", trafficInfo.time);
            values.put("mMB", trafficInfo.megabytes);
            values.put("isWifi", trafficInfo.isWifi);
            db.insertWithOnConflict("traffic", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception e) {
            AntsLog.d("TrafficDbManager", "updateOrInsertTrafficInfo throw exception:" + e.getMessage());
        }
    }

    /**
     * 根据开始时间、结束时间、是否是wifi及uid查询流量使用相关信息
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param isWifi    是否是wifi
     * @param uid       uid
     * @return List<TrafficInfo>
     */
    public List<TrafficInfo> getDaysTraffic(long startTime, long endTime, int isWifi, String uid) {

        // 待返回List<TrafficInfo>对象
        List<TrafficInfo> trafficInfos = new ArrayList<TrafficInfo>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Both time bounds are inclusive. The uid is wrapped in % and bound as a LIKE pattern, so
        // uid 12 matches any _id that contains 12 anywhere. The returned objects leave id unset,
        // since _id is not read back.
        String traffics = "select * from traffic" +
                " where mTime >= " + startTime +
                " and mTime <= " + endTime +
                " and isWifi = " + isWifi +
                " and _id like ?";
        AntsLog.d("TrafficDbManager", "getDaysTraffic sql :" + traffics);
        try {
            Cursor cursor = db.rawQuery(traffics, new String[]{"%" + uid + "%"});

            while (cursor.moveToNext()) {
                TrafficInfo trafficInfo = new TrafficInfo();
                trafficInfo.uid = cursor.getString(cursor.getColumnIndex("mUid"));
                trafficInfo.did = cursor.getString(cursor.getColumnIndex("mDid"));
                trafficInfo.time = cursor.getLong(cursor.getColumnIndex("mTime"));
                trafficInfo.megabytes = cursor.getDouble(cursor.getColumnIndex("mMB"));
                trafficInfo.isWifi = cursor.getInt(cursor.getColumnIndex("isWifi"));
                trafficInfos.add(trafficInfo);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            AntsLog.d("TrafficDbManager", "getDaysTraffic throw exception:" + e.getMessage());
        }
        return trafficInfos;
    }

    /**
     * get current traffic in MB
     *
     * @param trafficInfo trafficInfo
     */
    public double getCurrentTraffic(TrafficInfo trafficInfo) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns mMB for the exact _id and network kind, or 0.0 when no row matches or the query
        // throws.
        String sql = "select mMB from traffic" +
                " where _id = ?" +
                " and isWifi = " + trafficInfo.isWifi;
        AntsLog.d("TrafficDbManager", "getCurrentTraffic sql :" + sql);
        double currTrafficMB = 0.0d;
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(trafficInfo.id)});
            if (cursor.moveToFirst()) {
                currTrafficMB = cursor.getDouble(cursor.getColumnIndex("mMB"));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            AntsLog.d("TrafficDbManager", "getCurrentTraffic throw exception:" + e.getMessage());
        }
        return currTrafficMB;
    }

    /**
     * 根据开始时间及结束时间删除TrafficInfo相关信息
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public boolean deleteTraffic(long startTime, long endTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes rows whose mTime lies in the closed range. The method returns false only when
        // execSQL throws, so deleting zero rows still returns true.
        String sql = "delete from traffic" +
                " where mTime >= " + startTime +
                " and mTime <= " + endTime;
        AntsLog.d("TrafficDbManager", "deleteTraffic sql :" + sql);
        try {
            db.execSQL(sql);
            db.close();
        } catch (Exception e) {
            AntsLog.d("TrafficDbManager", "deleteTraffic throw exception:" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * traffic.db at version 2; any version change drops the table and recreates it empty.
     */
    private class TrafficDbHelper extends SQLiteOpenHelper {
        public TrafficDbHelper(Context context) {
            super(context, "traffic.db", null, 2);
        }

        //自动调用
        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is the text key used by the replace-on-conflict upsert. TrafficReportManager
            // compares mTime for exact equality with day-start timestamps.
            final String DATABASE_CREATE = "CREATE TABLE traffic(" +
                    "_id VARCHAR(50) NOT NULL PRIMARY KEY, " +
                    "mUid VARCHAR(20) NULL, " +
                    "mDid VARCHAR(30) NULL, " +
                    "mTime INTEGER(8) NULL, " +
                    "mMB DOUBLE, " +
                    "isWifi INTEGER)";
            //执行SQL语句，创建了traffic表
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("TrafficDbManager", "onUpgrade from " + oldVersion + " to " + newVersion);
                String sql = "drop table if exists traffic";
                db.execSQL(sql);
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Same rebuild as onUpgrade, overridden because SQLiteOpenHelper throws on a downgrade
            // by default.
            if (oldVersion != newVersion) {
                AntsLog.d("TrafficDbManager", "onDowngrade from " + oldVersion + " to " + newVersion);
                String sql = "drop table if exists traffic";
                db.execSQL(sql);
                onCreate(db);
            }
        }
    }
}
