/*
 * Stores and loads DeviceInfo objects in the device_info table of a Room database. Writes go
 * through four kinds of helper: an insertion adapter that replaces conflicting rows, an update
 * adapter that rewrites a whole row matched by UID, shared statements that change one column by
 * UID, and one that empties the table. getAll reads every row back into new objects. Every public
 * method first asserts it is off the main thread. Each write commits only if its statement
 * completes, since endTransaction in a finally block rolls back otherwise. The column lists, the
 * bind positions and the cursor reads must pair each field with the same column.
 */
package com.dorvania.yicamera.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dorvania.yicamera.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one instance of each adapter and shared statement for its whole life, all built on the
 * database passed to the constructor, so the only per-call state is the statement each helper
 * lends out.
 */
public final class DeviceInfoDaoImpl implements DeviceInfoDao {
  /**
   * Database handle used for thread checks, transactions and queries; every adapter and shared
   * statement below is built on this same instance, so their work joins the transactions the
   * methods open here.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the 76-value INSERT OR REPLACE that insertAll runs once per list element.
   */
  private final EntityInsertionAdapter<DeviceInfo> __insertionAdapterOfDeviceInfo;

  /**
   * Builds and binds the full-row UPDATE used by save and updateAll; it binds 77 values, the last
   * being the UID for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<DeviceInfo> __updateAdapterOfDeviceInfo;

  /**
   * Reused statement that empties the table; it is acquired and released around each deleteAll
   * call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Reused statement for updatePassword; parameter 1 is the new viewPassword value and parameter 2
   * the UID to match.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePassword;

  /**
   * Reused statement for updateName; same parameter order as the password statement, targeting
   * nickName.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateNickName;

  /**
   * Reused statement for updateTimeZone; same parameter order, targeting the timeZone column.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateTimeZone;

  /**
   * Only sets up the query builders; no SQL runs here. Each createQuery string is compiled later,
   * when its adapter or shared statement is first used.
   */
  public DeviceInfoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous subclass supplying the SQL text and the per-entity binding; the library calls
    // createQuery to compile and bind for each object inserted.
    this.__insertionAdapterOfDeviceInfo = new EntityInsertionAdapter<DeviceInfo>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes the parameter numbers in bind: the Nth column takes the value
        // bound at position N. With OR REPLACE, a row that breaks a uniqueness constraint is
        // deleted and this one written in its place, so the old row is replaced as a whole, not
        // merged.
        return "INSERT OR REPLACE INTO `device_info`(`UID`,`DID`,`P2PID`,`showDid`,`UUID`,`viewAccount`,`viewPassword`,`nickName`,`online`,`lastOnlineTime`,`description`,`isPrivate`,`isPublic`,`isShare`,`isMy`,`isLightOn`,`isLiveOn`,`isMotionDetect`,`isReverse`,`isMonitorOn`,`type`,`tnpServerString`,`tnpLicenseKey`,`latitude`,`longitude`,`model`,`sName`,`localIp`,`mac`,`ssid`,`rssi`,`signalQuality`,`battery`,`battery_chg`,`productId`,`parentDid`,`parentModel`,`timeZone`,`language`,`isMediaEncrypted`,`isVerifyCode`,`pinCode`,`sdStatus`,`frameRate`,`isSetPincode`,`resolution`,`inloss`,`outloss`,`shareType`,`shareCount`,`fromUser`,`accessRight`,`accessCount`,`sharedBy`,`sharedTime`,`lastAccessTime`,`lastSnapTimeMillis`,`isUtc`,`state`,`state_type`,`state_subtype`,`state_time`,`hasFreeTrialActivated`,`cloudStartTime`,`cloudEndTime`,`cloudServiceType`,`maxVideoActiveDays`,`cloudOrderType`,`queryingState`,`isNotTried`,`isGroupBindable`,`isTalkMode`,`isSupportSmartService`,`wakeup`,`isSupportScene`,`subDeviceUids`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds every field in column order for one entity. Nullable references go through bindNull
      // because the platform statement rejects a null string in bindString; primitive fields are
      // bound directly.
      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfo value) {
        if (value.uid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uid);
        }
        if (value.did == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.did);
        }
        // Field names and column names do not pair by name: uid goes to UID and did to DID, but
        // password goes to P2PID, model to showDid, wifiSsid to viewAccount and thumbnailUrl to
        // viewPassword. getAll reads the same columns back into the same fields, so values survive
        // a round trip.
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        if (value.model == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.model);
        }
        if (value.uuid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.uuid);
        }
        if (value.wifiSsid == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.wifiSsid);
        }
        if (value.thumbnailUrl == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.thumbnailUrl);
        }
        if (value.nickName == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.nickName);
        }
        // Booleans are stored as integers: true binds 1 and false binds 0, and getAll turns any
        // non-zero value back into true.
        final int _tmp;
        _tmp = value.isOnline ? 1 : 0;
        stmt.bindLong(9, _tmp);
        // heartbeatTime fills the lastOnlineTime column, while the lastOnlineTime field goes to
        // lastSnapTimeMillis at position 57.
        stmt.bindLong(10, value.heartbeatTime);
        if (value.description == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.description);
        }
        // isOwner is written to the isPrivate column and isPrivate to isShare at position 14;
        // moving any of these binds would put a flag into a different column.
        final int _tmp_1;
        _tmp_1 = value.isOwner ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isPublic ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isPrivate ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isFavorite ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isLightOn ? 1 : 0;
        stmt.bindLong(16, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isLiveOn ? 1 : 0;
        stmt.bindLong(17, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isStandbyFlag ? 1 : 0;
        stmt.bindLong(18, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.isBinding ? 1 : 0;
        stmt.bindLong(19, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.isEncrypted ? 1 : 0;
        stmt.bindLong(20, _tmp_9);
        // channelCount is stored in the type column as an integer.
        stmt.bindLong(21, value.channelCount);
        if (value.serialNumber == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.serialNumber);
        }
        if (value.tnpLicenseKey == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.tnpLicenseKey);
        }
        // Latitude and longitude are bound as doubles with no conversion or rounding.
        stmt.bindDouble(24, value.latitude);
        stmt.bindDouble(25, value.longitude);
        if (value.deviceModel == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.deviceModel);
        }
        if (value.bindAccount == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.bindAccount);
        }
        if (value.ipAddress == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.ipAddress);
        }
        if (value.macAddress == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.macAddress);
        }
        if (value.qrCode == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.qrCode);
        }
        // signalStrength is numeric and goes to rssi, while batteryLevel on the next lines is a
        // String stored in signalQuality.
        stmt.bindLong(31, value.signalStrength);
        if (value.batteryLevel == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.batteryLevel);
        }
        if (value.hardwareVersion == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.hardwareVersion);
        }
        if (value.softwareVersion == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.softwareVersion);
        }
        if (value.productId == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.productId);
        }
        if (value.parentUid == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.parentUid);
        }
        if (value.groupId == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.groupId);
        }
        if (value.modelName == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.modelName);
        }
        // isAlarmOn is a String, not a boolean, so it is bound as text or NULL like the other
        // references and lands in the language column.
        if (value.isAlarmOn == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.isAlarmOn);
        }
        // Positions 40 and 41 hold isAutoUpdate and isAutoSwitch as 1 or 0 in isMediaEncrypted and
        // isVerifyCode.
        final int _tmp_10;
        _tmp_10 = value.isAutoUpdate ? 1 : 0;
        stmt.bindLong(40, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.isAutoSwitch ? 1 : 0;
        stmt.bindLong(41, _tmp_11);
        if (value.ownerId == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.ownerId);
        }
        // Positions 43 to 56 are plain int fields bound straight through; a shift in either this
        // sequence or the column list moves every later value into the wrong column.
        stmt.bindLong(43, value.signalLevel);
        stmt.bindLong(44, value.networkType);
        stmt.bindLong(45, value.firmwareVersion);
        stmt.bindLong(46, value.connectionMode);
        stmt.bindLong(47, value.pirSensitivity);
        stmt.bindLong(48, value.motionSensitivity);
        stmt.bindLong(49, value.shareStatus);
        stmt.bindLong(50, value.ownerType);
        if (value.productKey == null) {
          stmt.bindNull(51);
        } else {
          stmt.bindString(51, value.productKey);
        }
        stmt.bindLong(52, value.shareId);
        stmt.bindLong(53, value.sortOrder);
        stmt.bindLong(54, value.bindStatus);
        stmt.bindLong(55, value.wifiType);
        stmt.bindLong(56, value.ipcType);
        // lastOnlineTime is a long stored in lastSnapTimeMillis.
        stmt.bindLong(57, value.lastOnlineTime);
        final int _tmp_12;
        _tmp_12 = value.isStopped ? 1 : 0;
        stmt.bindLong(58, _tmp_12);
        stmt.bindLong(59, value.alarmMode);
        stmt.bindLong(60, value.deviceStatus);
        stmt.bindLong(61, value.alarmType);
        stmt.bindLong(62, value.alarmTimestamp);
        final int _tmp_13;
        _tmp_13 = value.isPushEnabled ? 1 : 0;
        stmt.bindLong(63, _tmp_13);
        stmt.bindLong(64, value.lastActiveTimestamp);
        stmt.bindLong(65, value.lastUpdateTimestamp);
        stmt.bindLong(66, value.ptzStatus);
        stmt.bindLong(67, value.sdLevel);
        stmt.bindLong(68, value.batteryStatus);
        stmt.bindLong(69, value.recordFlag);
        final int _tmp_14;
        _tmp_14 = value.isCloudStorage ? 1 : 0;
        stmt.bindLong(70, _tmp_14);
        final int _tmp_15;
        _tmp_15 = value.isGuest ? 1 : 0;
        stmt.bindLong(71, _tmp_15);
        final int _tmp_16;
        _tmp_16 = value.isCloudOnly ? 1 : 0;
        stmt.bindLong(72, _tmp_16);
        final int _tmp_17;
        _tmp_17 = value.isLowPower ? 1 : 0;
        stmt.bindLong(73, _tmp_17);
        final int _tmp_18;
        _tmp_18 = value.isBound ? 1 : 0;
        stmt.bindLong(74, _tmp_18);
        final int _tmp_19;
        _tmp_19 = value.isShared ? 1 : 0;
        stmt.bindLong(75, _tmp_19);
        // Last insert value: subDeviceIds is a single text value in subDeviceUids, closing the 76
        // placeholders of the insert.
        if (value.subDeviceIds == null) {
          stmt.bindNull(76);
        } else {
          stmt.bindString(76, value.subDeviceIds);
        }
      }
    };
    // Same field-to-column pairing as the insertion adapter, plus the UID again for the WHERE
    // clause; handle and handleMultiple run it once per entity.
    this.__updateAdapterOfDeviceInfo = new EntityDeletionOrUpdateAdapter<DeviceInfo>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement with an exception, which the
        // callers let escape so their transaction rolls back. The same uid is bound both in SET
        // and in WHERE, so an update can find a row only by the UID it already has and cannot
        // change that key.
        return "UPDATE OR ABORT `device_info` SET `UID` = ?,`DID` = ?,`P2PID` = ?,`showDid` = ?,`UUID` = ?,`viewAccount` = ?,`viewPassword` = ?,`nickName` = ?,`online` = ?,`lastOnlineTime` = ?,`description` = ?,`isPrivate` = ?,`isPublic` = ?,`isShare` = ?,`isMy` = ?,`isLightOn` = ?,`isLiveOn` = ?,`isMotionDetect` = ?,`isReverse` = ?,`isMonitorOn` = ?,`type` = ?,`tnpServerString` = ?,`tnpLicenseKey` = ?,`latitude` = ?,`longitude` = ?,`model` = ?,`sName` = ?,`localIp` = ?,`mac` = ?,`ssid` = ?,`rssi` = ?,`signalQuality` = ?,`battery` = ?,`battery_chg` = ?,`productId` = ?,`parentDid` = ?,`parentModel` = ?,`timeZone` = ?,`language` = ?,`isMediaEncrypted` = ?,`isVerifyCode` = ?,`pinCode` = ?,`sdStatus` = ?,`frameRate` = ?,`isSetPincode` = ?,`resolution` = ?,`inloss` = ?,`outloss` = ?,`shareType` = ?,`shareCount` = ?,`fromUser` = ?,`accessRight` = ?,`accessCount` = ?,`sharedBy` = ?,`sharedTime` = ?,`lastAccessTime` = ?,`lastSnapTimeMillis` = ?,`isUtc` = ?,`state` = ?,`state_type` = ?,`state_subtype` = ?,`state_time` = ?,`hasFreeTrialActivated` = ?,`cloudStartTime` = ?,`cloudEndTime` = ?,`cloudServiceType` = ?,`maxVideoActiveDays` = ?,`cloudOrderType` = ?,`queryingState` = ?,`isNotTried` = ?,`isGroupBindable` = ?,`isTalkMode` = ?,`isSupportSmartService` = ?,`wakeup` = ?,`isSupportScene` = ?,`subDeviceUids` = ? WHERE `UID` = ?";
      }

      // Positions 1 to 76 mirror the insertion adapter's bind exactly; a change to one bind method
      // has to be made in the other.
      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfo value) {
        if (value.uid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uid);
        }
        if (value.did == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.did);
        }
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        if (value.model == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.model);
        }
        if (value.uuid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.uuid);
        }
        if (value.wifiSsid == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.wifiSsid);
        }
        if (value.thumbnailUrl == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.thumbnailUrl);
        }
        if (value.nickName == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.nickName);
        }
        final int _tmp;
        _tmp = value.isOnline ? 1 : 0;
        stmt.bindLong(9, _tmp);
        stmt.bindLong(10, value.heartbeatTime);
        if (value.description == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.description);
        }
        final int _tmp_1;
        _tmp_1 = value.isOwner ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isPublic ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isPrivate ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isFavorite ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isLightOn ? 1 : 0;
        stmt.bindLong(16, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isLiveOn ? 1 : 0;
        stmt.bindLong(17, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isStandbyFlag ? 1 : 0;
        stmt.bindLong(18, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.isBinding ? 1 : 0;
        stmt.bindLong(19, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.isEncrypted ? 1 : 0;
        stmt.bindLong(20, _tmp_9);
        stmt.bindLong(21, value.channelCount);
        if (value.serialNumber == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.serialNumber);
        }
        if (value.tnpLicenseKey == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.tnpLicenseKey);
        }
        stmt.bindDouble(24, value.latitude);
        stmt.bindDouble(25, value.longitude);
        if (value.deviceModel == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.deviceModel);
        }
        if (value.bindAccount == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.bindAccount);
        }
        if (value.ipAddress == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.ipAddress);
        }
        if (value.macAddress == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.macAddress);
        }
        if (value.qrCode == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.qrCode);
        }
        stmt.bindLong(31, value.signalStrength);
        if (value.batteryLevel == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.batteryLevel);
        }
        if (value.hardwareVersion == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.hardwareVersion);
        }
        if (value.softwareVersion == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.softwareVersion);
        }
        if (value.productId == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.productId);
        }
        if (value.parentUid == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.parentUid);
        }
        if (value.groupId == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.groupId);
        }
        if (value.modelName == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.modelName);
        }
        if (value.isAlarmOn == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.isAlarmOn);
        }
        final int _tmp_10;
        _tmp_10 = value.isAutoUpdate ? 1 : 0;
        stmt.bindLong(40, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.isAutoSwitch ? 1 : 0;
        stmt.bindLong(41, _tmp_11);
        if (value.ownerId == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.ownerId);
        }
        stmt.bindLong(43, value.signalLevel);
        stmt.bindLong(44, value.networkType);
        stmt.bindLong(45, value.firmwareVersion);
        stmt.bindLong(46, value.connectionMode);
        stmt.bindLong(47, value.pirSensitivity);
        stmt.bindLong(48, value.motionSensitivity);
        stmt.bindLong(49, value.shareStatus);
        stmt.bindLong(50, value.ownerType);
        if (value.productKey == null) {
          stmt.bindNull(51);
        } else {
          stmt.bindString(51, value.productKey);
        }
        stmt.bindLong(52, value.shareId);
        stmt.bindLong(53, value.sortOrder);
        stmt.bindLong(54, value.bindStatus);
        stmt.bindLong(55, value.wifiType);
        stmt.bindLong(56, value.ipcType);
        stmt.bindLong(57, value.lastOnlineTime);
        final int _tmp_12;
        _tmp_12 = value.isStopped ? 1 : 0;
        stmt.bindLong(58, _tmp_12);
        stmt.bindLong(59, value.alarmMode);
        stmt.bindLong(60, value.deviceStatus);
        stmt.bindLong(61, value.alarmType);
        stmt.bindLong(62, value.alarmTimestamp);
        final int _tmp_13;
        _tmp_13 = value.isPushEnabled ? 1 : 0;
        stmt.bindLong(63, _tmp_13);
        stmt.bindLong(64, value.lastActiveTimestamp);
        stmt.bindLong(65, value.lastUpdateTimestamp);
        stmt.bindLong(66, value.ptzStatus);
        stmt.bindLong(67, value.sdLevel);
        stmt.bindLong(68, value.batteryStatus);
        stmt.bindLong(69, value.recordFlag);
        final int _tmp_14;
        _tmp_14 = value.isCloudStorage ? 1 : 0;
        stmt.bindLong(70, _tmp_14);
        final int _tmp_15;
        _tmp_15 = value.isGuest ? 1 : 0;
        stmt.bindLong(71, _tmp_15);
        final int _tmp_16;
        _tmp_16 = value.isCloudOnly ? 1 : 0;
        stmt.bindLong(72, _tmp_16);
        final int _tmp_17;
        _tmp_17 = value.isLowPower ? 1 : 0;
        stmt.bindLong(73, _tmp_17);
        final int _tmp_18;
        _tmp_18 = value.isBound ? 1 : 0;
        stmt.bindLong(74, _tmp_18);
        final int _tmp_19;
        _tmp_19 = value.isShared ? 1 : 0;
        stmt.bindLong(75, _tmp_19);
        if (value.subDeviceIds == null) {
          stmt.bindNull(76);
        } else {
          stmt.bindString(76, value.subDeviceIds);
        }
        // Position 77 is the WHERE UID value. A null uid binds NULL, and UID = NULL is never true
        // in SQL, so such an object updates no row.
        if (value.uid == null) {
          stmt.bindNull(77);
        } else {
          stmt.bindString(77, value.uid);
        }
      }
    };
    // DELETE without a WHERE clause removes every row in the table.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM device_info";
        return _query;
      }
    };
    // The SET value is parameter 1 and the UID to match is parameter 2; updatePassword binds them
    // in that order.
    this.__preparedStmtOfUpdatePassword = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE device_info SET viewPassword = ? WHERE UID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNickName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE device_info SET nickName = ? WHERE UID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTimeZone = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE device_info SET timeZone = ? WHERE UID = ?";
        return _query;
      }
    };
  }

  /**
   * Updates the existing row whose UID equals deviceInfo.uid. It only runs UPDATE, so an object
   * with no row in the table leaves the table unchanged, and the affected-row count from handle is
   * discarded. insertAll is the method that adds rows.
   */
  @Override
  public void save(final DeviceInfo deviceInfo) {
    // Throws before any transaction is opened when called on the main thread, unless the database
    // was built to allow main-thread queries.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // If handle throws, setTransactionSuccessful is skipped and endTransaction in the finally
      // block rolls the change back.
      __updateAdapterOfDeviceInfo.handle(deviceInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates each object in the list by its UID inside one transaction, so either all updates are
   * kept or, if one throws, none are. Objects with no matching row change nothing; an empty list
   * commits an empty transaction.
   */
  @Override
  public void updateAll(final List<? extends DeviceInfo> deviceInfoList) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // handleMultiple binds and executes the update once for each element in list order.
      __updateAdapterOfDeviceInfo.handleMultiple(deviceInfoList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes every device row in one transaction; the number of rows deleted is not returned.
   */
  @Override
  public void deleteAll() {
    __db.assertNotMainThread();
    // The statement is taken before the transaction and handed back in finally after
    // endTransaction, so it returns for reuse even when execution throws.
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

  /**
   * Sets only the viewPassword column for the row with the given UID. getAll reads that column
   * into thumbnailUrl, so a value stored here comes back in that field.
   */
  @Override
  public void updatePassword(final String uid, final String password) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePassword.acquire();
    // Parameter 1 is the new value and parameter 2 the UID, matching the SET ... WHERE order of
    // the query; e.g. updatePassword("a1", "x") binds 1 = "x" and 2 = "a1".
    int _argIndex = 1;
    // A null password is stored as NULL rather than rejected.
    if (password == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, password);
    }
    _argIndex = 2;
    // A null uid binds NULL, which matches no row, so the call then changes nothing.
    if (uid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uid);
    }
    // Binding happens before the transaction; only execution is inside it, and an unmatched UID
    // finishes normally with zero rows changed.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the compiled statement can be handed to the next call.
      __preparedStmtOfUpdatePassword.release(_stmt);
    }
  }

  /**
   * Same steps as updatePassword, writing nickName, which getAll reads back into the nickName
   * field; a null nickName clears the column.
   */
  @Override
  public void updateName(final String uid, final String nickName) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNickName.acquire();
    int _argIndex = 1;
    if (nickName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, nickName);
    }
    _argIndex = 2;
    if (uid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNickName.release(_stmt);
    }
  }

  /**
   * Same steps as updatePassword, writing the timeZone column; getAll reads that column into
   * modelName, so the value comes back in that field.
   */
  @Override
  public void updateTimeZone(final String uid, final String timeZone) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTimeZone.acquire();
    int _argIndex = 1;
    if (timeZone == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, timeZone);
    }
    _argIndex = 2;
    if (uid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTimeZone.release(_stmt);
    }
  }

  /**
   * Returns every row as a fresh DeviceInfo in a new list; an empty table gives an empty list, not
   * null. The query has no ORDER BY, so callers cannot rely on row order.
   */
  @Override
  public List<DeviceInfo> getAll() {
    final String _sql = "SELECT * FROM device_info ";
    // Zero arguments, since the query has no placeholders; the query object is borrowed here and
    // released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    // Runs the select on the calling thread; everything after this line is inside try, so the
    // cursor and query are freed even if mapping a row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if a name is absent, so a table missing any of these 76 columns fails before any row is
      // read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "UID");
      final int _cursorIndexOfDid = CursorUtil.getColumnIndexOrThrow(_cursor, "DID");
      // Variable names follow the entity fields, not the columns: P2PID feeds password, showDid
      // feeds model, and so on, the same pairs both bind methods write.
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "P2PID");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "showDid");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "UUID");
      final int _cursorIndexOfWifiSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "viewAccount");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "viewPassword");
      final int _cursorIndexOfNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
      final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
      final int _cursorIndexOfHeartbeatTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOnlineTime");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfIsOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrivate");
      final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
      final int _cursorIndexOfIsPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "isShare");
      final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isMy");
      final int _cursorIndexOfIsLightOn = CursorUtil.getColumnIndexOrThrow(_cursor, "isLightOn");
      final int _cursorIndexOfIsLiveOn = CursorUtil.getColumnIndexOrThrow(_cursor, "isLiveOn");
      final int _cursorIndexOfIsStandby = CursorUtil.getColumnIndexOrThrow(_cursor, "isMotionDetect");
      final int _cursorIndexOfIsBinding = CursorUtil.getColumnIndexOrThrow(_cursor, "isReverse");
      final int _cursorIndexOfIsEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "isMonitorOn");
      final int _cursorIndexOfChannelCount = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tnpServerString");
      final int _cursorIndexOfTnpLicenseKey = CursorUtil.getColumnIndexOrThrow(_cursor, "tnpLicenseKey");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfBindAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "sName");
      final int _cursorIndexOfIpAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "localIp");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfQrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfSignalStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "rssi");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "signalQuality");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "battery");
      final int _cursorIndexOfSoftwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_chg");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfParentUid = CursorUtil.getColumnIndexOrThrow(_cursor, "parentDid");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentModel");
      final int _cursorIndexOfModelName = CursorUtil.getColumnIndexOrThrow(_cursor, "timeZone");
      final int _cursorIndexOfIsAlarmOn = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfIsAutoUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "isMediaEncrypted");
      final int _cursorIndexOfIsAutoSwitch = CursorUtil.getColumnIndexOrThrow(_cursor, "isVerifyCode");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "pinCode");
      final int _cursorIndexOfSignalLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "sdStatus");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "frameRate");
      final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "isSetPincode");
      final int _cursorIndexOfConnectionMode = CursorUtil.getColumnIndexOrThrow(_cursor, "resolution");
      final int _cursorIndexOfPirSensitivity = CursorUtil.getColumnIndexOrThrow(_cursor, "inloss");
      final int _cursorIndexOfMotionSensitivity = CursorUtil.getColumnIndexOrThrow(_cursor, "outloss");
      final int _cursorIndexOfShareStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "shareType");
      final int _cursorIndexOfOwnerType = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCount");
      final int _cursorIndexOfProductKey = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUser");
      final int _cursorIndexOfShareId = CursorUtil.getColumnIndexOrThrow(_cursor, "accessRight");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "accessCount");
      final int _cursorIndexOfBindStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedBy");
      final int _cursorIndexOfWifiType = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedTime");
      final int _cursorIndexOfIpcType = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAccessTime");
      final int _cursorIndexOfLastOnlineTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSnapTimeMillis");
      final int _cursorIndexOfIsStopped = CursorUtil.getColumnIndexOrThrow(_cursor, "isUtc");
      final int _cursorIndexOfAlarmMode = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "state_type");
      final int _cursorIndexOfAlarmType = CursorUtil.getColumnIndexOrThrow(_cursor, "state_subtype");
      final int _cursorIndexOfLastAlarmTime = CursorUtil.getColumnIndexOrThrow(_cursor, "state_time");
      final int _cursorIndexOfIsNotifyEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFreeTrialActivated");
      final int _cursorIndexOfLastActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudStartTime");
      final int _cursorIndexOfLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudEndTime");
      final int _cursorIndexOfPtzState = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudServiceType");
      final int _cursorIndexOfSdLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "maxVideoActiveDays");
      final int _cursorIndexOfBatteryStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudOrderType");
      final int _cursorIndexOfRecordType = CursorUtil.getColumnIndexOrThrow(_cursor, "queryingState");
      final int _cursorIndexOfIsCloudEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotTried");
      final int _cursorIndexOfIsGuest = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroupBindable");
      final int _cursorIndexOfIsCloudOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "isTalkMode");
      final int _cursorIndexOfIsLowPower = CursorUtil.getColumnIndexOrThrow(_cursor, "isSupportSmartService");
      final int _cursorIndexOfIsBound = CursorUtil.getColumnIndexOrThrow(_cursor, "wakeup");
      final int _cursorIndexOfIsShared = CursorUtil.getColumnIndexOrThrow(_cursor, "isSupportScene");
      final int _cursorIndexOfSubDeviceIds = CursorUtil.getColumnIndexOrThrow(_cursor, "subDeviceUids");
      // Presized to the cursor's row count so the list does not have to grow while it is filled.
      final List<DeviceInfo> _result = new ArrayList<DeviceInfo>(_cursor.getCount());
      // moveToNext starts before the first row and returns false once past the last, so each row
      // is visited exactly once.
      while(_cursor.moveToNext()) {
        final DeviceInfo _item;
        _item = new DeviceInfo();
        _item.uid = _cursor.getString(_cursorIndexOfUid);
        _item.did = _cursor.getString(_cursorIndexOfDid);
        _item.password = _cursor.getString(_cursorIndexOfPassword);
        _item.model = _cursor.getString(_cursorIndexOfModel);
        _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        _item.wifiSsid = _cursor.getString(_cursorIndexOfWifiSsid);
        _item.thumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        _item.nickName = _cursor.getString(_cursorIndexOfNickName);
        // Integer flags are turned back into booleans with != 0, so 1 and any other non-zero value
        // read as true, and 0 reads as false.
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfOnline);
        _item.isOnline = _tmp != 0;
        _item.heartbeatTime = _cursor.getLong(_cursorIndexOfHeartbeatTime);
        _item.description = _cursor.getString(_cursorIndexOfDescription);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsOwner);
        _item.isOwner = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsPublic);
        _item.isPublic = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsPrivate);
        _item.isPrivate = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsFavorite);
        _item.isFavorite = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsLightOn);
        _item.isLightOn = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsLiveOn);
        _item.isLiveOn = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsStandby);
        _item.isStandbyFlag = _tmp_7 != 0;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsBinding);
        _item.isBinding = _tmp_8 != 0;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfIsEncrypted);
        _item.isEncrypted = _tmp_9 != 0;
        // channelCount comes from the type column, the same column the adapters write it to.
        _item.channelCount = _cursor.getInt(_cursorIndexOfChannelCount);
        _item.serialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        _item.tnpLicenseKey = _cursor.getString(_cursorIndexOfTnpLicenseKey);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.deviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
        _item.bindAccount = _cursor.getString(_cursorIndexOfBindAccount);
        _item.ipAddress = _cursor.getString(_cursorIndexOfIpAddress);
        _item.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
        _item.qrCode = _cursor.getString(_cursorIndexOfQrCode);
        _item.signalStrength = _cursor.getInt(_cursorIndexOfSignalStrength);
        _item.batteryLevel = _cursor.getString(_cursorIndexOfBatteryLevel);
        _item.hardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
        _item.softwareVersion = _cursor.getString(_cursorIndexOfSoftwareVersion);
        _item.productId = _cursor.getString(_cursorIndexOfProductId);
        _item.parentUid = _cursor.getString(_cursorIndexOfParentUid);
        _item.groupId = _cursor.getString(_cursorIndexOfGroupId);
        _item.modelName = _cursor.getString(_cursorIndexOfModelName);
        // isAlarmOn is read as text from the language column, matching how it was bound.
        _item.isAlarmOn = _cursor.getString(_cursorIndexOfIsAlarmOn);
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfIsAutoUpdate);
        _item.isAutoUpdate = _tmp_10 != 0;
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIsAutoSwitch);
        _item.isAutoSwitch = _tmp_11 != 0;
        _item.ownerId = _cursor.getString(_cursorIndexOfOwnerId);
        _item.signalLevel = _cursor.getInt(_cursorIndexOfSignalLevel);
        _item.networkType = _cursor.getInt(_cursorIndexOfNetworkType);
        _item.firmwareVersion = _cursor.getInt(_cursorIndexOfFirmwareVersion);
        _item.connectionMode = _cursor.getInt(_cursorIndexOfConnectionMode);
        _item.pirSensitivity = _cursor.getInt(_cursorIndexOfPirSensitivity);
        _item.motionSensitivity = _cursor.getInt(_cursorIndexOfMotionSensitivity);
        _item.shareStatus = _cursor.getInt(_cursorIndexOfShareStatus);
        _item.ownerType = _cursor.getInt(_cursorIndexOfOwnerType);
        _item.productKey = _cursor.getString(_cursorIndexOfProductKey);
        _item.shareId = _cursor.getInt(_cursorIndexOfShareId);
        _item.sortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        _item.bindStatus = _cursor.getInt(_cursorIndexOfBindStatus);
        _item.wifiType = _cursor.getInt(_cursorIndexOfWifiType);
        _item.ipcType = _cursor.getInt(_cursorIndexOfIpcType);
        _item.lastOnlineTime = _cursor.getLong(_cursorIndexOfLastOnlineTime);
        final int _tmp_12;
        _tmp_12 = _cursor.getInt(_cursorIndexOfIsStopped);
        _item.isStopped = _tmp_12 != 0;
        _item.alarmMode = _cursor.getInt(_cursorIndexOfAlarmMode);
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        _item.alarmType = _cursor.getInt(_cursorIndexOfAlarmType);
        _item.alarmTimestamp = _cursor.getLong(_cursorIndexOfLastAlarmTime);
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfIsNotifyEnabled);
        _item.isPushEnabled = _tmp_13 != 0;
        _item.lastActiveTimestamp = _cursor.getLong(_cursorIndexOfLastActiveTime);
        _item.lastUpdateTimestamp = _cursor.getLong(_cursorIndexOfLastSyncTime);
        _item.ptzStatus = _cursor.getInt(_cursorIndexOfPtzState);
        _item.sdLevel = _cursor.getInt(_cursorIndexOfSdLevel);
        _item.batteryStatus = _cursor.getInt(_cursorIndexOfBatteryStatus);
        _item.recordFlag = _cursor.getInt(_cursorIndexOfRecordType);
        final int _tmp_14;
        _tmp_14 = _cursor.getInt(_cursorIndexOfIsCloudEnabled);
        _item.isCloudStorage = _tmp_14 != 0;
        final int _tmp_15;
        _tmp_15 = _cursor.getInt(_cursorIndexOfIsGuest);
        _item.isGuest = _tmp_15 != 0;
        final int _tmp_16;
        _tmp_16 = _cursor.getInt(_cursorIndexOfIsCloudOnly);
        _item.isCloudOnly = _tmp_16 != 0;
        final int _tmp_17;
        _tmp_17 = _cursor.getInt(_cursorIndexOfIsLowPower);
        _item.isLowPower = _tmp_17 != 0;
        final int _tmp_18;
        _tmp_18 = _cursor.getInt(_cursorIndexOfIsBound);
        _item.isBound = _tmp_18 != 0;
        final int _tmp_19;
        _tmp_19 = _cursor.getInt(_cursorIndexOfIsShared);
        _item.isShared = _tmp_19 != 0;
        // Last column; each row yields one new object appended in cursor order.
        _item.subDeviceIds = _cursor.getString(_cursorIndexOfSubDeviceIds);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query run even when a column lookup or read throws,
      // so neither is leaked.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Writes every object in the list in one transaction through INSERT OR REPLACE, so a row with a
   * clashing key is overwritten; if any insert throws, the whole batch rolls back. An empty list
   * writes nothing.
   */
  @Override
  public void insertAll(final List<? extends DeviceInfo> deviceInfoList) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // insert binds and runs the compiled statement once per element, reusing it across the list
      // rather than recompiling for each object.
      __insertionAdapterOfDeviceInfo.insert(deviceInfoList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
