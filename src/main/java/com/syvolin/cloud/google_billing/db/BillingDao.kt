/*
 * Room queries for stored purchase rows: read all rows of one user, delete a row by purchase
 * token, and insert a row, replacing any row that has the same token.
 */
package com.syvolin.cloud.google_billing.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BillingDao {

    @Query("SELECT * FROM billing_data WHERE userId = :userId")
    fun getBillingData(userId: String): List<BillingData>

    @Query("DELETE FROM billing_data WHERE :token = purchaseToken")
    fun deleteByToken(token: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBillingData(billingData: BillingData)

}
