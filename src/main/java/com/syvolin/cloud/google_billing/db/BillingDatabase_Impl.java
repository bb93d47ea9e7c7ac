/*
 * Builds the SQLite open helper for the billing database. A Room delegate at schema version 1
 * creates the billings table, checks its shape after a migration and forwards create and open
 * events to registered callbacks. The class also tracks changes to billings, can wipe the table
 * with clearAllTables, and hands out a single BillingDaoImpl created on first request.
 */
package com.syvolin.cloud.google_billing.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class BillingDatabase_Impl extends BillingDatabase {
  /**
   * volatile so that the double-checked locking in billingDao() publishes a fully built DAO to
   * other threads.
   */
  private volatile BillingDao billingDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version that Room compares with the version
    // stored in the database file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // purchaseToken is the primary key and every column is NOT NULL with no default, which is
        // the shape validateMigration expects below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `billings` (`purchaseToken` TEXT NOT NULL, `userId` TEXT NOT NULL, `productId` TEXT NOT NULL, `packageName` TEXT NOT NULL, `orderId` TEXT NOT NULL, `orderCode` TEXT NOT NULL, `purchaseTime` INTEGER NOT NULL, PRIMARY KEY(`purchaseToken`))");
        // Room's master table keeps the schema identity string in one fixed row; it must equal the
        // first hash passed to RoomOpenHelper below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"acccff3bce3f5ac1151ea97afcdf40ba\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `billings`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks are optional; when any are registered, each one is told about the new database
        // in list order.
        if (BillingDatabase_Impl.this.mCallbacks != null) {
          int _size = BillingDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            BillingDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference and invalidation tracker are set before the user callbacks run,
        // so the callbacks already see an initialized database.
        BillingDatabase_Impl.this.mDatabase = _db;
        BillingDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (BillingDatabase_Impl.this.mCallbacks != null) {
          int _size = BillingDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            BillingDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Describes the expected table: each column's SQL type, NOT NULL flag and primary-key
        // position, where 1 marks purchaseToken and 0 means not part of the key. This is compared
        // with what TableInfo.read finds in the file, and any difference throws with both
        // descriptions, so a migration that leaves the wrong shape fails when the database opens.
        final HashMap<String, TableInfo.Column> _columnsBillingData = new HashMap<String, TableInfo.Column>(7);
        _columnsBillingData.put("purchaseToken", new TableInfo.Column("purchaseToken", "TEXT", true, 1));
        _columnsBillingData.put("userId", new TableInfo.Column("userId", "TEXT", true, 0));
        _columnsBillingData.put("productId", new TableInfo.Column("productId", "TEXT", true, 0));
        _columnsBillingData.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0));
        _columnsBillingData.put("orderId", new TableInfo.Column("orderId", "TEXT", true, 0));
        _columnsBillingData.put("orderCode", new TableInfo.Column("orderCode", "TEXT", true, 0));
        _columnsBillingData.put("purchaseTime", new TableInfo.Column("purchaseTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBillingData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBillingData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBillingData = new TableInfo("billings", _columnsBillingData, _foreignKeysBillingData, _indicesBillingData);
        final TableInfo _existingBillingData = TableInfo.read(_db, "billings");
        if (!_infoBillingData.equals(_existingBillingData)) {
          throw new IllegalStateException("Migration didn't properly handle billings(com.syvolin.cloud.google_billing.db.BillingData).\n"
                  + " Expected:\n" + _infoBillingData + "\n"
                  + " Found:\n" + _existingBillingData);
        }
      }
    }, "acccff3bce3f5ac1151ea97afcdf40ba", "69f9791c0566c4a1fbee6819a7dae267");
    // The helper gets the context, the file name and the callback above, and then the configured
    // factory creates it.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so only billings is watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "billings");
  }

  @Override
  public void clearAllTables() {
    // Deletes all rows inside a transaction and must not run on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `billings`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs, and VACUUM runs only if no outer
      // transaction is still open, since SQLite cannot vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BillingDao billingDao() {
    // This is the fast path without locking once the DAO exists; the second null check inside the
    // lock keeps two threads from building two instances.
    if (billingDao != null) {
      return billingDao;
    } else {
      synchronized(this) {
        if(billingDao == null) {
          billingDao = new BillingDaoImpl(this);
        }
        return billingDao;
      }
    }
  }
}
