/*
 * Backs AlertFaceTagDao with Room on the RoomDatabase passed to the constructor. Each insert goes
 * through one insertion adapter built in the constructor and runs in its own transaction.
 * getAlertsByFaceId builds and binds its query as soon as it is called, but the query only runs
 * when the returned Single is subscribed. Each alert_info row is then turned into an Alert. Alerts
 * are tied to the face only through the alertid values stored in alert_facetag.
 */
package com.dorvania.yicamera.facetag;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dorvania.yicamera.alert.Alert;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class AlertFaceTagDaoImpl implements AlertFaceTagDao {
    private final RoomDatabase __db;

    /**
     * Built once and reused for every insert; it takes the SQL from createQuery and fills the
     * placeholders through bind.
     */
    private final EntityInsertionAdapter<AlertFaceTag> __insertionAdapterOfAlertFaceTag;

    public AlertFaceTagDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAlertFaceTag = new EntityInsertionAdapter<AlertFaceTag>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a recordId of 0 into NULL for the id column, so a new
                // AlertFaceTag, whose recordId stays 0, is not written with id 0; OR REPLACE makes
                // a row that conflicts on a key replace the stored one instead of failing.
                return "INSERT OR REPLACE INTO `alert_facetag`(`id`,`faceid`,`alertid`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AlertFaceTag value) {
                // Placeholders are 1-based and follow the column list: 1 id, 2 faceid, 3 alertid.
                stmt.bindLong(1, value.recordId);
                stmt.bindLong(2, value.faceId);
                if (value.alertId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.alertId);
                }
            }
        };
    }

    @Override
    public void insert(AlertFaceTag alertFaceTag) {
        // Room rejects this blocking call while a suspending transaction is active; the check
        // comes before beginTransaction so no transaction is left open.
        __db.assertNotSuspendingTransaction();
        // The insert runs after __db.beginTransaction() and before __db.setTransactionSuccessful(). __db.endTransaction() runs in finally, even when
        // the insert throws.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAlertFaceTag.insert(alertFaceTag);
            // Reached only when the insert returns normally; if it throws, endTransaction rolls
            // the write back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public io.reactivex.Single<List<Alert>> getAlertsByFaceId(long faceId) {
        // IN with a subquery returns each matching alert_info row once, and a face with no tags
        // gives an empty list rather than an error; tags (7,'a'), (7,'b'), (7,'a') for faceId 7
        // return the rows whose mid is 'a' or 'b'.
        final String _sql = "select * from alert_info where mid in (select alertid from alert_facetag where faceid =?)";
        // Acquired and bound at call time, so the Single carries one fixed statement for this
        // faceId.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, faceId);
        // Nothing touches the database until subscription; each subscriber reruns the same bound
        // statement on the thread the Single is subscribed on.
        return io.reactivex.Single.fromCallable(new Callable<List<Alert>>() {
            @Override
            public List<Alert> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    // Positions are looked up by name on every run; getColumnIndexOrThrow throws
                    // if any of these eighteen columns is missing, and the Single then fails with
                    // that exception.
                    final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
                    final int _cursorIndexOfDeviceUid = CursorUtil.getColumnIndexOrThrow(_cursor, "did");
                    final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfSubType = CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
                    final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
                    final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
                    final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
                    final int _cursorIndexOfClicked = CursorUtil.getColumnIndexOrThrow(_cursor, "clicked");
                    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
                    final int _cursorIndexOfIsMy = CursorUtil.getColumnIndexOrThrow(_cursor, "ismy");
                    final int _cursorIndexOfDownloadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
                    final int _cursorIndexOfVideoPwd = CursorUtil.getColumnIndexOrThrow(_cursor, "video_pwd");
                    final int _cursorIndexOfPhotoPwd = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_pwd");
                    final int _cursorIndexOfMid = CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
                    final int _cursorIndexOfAlertId = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final List<Alert> _result = new ArrayList<Alert>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Alert _item;
                        _item = new Alert();
                        final int _tmpCategory;
                        _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
                        // The mapping from column to setter is kept only here: category feeds
                        // setAlertKind, clicked setSequence, deleted setExtra, ismy setUnread,
                        // download_progress setStatus, mid setUniqueKey, content setFaceInfo.
                        _item.setAlertKind(_tmpCategory);
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpDeviceUid;
                        _tmpDeviceUid = _cursor.getString(_cursorIndexOfDeviceUid);
                        _item.setDeviceUid(_tmpDeviceUid);
                        final long _tmpTime;
                        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                        _item.setTime(_tmpTime);
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.setType(_tmpType);
                        final int _tmpSubType;
                        _tmpSubType = _cursor.getInt(_cursorIndexOfSubType);
                        _item.setSubType(_tmpSubType);
                        final String _tmpVideoUrl;
                        _tmpVideoUrl = _cursor.getString(_cursorIndexOfVideoUrl);
                        _item.setVideoUrls(_tmpVideoUrl);
                        final String _tmpImageUrl;
                        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
                        _item.setPicUrls(_tmpImageUrl);
                        final long _tmpExpireTime;
                        _tmpExpireTime = _cursor.getLong(_cursorIndexOfExpireTime);
                        _item.setExpireTime(_tmpExpireTime);
                        final int _tmpClicked;
                        _tmpClicked = _cursor.getInt(_cursorIndexOfClicked);
                        _item.setSequence(_tmpClicked);
                        final int _tmpDeleted;
                        _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted);
                        _item.setExtra(_tmpDeleted);
                        final boolean _tmpIsMy;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsMy);
                        // Any non-zero value reads as true, so 0 gives false and 1 or 2 give true.
                        _tmpIsMy = _tmp != 0;
                        _item.setUnread(_tmpIsMy);
                        final int _tmpDownloadProgress;
                        _tmpDownloadProgress = _cursor.getInt(_cursorIndexOfDownloadProgress);
                        _item.setStatus(_tmpDownloadProgress);
                        final String _tmpVideoPwd;
                        _tmpVideoPwd = _cursor.getString(_cursorIndexOfVideoPwd);
                        _item.setVideoPassword(_tmpVideoPwd);
                        final String _tmpPhotoPwd;
                        _tmpPhotoPwd = _cursor.getString(_cursorIndexOfPhotoPwd);
                        _item.setPicPassword(_tmpPhotoPwd);
                        final String _tmpMessageId;
                        _tmpMessageId = _cursor.getString(_cursorIndexOfMid);
                        _item.setUniqueKey(_tmpMessageId);
                        final String _tmpAlertId;
                        _tmpAlertId = _cursor.getString(_cursorIndexOfAlertId);
                        _item.setAlertId(_tmpAlertId);
                        final String _tmpContent;
                        _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        _item.setFaceInfo(_tmpContent);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releasing the statement after one run would leave later subscriptions with a
                // released statement, so it is returned only when this Callable is finalized.
                _statement.release();
            }
        });
    }
}
