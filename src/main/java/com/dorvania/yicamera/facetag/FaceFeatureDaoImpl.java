/*
 * Implements FaceFeatureDao on a RoomDatabase, using one insertion adapter and three reusable
 * delete statements, all created in the constructor. Each write first asserts that no suspending
 * transaction is active and binds its arguments. It then runs in its own transaction, which is
 * committed only if the statement returns normally. getByMd5 is a blocking read that maps at most
 * one facefeature row back into a FaceFeature, or returns null.
 */
package com.dorvania.yicamera.facetag;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class FaceFeatureDaoImpl implements FaceFeatureDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<FaceFeature> __insertionAdapterOfFaceFeature;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByUserId;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByUserIdAndFaceId;

    public FaceFeatureDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFaceFeature = new EntityInsertionAdapter<FaceFeature>(__db) {
            @Override
            public String createQuery() {
                // A featureId of 0 binds NULL through nullif, so a constructor-built FaceFeature
                // is not stored with featureid 0; OR REPLACE overwrites a row that conflicts on a
                // key.
                return "INSERT OR REPLACE INTO `facefeature`(`featureid`,`uid`,`faceid`,`faceFeatureMd5`,`faceFeatureName`,`userId`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FaceFeature value) {
                // Placeholder order is 1 featureid, 2 uid, 3 faceid, 4 faceFeatureMd5, 5
                // faceFeatureName, 6 userId; each null string is bound as SQL NULL.
                stmt.bindLong(1, value.featureId);
                if (value.uid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.uid);
                }
                stmt.bindLong(3, value.faceId);
                if (value.faceFeatureMd5 == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.faceFeatureMd5);
                }
                if (value.faceFeatureName == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.faceFeatureName);
                }
                if (value.userId == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.userId);
                }
            }
        };
        // Each shared statement is acquired, bound, run and released within one call. The release
        // comes in finally after __db.endTransaction(), so the statement is returned even when the delete
        // throws.
        this.__preparedStmtOfDeleteByUserId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // A null userId binds NULL, and userId=NULL is never true in SQL, so
                // deleteByUserId(null) removes no rows, not even those whose userId is NULL.
                final String query = "delete from facefeature where userId=?";
                return query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every facefeature row is removed.
                final String query = "delete from facefeature";
                return query;
            }
        };
        this.__preparedStmtOfDeleteByUserIdAndFaceId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Both conditions must hold; for 'u1' and 5, only rows with that pair are removed,
                // and u1's other faces stay.
                final String query = "delete from facefeature where userId=? and faceid = ?";
                return query;
            }
        };
    }

    @Override
    public void insert(FaceFeature facefeature) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfFaceFeature.insert(facefeature);
            // Skipped if the insert throws, and endTransaction then rolls the insert back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByUserId(String UserId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUserId.acquire();
        int _argIndex = 1;
        if (UserId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, UserId);
        }
        // Binding happens before __db.beginTransaction(). The delete runs between __db.beginTransaction() and __db.setTransactionSuccessful(), and
        // __db.endTransaction() always follows in finally.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByUserId.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void deleteByUserIdAndFaceId(String UserId, long faceId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUserIdAndFaceId.acquire();
        int _argIndex = 1;
        if (UserId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, UserId);
        }
        // Index 2 is the second ?, the faceid placeholder.
        _argIndex = 2;
        _stmt.bindLong(_argIndex, faceId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByUserIdAndFaceId.release(_stmt);
        }
    }

    @Override
    public FaceFeature getByMd5(String faceFeatureMd5) {
        // limit 1 gives one row at most; if several rows share an MD5, the one returned is
        // whichever SQLite yields first, and a null MD5 matches nothing.
        final String _sql = "select * from facefeature where faceFeatureMd5=? limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (faceFeatureMd5 == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, faceFeatureMd5);
        }
        // Here the check runs after binding, which touches only the query object and not the
        // database.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfFeatureid = CursorUtil.getColumnIndexOrThrow(_cursor, "featureid");
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfFaceid = CursorUtil.getColumnIndexOrThrow(_cursor, "faceid");
            final int _cursorIndexOfFaceFeatureMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "faceFeatureMd5");
            final int _cursorIndexOfFaceFeatureName = CursorUtil.getColumnIndexOrThrow(_cursor, "faceFeatureName");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final FaceFeature _result;
            // moveToFirst is false on an empty cursor, which is the only path that returns null.
            if (_cursor.moveToFirst()) {
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                final long _tmpFaceId;
                _tmpFaceId = _cursor.getLong(_cursorIndexOfFaceid);
                final String _tmpFaceFeatureMd5;
                _tmpFaceFeatureMd5 = _cursor.getString(_cursorIndexOfFaceFeatureMd5);
                final String _tmpFaceFeatureName;
                _tmpFaceFeatureName = _cursor.getString(_cursorIndexOfFaceFeatureName);
                final String _tmpUserId;
                _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                // The constructor takes no featureId, so the key is set afterwards from its own
                // column.
                _result = new FaceFeature(_tmpUid,_tmpFaceId,_tmpFaceFeatureMd5,_tmpFaceFeatureName,_tmpUserId);
                _result.featureId = _cursor.getLong(_cursorIndexOfFeatureid);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // The query is released as soon as this single read ends, because nothing can run it
            // again later.
            _statement.release();
        }
    }
}
