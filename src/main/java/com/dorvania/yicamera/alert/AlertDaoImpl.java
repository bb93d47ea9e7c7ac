/*
 * Stores and reads camera alert rows in the SQLite table alert_info through Room, turning each row
 * into an Alert object field by field and back. Writes use three entity adapters
 * (insert-or-ignore, update by mid, delete by mid) and three shared prepared statements, and each
 * runs inside its own transaction on the one RoomDatabase held in __db. Reads take four forms:
 * blocking lists of Alert, Rx Single lists of distinct local calendar days, paging DataSource
 * factories that reload when alert_info changes, and single max/min time lookups. Each
 * variable-length query is built at call time with one placeholder per array element, so arguments
 * must be bound in exactly the order their placeholders appear in the SQL text.
 */
package com.dorvania.yicamera.alert;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements AlertRepository with a database handle plus write adapters and statements created
 * once in the constructor and reused on every call. The read methods instead build and bind a
 * fresh query on each call, because their placeholder count depends on the array lengths passed
 * in.
 */
public final class AlertDaoImpl implements AlertRepository {
  /**
   * Database that every adapter, shared statement and query here runs against. It also supplies
   * the transactions that each write method opens and closes.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole Alert rows with INSERT OR IGNORE. Only updateAlerts uses it.
   */
  private final androidx.room.EntityInsertionAdapter<Alert> __insertionAdapterOfAlert;

