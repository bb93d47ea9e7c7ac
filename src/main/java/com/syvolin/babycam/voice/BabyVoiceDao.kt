/*
 * Local store contract for BabyVoice records: reads return Singles, while add, delete and update
 * return nothing.
 */
package com.syvolin.babycam.voice

import io.reactivex.Single
interface BabyVoiceDao {
    fun getAllVoice(userid:String):Single<List<BabyVoice>>

    fun addBabyVoice(babyVoice: BabyVoice)

    fun deleteBabyVoice(babyVoice: BabyVoice)

    fun updateBabyVoice(babyVoice: BabyVoice)

    fun getVoiceById(id:Long):Single<BabyVoice>
}
