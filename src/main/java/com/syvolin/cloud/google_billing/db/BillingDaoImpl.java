/*
 * Runs the billings table's SQL for BillingDao: an insert that replaces any row with the same
 * purchaseToken, a delete by token, and a select of a user's rows mapped back into BillingData
 * objects. The insert and the delete each open their own transaction on the shared RoomDatabase
 * and end it in a finally block, so a statement that throws is rolled back. Both of these
 * statements are set up once in the constructor and reused. The select builds its query on each
 * call and releases it together with the cursor.
 */
package com.syvolin.cloud.google_billing.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class BillingDaoImpl implements BillingDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and binds one BillingData to it per insert.
   */
  private final EntityInsertionAdapter<BillingData> __insertionAdapterOfBillingData;

  /**
   * A single DELETE statement, borrowed before each delete and handed back after it.
   */
  private final SharedSQLiteStatement __deleteAdapter;

  public BillingDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBillingData = new EntityInsertionAdapter<BillingData>(__db) {
      @Override
      public String createQuery() {
        // Because purchaseToken is the primary key, inserting a token that is already stored
        // replaces the old row instead of failing.
        return "INSERT OR REPLACE INTO `billings`(`purchaseToken`,`userId`,`productId`,`packageName`,`orderId`,`orderCode`,`purchaseTime`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BillingData value) {
        // Placeholders 1 to 7 follow the column list; a null string is bound as NULL, which the
        // NOT NULL columns created in BillingDatabase_Impl reject.
        if (value.getPurchaseToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPurchaseToken());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getProductId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProductId());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPackageName());
        }
        // The orderToken property is written to the orderId column.
        if (value.getOrderToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOrderToken());
        }
        if (value.getOrderCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getOrderCode());
        }
        stmt.bindLong(7, value.getPurchaseTime());
      }
    };
    new EntityDeletionOrUpdateAdapter<BillingData>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `billings` SET `purchaseToken` = ?,`userId` = ?,`productId` = ?,`packageName` = ?,`orderId` = ?,`orderCode` = ?,`purchaseTime` = ? WHERE `purchaseToken` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BillingData value) {
        if (value.getPurchaseToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPurchaseToken());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getProductId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProductId());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPackageName());
        }
        if (value.getOrderToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOrderToken());
        }
        if (value.getOrderCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getOrderCode());
        }
        stmt.bindLong(7, value.getPurchaseTime());
        if (value.getPurchaseToken() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPurchaseToken());
        }
      }
    };
    this.__deleteAdapter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM billings WHERE purchaseToken = ?";
      }
    };
  }

  @Override
  public void insertBillingData(BillingData data) {
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBillingData.insert(data);
      // Marking success before endTransaction makes it commit; if insert throws, this step is
      // skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByToken(String token) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is borrowed here and returned in the finally block after the
    // transaction ends, so the next delete can reuse it.
    final SupportSQLiteStatement _stmt = __deleteAdapter.acquire();
    // A null token binds NULL, and purchaseToken = NULL is never true in SQL, so nothing is
    // deleted.
    if (token == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, token);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteAdapter.release(_stmt);
    }
  }

  @Override
  public List<BillingData> getBillingData(String userId) {
    final String _sql = "SELECT * FROM billings WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null userId also matches no row, so the result is an empty list.
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws.
      final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseToken");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfOrderCode = CursorUtil.getColumnIndexOrThrow(_cursor, "orderCode");
      final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseTime");
      // Sized to the row count so the list does not grow while it is filled.
      final List<BillingData> _result = new ArrayList<BillingData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BillingData _item;
        _item = new BillingData();
        _item.setPurchaseToken(_cursor.getString(_cursorIndexOfPurchaseToken));
        _item.setUserId(_cursor.getString(_cursorIndexOfUserId));
        _item.setProductId(_cursor.getString(_cursorIndexOfProductId));
        _item.setPackageName(_cursor.getString(_cursorIndexOfPackageName));
        // The orderId column is read back into the orderToken property, matching the insert
        // binding.
        _item.setOrderToken(_cursor.getString(_cursorIndexOfOrderId));
        _item.setOrderCode(_cursor.getString(_cursorIndexOfOrderCode));
        _item.setPurchaseTime(_cursor.getLong(_cursorIndexOfPurchaseTime));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping throws, so the cursor is closed and the query is returned to Room's
      // pool.
      _cursor.close();
      _statement.release();
    }
  }
}