  /**
   * Rewrites every column of the row whose mid equals the Alert's unique key. Only saveAlerts uses
   * it.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<Alert> __updateAdapterOfAlert;

  /**
   * Deletes the row whose mid equals the Alert's unique key. Only markAlertsRead uses it.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<Alert> __deletionAdapterOfAlert;

  /**
   * Shared statement that empties alert_info. Only clearAlerts runs it.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAlerts;

  /**
   * Shared statement that removes rows at or before a given time. Only deleteAlertsBefore runs it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlertsBefore;

  /**
   * Shared delete that matches device, exact time and user together. Only markAllRead runs it, and
   * it binds the three parameters in that SQL order.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAllRead;

  /**
   * Only builds the adapter and statement objects and stores the database. Their SQL is supplied
   * through createQuery, which the shared-statement machinery asks for when a statement is first
   * acquired.
   */
  public AlertDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlert = new androidx.room.EntityInsertionAdapter<Alert>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes a row that would break a uniqueness constraint on the table be skipped
        // without an error. As a result, inserting an alert whose row already exists leaves the
        // stored copy unchanged. The 18 columns listed here fix the bind positions used in bind
        // below.
        return "INSERT OR IGNORE INTO `alert_info`(`category`,`userid`,`did`,`time`,`type`,`subtype`,`video_url`,`image_url`,`expire_time`,`clicked`,`deleted`,`ismy`,`download_progress`,`video_pwd`,`photo_pwd`,`mid`,`alert_id`,`content`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Alert value) {
        // Each position follows the column list of the query: 1 is category from alertKind, 2 is
        // userid, 3 is did from deviceUid, 4 is time, and so on up to 18, which is content from
        // faceInfo. Reordering either the column list or these calls without the other puts values
        // into the wrong columns.
        stmt.bindLong(1, value.getAlertKind());
        // Nullable strings are bound as SQL NULL. bindString rejects null, so each string column
        // needs this branch.
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getDeviceUid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceUid());
        }
        // Time, type and subtype are primitives, so they are always bound as numbers and can never
        // be NULL in a written row.
        stmt.bindLong(4, value.getTime());
        stmt.bindLong(5, value.getType());
        stmt.bindLong(6, value.getSubType());
        if (value.getVideoUrls() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getVideoUrls());
        }
        if (value.getPicUrls() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPicUrls());
        }
        // Positions 9 to 13 also take primitives: expire_time, then clicked from sequence, deleted
        // from extra, ismy from the unread flag, and download_progress from status.
        stmt.bindLong(9, value.getExpireTime());
        stmt.bindLong(10, value.getSequence());
        stmt.bindLong(11, value.getExtra());
        // The unread flag is stored in ismy as 1 for true and 0 for false. The readers below turn
        // any non-zero value back into true.
        final int _tmp;
        _tmp = value.isUnread() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        stmt.bindLong(13, value.getStatus());
        if (value.getVideoPassword() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getVideoPassword());
        }
        if (value.getPicPassword() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPicPassword());
        }
        // Position 16 writes the unique key into mid, the same column that the update and delete
        // adapters use to find a row.
        if (value.getUniqueKey() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getUniqueKey());
        }
        if (value.getAlertId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getAlertId());
        }
        if (value.getFaceInfo() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getFaceInfo());
        }
      }
    };
    this.__updateAdapterOfAlert = new androidx.room.EntityDeletionOrUpdateAdapter<Alert>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement. All 18 columns are
        // rewritten, including mid, which receives the same key that the WHERE clause matches on,
        // so the row keeps its key.
        return "UPDATE OR ABORT `alert_info` SET `category` = ?,`userid` = ?,`did` = ?,`time` = ?,`type` = ?,`subtype` = ?,`video_url` = ?,`image_url` = ?,`expire_time` = ?,`clicked` = ?,`deleted` = ?,`ismy` = ?,`download_progress` = ?,`video_pwd` = ?,`photo_pwd` = ?,`mid` = ?,`alert_id` = ?,`content` = ? WHERE `mid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Alert value) {
        // Positions 1 to 18 repeat the insert binding exactly. Only the extra position 19 differs.
        stmt.bindLong(1, value.getAlertKind());
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getDeviceUid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceUid());
        }
        stmt.bindLong(4, value.getTime());
        stmt.bindLong(5, value.getType());
        stmt.bindLong(6, value.getSubType());
        if (value.getVideoUrls() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getVideoUrls());
        }
        if (value.getPicUrls() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPicUrls());
        }
        stmt.bindLong(9, value.getExpireTime());
        stmt.bindLong(10, value.getSequence());
        stmt.bindLong(11, value.getExtra());
        final int _tmp;
        _tmp = value.isUnread() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        stmt.bindLong(13, value.getStatus());
        if (value.getVideoPassword() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getVideoPassword());
        }
        if (value.getPicPassword() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPicPassword());
        }
        if (value.getUniqueKey() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getUniqueKey());
        }
        if (value.getAlertId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getAlertId());
        }
        if (value.getFaceInfo() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getFaceInfo());
        }
        // Position 19 fills WHERE mid = ?. A null key binds NULL, and since mid = NULL is never
        // true in SQL, such an alert updates no row.
        if (value.getUniqueKey() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getUniqueKey());
        }
      }
    };
    this.__deletionAdapterOfAlert = new androidx.room.EntityDeletionOrUpdateAdapter<Alert>(__db) {
      @Override
      public String createQuery() {
        // Only mid identifies the row, so the other fields of the Alert passed in play no part in
        // the delete.
        return "DELETE FROM `alert_info` WHERE `mid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Alert value) {
        // A null unique key binds NULL, which matches no row, so nothing is deleted for that
        // element.
        if (value.getUniqueKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUniqueKey());
        }
      }
    };
    this.__preparedStmtOfClearAlerts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row of every user and device is removed.
        final String _query = "delete from alert_info";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAlertsBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bound is inclusive. For example, passing 1000 removes rows with time 1000 as well as
        // all earlier ones.
        final String _query = "delete from alert_info where time <= ?";
        return _query;
      }
    };
    // Created but never kept; no method runs this statement.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from alert_info where did = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // All three conditions must hold at once, and time is compared by exact equality. A row is
        // removed only if its time equals the bound value exactly, not if it is earlier.
        final String _query = "delete from alert_info where did = ? and time = ? and userid = ?";
        return _query;
      }
    };
  }

  /**
   * Runs the update-by-mid adapter for every element inside one transaction. Alerts that have no
   * stored row are not added, since UPDATE only touches existing rows. If any update throws,
   * setTransactionSuccessful is skipped and endTransaction rolls back the updates already made in
   * this call.
   */
  @Override
  public void saveAlerts(Alert[] alerts) {
    // Room check against using this blocking call alongside a suspending transaction. It runs
    // before the transaction opens, so misuse fails before any row is touched.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the update once per array element. The number of affected
      // rows it returns is not used.
      __updateAdapterOfAlert.handleMultiple(alerts);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction always closes. It commits only if
      // setTransactionSuccessful was reached; otherwise it rolls back.
      __db.endTransaction();
    }
  }

  /**
   * Inserts every element with INSERT OR IGNORE inside one transaction, so an alert whose row
   * already exists keeps its stored values rather than being overwritten. An empty array opens and
   * commits an empty transaction.
   */
  @Override
  public void updateAlerts(Alert[] alerts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is bound and inserted in turn. A row skipped by OR IGNORE does not stop the
      // rest of the array.
      __insertionAdapterOfAlert.insert(alerts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row whose time is at or before the given value, across all users and devices, in
   * one transaction.
   */
  @Override
  public void deleteAlertsBefore(long time) {
    __db.assertNotSuspendingTransaction();
    // acquire returns the shared compiled statement, or a new one if another caller holds it. The
    // release in the finally block hands it back so the next call can reuse it, even after a
    // failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlertsBefore.acquire();
    int _argIndex = 1;
    // The single parameter is bound before the transaction opens. The statement has exactly one
    // placeholder, for time.
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAlertsBefore.release(_stmt);
    }
  }

  /**
   * Returns the distinct local days, newest first, that have alerts in the given categories, where
   * either the device is in dids and the alert is recent relative to time, or the device is in
   * uids at any time. The Single runs the query only when subscribed. Empty arrays give SQLite an
   * empty IN list, which matches nothing, so an empty alertKinds always yields an empty list. A
   * null array throws NullPointerException here, before any query is built.
   */
  @Override
  public Single<List<String>> observeUidsByCategory(String[] uids, int[] alertKinds, String[] dids,
      long time) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    // date(time/1000,'unixepoch','localtime') turns a millisecond timestamp into a local
    // YYYY-MM-DD string. distinct then keeps one entry per day, so the result lists days, not
    // alert ids.
    _stringBuilder.append("select  distinct(date(time/1000,'unixepoch','localtime')) from alert_info where category in (");
    final int _inputSize = alertKinds.length;
    // appendPlaceholders writes one ? per element, separated by commas. With alertKinds {1,2} the
    // text becomes "category in (?,?".
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and ((did in (");
    final int _inputSize_1 = dids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    // The window is 24*3600*1000 = 86,400,000 ms. With time 1,000,000,000,000, a row at
    // 999,950,000,000 gives a difference of 50,000,000 and qualifies, while a row at
    // 999,900,000,000 gives 100,000,000 and does not. Rows newer than time give a negative
    // difference and also qualify.
    _stringBuilder.append(") and (("); _stringBuilder.append("?"); _stringBuilder.append(") - time < 24*3600*1000)) or did in (");
    final int _inputSize_2 = uids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_2);
    _stringBuilder.append("))  order by time desc");
    final String _sql = _stringBuilder.toString();
    // One argument per kind, one per did, one for time and one per uid. With 2 kinds, 3 dids and 1
    // uid that is 2 + 3 + 1 + 1 = 7.
    final int _argCount = 0 + _inputSize + 1 + _inputSize_1 + _inputSize_2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Kinds take positions 1 to 2 in that example, matching the first IN list in the text.
    for (int _item : alertKinds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // Each block recomputes its start position from the sizes of the lists before it, so the
    // positions are right even if a loop above bound nothing. In the example, dids take positions
    // 3 to 5.
    _argIndex = 1 + _inputSize;
    for (String _item_1 : dids) {
      // A null did binds NULL. did IN (..., NULL) is never true for that element, so it adds no
      // rows.
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex ++;
    }
    _argIndex = 1 + _inputSize + _inputSize_1;
    // Time goes right after the dids (position 6 in the example) because its ? sits between the
    // two did lists in the text.
    _statement.bindLong(_argIndex, time);
    // The uids fill the last IN list: position 7 in the example.
    _argIndex = 1 + _inputSize + _inputSize_1 + 1;
    for (String _item_2 : uids) {
      if (_item_2 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_2);
      }
      _argIndex ++;
    }
    // Nothing is read until subscription. Each subscription reruns the same bound query on the
    // subscriber's scheduler, and an exception from the query reaches the subscriber as an error.
    return Single.fromCallable(new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        // The false argument means no cancellation signal is passed to the query.
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
        try {
          // Only one column is selected, the day string, so column 0 is read for each row. No
          // matching row gives an empty list.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, even when reading fails, while the query itself
          // stays bound for later runs.
          _cursor.close();
        }
      }

      // The query object goes back to Room's pool only when this callable is finalized, not after
      // each run, so its bound arguments stay in place for every subscription.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns distinct local days, newest first, from rows of any category except 101. Rows of
   * devices in dids count only when recent relative to time, and rows of devices in uids count at
   * any time. It takes no category list, unlike observeUidsByCategory. For example, dids {a} and
   * uids {u,v} give 1 + 1 + 2 = 4 arguments: a at 1, time at 2, u and v at 3 and 4.
   */
  @Override
  public Single<List<String>> observeUidsForUser(String[] uids, String[] dids, long time) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("select  distinct(date(time/1000,'unixepoch','localtime')) from alert_info where category != 101 and ((did in (");
    final int _inputSize = dids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The same 86,400,000 ms window as in observeUidsByCategory: a row qualifies through dids when
    // time minus its timestamp is below that value.
    _stringBuilder.append(") and (("); _stringBuilder.append("?"); _stringBuilder.append(") - time < 24*3600*1000)) or did in (");
    final int _inputSize_1 = uids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append("))  order by time desc");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize + 1 + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : dids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Time follows the dids because its ? comes between the two IN lists in the text.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, time);
    _argIndex = 1 + _inputSize + 1;
    // A null element binds NULL and adds no rows through that list.
    for (String _item_1 : uids) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex ++;
    }
    // The read is deferred to subscription and reruns the bound query each time. The cursor is
    // closed after each run.
    return Single.fromCallable(new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when the callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Blocking read of full Alert rows for one user, restricted to the given devices and categories,
   * with time between startTime and endTime inclusive and deleted = 0 (the extra field), newest
   * first. category != 0 applies on top of the list, so a 0 in alertKinds matches nothing. A null
   * userId binds NULL, and since userid = NULL is never true, the result is then an empty list.
   */
  @Override
  public List<Alert> queryAlerts(String userId, String[] dids, long startTime, long endTime,
      int[] alertKinds) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from alert_info where userid = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and did in (");
    final int _inputSize = dids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and category in (");
    final int _inputSize_1 = alertKinds.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(") and category != 0");
    _stringBuilder.append(" and time >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and time <= ");
    _stringBuilder.append("?");
    // AND binds every condition together here, so all of them must hold for a row to be returned.
    _stringBuilder.append(" and deleted = 0 order by time desc");
    final String _sql = _stringBuilder.toString();
    // Count: userId, then one per did, one per kind, then start and end. With 2 dids and 1 kind
    // that is 1 + 2 + 1 + 1 + 1 = 6, giving userId at 1, dids at 2 to 3, the kind at 4, start at 5
    // and end at 6.
    final int _argCount = 0 + _inputSize + 1 + _inputSize_1 + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // The dids start at position 2 because userId's ? comes first in the text.
    _argIndex = 1 + 1;
    for (String _item : dids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Kinds follow the dids, and their start position is derived from the did count so both lists
    // stay aligned with their IN clauses.
    _argIndex = 1 + 1 + _inputSize;
    for (int _item_1 : alertKinds) {
      _statement.bindLong(_argIndex, _item_1);
      _argIndex ++;
    }
    // Start and end take the last two positions, matching "time >= ?" and "time <= ?", both
    // inclusive.
    _argIndex = 1 + 1 + _inputSize + _inputSize_1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 1 + 1 + _inputSize + _inputSize_1 + 1;
    _statement.bindLong(_argIndex, endTime);
    // Checked only after binding, just before the query runs. No transaction is opened for this
    // single read.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws
      // instead of being read wrongly. Several columns map to fields with other names: clicked
      // fills sequence, deleted fills extra, ismy fills unread, download_progress fills status,
      // mid fills uniqueKey and content fills faceInfo.
      final int _cursorIndexOfAlertKind = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
      final int _cursorIndexOfAPID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "did");
      final int _cursorIndexOfTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSubType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
      final int _cursorIndexOfVideoUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
      final int _cursorIndexOfPicUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final int _cursorIndexOfExpireTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfSequence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clicked");
      final int _cursorIndexOfExtra = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      final int _cursorIndexOfUnread = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ismy");
      final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
      final int _cursorIndexOfVideoPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_pwd");
      final int _cursorIndexOfPicPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_pwd");
      final int _cursorIndexOfUniqueKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
      final int _cursorIndexOfAlertId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
      final int _cursorIndexOfFaceInfo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      // The list is sized from the row count so it need not grow. No matching rows give an empty
      // list, never null.
      final List<Alert> _result = new ArrayList<Alert>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Alert _item_2;
        _item_2 = new Alert();
        final int _tmp;
        // getInt and getLong read a NULL cell as 0, so missing numeric values become 0 in the
        // Alert. getString returns null for NULL cells.
        _tmp = _cursor.getInt(_cursorIndexOfAlertKind);
        _item_2.setAlertKind(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfUserId);
        _item_2.setUserId(_tmp_1);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfAPID);
        _item_2.setDeviceUid(_tmp_2);
        final long _tmp_3;
        _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
        _item_2.setTime(_tmp_3);
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfType);
        _item_2.setType(_tmp_4);
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfSubType);
        _item_2.setSubType(_tmp_5);
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfVideoUrls);
        _item_2.setVideoUrls(_tmp_6);
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfPicUrls);
        _item_2.setPicUrls(_tmp_7);
        final long _tmp_8;
        _tmp_8 = _cursor.getLong(_cursorIndexOfExpireTime);
        _item_2.setExpireTime(_tmp_8);
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfSequence);
        _item_2.setSequence(_tmp_9);
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfExtra);
        _item_2.setExtra(_tmp_10);
        final boolean _tmp_11;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfUnread);
        // Any non-zero ismy value becomes true. This matches the 1/0 encoding used when rows are
        // written.
        _tmp_11 = _tmp_12 != 0;
        _item_2.setUnread(_tmp_11);
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfStatus);
        _item_2.setStatus(_tmp_13);
        final String _tmp_14;
        _tmp_14 = _cursor.getString(_cursorIndexOfVideoPassword);
        _item_2.setVideoPassword(_tmp_14);
        final String _tmp_15;
        _tmp_15 = _cursor.getString(_cursorIndexOfPicPassword);
        _item_2.setPicPassword(_tmp_15);
        final String _tmp_16;
        _tmp_16 = _cursor.getString(_cursorIndexOfUniqueKey);
        _item_2.setUniqueKey(_tmp_16);
        final String _tmp_17;
        _tmp_17 = _cursor.getString(_cursorIndexOfAlertId);
        _item_2.setAlertId(_tmp_17);
        final String _tmp_18;
        _tmp_18 = _cursor.getString(_cursorIndexOfFaceInfo);
        _item_2.setFaceInfo(_tmp_18);
        // Each row becomes a new Alert, added in cursor order, so the newest-first ordering of the
        // SQL carries into the list.
        _result.add(_item_2);
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query are released even if mapping throws. The query must
      // not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Paging read for one user. Rows of devices in uids count only when recent relative to
   * viewTimeCheck, and rows of devices in dids count at any time. Both groups must also be in
   * alertKinds, in the inclusive start-to-end range and have deleted = 0, newest first. Parameters
   * are bound once here, and the returned factory gives the same bound query to every data source
   * it creates.
   */
  @Override
  public androidx.paging.DataSource.Factory<Integer, Alert> pageAlertsByWhitelist(String userId, long viewTimeCheck,
      String[] uids, String[] dids, long startTime, long endTime, int[] alertKinds) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from alert_info where userid = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and ((did in (");
    final int _inputSize = uids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The 86,400,000 ms window is measured back from viewTimeCheck. A row 23 hours before it
    // qualifies through uids, while one 25 hours before it qualifies only if its device is also in
    // dids.
    _stringBuilder.append(") and (("); _stringBuilder.append("?"); _stringBuilder.append(") - time < 24*3600*1000)) or did in (");
    final int _inputSize_1 = dids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    // The closing parentheses end the OR group, so the category, time and deleted tests after it
    // apply to both device branches.
    _stringBuilder.append(")) and category in (");
    final int _inputSize_2 = alertKinds.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_2);
    _stringBuilder.append(") and time >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and time <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and deleted = 0 order by time desc");
    final String _sql = _stringBuilder.toString();
    // With 2 uids, 1 did and 3 kinds: 1 + 2 + 1 + 1 + 3 + 1 + 1 = 10. That gives userId at 1, uids
    // at 2 to 3, viewTimeCheck at 4, the did at 5, kinds at 6 to 8, start at 9 and end at 10.
    final int _argCount = 0 + 1 + _inputSize + 1 + _inputSize_1 + _inputSize_2 + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // Uids start at 2 because userId's ? is first in the text.
    _argIndex = 1 + 1;
    for (String _item : uids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // viewTimeCheck sits between the two device lists, as its ? does in the SQL.
    _argIndex = 1 + 1 + _inputSize;
    _statement.bindLong(_argIndex, viewTimeCheck);
    _argIndex = 1 + 1 + _inputSize + 1;
    for (String _item_1 : dids) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex ++;
    }
    // The kind list starts after userId, the uids, viewTimeCheck and the dids.
    _argIndex = 1 + 1 + _inputSize + 1 + _inputSize_1;
    for (int _item_2 : alertKinds) {
      _statement.bindLong(_argIndex, _item_2);
      _argIndex ++;
    }
    // Start and end close the list, both inclusive.
    _argIndex = 1 + 1 + _inputSize + 1 + _inputSize_1 + _inputSize_2;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 1 + 1 + _inputSize + 1 + _inputSize_1 + _inputSize_2 + 1;
    _statement.bindLong(_argIndex, endTime);
    // Each create() call returns a new data source, and the paging library calls it again after an
    // invalidation. Every source reuses _statement, so the bound arguments stay fixed for the
    // whole life of this factory.
    return new androidx.paging.DataSource.Factory<Integer, Alert>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<Alert> create() {
        // The data source fetches pages by adding LIMIT and OFFSET to the query and watches the
        // named table alert_info, so any write to that table invalidates it and the next source
        // picks up the change. The false flag means page loads are not wrapped in a transaction.
        return new androidx.room.paging.LimitOffsetDataSource<Alert>(__db, _statement, false, "alert_info") {
          @Override
          protected List<Alert> convertRows(Cursor _cursor) {
            // convertRows runs once per loaded page. Column positions are looked up again for each
            // page's cursor, and a missing column throws.
            final int _cursorIndexOfAlertKind = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
            final int _cursorIndexOfAPID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "did");
            final int _cursorIndexOfTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfSubType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
            final int _cursorIndexOfVideoUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
            final int _cursorIndexOfPicUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
            final int _cursorIndexOfExpireTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
            final int _cursorIndexOfSequence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clicked");
            final int _cursorIndexOfExtra = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfUnread = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ismy");
            final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
            final int _cursorIndexOfVideoPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_pwd");
            final int _cursorIndexOfPicPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_pwd");
            final int _cursorIndexOfUniqueKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
            final int _cursorIndexOfAlertId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
            final int _cursorIndexOfFaceInfo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            // The page list is sized from the page's row count. An empty page gives an empty list.
            final List<Alert> _result = new ArrayList<Alert>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final Alert _item;
              _item = new Alert();
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlertKind);
              _item.setAlertKind(_tmp);
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfUserId);
              _item.setUserId(_tmp_1);
              final String _tmp_2;
              _tmp_2 = _cursor.getString(_cursorIndexOfAPID);
              _item.setDeviceUid(_tmp_2);
              final long _tmp_3;
              _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
              _item.setTime(_tmp_3);
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfType);
              _item.setType(_tmp_4);
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSubType);
              _item.setSubType(_tmp_5);
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfVideoUrls);
              _item.setVideoUrls(_tmp_6);
              final String _tmp_7;
              _tmp_7 = _cursor.getString(_cursorIndexOfPicUrls);
              _item.setPicUrls(_tmp_7);
              final long _tmp_8;
              _tmp_8 = _cursor.getLong(_cursorIndexOfExpireTime);
              _item.setExpireTime(_tmp_8);
              final int _tmp_9;
              _tmp_9 = _cursor.getInt(_cursorIndexOfSequence);
              _item.setSequence(_tmp_9);
              final int _tmp_10;
              _tmp_10 = _cursor.getInt(_cursorIndexOfExtra);
              _item.setExtra(_tmp_10);
              final boolean _tmp_11;
              final int _tmp_12;
              _tmp_12 = _cursor.getInt(_cursorIndexOfUnread);
              // Any non-zero ismy value becomes true, matching how rows are written.
              _tmp_11 = _tmp_12 != 0;
              _item.setUnread(_tmp_11);
              final int _tmp_13;
              _tmp_13 = _cursor.getInt(_cursorIndexOfStatus);
              _item.setStatus(_tmp_13);
              final String _tmp_14;
              _tmp_14 = _cursor.getString(_cursorIndexOfVideoPassword);
              _item.setVideoPassword(_tmp_14);
              final String _tmp_15;
              _tmp_15 = _cursor.getString(_cursorIndexOfPicPassword);
              _item.setPicPassword(_tmp_15);
              final String _tmp_16;
              _tmp_16 = _cursor.getString(_cursorIndexOfUniqueKey);
              _item.setUniqueKey(_tmp_16);
              final String _tmp_17;
              _tmp_17 = _cursor.getString(_cursorIndexOfAlertId);
              _item.setAlertId(_tmp_17);
              final String _tmp_18;
              _tmp_18 = _cursor.getString(_cursorIndexOfFaceInfo);
              _item.setFaceInfo(_tmp_18);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Paging read for one user, over devices in uids and categories in alertKinds, inclusive time
   * range and deleted = 0, newest first. Unlike pageAlertsByWhitelist there is no 24-hour window,
   * and unlike queryAlerts, category 0 is not excluded. For example, 2 uids and 2 kinds give 1 + 2
   * + 2 + 1 + 1 = 7 arguments.
   */
  @Override
  public androidx.paging.DataSource.Factory<Integer, Alert> pageAlerts(String userId, String[] uids, long startTime,
      long endTime, int[] alertKinds) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from alert_info where userid = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and did in (");
    final int _inputSize = uids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and category in (");
    final int _inputSize_1 = alertKinds.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(") and time >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and time <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and deleted = 0 order by time desc");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + 1 + _inputSize + _inputSize_1 + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // Device ids start at 2, after userId, and kinds follow them. The position sums below keep
    // both lists aligned with their IN clauses.
    _argIndex = 1 + 1;
    for (String _item : uids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    _argIndex = 1 + 1 + _inputSize;
    for (int _item_1 : alertKinds) {
      _statement.bindLong(_argIndex, _item_1);
      _argIndex ++;
    }
    // Start and end take the last two positions.
    _argIndex = 1 + 1 + _inputSize + _inputSize_1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 1 + 1 + _inputSize + _inputSize_1 + 1;
    _statement.bindLong(_argIndex, endTime);
    // The factory gives the same bound query to every data source it creates. Each source watches
    // alert_info and is replaced after any write to that table.
    return new androidx.paging.DataSource.Factory<Integer, Alert>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<Alert> create() {
        return new androidx.room.paging.LimitOffsetDataSource<Alert>(__db, _statement, false, "alert_info") {
          @Override
          protected List<Alert> convertRows(Cursor _cursor) {
            // Column lookup and row mapping repeat per page, with the same name-to-field pairing
            // as in queryAlerts.
            final int _cursorIndexOfAlertKind = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
            final int _cursorIndexOfAPID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "did");
            final int _cursorIndexOfTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfSubType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
            final int _cursorIndexOfVideoUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
            final int _cursorIndexOfPicUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
            final int _cursorIndexOfExpireTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
            final int _cursorIndexOfSequence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clicked");
            final int _cursorIndexOfExtra = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfUnread = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ismy");
            final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
            final int _cursorIndexOfVideoPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_pwd");
            final int _cursorIndexOfPicPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_pwd");
            final int _cursorIndexOfUniqueKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
            final int _cursorIndexOfAlertId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
            final int _cursorIndexOfFaceInfo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final List<Alert> _result = new ArrayList<Alert>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final Alert _item;
              _item = new Alert();
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlertKind);
              _item.setAlertKind(_tmp);
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfUserId);
              _item.setUserId(_tmp_1);
              final String _tmp_2;
              _tmp_2 = _cursor.getString(_cursorIndexOfAPID);
              _item.setDeviceUid(_tmp_2);
              final long _tmp_3;
              _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
              _item.setTime(_tmp_3);
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfType);
              _item.setType(_tmp_4);
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSubType);
              _item.setSubType(_tmp_5);
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfVideoUrls);
              _item.setVideoUrls(_tmp_6);
              final String _tmp_7;
              _tmp_7 = _cursor.getString(_cursorIndexOfPicUrls);
              _item.setPicUrls(_tmp_7);
              final long _tmp_8;
              _tmp_8 = _cursor.getLong(_cursorIndexOfExpireTime);
              _item.setExpireTime(_tmp_8);
              final int _tmp_9;
              _tmp_9 = _cursor.getInt(_cursorIndexOfSequence);
              _item.setSequence(_tmp_9);
              final int _tmp_10;
              _tmp_10 = _cursor.getInt(_cursorIndexOfExtra);
              _item.setExtra(_tmp_10);
              final boolean _tmp_11;
              final int _tmp_12;
              _tmp_12 = _cursor.getInt(_cursorIndexOfUnread);
              // Any non-zero ismy value becomes true.
              _tmp_11 = _tmp_12 != 0;
              _item.setUnread(_tmp_11);
              final int _tmp_13;
              _tmp_13 = _cursor.getInt(_cursorIndexOfStatus);
              _item.setStatus(_tmp_13);
              final String _tmp_14;
              _tmp_14 = _cursor.getString(_cursorIndexOfVideoPassword);
              _item.setVideoPassword(_tmp_14);
              final String _tmp_15;
              _tmp_15 = _cursor.getString(_cursorIndexOfPicPassword);
              _item.setPicPassword(_tmp_15);
              final String _tmp_16;
              _tmp_16 = _cursor.getString(_cursorIndexOfUniqueKey);
              _item.setUniqueKey(_tmp_16);
              final String _tmp_17;
              _tmp_17 = _cursor.getString(_cursorIndexOfAlertId);
              _item.setAlertId(_tmp_17);
              final String _tmp_18;
              _tmp_18 = _cursor.getString(_cursorIndexOfFaceInfo);
              _item.setFaceInfo(_tmp_18);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Returns the largest time in the whole table, regardless of user or device. An aggregate with
   * no GROUP BY always yields one row, so on an empty table the cursor holds a single NULL, which
   * getLong reads as 0. The else branch covers a cursor with no row at all.
   */
  @Override
  public long getLatestTime() {
    final String _sql = "select max(time) from alert_info ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Checked before the read. No transaction is opened for it.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled query is released together with the cursor, even if the read fails.
      _statement.release();
    }
  }

  /**
   * Returns the smallest time in the whole table. As with getLatestTime, an empty table gives a
   * NULL that getLong reads as 0, so 0 cannot be told apart from a stored time of 0.
   */
  @Override
  public long getOldestTime() {
    final String _sql = "select min(time) from alert_info ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns distinct local days, newest first, from rows of any category except 101. A row counts
   * if its device is in uids and it is recent relative to time, or if its device is not in uids at
   * all. The same array fills both lists. An empty uids makes the first branch match nothing and
   * the NOT IN branch match every row with a non-null did. A null element makes NOT IN never true.
   */
  @Override
  public Single<List<String>> observeUnreadCount(String[] uids, long time) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("select  distinct(date(time/1000,'unixepoch','localtime')) from alert_info where  category != 101 and ((did in (");
    final int _inputSize = uids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The window is the same 86,400,000 ms below time. The second list uses NOT IN, so listed
    // devices are limited to the window while every other device counts at any time.
    _stringBuilder.append(") and (("); _stringBuilder.append("?"); _stringBuilder.append(") - time < 24*3600*1000)) or did not in (");
    final int _inputSize_1 = uids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(") )   order by time desc");
    final String _sql = _stringBuilder.toString();
    // The array is bound twice. With uids {a,b} that is 2 + 1 + 2 = 5 arguments: a and b at 1 to
    // 2, time at 3, and a and b again at 4 to 5.
    final int _argCount = 0 + _inputSize + 1 + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : uids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Time is placed between the two copies of the list, matching the ? between the IN and NOT IN
    // clauses.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, time);
    _argIndex = 1 + _inputSize + 1;
    for (String _item_1 : uids) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex ++;
    }
    // The query runs on subscription and reruns for each subscriber. Column 0 holds the day
    // string.
    return Single.fromCallable(new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when the callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Deletes, in one transaction, the row whose mid equals each element's unique key. Elements with
   * no stored row or a null key change nothing. If one delete throws, endTransaction rolls back
   * the deletes already made in the call.
   */
  @Override
  public void markAlertsRead(Alert[] alerts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the delete once per element. The total count of removed rows
      // is not used.
      __deletionAdapterOfAlert.handleMultiple(alerts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the rows where did equals uid, time equals viewTimeCheck exactly and userid equals
   * userId, in one transaction. The binding follows the SQL, not the parameter order: uid goes to
   * 1, viewTimeCheck to 2 and userId to 3. A null uid or userId binds NULL, which matches no row,
   * so nothing is removed.
   */
  @Override
  public void markAllRead(String userId, String uid, long viewTimeCheck) {
    __db.assertNotSuspendingTransaction();
    // Acquired before binding and released in finally, so the shared statement is returned even if
    // the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllRead.acquire();
    int _argIndex = 1;
    if (uid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uid);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, viewTimeCheck);
    _argIndex = 3;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllRead.release(_stmt);
    }
  }

  /**
   * Returns the newest time among rows whose did is in the given list; the value is a timestamp,
   * not a number of rows. With no matching rows, or an empty dids giving an empty IN list, max
   * yields NULL, which getLong reads as 0.
   */
  @Override
  public long countAlerts(String[] dids) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("select max(time) from alert_info where did in  (");
    final int _inputSize = dids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // One position per device id, starting at 1. A null element binds NULL and matches nothing.
    for (String _item : dids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Removes every alert row in one transaction, using the shared statement.
   */
  @Override
  public void clearAlerts() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAlerts.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement goes back to the shared slot after the transaction ends, whether it
      // committed or rolled back.
      __preparedStmtOfClearAlerts.release(_stmt);
    }
  }

  /**
   * Paging read for one user, over devices in uids with any category except 101 and 0, inclusive
   * time range and deleted = 0, newest first. Here the device list comes before userId in the SQL,
   * so the uids are bound first. For example, 3 uids take positions 1 to 3, userId 4, start 5 and
   * end 6.
   */
  @Override
  public androidx.paging.DataSource.Factory<Integer, Alert> pageAlertsForUser(String userId, String[] uids, long startTime,
      long endTime) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from alert_info where did in (");
    final int _inputSize = uids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and userid = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and category != 101");
    _stringBuilder.append(" and category != 0");
    _stringBuilder.append(" and time >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and time <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and deleted = 0 order by time desc");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize + 1 + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : uids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // userId's position follows the uids because its ? comes after the IN list in this query,
    // unlike in pageAlerts.
    _argIndex = 1 + _inputSize;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // Start and end follow userId and are both inclusive.
    _argIndex = 1 + _inputSize + 1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 1 + _inputSize + 1 + 1;
    _statement.bindLong(_argIndex, endTime);
    // The factory shares the one bound query with every data source. Writes to alert_info
    // invalidate a source and lead to a fresh one.
    return new androidx.paging.DataSource.Factory<Integer, Alert>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<Alert> create() {
        return new androidx.room.paging.LimitOffsetDataSource<Alert>(__db, _statement, false, "alert_info") {
          @Override
          protected List<Alert> convertRows(Cursor _cursor) {
            // Same column lookup and row mapping as the other readers, run for each page.
            final int _cursorIndexOfAlertKind = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
            final int _cursorIndexOfAPID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "did");
            final int _cursorIndexOfTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfSubType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
            final int _cursorIndexOfVideoUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
            final int _cursorIndexOfPicUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
            final int _cursorIndexOfExpireTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
            final int _cursorIndexOfSequence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clicked");
            final int _cursorIndexOfExtra = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfUnread = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ismy");
            final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
            final int _cursorIndexOfVideoPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_pwd");
            final int _cursorIndexOfPicPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_pwd");
            final int _cursorIndexOfUniqueKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
            final int _cursorIndexOfAlertId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
            final int _cursorIndexOfFaceInfo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final List<Alert> _result = new ArrayList<Alert>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final Alert _item;
              _item = new Alert();
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlertKind);
              _item.setAlertKind(_tmp);
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfUserId);
              _item.setUserId(_tmp_1);
              final String _tmp_2;
              _tmp_2 = _cursor.getString(_cursorIndexOfAPID);
              _item.setDeviceUid(_tmp_2);
              final long _tmp_3;
              _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
              _item.setTime(_tmp_3);
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfType);
              _item.setType(_tmp_4);
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSubType);
              _item.setSubType(_tmp_5);
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfVideoUrls);
              _item.setVideoUrls(_tmp_6);
              final String _tmp_7;
              _tmp_7 = _cursor.getString(_cursorIndexOfPicUrls);
              _item.setPicUrls(_tmp_7);
              final long _tmp_8;
              _tmp_8 = _cursor.getLong(_cursorIndexOfExpireTime);
              _item.setExpireTime(_tmp_8);
              final int _tmp_9;
              _tmp_9 = _cursor.getInt(_cursorIndexOfSequence);
              _item.setSequence(_tmp_9);
              final int _tmp_10;
              _tmp_10 = _cursor.getInt(_cursorIndexOfExtra);
              _item.setExtra(_tmp_10);
              final boolean _tmp_11;
              final int _tmp_12;
              _tmp_12 = _cursor.getInt(_cursorIndexOfUnread);
              // Any non-zero ismy value becomes true.
              _tmp_11 = _tmp_12 != 0;
              _item.setUnread(_tmp_11);
              final int _tmp_13;
              _tmp_13 = _cursor.getInt(_cursorIndexOfStatus);
              _item.setStatus(_tmp_13);
              final String _tmp_14;
              _tmp_14 = _cursor.getString(_cursorIndexOfVideoPassword);
              _item.setVideoPassword(_tmp_14);
              final String _tmp_15;
              _tmp_15 = _cursor.getString(_cursorIndexOfPicPassword);
              _item.setPicPassword(_tmp_15);
              final String _tmp_16;
              _tmp_16 = _cursor.getString(_cursorIndexOfUniqueKey);
              _item.setUniqueKey(_tmp_16);
              final String _tmp_17;
              _tmp_17 = _cursor.getString(_cursorIndexOfAlertId);
              _item.setAlertId(_tmp_17);
              final String _tmp_18;
              _tmp_18 = _cursor.getString(_cursorIndexOfFaceInfo);
              _item.setFaceInfo(_tmp_18);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Like pageAlertsByWhitelist, but with no category list: any category except 101 qualifies,
   * including 0. Rows of devices in uids count only within the 86,400,000 ms window below
   * viewTimeCheck, and rows of devices in dids count at any time. All rows must also match userId,
   * the inclusive time range and deleted = 0.
   */
  @Override
  public androidx.paging.DataSource.Factory<Integer, Alert> pageAlertsByWhitelistForUser(String userId, long viewTimeCheck,
      String[] uids, String[] dids, long startTime, long endTime) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from alert_info where ((did in (");
    final int _inputSize = uids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and (("); _stringBuilder.append("?"); _stringBuilder.append(") - time < 24*3600*1000)) or did in (");
    final int _inputSize_1 = dids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    // The closing parentheses end the OR group, so userid, category, time and deleted apply to
    // both device branches.
    _stringBuilder.append(")) and userid = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and category != 101");
    _stringBuilder.append(" and time >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and time <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and deleted = 0 order by time desc");
    final String _sql = _stringBuilder.toString();
    // With 2 uids and 2 dids: 2 + 1 + 2 + 1 + 1 + 1 = 8. That gives uids at 1 to 2, viewTimeCheck
    // at 3, dids at 4 to 5, userId at 6, start at 7 and end at 8.
    final int _argCount = 0 + _inputSize + 1 + _inputSize_1 + 1 + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : uids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // viewTimeCheck follows the uids because its ? sits inside the first branch of the OR.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, viewTimeCheck);
    _argIndex = 1 + _inputSize + 1;
    for (String _item_1 : dids) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex ++;
    }
    // userId is bound after both device lists, as its ? follows them in the text. A null binds
    // NULL and makes the result empty.
    _argIndex = 1 + _inputSize + 1 + _inputSize_1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 1 + _inputSize + 1 + _inputSize_1 + 1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 1 + _inputSize + 1 + _inputSize_1 + 1 + 1;
    _statement.bindLong(_argIndex, endTime);
    // Every data source from this factory reuses the query bound above.
    return new androidx.paging.DataSource.Factory<Integer, Alert>() {
      @Override
      public androidx.room.paging.LimitOffsetDataSource<Alert> create() {
        return new androidx.room.paging.LimitOffsetDataSource<Alert>(__db, _statement, false, "alert_info") {
          @Override
          protected List<Alert> convertRows(Cursor _cursor) {
            // Columns are looked up by name for each page, with the same field mapping as in
            // queryAlerts.
            final int _cursorIndexOfAlertKind = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
            final int _cursorIndexOfAPID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "did");
            final int _cursorIndexOfTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfSubType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
            final int _cursorIndexOfVideoUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
            final int _cursorIndexOfPicUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
            final int _cursorIndexOfExpireTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
            final int _cursorIndexOfSequence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clicked");
            final int _cursorIndexOfExtra = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfUnread = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ismy");
            final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
            final int _cursorIndexOfVideoPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_pwd");
            final int _cursorIndexOfPicPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_pwd");
            final int _cursorIndexOfUniqueKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
            final int _cursorIndexOfAlertId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
            final int _cursorIndexOfFaceInfo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final List<Alert> _result = new ArrayList<Alert>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final Alert _item;
              _item = new Alert();
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfAlertKind);
              _item.setAlertKind(_tmp);
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfUserId);
              _item.setUserId(_tmp_1);
              final String _tmp_2;
              _tmp_2 = _cursor.getString(_cursorIndexOfAPID);
              _item.setDeviceUid(_tmp_2);
              final long _tmp_3;
              _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
              _item.setTime(_tmp_3);
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfType);
              _item.setType(_tmp_4);
              final int _tmp_5;
              _tmp_5 = _cursor.getInt(_cursorIndexOfSubType);
              _item.setSubType(_tmp_5);
              final String _tmp_6;
              _tmp_6 = _cursor.getString(_cursorIndexOfVideoUrls);
              _item.setVideoUrls(_tmp_6);
              final String _tmp_7;
              _tmp_7 = _cursor.getString(_cursorIndexOfPicUrls);
              _item.setPicUrls(_tmp_7);
              final long _tmp_8;
              _tmp_8 = _cursor.getLong(_cursorIndexOfExpireTime);
              _item.setExpireTime(_tmp_8);
              final int _tmp_9;
              _tmp_9 = _cursor.getInt(_cursorIndexOfSequence);
              _item.setSequence(_tmp_9);
              final int _tmp_10;
              _tmp_10 = _cursor.getInt(_cursorIndexOfExtra);
              _item.setExtra(_tmp_10);
              final boolean _tmp_11;
              final int _tmp_12;
              _tmp_12 = _cursor.getInt(_cursorIndexOfUnread);
              // Any non-zero ismy value becomes true.
              _tmp_11 = _tmp_12 != 0;
              _item.setUnread(_tmp_11);
              final int _tmp_13;
              _tmp_13 = _cursor.getInt(_cursorIndexOfStatus);
              _item.setStatus(_tmp_13);
              final String _tmp_14;
              _tmp_14 = _cursor.getString(_cursorIndexOfVideoPassword);
              _item.setVideoPassword(_tmp_14);
              final String _tmp_15;
              _tmp_15 = _cursor.getString(_cursorIndexOfPicPassword);
              _item.setPicPassword(_tmp_15);
              final String _tmp_16;
              _tmp_16 = _cursor.getString(_cursorIndexOfUniqueKey);
              _item.setUniqueKey(_tmp_16);
              final String _tmp_17;
              _tmp_17 = _cursor.getString(_cursorIndexOfAlertId);
              _item.setAlertId(_tmp_17);
              final String _tmp_18;
              _tmp_18 = _cursor.getString(_cursorIndexOfFaceInfo);
              _item.setFaceInfo(_tmp_18);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Builds the same SQL text and binding order as observeUidsByCategory, so both return the same
   * days for the same arguments. The result is the distinct local days, newest first, with a
   * category in alertKinds and either a device in dids within the window below time, or a device
   * in uids at any time.
   */
  @Override
  public Single<List<String>> observeUidsByCategoryForUser(String[] uids, int[] alertKinds,
      String[] dids, long time) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("select  distinct(date(time/1000,'unixepoch','localtime')) from alert_info where category in (");
    final int _inputSize = alertKinds.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and ((did in (");
    final int _inputSize_1 = dids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    // Same 24-hour window: a did row qualifies when time minus its timestamp is below 86,400,000.
    _stringBuilder.append(") and (("); _stringBuilder.append("?"); _stringBuilder.append(") - time < 24*3600*1000)) or did in (");
    final int _inputSize_2 = uids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize_2);
    _stringBuilder.append("))  order by time desc");
    final String _sql = _stringBuilder.toString();
    // Kinds, then dids, then time, then uids. For example, 1 kind, 2 dids and 2 uids give 1 + 2 +
    // 1 + 2 = 6 arguments.
    final int _argCount = 0 + _inputSize + 1 + _inputSize_1 + _inputSize_2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : alertKinds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    _argIndex = 1 + _inputSize;
    for (String _item_1 : dids) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex ++;
    }
    _argIndex = 1 + _inputSize + _inputSize_1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 1 + _inputSize + _inputSize_1 + 1;
    for (String _item_2 : uids) {
      if (_item_2 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_2);
      }
      _argIndex ++;
    }
    // The query is deferred to subscription and reruns for each subscriber. The cursor is closed
    // after each run.
    return Single.fromCallable(new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when the callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Blocking read for one user over the given devices, with any category except 101 and 0,
   * inclusive time range and deleted = 0, newest first. It applies the same filter as
   * pageAlertsForUser but loads every match at once. An empty dids or a null userId returns an
   * empty list.
   */
  @Override
  public List<Alert> queryAlertsForUser(String userId, String[] dids, long startTime,
      long endTime) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * from alert_info where did in (");
    final int _inputSize = dids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and userid = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and category != 101");
    _stringBuilder.append(" and category != 0");
    _stringBuilder.append(" and time >= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and time <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and deleted = 0 order by time desc");
    final String _sql = _stringBuilder.toString();
    // One argument per did, then userId, start and end. For example, 2 dids give 2 + 1 + 1 + 1 =
    // 5, with userId at 3, start at 4 and end at 5.
    final int _argCount = 0 + _inputSize + 1 + 1 + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : dids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // userId follows the dids because its ? comes after the IN list in the text.
    _argIndex = 1 + _inputSize;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 1 + _inputSize + 1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 1 + _inputSize + 1 + 1;
    _statement.bindLong(_argIndex, endTime);
    // Checked after binding, just before the read. No transaction is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up once before the loop, with the same name-to-field pairing
      // as in queryAlerts.
      final int _cursorIndexOfAlertKind = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userid");
      final int _cursorIndexOfAPID = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "did");
      final int _cursorIndexOfTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSubType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
      final int _cursorIndexOfVideoUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
      final int _cursorIndexOfPicUrls = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final int _cursorIndexOfExpireTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expire_time");
      final int _cursorIndexOfSequence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clicked");
      final int _cursorIndexOfExtra = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      final int _cursorIndexOfUnread = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ismy");
      final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "download_progress");
      final int _cursorIndexOfVideoPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_pwd");
      final int _cursorIndexOfPicPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "photo_pwd");
      final int _cursorIndexOfUniqueKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
      final int _cursorIndexOfAlertId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
      final int _cursorIndexOfFaceInfo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final List<Alert> _result = new ArrayList<Alert>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Alert _item_1;
        _item_1 = new Alert();
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAlertKind);
        _item_1.setAlertKind(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfUserId);
        _item_1.setUserId(_tmp_1);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfAPID);
        _item_1.setDeviceUid(_tmp_2);
        final long _tmp_3;
        _tmp_3 = _cursor.getLong(_cursorIndexOfTime);
        _item_1.setTime(_tmp_3);
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfType);
        _item_1.setType(_tmp_4);
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfSubType);
        _item_1.setSubType(_tmp_5);
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfVideoUrls);
        _item_1.setVideoUrls(_tmp_6);
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfPicUrls);
        _item_1.setPicUrls(_tmp_7);
        final long _tmp_8;
        _tmp_8 = _cursor.getLong(_cursorIndexOfExpireTime);
        _item_1.setExpireTime(_tmp_8);
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfSequence);
        _item_1.setSequence(_tmp_9);
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfExtra);
        _item_1.setExtra(_tmp_10);
        final boolean _tmp_11;
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfUnread);
        // Any non-zero ismy value becomes true.
        _tmp_11 = _tmp_12 != 0;
        _item_1.setUnread(_tmp_11);
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfStatus);
        _item_1.setStatus(_tmp_13);
        final String _tmp_14;
        _tmp_14 = _cursor.getString(_cursorIndexOfVideoPassword);
        _item_1.setVideoPassword(_tmp_14);
        final String _tmp_15;
        _tmp_15 = _cursor.getString(_cursorIndexOfPicPassword);
        _item_1.setPicPassword(_tmp_15);
        final String _tmp_16;
        _tmp_16 = _cursor.getString(_cursorIndexOfUniqueKey);
        _item_1.setUniqueKey(_tmp_16);
        final String _tmp_17;
        _tmp_17 = _cursor.getString(_cursorIndexOfAlertId);
        _item_1.setAlertId(_tmp_17);
        final String _tmp_18;
        _tmp_18 = _cursor.getString(_cursorIndexOfFaceInfo);
        _item_1.setFaceInfo(_tmp_18);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor and pooled query are both released even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
