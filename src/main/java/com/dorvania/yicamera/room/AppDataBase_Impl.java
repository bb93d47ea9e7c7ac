/*
 * Sets up the Room database for the app: it creates, validates and drops eight SQLite tables
 * (devices, alerts, baby profiles, two voice-clip tables, face features, face tags and
 * alert-to-face links) and hands out one DAO object per data set. Room calls createOpenHelper when
 * it opens the database. The delegate inside it builds the schema on a fresh file, checks each
 * table's columns after a migration and wires the invalidation tracker on every open. All eight
 * DAO getters share one lazily filled cache of volatile fields guarded by this object's monitor,
 * and each DAO receives this database as its constructor argument. Table names must stay identical
 * across createAllTables, dropAllTables, validateMigration, createInvalidationTracker and
 * clearAllTables.
 */
package com.dorvania.yicamera.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dorvania.yicamera.alert.AlertDaoImpl;
import com.dorvania.yicamera.alert.AlertRepository;
import com.dorvania.yicamera.facetag.AlertFaceTagDao;
import com.dorvania.yicamera.facetag.AlertFaceTagDaoImpl;
import com.dorvania.yicamera.facetag.FaceFeatureDao;
import com.dorvania.yicamera.facetag.FaceFeatureDaoImpl;
import com.dorvania.yicamera.facetag.FaceTagDaoImpl;
import com.dorvania.yicamera.facetag.FaceTagDataSource;
import com.dorvania.yicamera.soundfile.VoiceDaoImpl;
import com.dorvania.yicamera.soundfile.VoiceStore;
import com.syvolin.babycam.BabyInfoDAO;
import com.syvolin.babycam.BabyInfoDAO_Impl;
import com.syvolin.babycam.voice.BabyVoiceDao;
import com.syvolin.babycam.voice.BabyVoiceDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The parent class declares the DAO getters overridden below; this class supplies their bodies
 * plus Room's schema hooks.
 */
public final class AppDataBase_Impl extends AppDataBase {

    /**
     * Each DAO field is volatile so a thread reading it outside the synchronized block sees a
     * fully constructed DAO once another thread has stored it; null means the DAO has not been
     * created yet.
     */
    private volatile BabyInfoDAO babyInfoDao;

    private volatile BabyVoiceDao babyVoiceDao;

    private volatile DeviceInfoDao deviceInfoDao;

    private volatile AlertRepository alertDao;

    private volatile FaceFeatureDao faceTagDao;

    private volatile FaceTagDataSource faceTagSyncDao;

    private volatile VoiceStore soundFileDao;

    /**
     * Returns one shared VoiceStore backed by VoiceDaoImpl, built on the first call with
     * double-checked locking; later calls skip the lock entirely.
     */
    @Override
    public VoiceStore getSoundFileDao() {
        // Fast path: nothing in this class sets the field back to null, so once it is filled it
        // can be returned without locking.
        if (soundFileDao != null) {
            return soundFileDao;
        } else {
            // Every getter locks on this same object, so first calls for different DAOs briefly
            // wait on each other, but only while a DAO is being created.
            synchronized (this) {
                // Checked again under the lock because another thread may have created the DAO
                // between the first test and acquiring the monitor; without it two instances could
                // be built and callers could hold different objects.
                if (soundFileDao == null) {
                    soundFileDao = new VoiceDaoImpl(this);
                }
                // Returned inside the lock, so the caller gets either the instance just stored or
                // the one another thread stored first.
                return soundFileDao;
            }
        }
    }

    /**
     * Same lazy pattern as getSoundFileDao, creating FaceFeatureDaoImpl once and caching it in
     * faceTagDao.
     */
    @Override
    public FaceFeatureDao getFaceTagDao() {
        if (faceTagDao != null) {
            return faceTagDao;
        } else {
            synchronized (this) {
                if (faceTagDao == null) {
                    faceTagDao = new FaceFeatureDaoImpl(this);
                }
                return faceTagDao;
            }
        }
    }

    /**
     * Lazily creates the FaceTagDataSource as a FaceTagDaoImpl; note the field faceTagSyncDao is
     * distinct from faceTagDao, which holds the FaceFeatureDao.
     */
    @Override
    public FaceTagDataSource getFaceTagSyncDao() {
        if (faceTagSyncDao != null) {
            return faceTagSyncDao;
        } else {
            synchronized (this) {
                if (faceTagSyncDao == null) {
                    faceTagSyncDao = new FaceTagDaoImpl(this);
                }
                return faceTagSyncDao;
            }
        }
    }

    /**
     * Cached AlertFaceTagDao, declared among the methods but following the same volatile,
     * null-until-first-use rule as the fields above.
     */
    private volatile AlertFaceTagDao faceTagRecordDao;

