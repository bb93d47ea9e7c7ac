/*
 * Stores FaceTag rows in the facetag table through Room's adapter and statement helpers. The
 * insertion adapter binds all nine columns, a deletion adapter removes rows by faceid, and a
 * shared statement empties the table. Writes run synchronously inside a transaction that is marked
 * successful only after the statement completes, so an exception leaves endTransaction to roll
 * back. Reads are wrapped in an RxJava Single that queries each time it is subscribed.
 */
package com.dorvania.yicamera.facetag;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class FaceTagDaoImpl implements FaceTagDataSource {
    /**
     * The database whose transactions and queries every method below goes through.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfFaceTag;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFaceTag;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public FaceTagDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // OR REPLACE makes an insert that collides with a uniqueness constraint replace the
        // existing row instead of failing.
        this.__insertionAdapterOfFaceTag = new EntityInsertionAdapter<FaceTag>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `facetag`(`faceurl`,`facealertswitch`,`facepwd`,`localPath`,`faceid`,`facename`,`uid`,`alertid`,`facetag`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FaceTag value) {
                // Placeholders are bound by position in the column list above. Nullable strings
                // get bindNull, while facealertswitch and faceid are always bound as numbers.
                if (value.faceurl == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.faceurl);
                }
                stmt.bindLong(2, value.facealertswitch);
                if (value.facepwd == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.facepwd);
                }
                if (value.localPath == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.localPath);
                }
                stmt.bindLong(5, value.faceid);
                if (value.facename == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.facename);
                }
                if (value.uid == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.uid);
                }
                if (value.alertid == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.alertid);
                }
                if (value.facetag == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.facetag);
                }
            }
        };
        this.__deletionAdapterOfFaceTag = new EntityDeletionOrUpdateAdapter<FaceTag>(__db) {
            @Override
            public String createQuery() {
                // Only faceid identifies the row, so the other fields of the passed FaceTag do not
                // affect which row is deleted.
                return "DELETE FROM `facetag` WHERE `faceid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FaceTag value) {
                stmt.bindLong(1, value.faceid);
            }
        };
        // Delete-by-uid statement; created but never kept or used.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "delete from facetag where uid=?";
            }
        };
        // Kept as a shared statement so clearFaceTags can acquire the compiled statement and hand
        // it back for reuse.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "delete from facetag";
                return _query;
            }
        };
    }

    @Override
    public io.reactivex.Single<List<FaceTag>> loadFaceTags() {
        final String _sql = "select * from facetag";
        // Acquired when the Single is built, with no bound arguments. It is executed on each
        // subscription and released only from the callable's finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return io.reactivex.Single.fromCallable(new Callable<List<FaceTag>>() {
            @Override
            public List<FaceTag> call() throws Exception {
                Cursor _cursor = DBUtil.query(FaceTagDaoImpl.this.__db, _statement, false);
                try {
                    // Column indexes are resolved by name, so getColumnIndexOrThrow fails the
                    // Single if the result lacks any of the nine columns.
                    int _cursorIndexOfFaceurl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "faceurl");
                    int _cursorIndexOfFacealertswitch = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "facealertswitch");
                    int _cursorIndexOfFacepwd = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "facepwd");
                    int _cursorIndexOfLocalPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
                    int _cursorIndexOfFaceid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "faceid");
                    int _cursorIndexOfFacename = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "facename");
                    int _cursorIndexOfUid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    int _cursorIndexOfAlertid = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alertid");
                    int _cursorIndexOfFacetag = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "facetag");
                    // Sized to the row count; an empty table yields an empty list rather than an
                    // error.
                    List<FaceTag> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        FaceTag _item;
                        _item = new FaceTag();
                        _item.faceurl = _cursor.getString(_cursorIndexOfFaceurl);
                        _item.facealertswitch = _cursor.getInt(_cursorIndexOfFacealertswitch);
                        _item.facepwd = _cursor.getString(_cursorIndexOfFacepwd);
                        _item.localPath = _cursor.getString(_cursorIndexOfLocalPath);
                        _item.faceid = _cursor.getLong(_cursorIndexOfFaceid);
                        _item.facename = _cursor.getString(_cursorIndexOfFacename);
                        _item.uid = _cursor.getString(_cursorIndexOfUid);
                        _item.alertid = _cursor.getString(_cursorIndexOfAlertid);
                        _item.facetag = _cursor.getString(_cursorIndexOfFacetag);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closed in finally so a mapping failure does not leave the cursor open.
                    _cursor.close();
                }
            }

            // The statement is tied to this callable's lifetime, so it stays usable for
            // resubscriptions and is released once the callable is garbage collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public void addFaceTag(FaceTag tag) {
        // Throws if called from inside a suspending Room transaction, where this blocking path is
        // not allowed.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Inserts or replaces the single row; setTransactionSuccessful is reached only if this
            // does not throw.
            this.__insertionAdapterOfFaceTag.insert(tag);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void saveFaceTag(FaceTag tag) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Deletes the row whose faceid matches tag.faceid. No row is written, and an unknown
            // faceid simply deletes nothing.
            this.__deletionAdapterOfFaceTag.handle(tag);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void clearFaceTags() {
        this.__db.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally, so the shared statement becomes
        // reusable even when the delete fails.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }
}
