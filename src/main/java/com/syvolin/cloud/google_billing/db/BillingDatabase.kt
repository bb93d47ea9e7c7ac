/*
 * Holds one Room database for purchase records; getOrCreateDatabase creates it lazily, and
 * peekInstance reads it without creating it.
 */
package com.syvolin.cloud.google_billing.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [(BillingData::class)], version = 1)
abstract class BillingDatabase : RoomDatabase() {
    abstract fun billingDao(): BillingDao?

    companion object {

        @Volatile
        private var instance: BillingDatabase? = null


        @Suppress("SameParameterValue")
        private fun buildDatabase(context: Context): BillingDatabase {
            // Main-thread queries are allowed, so DAO calls made on the UI thread do not throw; a
            // schema version change drops and recreates the tables, which loses the stored rows.
            return Room.databaseBuilder(
                context.applicationContext,
                BillingDatabase::class.java, "billing.db"
            ).allowMainThreadQueries().fallbackToDestructiveMigration()
                .build()
        }

        fun peekInstance(): BillingDatabase? {
            return instance
        }

        @JvmStatic
        fun getOrCreateDatabase(context: Context): BillingDatabase {
            // Double-checked locking: re-reading the volatile field inside synchronized stops two
            // threads from each building a database.
            return instance ?: synchronized(this) {
                var instance1 = instance
                if (instance1 == null) {
                    instance1 = buildDatabase(context)
                    instance = instance1
                }
                instance1
            }
        }
    }
}
