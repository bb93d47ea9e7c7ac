/*
 * Provides the app's single Room database: a lazily built, process-wide instance exposes the DAOs,
 * and helper methods wrap DeviceInfoDao calls. Every write helper posts its work to the RxJava io
 * scheduler, locks on the AppDataBase class, and logs any exception rather than rethrowing it, so
 * callers return at once and get no result. Reads go through observeDeviceList, which queries when
 * subscribed. getInstance returns non-null only after getDatabase has run.
 */
package com.dorvania.yicamera.room

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dorvania.yicamera.alert.AlertRepository
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.facetag.FaceFeatureDao
import com.dorvania.yicamera.facetag.AlertFaceTagDao
import com.dorvania.yicamera.facetag.FaceTagDataSource
import com.dorvania.yicamera.soundfile.VoiceStore
import com.syvolin.babycam.BabyInfoDAO
import com.syvolin.babycam.IBabyDataBase
import com.syvolin.babycam.voice.BabyVoiceDao
import com.syvolin.base.log.AppLogger
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList

abstract class AppDataBase : RoomDatabase(), IBabyDataBase {

    abstract fun getDeviceInfoDao(): DeviceInfoDao
    abstract fun getSoundFileDao(): VoiceStore
    abstract fun getAlertDao(): AlertRepository
    abstract fun getFaceTagDao(): FaceFeatureDao
    abstract fun getFaceTagSyncDao(): FaceTagDataSource
    abstract fun getFaceTagRecordDao(): AlertFaceTagDao
    abstract fun loadBabyVoiceDao(): BabyVoiceDao
    abstract fun loadBabyInfoDao(): BabyInfoDAO

    /**
     * Implements IBabyDataBase by forwarding its two DAO getters to the abstract getters that Room
     * implements.
     */
    override fun getBabyInfoDAO(): BabyInfoDAO {
        return loadBabyInfoDao()
    }

    override fun getBabyVoiceDAO(): BabyVoiceDao {
        return loadBabyVoiceDao()
    }

    /**
     * Each subscription runs getAll once on an io thread and emits that list through onNext. An
     * exception thrown inside create reaches the subscriber's onError.
     */
    fun observeDeviceList(): Observable<List<DeviceInfo>> {
        return Observable.create<List<DeviceInfo>> {
            val list = getDeviceInfoDao().getAll()
            it.onNext(list)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Deletes every stored device and inserts the given list. The lock keeps this from
     * interleaving with the other helpers. Tasks queued on the io pool can still run in a
     * different order from the calls that queued them.
     */
    fun replaceDevices(deviceList: List<DeviceInfo>) {
        Schedulers.io().scheduleDirect {
            synchronized(AppDataBase::class.java) {
                try {
                    // The copy is made when the task runs, not when replaceDevices is called, so
                    // the caller's list should stay unchanged until then.
                    val cloneList = CopyOnWriteArrayList(deviceList)
                    getDeviceInfoDao().deleteAll()
                    getDeviceInfoDao().insertAll(cloneList)
                } catch (ex: Exception) {
                    AppLogger.errorWithTag("DAO", "replace list error $ex")
                }
            }
        }
    }

    fun clearDevices() {
        Schedulers.io().scheduleDirect {
            synchronized(AppDataBase::class.java) {
                try {
                    getDeviceInfoDao().deleteAll()
                } catch (ex: Exception) {
                    AppLogger.errorWithTag("DAO", "delete list error $ex")
                }
            }
        }
    }

    fun updateDeviceList(deviceList: List<DeviceInfo>) {
        Schedulers.io().scheduleDirect {
            synchronized(AppDataBase::class.java) {
                try {
                    val cloneList = CopyOnWriteArrayList(deviceList)
                    getDeviceInfoDao().updateAll(cloneList)
                } catch (ex: Exception) {
                    AppLogger.errorWithTag("DAO", "update list error $ex")
                }
            }
        }
    }

    fun updateDevicePassword(uid: String, password: String) {
        Schedulers.io().scheduleDirect {
            synchronized(AppDataBase::class.java) {
                try {
                    getDeviceInfoDao().updatePassword(uid, password)
                } catch (ex: Exception) {
                    AppLogger.errorWithTag("DAO", "update device password error $ex")
                }
            }
        }
    }

    fun updateDeviceName(uid: String, name: String) {
        Schedulers.io().scheduleDirect {
            synchronized(AppDataBase::class.java) {
                try {
                    getDeviceInfoDao().updateName(uid, name)
                } catch (ex: Exception) {
                    AppLogger.errorWithTag("DAO", "update device name error $ex")
                }
            }
        }
    }

    fun updateDeviceTimeZone(uid: String, timeZone: String) {
        Schedulers.io().scheduleDirect {
            synchronized(AppDataBase::class.java) {
                try {
                    getDeviceInfoDao().updateTimeZone(uid, timeZone)
                } catch (ex: Exception) {
                    AppLogger.errorWithTag("DAO", "update timezone error $ex")
                }
            }
        }
    }

    fun saveDeviceInfo(deviceInfo: DeviceInfo) {
        Schedulers.io().scheduleDirect {
            synchronized(AppDataBase::class.java) {
                try {
                    getDeviceInfoDao().save(deviceInfo)
                } catch (ex: Exception) {
                    AppLogger.errorWithTag("DAO", "update deviceinfo error $ex")
                }
            }
        }
    }

    companion object {
        /**
         * Volatile, so a thread that skips the lock in getDatabase sees a fully assigned instance.
         */
        @Volatile
        private var instance: AppDataBase? = null

        @JvmStatic
        fun getDatabase(context: Context): AppDataBase {
            // Double-checked locking: the second null check inside the lock stops two threads that
            // both saw null from building two databases.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        /**
         * Never builds the database itself; it returns null until getDatabase has created the
         * instance.
         */
        fun getInstance(): AppDataBase? {
            return instance
        }

        private fun buildDatabase(context: Context): AppDataBase {
            // Using applicationContext keeps the singleton from holding an Activity.
            // fallbackToDestructiveMigration makes Room drop and recreate the tables when the
            // schema version changes without a migration, so stored devices are lost.
            // allowMainThreadQueries lets direct DAO calls run on the main thread.
            return Room.databaseBuilder(context.applicationContext, AppDataBase::class.java, "ants_yi_home.db")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
