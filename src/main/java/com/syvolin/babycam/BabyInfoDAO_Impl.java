/*
 * Room-backed implementation of BabyInfoDAO for the baby_info table. The constructor prepares four
 * statement holders bound to one RoomDatabase: an insert-or-replace adapter, delete and update
 * adapters keyed by id, and a shared delete-by-id statement. Each write runs inside its own
 * transaction on the calling thread, while the two reads return RxJava Singles whose query runs
 * only when subscribed, mapping each cursor row column by column into a BabyInfo through its
 * setters. Column order in the SQL strings and bind index order in each bind() must match:
 * headpath, name, gender, birthtime, id, userid.
 */
package com.syvolin.babycam;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class BabyInfoDAO_Impl implements BabyInfoDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BabyInfo> __insertionAdapterOfBabyInfo;

  private final EntityDeletionOrUpdateAdapter<BabyInfo> __deletionAdapterOfBabyInfo;

  private final EntityDeletionOrUpdateAdapter<BabyInfo> __updateAdapterOfBabyInfo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBabyById;

  public BabyInfoDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a BabyInfo whose row collides on a unique or primary key replaces
    // the stored row instead of making the insert fail.
    this.__insertionAdapterOfBabyInfo = new EntityInsertionAdapter<BabyInfo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `baby_info`(`headpath`,`name`,`gender`,`birthtime`,`id`,`userid`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BabyInfo value) {
        // Null String fields go through bindNull so the column stores SQL NULL; gender, birthday
        // and id are bound with bindLong with no null check.
        if (value.getAvatarPath() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAvatarPath());
        }
        if (value.getNickName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNickName());
        }
        stmt.bindLong(3, value.getGender());
        stmt.bindLong(4, value.getBirthDay());
        stmt.bindLong(5, value.getBabyId());
        if (value.getUserId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUserId());
        }
      }
    };
    // Only the id is bound, so deleting a BabyInfo removes whichever row has that id regardless of
    // the object's other fields.
    this.__deletionAdapterOfBabyInfo = new EntityDeletionOrUpdateAdapter<BabyInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `baby_info` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BabyInfo value) {
        stmt.bindLong(1, value.getBabyId());
      }
    };
    this.__updateAdapterOfBabyInfo = new EntityDeletionOrUpdateAdapter<BabyInfo>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement on a constraint violation, so the exception leaves
        // handle() before the transaction is marked successful.
        return "UPDATE OR ABORT `baby_info` SET `headpath` = ?,`name` = ?,`gender` = ?,`birthtime` = ?,`id` = ?,`userid` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BabyInfo value) {
        if (value.getAvatarPath() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAvatarPath());
        }
        if (value.getNickName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNickName());
        }
        stmt.bindLong(3, value.getGender());
        stmt.bindLong(4, value.getBirthDay());
        stmt.bindLong(5, value.getBabyId());
        if (value.getUserId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUserId());
        }
        // The id is bound twice, at 5 for SET and 7 for WHERE, both from getBabyId(); a baby with
        // id 7 becomes SET id = 7 ... WHERE id = 7, so an update rewrites the other fields but
        // never moves a row to a new id.
        stmt.bindLong(7, value.getBabyId());
      }
    };
    // One compiled statement reused across deleteBabyById calls; acquire() hands it out and
    // release() returns it, so every acquire needs a matching release.
    this.__preparedStmtOfDeleteBabyById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "delete from baby_info where id = ?";
      }
    };
  }

  @Override
  public void insertBaby(BabyInfo baby) {
    // setTransactionSuccessful() sits after the adapter call and endTransaction() sits in finally.
    // If the insert throws, setTransactionSuccessful() is skipped, but endTransaction() still runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBabyInfo.insert(baby);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBaby(BabyInfo baby) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() returns the number of rows affected, which is ignored here, so deleting a baby
      // with no matching row completes without error.
      __deletionAdapterOfBabyInfo.handle(baby);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateBaby(BabyInfo baby) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with delete, an update matching no row changes nothing and raises no error.
      __updateAdapterOfBabyInfo.handle(baby);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBabyById(String id) {
    __db.assertNotSuspendingTransaction();
    // Acquired and bound before the transaction opens; a null id binds SQL NULL, and since id =
    // NULL is never true in SQL, nothing is deleted.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBabyById.acquire();
    if (id == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction(), so the statement goes back to the shared holder
      // even when executeUpdateDelete throws.
      __preparedStmtOfDeleteBabyById.release(_stmt);
    }
  }

  @Override
  public Single<List<BabyInfo>> getAllBabyAsync(String userId) {
    final String _sql = "select * from baby_info where userid = ?";
    // The query is acquired and bound now, at the call, but runs only when the returned Single is
    // subscribed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null userId binds NULL, and userid = NULL matches no row in SQL, so the Single then emits
    // an empty list.
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    return Single.fromCallable(new Callable<List<BabyInfo>>() {
      @Override
      public List<BabyInfo> call() throws Exception {
        // Executes on the subscriber's thread, since Single.fromCallable does not switch
        // schedulers.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column indexes are looked up by name once per query, so a missing column fails with an
          // exception instead of reading the wrong column.
          final int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "headpath");
          final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfBirthDay = CursorUtil.getColumnIndexOrThrow(_cursor, "birthtime");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
          // Sized from getCount(); with no rows the loop never runs and an empty list is returned,
          // not an error.
          final List<BabyInfo> _result = new ArrayList<BabyInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BabyInfo _item;
            _item = new BabyInfo();
            final String _tmpAvatarPath;
            _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
            _item.setAvatarPath(_tmpAvatarPath);
            final String _tmpNickName;
            _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
            _item.setNickName(_tmpNickName);
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            _item.setGender(_tmpGender);
            final long _tmpBirthDay;
            _tmpBirthDay = _cursor.getLong(_cursorIndexOfBirthDay);
            _item.setBirthDay(_tmpBirthDay);
            final long _tmpBabyId;
            _tmpBabyId = _cursor.getLong(_cursorIndexOfBabyId);
            _item.setBabyId(_tmpBabyId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            _item.setUserId(_tmpUserId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is freed even when a column lookup or setter throws.
          _cursor.close();
        }
      }

      // The pooled query is returned only when this callable is garbage-collected, so it stays
      // bound and usable across repeated subscriptions to the same Single.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<BabyInfo> getBabyByIdAsync(long id) {
    final String _sql = "select * from baby_info where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    return Single.fromCallable(new Callable<BabyInfo>() {
      @Override
      public BabyInfo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfAvatarPath = CursorUtil.getColumnIndexOrThrow(_cursor, "headpath");
          final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfBirthDay = CursorUtil.getColumnIndexOrThrow(_cursor, "birthtime");
          final int _cursorIndexOfBabyId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
          final BabyInfo _result;
          // Only the first row is read; any further rows with the same id are ignored.
          if(_cursor.moveToFirst()) {
            _result = new BabyInfo();
            final String _tmpAvatarPath;
            _tmpAvatarPath = _cursor.getString(_cursorIndexOfAvatarPath);
            _result.setAvatarPath(_tmpAvatarPath);
            final String _tmpNickName;
            _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
            _result.setNickName(_tmpNickName);
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            _result.setGender(_tmpGender);
            final long _tmpBirthDay;
            _tmpBirthDay = _cursor.getLong(_cursorIndexOfBirthDay);
            _result.setBirthDay(_tmpBirthDay);
            final long _tmpBabyId;
            _tmpBabyId = _cursor.getLong(_cursorIndexOfBabyId);
            _result.setBabyId(_tmpBabyId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            _result.setUserId(_tmpUserId);
          } else {
            _result = null;
          }
          // No row means a null result, which becomes EmptyResultSetException; thrown inside
          // call(), it reaches subscribers through onError rather than as a null value, e.g.
          // getBabyByIdAsync(42) with no row 42 signals an error.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
