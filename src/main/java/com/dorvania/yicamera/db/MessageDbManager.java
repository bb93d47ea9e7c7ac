/*
 * Keeps a local SQLite store of login-session records per user, behind a lazily created singleton.
 * Callers must call init with a Context once, which builds the open helper and the inner
 * MessageLoginTable; until then getLoginTable returns null and table calls cannot reach a
 * database. The table object writes records with replace-on-conflict keyed by session id, reads
 * one user's records newest-first with optional paging, marks unread ones read, and deletes them,
 * opening and closing the database around each operation. The helper creates the message_login
 * table and drops and recreates it when the schema version changes.
 */
package com.dorvania.yicamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.LoginSessionInfo;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class MessageDbManager {
    private Context context;

    private MessageDbHelper dbHelper;

    /**
     * Static but assigned in init, so it is reached through the singleton and stays null until
     * init runs.
     */
    private static MessageLoginTable loginTable;

    /**
     * Creates the instance on first call without locking; it holds no database until init is
     * called.
     */
    public static MessageDbManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MessageDbManager();
        }
        return INSTANCE;
    }

    private static MessageDbManager INSTANCE;

    public MessageLoginTable getLoginTable() {
        return loginTable;
    }

    /**
     * Only the first Context is kept; later calls are ignored, so the helper and table are built
     * once.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new MessageDbHelper(this.context);
            loginTable = new MessageLoginTable();
        }
    }

    private MessageDbManager() {
    }

    /**
     * Inner (non-static) class so it can use the outer instance's dbHelper; obtain it through
     * getLoginTable after init.
     */
    public class MessageLoginTable {
        /**
         * Writes every record in one transaction. The id column is UNIQUE, so CONFLICT_REPLACE
         * makes a record with an already stored session id replace the old row (which then gets a
         * new _id) instead of failing. A null or empty list returns before the database is opened.
         * Only SQLiteCantOpenDatabaseException is caught.
         */
        public void insertOrUpdate(List<LoginSessionInfo> messageTypeInfos) {
            if (messageTypeInfos == null || messageTypeInfos.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                for (LoginSessionInfo messageTypeInfo : messageTypeInfos) {
                    AntsLog.d("MessageDbManager", "insertOrUpdateDevice id:"+messageTypeInfo.sessionKey + ",userId:"+messageTypeInfo.userId + ",loginTime:"+messageTypeInfo.loginTime);
                    db.insertWithOnConflict("message_login", null, toContentValues(messageTypeInfo), SQLiteDatabase.CONFLICT_REPLACE);
                }
                AntsLog.d("MessageDbManager", "insertOrUpdateDevice size:"+messageTypeInfos.size());
                // Marking success before endTransaction is what commits the inserts; without it
                // they are rolled back.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns one user's sessions ordered by loginTime, newest first. fromIndex and toIndex
         * act as a half-open range turned into LIMIT/OFFSET: 0 and 1 give limit 1 offset 0, 10 and
         * 30 give limit 20 offset 10; -1 in either disables paging. An exception inside the try is
         * logged and the rows read so far are returned.
         */
        public List<LoginSessionInfo> queryLoginMessages(String uid, int fromIndex, int toIndex) {
            List<LoginSessionInfo> loginMsgList = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                String sql = "select * from message_login where userId = ? order by loginTime DESC";
                if (fromIndex != -1 && toIndex != -1) {
                    sql = sql + " limit " + (toIndex - fromIndex) + " offset " + fromIndex;
                }
                AntsLog.d("MessageDbManager", "getAllLoginMsg sql:" + sql);
                // uid is bound as a parameter; String.valueOf turns a null uid into the text
                // "null", which matches only rows storing that text.
                Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
                if (cursor == null || cursor.isClosed()) {
                    return loginMsgList;
                }

                while (cursor.moveToNext()) {
                    LoginSessionInfo info = new LoginSessionInfo();
                    // userId is taken from the argument rather than the row; the where clause
                    // makes them equal.
                    info.userId = uid;
                    info.sessionKey = cursor.getString(cursor.getColumnIndex("id"));
                    info.devId = cursor.getString(cursor.getColumnIndex("devId"));
                    info.devName = cursor.getString(cursor.getColumnIndex("devName"));
                    info.devType = cursor.getString(cursor.getColumnIndex("devType"));
                    info.devOSVersion = cursor.getString(cursor.getColumnIndex("devOSVersion"));
                    info.loginTime = cursor.getLong(cursor.getColumnIndex("loginTime"));
                    info.loginIp = cursor.getString(cursor.getColumnIndex("loginIp"));
                    // Columns are read back with the same crosswise mapping toContentValues
                    // writes: read to status, enabled to sessionState, isMobile to enabled.
                    info.status = cursor.getInt(cursor.getColumnIndex("read"));
                    info.sessionState = cursor.getInt(cursor.getColumnIndex("enabled"));
                    // isMobile holds the string form of a boolean; parseBoolean gives false for
                    // anything but "true" (ignoring case), including a null column.
                    info.enabled = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isMobile")));
                    loginMsgList.add(info);
                }

                cursor.close();
                db.close();
                AntsLog.d("MessageDbManager", "getAllLoginMsg message size:" + loginMsgList.size());
            } catch (Exception e) {
                AntsLog.d("MessageDbManager", "getAllLoginMsg throw exception:" + e.getMessage());
            }

            return loginMsgList;
        }

        /**
         * Queries the range 0..1, so only the newest session; null when the user has none.
         */
        public LoginSessionInfo getLatest(String userId) {
            List<LoginSessionInfo> list = queryLoginMessages(userId, 0, 1);
            if (!list.isEmpty()) {
                return list.get(0);
            }
            return null;
        }


        /**
         * One past the newest loginTime, e.g. 1500 gives 1501, or -1 when no session is stored.
         */
        public long getNextLoginTime(String userId) {
            long loginTime = -1;
            LoginSessionInfo info = getLatest(userId);
            if (info != null) {
                loginTime = info.loginTime + 1;
            }
            return loginTime;
        }

        /**
         * A null or empty id deletes every row rather than none; otherwise only the row with that
         * session id is removed.
         */
        private void deleteById(String id) {
            String[] arg = new String[]{id};
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (TextUtils.isEmpty(id)) {
                db.delete("message_login", null, null);
            } else {
                db.delete("message_login", "id=?", arg);
            }
            db.close();
        }

        public void deleteAll() {
            deleteById(null);
        }

        /**
         * Sets read to 1 only for entries whose status is 0, matching rows by session id inside
         * one transaction; the status fields of the passed objects are left unchanged.
         */
        public void markAsRead(List<LoginSessionInfo> info) {
            if (info == null || info.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                for (LoginSessionInfo detailInfo : info) {
                    if (detailInfo.status == 0) {
                        ContentValues values = new ContentValues();
                        values.put("read", 1);
                        db.update("message_login", values, "id=?", new String[]{String.valueOf(detailInfo.sessionKey)});
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            }
        }

        /**
         * sessionKey becomes the unique id column, status goes to read, sessionState to enabled,
         * and enabled is stored as its string form in isMobile.
         */
        private ContentValues toContentValues(LoginSessionInfo info) {
            ContentValues values = new ContentValues();
            values.put("id", info.sessionKey);
            values.put("userId", info.userId);
            values.put("devId", info.devId);
            values.put("devName", info.devName);
            values.put("devType", info.devType);
            values.put("devOSVersion", info.devOSVersion);
            values.put("loginTime", info.loginTime);
            values.put("loginIp", info.loginIp);
            values.put("read", info.status);
            values.put("enabled", info.sessionState);
            values.put("isMobile", info.enabled + "");
            return values;
        }
    }

    /**
     * Database file ants_message.db at schema version 3; changing that number triggers the
     * drop-and-recreate below.
     */
    private class MessageDbHelper extends SQLiteOpenHelper {
        public MessageDbHelper(Context context) {
            super(context, "ants_message.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is the autoincrement key but is never read back; the UNIQUE id column is what
            // insertOrUpdate's replace relies on.
            db.execSQL("CREATE TABLE message_login("
                    + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "id VARCHAR(32) UNIQUE, "//session id
                    + "userId VARCHAR(16) , "
                    + "devId VARCHAR(64) , "
                    + "devName VARCHAR(64), "
                    + "devType VARCHAR(64), "
                    + "devOSVersion VARCHAR(32), "
                    + "loginTime INTEGER, "
                    + "loginIp VARCHAR(32), "
                    + "isMobile VARCHAR(16), "
                    + "enabled INTEGER, "
                    + "read INTEGER "
                    + ");");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onDowngrade from " + oldVersion + " to " + newVersion);
                // Dropping and recreating discards every stored session rather than migrating
                // them.
                db.execSQL("drop table if exists message_login;");
                onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onUpgrade from " + oldVersion + " to " + newVersion);
                // Same as a downgrade: a version change empties the table.
                db.execSQL("drop table if exists message_login;");
                onCreate(db);
            }
        }
    }
}
