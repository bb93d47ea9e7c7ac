/*
 * Stores BabyVoice records in the baby_voice table through Room. The constructor prepares three
 * statement adapters: insert-or-replace, delete by id and update by id. Each adapter binds the
 * entity's seven columns, or only the id, from its getters, and each write method runs one adapter
 * inside a transaction. The two read methods bind their argument at once but defer the query into
 * an RxJava Single. The database is therefore touched only when the Single is subscribed, on
 * whatever scheduler the caller picks, and every subscription reruns the query. Rows are mapped
 * back by column name into new BabyVoice objects.
 */
package com.syvolin.babycam.voice;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class BabyVoiceDao_Impl implements BabyVoiceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BabyVoice> __insertionAdapterOfBabyVoice;

  private final EntityDeletionOrUpdateAdapter<BabyVoice> __deletionAdapterOfBabyVoice;

  private final EntityDeletionOrUpdateAdapter<BabyVoice> __updateAdapterOfBabyVoice;

  public BabyVoiceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means adding a voice whose id already exists overwrites that row instead
    // of failing.
    this.__insertionAdapterOfBabyVoice = new EntityInsertionAdapter<BabyVoice>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `baby_voice`(`id`,`name`,`length`,`url`,`userid`,`path`,`createTime`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BabyVoice value) {
        // Bind positions follow the column list order: id, name, length, url, userid, path,
        // createTime. Null strings are bound as SQL NULL, while the id, length and createTime
        // values are bound directly as numbers.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getLength());
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        if (value.getUserid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserid());
        }
        if (value.getPath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPath());
        }
        stmt.bindLong(7, value.getCreateTime());
      }
    };
    // Deletion matches on id alone; the other fields of the passed object are ignored, and an id
    // with no row deletes nothing.
    this.__deletionAdapterOfBabyVoice = new EntityDeletionOrUpdateAdapter<BabyVoice>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `baby_voice` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BabyVoice value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // UPDATE OR ABORT finds the row by id. Placeholder 8 is the WHERE id and gets the same value
    // as placeholder 1, so the id column is rewritten to its own value, and an unmatched id
    // changes no rows.
    this.__updateAdapterOfBabyVoice = new EntityDeletionOrUpdateAdapter<BabyVoice>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `baby_voice` SET `id` = ?,`name` = ?,`length` = ?,`url` = ?,`userid` = ?,`path` = ?,`createTime` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BabyVoice value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getLength());
        if (value.getUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUrl());
        }
        if (value.getUserid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserid());
        }
        if (value.getPath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPath());
        }
        stmt.bindLong(7, value.getCreateTime());
        stmt.bindLong(8, value.getId());
      }
    };
  }

  @Override
  public void addBabyVoice(BabyVoice babyVoice) {
    __db.assertNotSuspendingTransaction();
    // The transaction commits only if setTransactionSuccessful was reached. An exception from
    // insert skips that call, so endTransaction in the finally block rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBabyVoice.insert(babyVoice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBabyVoice(BabyVoice babyVoice) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE bound with this voice's id.
      __deletionAdapterOfBabyVoice.handle(babyVoice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<List<BabyVoice>> getAllVoice(String userID) {
    // The query selects all columns, so the mapping below locates each column by name rather than
    // by position.
    final String _sql = "select * from baby_voice where userid = ?";
    // The statement comes from Room's pool with room for one argument; it is handed back in
    // finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userID is bound as SQL NULL; because "userid = NULL" is never true in SQL, that
    // yields an empty list.
    if (userID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userID);
    }
    // fromCallable defers the query until subscription, and the already-bound statement is reused
    // for each subscription.
    return Single.fromCallable(new Callable<List<BabyVoice>>() {
      @Override
      public List<BabyVoice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // A missing column throws here, and the Single delivers that exception as its error.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfUserid = CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          // The list is presized to the row count; no matching rows give an empty list, not an
          // error.
          final List<BabyVoice> _result = new ArrayList<BabyVoice>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BabyVoice _item;
            _item = new BabyVoice();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final int _tmpLength;
            _tmpLength = _cursor.getInt(_cursorIndexOfLength);
            _item.setLength(_tmpLength);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpUserid;
            _tmpUserid = _cursor.getString(_cursorIndexOfUserid);
            _item.setUserid(_tmpUserid);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            _item.setPath(_tmpPath);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.setCreateTime(_tmpCreateTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when mapping a row throws.
          _cursor.close();
        }
      }

      // The pooled statement is released only when this Callable is garbage-collected, not after
      // each run, since the Single may be subscribed again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<BabyVoice> getVoiceById(long voiceId) {
    final String _sql = "select * from baby_voice where id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, voiceId);
    return Single.fromCallable(new Callable<BabyVoice>() {
      @Override
      public BabyVoice call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfUserid = CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final BabyVoice _result;
          // Only the first row is read; any further rows with the same id are ignored.
          if(_cursor.moveToFirst()) {
            _result = new BabyVoice();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final int _tmpLength;
            _tmpLength = _cursor.getInt(_cursorIndexOfLength);
            _result.setLength(_tmpLength);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpUserid;
            _tmpUserid = _cursor.getString(_cursorIndexOfUserid);
            _result.setUserid(_tmpUserid);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            _result.setPath(_tmpPath);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _result.setCreateTime(_tmpCreateTime);
          } else {
            _result = null;
          }
          // With no matching row the Single fails with EmptyResultSetException, because an RxJava
          // Single cannot emit null, so callers must treat a missing voice as an error.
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

  @Override
  public void updateBabyVoice(BabyVoice users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so updating an id that has no row completes
      // without error.
      __updateAdapterOfBabyVoice.handle(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
