/*
 * Caches advertisement records in a local SQLite table named ads, one row per ad id, and reads
 * them back filtered by position, region and expiry. The single lazily created instance needs init
 * before any other call, because init builds the helper that every operation opens its connection
 * from. Each public operation is synchronized on that instance and closes the database when it
 * finishes normally. The cleanup methods act on data tied to the rows they remove: expired rows
 * hand back their local file paths, and rows of type 4 first have their ads_url key removed from
 * PreferenceManager.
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

import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class AdsDbManager {
    private static AdsDbManager instance;
    /**
     * Acts as the already-initialized flag: init builds the helper only while this is null.
     */
    private Context context;
    private AdsDbHelper dbHelper;



    private AdsDbManager() {
    }

    /**
     * Copies every AdsInfo field into its column; id fills the primary key, so saving an ad whose
     * id already exists replaces that row under the conflict rule used by saveAds.
     */
    private ContentValues toContentValues(AdsInfo adsInfo) {
        ContentValues values = new ContentValues();
        values.put("id", adsInfo.id);
        values.put("position", adsInfo.position);
        values.put("type", adsInfo.type);
        values.put("ads_url", adsInfo.adsUrl);
        values.put("img_url", adsInfo.imgUrl);
        values.put("start_date", adsInfo.startDateTimestamp);
        values.put("expire_date", adsInfo.expireDateTimestamp);
        values.put("update_date", adsInfo.updateDate);
        values.put("local_path", adsInfo.localPath);
        values.put("slide_show_index", adsInfo.slideshowIndex);
        values.put("local_area", adsInfo.localArea);
        return values;
    }

    public static AdsDbManager getInstance() {
        if (instance == null) {
            instance = new AdsDbManager();
        }
        return instance;
    }

    /**
     * Only the first call has any effect, and later calls are ignored even with a different
     * context.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new AdsDbHelper(context);
        }
    }

    /**
     * Null input is ignored. CONFLICT_REPLACE makes this an upsert: any row with the same id is
     * removed and the new values are inserted. Only a failure to open the database is caught here,
     * and other SQLite errors reach the caller.
     */
    public synchronized void saveAds(AdsInfo adsInfo) {
        if (adsInfo == null) {
            return;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insertWithOnConflict("ads",
                    null, toContentValues(adsInfo), SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the ads for one position in the current region whose expire_date is later than now
     * in milliseconds, so an ad expiring exactly now is already excluded. The list is empty, not
     * null, when nothing matches.
     */
    public synchronized List<AdsInfo> queryAds(int position) {
        String sql = " select * from ads where " +
                "position = " + position + " and " +
                "local_area = ? and " +
                "expire_date > " + System.currentTimeMillis() + " order by ";
        // Position 6 is ordered by slide_show_index ascending, keeping slides in their stored
        // sequence, and every other position returns the most recently updated ad first.
        if (position == 6) {
            sql += "slide_show_index";
        } else {
            sql += "update_date desc";
        }
        AntsLog.d("AdsDbManager", "queryAdsInfo sql:" + sql);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The region code is bound as text, so a code of 3 matches a local_area of "3".
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(RegionFlags.regionCode)});
        List<AdsInfo> list = new ArrayList<AdsInfo>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                AdsInfo adsInfo = new AdsInfo();
                adsInfo.id = cursor.getInt(cursor.getColumnIndex("id"));
                adsInfo.position = cursor.getInt(cursor.getColumnIndex("position"));
                adsInfo.type = cursor.getInt(cursor.getColumnIndex("type"));
                adsInfo.imgUrl = cursor.getString(cursor.getColumnIndex("img_url"));
                adsInfo.adsUrl = cursor.getString(cursor.getColumnIndex("ads_url"));
                adsInfo.startDateTimestamp = cursor.getLong(cursor.getColumnIndex("start_date"));
                adsInfo.expireDateTimestamp = cursor.getLong(cursor.getColumnIndex("expire_date"));
                adsInfo.updateDate = cursor.getLong(cursor.getColumnIndex("update_date"));
                adsInfo.localPath = cursor.getString(cursor.getColumnIndex("local_path"));
                adsInfo.slideshowIndex = cursor.getInt(cursor.getColumnIndex("slide_show_index"));
                adsInfo.localArea = cursor.getString(cursor.getColumnIndex("local_area"));
                list.add(adsInfo);
            }
            cursor.close();
            db.close();
        }
        return list;
    }

    /**
     * Finds and deletes rows whose expire_date is strictly before one shared cutoff and returns
     * their non-empty local paths for file cleanup. With now = 1000, a row expiring at 1000 is
     * neither returned nor deleted. Returns null, not an empty list, when an SQLException is
     * thrown.
     */
    public synchronized List<String> deleteExpiredAds() {
        try {
            long now = System.currentTimeMillis();
            String querySql = "select local_path from ads where " +
                    "expire_date < " + now;
            String sql = "delete from ads where " +
                    "expire_date < " + now;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(querySql, null);
            List<String> result = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("local_path"));
                    if (!TextUtils.isEmpty(path)) {
                        result.add(path);
                    }
                }
                cursor.close();
            }
            // Runs after the cursor is drained, because the paths must be read before the rows
            // disappear.
            db.execSQL(sql);
            db.close();
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each non-empty ads_url of a type 4 row is removed from PreferenceManager before the rows
     * themselves are deleted, so those preference entries do not outlive their ads.
     */
    public synchronized void deleteType4Ads() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String querySql = "select ads_url from ads where type = 4";
            Cursor cursor = db.rawQuery(querySql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String url = cursor.getString(cursor.getColumnIndex("ads_url"));
                    if (!TextUtils.isEmpty(url)) {
                        PreferenceManager.getInstance().remove(url);
                    }
                }
                cursor.close();
            }
            String sql = "delete from ads where type = 4";
            db.execSQL(sql);
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                db.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Owns ads.db at schema version 2; any version change discards the cached ads instead of
     * migrating them.
     */
    private class AdsDbHelper extends SQLiteOpenHelper {
        public AdsDbHelper(Context context) {
            super(context, "ads.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The date columns are compared against System.currentTimeMillis, so they are expected
            // to hold milliseconds.
            final String DATABASE_CREATE = "CREATE TABLE ads(" +
                    "id VARCHAR(50) NOT NULL PRIMARY KEY, " +
                    "position INTEGER " +
                    ",type INTEGER " +
                    ",ads_url VARCHAR(100) " +
                    ",img_url VARCHAR(100) " +
                    ",start_date INTEGER  " +
                    ",expire_date INTEGER  " +
                    ",update_date INTEGER  " +
                    ",local_path VARCHAR(100)  " +
                    ",slide_show_index INTEGER " +
                    ",local_area VARCHAR(100)" +
                    ");";
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table and recreates it empty.
            if (oldVersion != newVersion) {
                AntsLog.d("AdsDbManager", "onUpgrade from " + oldVersion + " to " + newVersion);
                String sql = "drop table if exists ads;";
                db.execSQL(sql);
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overridden so that a lower version rebuilds the table the same way, because
            // SQLiteOpenHelper throws on a downgrade by default.
            if (oldVersion != newVersion) {
                AntsLog.d("AdsDbManager", "onDowngrade from " + oldVersion + " to " + newVersion);
                String sql = "drop table if exists ads;";
                db.execSQL(sql);
                onCreate(db);
            }
        }
    }

}
