/*
 * Stores InvitationInfoInvitee records in the invitation_message table of device_share.db and
 * reads them back. init builds the helper from the first Context and must run before any other
 * method. Each public method opens the database, does its work and closes it again.
 * saveInvitations writes a batch in one transaction, getAllInvitations rebuilds beans from every
 * row, updateState and updateRead change one column of the rows with a given id, and
 * clearInvitations empties the table.
 */
package com.dorvania.yicamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class InvitationDbManager {

    private static InvitationDbManager instance;

    private Context context;
    private DeviceShareDbHelper helper;

    /**
     * The single mapping from bean fields to column names; getAllInvitations reads the same
     * columns back, so a new field needs both places. _id is left out so SQLite assigns it.
     */
    private ContentValues toContentValues(InvitationInfoInvitee bean) {
        ContentValues ret = new ContentValues();
        ret.put("id", bean.invitationId);
        ret.put("uid", bean.cameraUid);
        ret.put("type", bean.type);
        ret.put("state", bean.state);
        ret.put("share_token", bean.inviteToken);
        ret.put("share_by", bean.inviteBy);
        ret.put("share_to", bean.inviteTo);
        ret.put("expire_in", bean.expireTime);
        ret.put("created_time", bean.createTime);
        ret.put("updated_time", bean.updateTime);
        ret.put("userid", bean.userId);
        ret.put("nickname", bean.userName);
        ret.put("img", bean.userImg);
        ret.put("read", bean.read);
        return ret;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private InvitationDbManager() {
    }

    /**
     * A null or empty argument deletes every row; otherwise only rows whose id column equals the
     * argument are removed. The database is closed afterward.
     */
    private void deleteInvitations(String cameraUid) {
        String sql = "id=?";
        String[] params = {cameraUid};
        SQLiteDatabase db = helper.getWritableDatabase();
        if (TextUtils.isEmpty(cameraUid)) {
            db.delete("invitation_message", null, null);
        } else {
            db.delete("invitation_message", sql, params);
        }
        db.close();
    }

    public static InvitationDbManager getInstance() {
        if (instance == null) {
            instance = new InvitationDbManager();
        }
        return instance;
    }

    /**
     * Only the first Context is kept; later calls change nothing.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            helper = new DeviceShareDbHelper(this.context);
        }
    }

    /**
     * A null or empty list returns before the database is opened; otherwise all rows are inserted
     * in one transaction and committed together.
     */
    public void saveInvitations(List<InvitationInfoInvitee> infos) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            for (InvitationInfoInvitee info : infos) {
                // The values carry no _id, so SQLite assigns one to each inserted row.
                db.insertWithOnConflict("invitation_message", null, toContentValues(info), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes null so that deleteInvitations removes every row.
     */
    public void clearInvitations() {
        deleteInvitations(null);
    }

    private class DeviceShareDbHelper extends SQLiteOpenHelper {
        public DeviceShareDbHelper(Context context) {
            // Version 4; any version change drops the table and recreates it empty.
            super(context, "device_share" + ".db", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is the autoincrement key; the invitation's own id is a separate text column that
            // is not unique, and the updates match on it.
            db.execSQL("CREATE TABLE invitation_message(" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "id VARCHAR(30), " +
                    "uid VARCHAR(20) , " +
                    "type INTEGER, " +
                    "state INTEGER, " +
                    "share_token VARCHAR(300), " +
                    "share_by VARCHAR(30), " +
                    "share_to VARCHAR(30), " +
                    "expire_in INTEGER, " +
                    "created_time INTEGER, " +
                    "updated_time INTEGER, " +
                    "userid VARCHAR(30) NULL, " +
                    "nickname NVARCHAR(30) NULL, " +
                    "img VARCHAR(300) NULL, " +
                    "read INTEGER " +
                    ");");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists invitation_message;");
                onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists invitation_message;");
                onCreate(db);
            }
        }

    }

    /**
     * Rows are ordered by the id column, which holds text, so it sorts as text ("10" before "9").
     * A null or closed cursor returns an empty list.
     */
    public List<InvitationInfoInvitee> getAllInvitations(){
        List<InvitationInfoInvitee> list = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from invitation_message ORDER BY id ASC", null);
        if (cursor == null || cursor.isClosed()) return list;
        while (cursor.moveToNext()){
            cursor.getLong(cursor.getColumnIndex("_id"));
            String invitationId = cursor.getString(cursor.getColumnIndex("id"));
            String cameraUid = cursor.getString(cursor.getColumnIndex("uid"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            String inviteToken = cursor.getString(cursor.getColumnIndex("share_token"));
            String inviteBy = cursor.getString(cursor.getColumnIndex("share_by"));
            String inviteTo = cursor.getString(cursor.getColumnIndex("share_to"));
            // expire_in is read back as an int, not a long.
            int expireTime = cursor.getInt(cursor.getColumnIndex("expire_in"));
            long createTime = cursor.getLong(cursor.getColumnIndex("created_time"));
            long updateTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
            String userId = cursor.getString(cursor.getColumnIndex("userid"));
            String userName = cursor.getString(cursor.getColumnIndex("nickname"));
            String userImg = cursor.getString(cursor.getColumnIndex("img"));
            int read = cursor.getInt(cursor.getColumnIndex("read"));
            InvitationInfoInvitee bean = new InvitationInfoInvitee();
            bean.invitationId = invitationId;
            bean.cameraUid = cameraUid;
            bean.type = type;
            bean.state = state;
            bean.inviteToken = inviteToken;
            bean.inviteBy = inviteBy;
            bean.inviteTo = inviteTo;
            bean.expireTime = expireTime;
            bean.createTime = createTime;
            bean.updateTime = updateTime;
            bean.userId = userId;
            bean.userName = userName;
            bean.userImg = userImg;
            bean.read = read;
            list.add(bean);
        }
        // The cursor and then the database are closed once every row has been read.
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Sets state on every row whose id equals the argument; String.valueOf turns a null id into
     * the text "null".
     */
    public void updateState(String id, Integer state){
        SQLiteDatabase db = helper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("state", state);
        db.update("invitation_message", values, "id=?", new String[]{String.valueOf(id)});
        db.close();
    }
    /**
     * Works like updateState, for the read flag.
     */
    public void updateRead(String id, Integer read){
        SQLiteDatabase db = helper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("read", read);
        db.update("invitation_message", values, "id=?", new String[]{String.valueOf(id)});
        db.close();
    }

}