    /**
     * Returns the single AlertFaceTagDaoImpl instance, creating it under the monitor on the first
     * call.
     */
    @Override
    public AlertFaceTagDao getFaceTagRecordDao() {
        if (faceTagRecordDao != null) {
            return faceTagRecordDao;
        } else {
            synchronized (this) {
                if (faceTagRecordDao == null) {
                    faceTagRecordDao = new AlertFaceTagDaoImpl(this);
                }
                return faceTagRecordDao;
            }
        }
    }

    /**
     * Builds the SQLite open helper Room uses for its connections; the RoomOpenHelper callback
     * decides on open whether to create, migrate or only check the schema against the identity
     * hash.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The version argument 22 is the schema version Room compares with the version stored in
        // the file to decide whether migrations run.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(22) {
            // Runs when the database file is new, or after a destructive fallback dropped the
            // tables, so it must produce exactly the schema that validateMigration expects.
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Each column's type, NOT NULL flag and primary-key membership must match the map
                // built in validateMigration; for example UID is TEXT NOT NULL and the sole key,
                // matching Column("UID", "TEXT", true, 1).
                _db.execSQL("CREATE TABLE IF NOT EXISTS `device_info` (`UID` TEXT NOT NULL, `DID` TEXT, `P2PID` TEXT, `showDid` TEXT, `UUID` TEXT, `viewAccount` TEXT, `viewPassword` TEXT, `nickName` TEXT, `online` INTEGER NOT NULL, `lastOnlineTime` INTEGER NOT NULL, `description` TEXT, `isPrivate` INTEGER NOT NULL, `isPublic` INTEGER NOT NULL, `isShare` INTEGER NOT NULL, `isMy` INTEGER NOT NULL, `isLightOn` INTEGER NOT NULL, `isLiveOn` INTEGER NOT NULL, `isMotionDetect` INTEGER NOT NULL, `isReverse` INTEGER NOT NULL, `isMonitorOn` INTEGER NOT NULL, `type` INTEGER NOT NULL, `tnpServerString` TEXT, `tnpLicenseKey` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `model` TEXT, `sName` TEXT, `localIp` TEXT, `mac` TEXT, `ssid` TEXT, `rssi` INTEGER NOT NULL, `signalQuality` TEXT, `battery` TEXT, `battery_chg` TEXT, `productId` TEXT, `parentDid` TEXT, `parentModel` TEXT, `timeZone` TEXT, `language` TEXT, `isMediaEncrypted` INTEGER NOT NULL, `isVerifyCode` INTEGER NOT NULL, `pinCode` TEXT, `sdStatus` INTEGER NOT NULL, `frameRate` INTEGER NOT NULL, `isSetPincode` INTEGER NOT NULL, `resolution` INTEGER NOT NULL, `inloss` INTEGER NOT NULL, `outloss` INTEGER NOT NULL, `shareType` INTEGER NOT NULL, `shareCount` INTEGER NOT NULL, `fromUser` TEXT, `accessRight` INTEGER NOT NULL, `accessCount` INTEGER NOT NULL, `sharedBy` INTEGER NOT NULL, `sharedTime` INTEGER NOT NULL, `lastAccessTime` INTEGER NOT NULL, `lastSnapTimeMillis` INTEGER NOT NULL, `isUtc` INTEGER NOT NULL, `state` INTEGER NOT NULL, `state_type` INTEGER NOT NULL, `state_subtype` INTEGER NOT NULL, `state_time` INTEGER NOT NULL, `hasFreeTrialActivated` INTEGER NOT NULL, `cloudStartTime` INTEGER NOT NULL, `cloudEndTime` INTEGER NOT NULL, `cloudServiceType` INTEGER NOT NULL, `maxVideoActiveDays` INTEGER NOT NULL, `cloudOrderType` INTEGER NOT NULL, `queryingState` INTEGER NOT NULL, `isNotTried` INTEGER NOT NULL, `isGroupBindable` INTEGER NOT NULL, `isTalkMode` INTEGER NOT NULL, `isSupportSmartService` INTEGER NOT NULL, `wakeup` INTEGER NOT NULL, `isSupportScene` INTEGER NOT NULL, `subDeviceUids` TEXT, PRIMARY KEY(`UID`))");
                // alert_info is keyed by the text column mid, not by alert_id, so two rows may
                // share an alert_id but never a mid.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `alert_info` (`category` INTEGER NOT NULL, `userid` TEXT, `did` TEXT, `time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `subtype` INTEGER NOT NULL, `video_url` TEXT, `image_url` TEXT, `expire_time` INTEGER NOT NULL, `clicked` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `ismy` INTEGER NOT NULL, `download_progress` INTEGER NOT NULL, `video_pwd` TEXT, `photo_pwd` TEXT, `mid` TEXT NOT NULL, `alert_id` TEXT, `content` TEXT, PRIMARY KEY(`mid`))");
                // baby_info uses the integer id as its primary key and, like baby_voice, allows
                // NULL in none of its columns.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `baby_info` (`headpath` TEXT NOT NULL, `name` TEXT NOT NULL, `gender` INTEGER NOT NULL, `birthtime` INTEGER NOT NULL, `id` INTEGER NOT NULL, `userid` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // name uses the UNICODE collation, so comparisons and ORDER BY on it follow that
                // collator; the validation entries further down record only name, type, not-null
                // flag and key position, not the collation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `baby_voice` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL COLLATE UNICODE, `length` INTEGER NOT NULL, `url` TEXT NOT NULL, `userid` TEXT NOT NULL, `path` TEXT NOT NULL, `createTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // _voice repeats the baby_voice columns and adds description and fileSize; the two
                // tables are separate and share no keys.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `_voice` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL COLLATE UNICODE, `length` INTEGER NOT NULL, `url` TEXT NOT NULL, `userid` TEXT NOT NULL, `path` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `description` TEXT, `fileSize` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // featureid is AUTOINCREMENT, so SQLite hands out increasing ids and does not
                // reuse ids of deleted rows; the validation map records it only as primary-key
                // position 1.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `facefeature` (`featureid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `faceid` INTEGER NOT NULL, `faceFeatureMd5` TEXT, `faceFeatureName` TEXT, `userId` TEXT)");
                // facetag is keyed by faceid without AUTOINCREMENT; the rest of its columns apart
                // from facealertswitch accept NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `facetag` (`faceurl` TEXT, `facealertswitch` INTEGER NOT NULL, `facepwd` TEXT, `localPath` TEXT, `faceid` INTEGER NOT NULL, `facename` TEXT, `uid` TEXT, `alertid` TEXT, `facetag` TEXT, PRIMARY KEY(`faceid`))");
                // alert_facetag links a faceid to an alertid through its own generated id and
                // declares no foreign keys, so deleting a face tag or an alert does not cascade to
                // link rows here.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `alert_facetag` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `faceid` INTEGER NOT NULL, `alertid` TEXT)");
                // Room keeps its schema identity in this one-row table and reads it on later opens
                // to detect a schema that changed without a version bump.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written here must equal the first hash string passed to RoomOpenHelper
                // below; INSERT OR REPLACE keeps a single row even if this statement runs twice.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6f4001b795089dfebcddae77694653d8\")");
            }

            // Used when Room falls back to a destructive migration, after which createAllTables
            // rebuilds the schema.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Order is free because no table declares a foreign key on another;
                // room_master_table is not dropped, and createAllTables later overwrites its row.
                _db.execSQL("DROP TABLE IF EXISTS `device_info`");
                _db.execSQL("DROP TABLE IF EXISTS `alert_info`");
                _db.execSQL("DROP TABLE IF EXISTS `baby_info`");
                _db.execSQL("DROP TABLE IF EXISTS `baby_voice`");
                _db.execSQL("DROP TABLE IF EXISTS `_voice`");
                _db.execSQL("DROP TABLE IF EXISTS `facefeature`");
                _db.execSQL("DROP TABLE IF EXISTS `facetag`");
                _db.execSQL("DROP TABLE IF EXISTS `alert_facetag`");
            }

            // Runs after createAllTables on a brand-new file; mCallbacks holds callbacks
            // registered on the database builder and is null when none were added, hence the
            // check.
            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    // The size is read once before the loop, and callbacks are invoked in
                    // registration order.
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // Called on each open, after any create or migrate step has finished.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase must be assigned before the invalidation tracker is set up, because
                // the tracker and later queries use this handle.
                mDatabase = _db;
                // Prepares the tracker's change-observing state on this connection so writes to
                // the tables listed in createInvalidationTracker reach observers.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Nothing to do after migrations, since this schema creates no FTS tables or sync
            // triggers.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Removes FTS sync triggers kept by Room before migrations alter tables, so those
            // triggers cannot interfere with the changes.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Fails when a table on disk does not match its entity definition.
            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // The size hint equals the number of columns put below (76), which also matches
                // the CREATE statement; each Column takes name, SQL type, not-null flag and
                // 1-based primary-key position, where 0 means not in the key.
                final HashMap<String, TableInfo.Column> _columnsDeviceInfo = new HashMap<String, TableInfo.Column>(76);
                _columnsDeviceInfo.put("UID", new TableInfo.Column("UID", "TEXT", true, 1));
                _columnsDeviceInfo.put("DID", new TableInfo.Column("DID", "TEXT", false, 0));
                _columnsDeviceInfo.put("P2PID", new TableInfo.Column("P2PID", "TEXT", false, 0));
                _columnsDeviceInfo.put("showDid", new TableInfo.Column("showDid", "TEXT", false, 0));
                _columnsDeviceInfo.put("UUID", new TableInfo.Column("UUID", "TEXT", false, 0));
                _columnsDeviceInfo.put("viewAccount", new TableInfo.Column("viewAccount", "TEXT", false, 0));
                _columnsDeviceInfo.put("viewPassword", new TableInfo.Column("viewPassword", "TEXT", false, 0));
                _columnsDeviceInfo.put("nickName", new TableInfo.Column("nickName", "TEXT", false, 0));
                _columnsDeviceInfo.put("online", new TableInfo.Column("online", "INTEGER", true, 0));
                _columnsDeviceInfo.put("lastOnlineTime", new TableInfo.Column("lastOnlineTime", "INTEGER", true, 0));
                _columnsDeviceInfo.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                _columnsDeviceInfo.put("isPrivate", new TableInfo.Column("isPrivate", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isPublic", new TableInfo.Column("isPublic", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isShare", new TableInfo.Column("isShare", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isMy", new TableInfo.Column("isMy", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isLightOn", new TableInfo.Column("isLightOn", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isLiveOn", new TableInfo.Column("isLiveOn", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isMotionDetect", new TableInfo.Column("isMotionDetect", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isReverse", new TableInfo.Column("isReverse", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isMonitorOn", new TableInfo.Column("isMonitorOn", "INTEGER", true, 0));
                _columnsDeviceInfo.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                _columnsDeviceInfo.put("tnpServerString", new TableInfo.Column("tnpServerString", "TEXT", false, 0));
                _columnsDeviceInfo.put("tnpLicenseKey", new TableInfo.Column("tnpLicenseKey", "TEXT", false, 0));
                _columnsDeviceInfo.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
                _columnsDeviceInfo.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
                _columnsDeviceInfo.put("model", new TableInfo.Column("model", "TEXT", false, 0));
                _columnsDeviceInfo.put("sName", new TableInfo.Column("sName", "TEXT", false, 0));
                _columnsDeviceInfo.put("localIp", new TableInfo.Column("localIp", "TEXT", false, 0));
                _columnsDeviceInfo.put("mac", new TableInfo.Column("mac", "TEXT", false, 0));
                _columnsDeviceInfo.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
                _columnsDeviceInfo.put("rssi", new TableInfo.Column("rssi", "INTEGER", true, 0));
                _columnsDeviceInfo.put("signalQuality", new TableInfo.Column("signalQuality", "TEXT", false, 0));
                _columnsDeviceInfo.put("battery", new TableInfo.Column("battery", "TEXT", false, 0));
                _columnsDeviceInfo.put("battery_chg", new TableInfo.Column("battery_chg", "TEXT", false, 0));
                _columnsDeviceInfo.put("productId", new TableInfo.Column("productId", "TEXT", false, 0));
                _columnsDeviceInfo.put("parentDid", new TableInfo.Column("parentDid", "TEXT", false, 0));
                _columnsDeviceInfo.put("parentModel", new TableInfo.Column("parentModel", "TEXT", false, 0));
                _columnsDeviceInfo.put("timeZone", new TableInfo.Column("timeZone", "TEXT", false, 0));
                _columnsDeviceInfo.put("language", new TableInfo.Column("language", "TEXT", false, 0));
                _columnsDeviceInfo.put("isMediaEncrypted", new TableInfo.Column("isMediaEncrypted", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isVerifyCode", new TableInfo.Column("isVerifyCode", "INTEGER", true, 0));
                _columnsDeviceInfo.put("pinCode", new TableInfo.Column("pinCode", "TEXT", false, 0));
                _columnsDeviceInfo.put("sdStatus", new TableInfo.Column("sdStatus", "INTEGER", true, 0));
                _columnsDeviceInfo.put("frameRate", new TableInfo.Column("frameRate", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isSetPincode", new TableInfo.Column("isSetPincode", "INTEGER", true, 0));
                _columnsDeviceInfo.put("resolution", new TableInfo.Column("resolution", "INTEGER", true, 0));
                _columnsDeviceInfo.put("inloss", new TableInfo.Column("inloss", "INTEGER", true, 0));
                _columnsDeviceInfo.put("outloss", new TableInfo.Column("outloss", "INTEGER", true, 0));
                _columnsDeviceInfo.put("shareType", new TableInfo.Column("shareType", "INTEGER", true, 0));
                _columnsDeviceInfo.put("shareCount", new TableInfo.Column("shareCount", "INTEGER", true, 0));
                _columnsDeviceInfo.put("fromUser", new TableInfo.Column("fromUser", "TEXT", false, 0));
                _columnsDeviceInfo.put("accessRight", new TableInfo.Column("accessRight", "INTEGER", true, 0));
                _columnsDeviceInfo.put("accessCount", new TableInfo.Column("accessCount", "INTEGER", true, 0));
                _columnsDeviceInfo.put("sharedBy", new TableInfo.Column("sharedBy", "INTEGER", true, 0));
                _columnsDeviceInfo.put("sharedTime", new TableInfo.Column("sharedTime", "INTEGER", true, 0));
                _columnsDeviceInfo.put("lastAccessTime", new TableInfo.Column("lastAccessTime", "INTEGER", true, 0));
                _columnsDeviceInfo.put("lastSnapTimeMillis", new TableInfo.Column("lastSnapTimeMillis", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isUtc", new TableInfo.Column("isUtc", "INTEGER", true, 0));
                _columnsDeviceInfo.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
                _columnsDeviceInfo.put("state_type", new TableInfo.Column("state_type", "INTEGER", true, 0));
                _columnsDeviceInfo.put("state_subtype", new TableInfo.Column("state_subtype", "INTEGER", true, 0));
                _columnsDeviceInfo.put("state_time", new TableInfo.Column("state_time", "INTEGER", true, 0));
                _columnsDeviceInfo.put("hasFreeTrialActivated", new TableInfo.Column("hasFreeTrialActivated", "INTEGER", true, 0));
                _columnsDeviceInfo.put("cloudStartTime", new TableInfo.Column("cloudStartTime", "INTEGER", true, 0));
                _columnsDeviceInfo.put("cloudEndTime", new TableInfo.Column("cloudEndTime", "INTEGER", true, 0));
                _columnsDeviceInfo.put("cloudServiceType", new TableInfo.Column("cloudServiceType", "INTEGER", true, 0));
                _columnsDeviceInfo.put("maxVideoActiveDays", new TableInfo.Column("maxVideoActiveDays", "INTEGER", true, 0));
                _columnsDeviceInfo.put("cloudOrderType", new TableInfo.Column("cloudOrderType", "INTEGER", true, 0));
                _columnsDeviceInfo.put("queryingState", new TableInfo.Column("queryingState", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isNotTried", new TableInfo.Column("isNotTried", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isGroupBindable", new TableInfo.Column("isGroupBindable", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isTalkMode", new TableInfo.Column("isTalkMode", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isSupportSmartService", new TableInfo.Column("isSupportSmartService", "INTEGER", true, 0));
                _columnsDeviceInfo.put("wakeup", new TableInfo.Column("wakeup", "INTEGER", true, 0));
                _columnsDeviceInfo.put("isSupportScene", new TableInfo.Column("isSupportScene", "INTEGER", true, 0));
                _columnsDeviceInfo.put("subDeviceUids", new TableInfo.Column("subDeviceUids", "TEXT", false, 0));
                // The empty sets declare that the table has no foreign keys and no indices.
                final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceInfo = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDeviceInfo = new HashSet<TableInfo.Index>(0);
                // Combines the expected columns with the empty key and index sets into the
                // description the on-disk table must equal.
                final TableInfo _infoDeviceInfo = new TableInfo("device_info", _columnsDeviceInfo, _foreignKeysDeviceInfo, _indicesDeviceInfo);
                final TableInfo _existingDeviceInfo = TableInfo.read(_db, "device_info");
                // Any difference, such as a migration that forgot a column or left lastOnlineTime
                // nullable, throws here and the open fails; the message prints both descriptions
                // so the mismatching column can be found.
                if (!_infoDeviceInfo.equals(_existingDeviceInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle device_info(com.dorvania.yicamera.bean.DeviceInfo).\n"
                            + " Expected:\n" + _infoDeviceInfo + "\n"
                            + " Found:\n" + _existingDeviceInfo);
                }
                // Eighteen expected columns; mid is the only key column (position 1) and the only
                // NOT NULL text column, matching the CREATE statement.
                final HashMap<String, TableInfo.Column> _columnsAlertInfo = new HashMap<String, TableInfo.Column>(18);
                _columnsAlertInfo.put("category", new TableInfo.Column("category", "INTEGER", true, 0));
                _columnsAlertInfo.put("userid", new TableInfo.Column("userid", "TEXT", false, 0));
                _columnsAlertInfo.put("did", new TableInfo.Column("did", "TEXT", false, 0));
                _columnsAlertInfo.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
                _columnsAlertInfo.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                _columnsAlertInfo.put("subtype", new TableInfo.Column("subtype", "INTEGER", true, 0));
                _columnsAlertInfo.put("video_url", new TableInfo.Column("video_url", "TEXT", false, 0));
                _columnsAlertInfo.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0));
                _columnsAlertInfo.put("expire_time", new TableInfo.Column("expire_time", "INTEGER", true, 0));
                _columnsAlertInfo.put("clicked", new TableInfo.Column("clicked", "INTEGER", true, 0));
                _columnsAlertInfo.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
                _columnsAlertInfo.put("ismy", new TableInfo.Column("ismy", "INTEGER", true, 0));
                _columnsAlertInfo.put("download_progress", new TableInfo.Column("download_progress", "INTEGER", true, 0));
                _columnsAlertInfo.put("video_pwd", new TableInfo.Column("video_pwd", "TEXT", false, 0));
                _columnsAlertInfo.put("photo_pwd", new TableInfo.Column("photo_pwd", "TEXT", false, 0));
                _columnsAlertInfo.put("mid", new TableInfo.Column("mid", "TEXT", true, 1));
                _columnsAlertInfo.put("alert_id", new TableInfo.Column("alert_id", "TEXT", false, 0));
                _columnsAlertInfo.put("content", new TableInfo.Column("content", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAlertInfo = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAlertInfo = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAlertInfo = new TableInfo("alert_info", _columnsAlertInfo, _foreignKeysAlertInfo, _indicesAlertInfo);
                final TableInfo _existingAlertInfo = TableInfo.read(_db, "alert_info");
                if (!_infoAlertInfo.equals(_existingAlertInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle alert_info(com.dorvania.yicamera.alert.Alert).\n"
                            + " Expected:\n" + _infoAlertInfo + "\n"
                            + " Found:\n" + _existingAlertInfo);
                }
                // Every baby_info column, text ones included, is expected NOT NULL, and id is the
                // single key column.
                final HashMap<String, TableInfo.Column> _columnsBabyInfo = new HashMap<String, TableInfo.Column>(6);
                _columnsBabyInfo.put("headpath", new TableInfo.Column("headpath", "TEXT", true, 0));
                _columnsBabyInfo.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                _columnsBabyInfo.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0));
                _columnsBabyInfo.put("birthtime", new TableInfo.Column("birthtime", "INTEGER", true, 0));
                _columnsBabyInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsBabyInfo.put("userid", new TableInfo.Column("userid", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBabyInfo = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBabyInfo = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBabyInfo = new TableInfo("baby_info", _columnsBabyInfo, _foreignKeysBabyInfo, _indicesBabyInfo);
                final TableInfo _existingBabyInfo = TableInfo.read(_db, "baby_info");
                if (!_infoBabyInfo.equals(_existingBabyInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle baby_info(com.syvolin.babycam.BabyInfo).\n"
                            + " Expected:\n" + _infoBabyInfo + "\n"
                            + " Found:\n" + _existingBabyInfo);
                }
                // Seven columns, all NOT NULL; this check must change together with the baby_voice
                // CREATE statement and with the identity hash.
                final HashMap<String, TableInfo.Column> _columnsBabyVoice = new HashMap<String, TableInfo.Column>(7);
                _columnsBabyVoice.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsBabyVoice.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                _columnsBabyVoice.put("length", new TableInfo.Column("length", "INTEGER", true, 0));
                _columnsBabyVoice.put("url", new TableInfo.Column("url", "TEXT", true, 0));
                _columnsBabyVoice.put("userid", new TableInfo.Column("userid", "TEXT", true, 0));
                _columnsBabyVoice.put("path", new TableInfo.Column("path", "TEXT", true, 0));
                _columnsBabyVoice.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBabyVoice = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBabyVoice = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBabyVoice = new TableInfo("baby_voice", _columnsBabyVoice, _foreignKeysBabyVoice, _indicesBabyVoice);
                final TableInfo _existingBabyVoice = TableInfo.read(_db, "baby_voice");
                if (!_infoBabyVoice.equals(_existingBabyVoice)) {
                    throw new IllegalStateException("Migration didn't properly handle baby_voice(com.syvolin.babycam.voice.BabyVoice).\n"
                            + " Expected:\n" + _infoBabyVoice + "\n"
                            + " Found:\n" + _existingBabyVoice);
                }
                // Same shape as baby_voice plus a nullable description and a NOT NULL fileSize; a
                // migration adding fileSize to an older table needs a DEFAULT, since SQLite cannot
                // add a NOT NULL column without one, or this comparison fails.
                final HashMap<String, TableInfo.Column> _columnsVoice = new HashMap<String, TableInfo.Column>(9);
                _columnsVoice.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsVoice.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                _columnsVoice.put("length", new TableInfo.Column("length", "INTEGER", true, 0));
                _columnsVoice.put("url", new TableInfo.Column("url", "TEXT", true, 0));
                _columnsVoice.put("userid", new TableInfo.Column("userid", "TEXT", true, 0));
                _columnsVoice.put("path", new TableInfo.Column("path", "TEXT", true, 0));
                _columnsVoice.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
                _columnsVoice.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                _columnsVoice.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysVoice = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesVoice = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoVoice = new TableInfo("_voice", _columnsVoice, _foreignKeysVoice, _indicesVoice);
                final TableInfo _existingVoice = TableInfo.read(_db, "_voice");
                if (!_infoVoice.equals(_existingVoice)) {
                    throw new IllegalStateException("Migration didn't properly handle _voice(com.dorvania.yicamera.soundfile.Voice).\n"
                            + " Expected:\n" + _infoVoice + "\n"
                            + " Found:\n" + _existingVoice);
                }
                // featureid is checked only as INTEGER NOT NULL at key position 1; the
                // AUTOINCREMENT keyword is not part of this comparison.
                final HashMap<String, TableInfo.Column> _columnsFacefeature = new HashMap<String, TableInfo.Column>(6);
                _columnsFacefeature.put("featureid", new TableInfo.Column("featureid", "INTEGER", true, 1));
                _columnsFacefeature.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
                _columnsFacefeature.put("faceid", new TableInfo.Column("faceid", "INTEGER", true, 0));
                _columnsFacefeature.put("faceFeatureMd5", new TableInfo.Column("faceFeatureMd5", "TEXT", false, 0));
                _columnsFacefeature.put("faceFeatureName", new TableInfo.Column("faceFeatureName", "TEXT", false, 0));
                _columnsFacefeature.put("userId", new TableInfo.Column("userId", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFacefeature = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFacefeature = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFacefeature = new TableInfo("facefeature", _columnsFacefeature, _foreignKeysFacefeature, _indicesFacefeature);
                final TableInfo _existingFacefeature = TableInfo.read(_db, "facefeature");
                if (!_infoFacefeature.equals(_existingFacefeature)) {
                    throw new IllegalStateException("Migration didn't properly handle facefeature(com.dorvania.yicamera.facetag.FaceFeature).\n"
                            + " Expected:\n" + _infoFacefeature + "\n"
                            + " Found:\n" + _existingFacefeature);
                }
                // Nine columns with faceid as the key; only faceid and facealertswitch are
                // expected NOT NULL.
                final HashMap<String, TableInfo.Column> _columnsFacetag = new HashMap<String, TableInfo.Column>(9);
                _columnsFacetag.put("faceurl", new TableInfo.Column("faceurl", "TEXT", false, 0));
                _columnsFacetag.put("facealertswitch", new TableInfo.Column("facealertswitch", "INTEGER", true, 0));
                _columnsFacetag.put("facepwd", new TableInfo.Column("facepwd", "TEXT", false, 0));
                _columnsFacetag.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0));
                _columnsFacetag.put("faceid", new TableInfo.Column("faceid", "INTEGER", true, 1));
                _columnsFacetag.put("facename", new TableInfo.Column("facename", "TEXT", false, 0));
                _columnsFacetag.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
                _columnsFacetag.put("alertid", new TableInfo.Column("alertid", "TEXT", false, 0));
                _columnsFacetag.put("facetag", new TableInfo.Column("facetag", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFacetag = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFacetag = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFacetag = new TableInfo("facetag", _columnsFacetag, _foreignKeysFacetag, _indicesFacetag);
                final TableInfo _existingFacetag = TableInfo.read(_db, "facetag");
                if (!_infoFacetag.equals(_existingFacetag)) {
                    throw new IllegalStateException("Migration didn't properly handle facetag(com.dorvania.yicamera.facetag.FaceTag).\n"
                            + " Expected:\n" + _infoFacetag + "\n"
                            + " Found:\n" + _existingFacetag);
                }
                // Three columns: the generated id, a required faceid and an optional alertid.
                final HashMap<String, TableInfo.Column> _columnsAlertFacetag = new HashMap<String, TableInfo.Column>(3);
                _columnsAlertFacetag.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsAlertFacetag.put("faceid", new TableInfo.Column("faceid", "INTEGER", true, 0));
                _columnsAlertFacetag.put("alertid", new TableInfo.Column("alertid", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAlertFacetag = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAlertFacetag = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAlertFacetag = new TableInfo("alert_facetag", _columnsAlertFacetag, _foreignKeysAlertFacetag, _indicesAlertFacetag);
                final TableInfo _existingAlertFacetag = TableInfo.read(_db, "alert_facetag");
                if (!_infoAlertFacetag.equals(_existingAlertFacetag)) {
                    throw new IllegalStateException("Migration didn't properly handle alert_facetag(com.dorvania.yicamera.facetag.AlertFaceTagRelation).\n"
                            + " Expected:\n" + _infoAlertFacetag + "\n"
                            + " Found:\n" + _existingAlertFacetag);
                }
            }
        }, "6f4001b795089dfebcddae77694653d8", "50e1b30afac2b827e36ab01293210cb3");
        // The builder carries the context, file name and the callback above into whichever
        // SupportSQLiteOpenHelper factory the configuration supplies.
        final SupportSQLiteOpenHelper.Configuration.Builder _builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        // configuration.name is the database name chosen on the Room builder.
        _builder.name(configuration.name);
        _builder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _config = _builder.build();
        // The helper opens the file lazily, so the create, migrate and validate callbacks run on
        // first database access, not here.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_config);
        return _helper;
    }

    /**
     * No FTS shadow tables or views exist, so both maps are empty and the tracker watches only the
     * eight listed tables; a new table left out of this list would never notify observers of
     * changes.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_info","alert_info","baby_info","baby_voice","_voice","facefeature","facetag","alert_facetag");
    }

    /**
     * Deletes all rows from the eight tables in one transaction, then compacts the file; the
     * schema and room_master_table stay in place.
     */
    @Override
    public void clearAllTables() {
        // Rejects a call on the main thread unless the builder allowed main-thread queries,
        // because the deletes, checkpoint and VACUUM below are blocking disk work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Using the database's own beginTransaction lets the invalidation tracker see the
            // change when the transaction ends; all eight deletes commit together or not at all.
            super.beginTransaction();
            // No foreign keys exist, so the deletes may run in any order without constraint
            // errors.
            _db.execSQL("DELETE FROM `device_info`");
            _db.execSQL("DELETE FROM `alert_info`");
            _db.execSQL("DELETE FROM `baby_info`");
            _db.execSQL("DELETE FROM `baby_voice`");
            _db.execSQL("DELETE FROM `_voice`");
            _db.execSQL("DELETE FROM `facefeature`");
            _db.execSQL("DELETE FROM `facetag`");
            _db.execSQL("DELETE FROM `alert_facetag`");
            // Without this mark, endTransaction rolls the deletes back, which is what happens when
            // one DELETE throws.
            super.setTransactionSuccessful();
        } finally {
            // Runs even after a failure, so the transaction is closed before the file maintenance
            // below.
            super.endTransaction();
            // Forces a full write-ahead-log checkpoint so the deletions reach the main file before
            // VACUUM; the cursor is closed at once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, which is the case when clearAllTables
            // runs within an outer transaction; the deletes then belong to that outer transaction
            // and the file is not shrunk.
            if (!_db.inTransaction()) {
                // VACUUM rebuilds the database file and gives the space freed by the deletes back
                // to the file system.
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Returns the shared AlertDaoImpl, typed as AlertRepository, creating it under the monitor on
     * first use.
     */
    @Override
    public AlertRepository getAlertDao() {
        if (alertDao != null) {
            return alertDao;
        } else {
            synchronized (this) {
                if (alertDao == null) {
                    alertDao = new AlertDaoImpl(this);
                }
                return alertDao;
            }
        }
    }

    /**
     * Lazily creates BabyInfoDAO_Impl once; this getter is named load- rather than get- but caches
     * in the same way.
     */
    @Override
    public BabyInfoDAO loadBabyInfoDao() {
        if (babyInfoDao != null) {
            return babyInfoDao;
        } else {
            synchronized (this) {
                if (babyInfoDao == null) {
                    babyInfoDao = new BabyInfoDAO_Impl(this);
                }
                return babyInfoDao;
            }
        }
    }

    /**
     * Same once-only creation for the BabyVoiceDao implementation, cached in babyVoiceDao.
     */
    @Override
    public BabyVoiceDao loadBabyVoiceDao() {
        if (babyVoiceDao != null) {
            return babyVoiceDao;
        } else {
            synchronized (this) {
                if (babyVoiceDao == null) {
                    babyVoiceDao = new BabyVoiceDao_Impl(this);
                }
                return babyVoiceDao;
            }
        }
    }

    /**
     * DeviceInfoDaoImpl is not imported, so it belongs to this package; it is created on the first
     * call and reused afterwards, like every other DAO here.
     */
    @Override
    public DeviceInfoDao getDeviceInfoDao() {
        if (deviceInfoDao != null) {
            return deviceInfoDao;
        } else {
            synchronized (this) {
                if (deviceInfoDao == null) {
                    deviceInfoDao = new DeviceInfoDaoImpl(this);
                }
                return deviceInfoDao;
            }
        }
    }
}
