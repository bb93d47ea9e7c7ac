/*
 * Declares local storage for BabyInfo records, with synchronous writes and lookups returned as
 * RxJava Singles.
 */
package com.syvolin.babycam

import io.reactivex.Single
interface BabyInfoDAO {
    fun insertBaby(babyInfo: BabyInfo)

    fun deleteBaby(babyInfo: BabyInfo)

    fun deleteBabyById(id: String)

    fun updateBaby(babyInfo: BabyInfo)

    fun getBabyByIdAsync(id: Long): Single<BabyInfo?>

    fun getAllBabyAsync(userId: String): Single<List<BabyInfo>>
}
