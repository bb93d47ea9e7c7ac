/*
 * Process-wide access point for purchase records that uses whatever database already exists, so
 * refreshDao must run after BillingDatabase.getOrCreateDatabase.
 */
package com.syvolin.cloud.google_billing.db

class BillingRepository  {

    /**
     * While this is null, every call does nothing and getBillingData returns null.
     */
    private var billingDao: BillingDao? = null

    companion object {
        @JvmField
        val instance = InstanceHolder.repository
    }

    private object InstanceHolder {
        val repository = BillingRepository()
    }

    fun refreshDao() {
        billingDao = BillingDatabase.peekInstance()?.billingDao()
    }

    fun deleteToken(token:String){
        billingDao?.deleteByToken(token)
    }

    fun saveBillingData(billingData: BillingData) {
        billingDao?.insertBillingData(billingData)
    }

    fun getBillingData(userId: String): List<BillingData>? {
        return billingDao?.getBillingData(userId)
    }
}
