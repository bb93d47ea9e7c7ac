/*
 * Room entity for one stored purchase record, keyed by its purchase token.
 */
package com.syvolin.cloud.google_billing.db

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "billing_data")
class BillingData {
    /**
     * Primary key: inserting a row whose token is already stored replaces that row, through the
     * DAO's REPLACE strategy.
     */
    @PrimaryKey
    @NonNull
    var purchaseToken: String = ""

    var packageName: String = ""
    var productId: String = ""
    var purchaseTime: Long = 0L
    var userId: String = ""
    var region: String = ""
    var orderCode: String = ""
    var orderToken: String = ""
}
