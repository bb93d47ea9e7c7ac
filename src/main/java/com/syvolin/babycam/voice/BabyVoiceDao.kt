package com.syvolin.babycam.voice

import io.reactivex.q

/**
 * Reads return q; add, delete and update return nothing.
 */
interface BabyVoiceDao {
    fun getAllVoice(userid:String):q<List<BabyVoice>>

    fun addBabyVoice(babyVoice: BabyVoice)

    fun deleteBabyVoice(babyVoice: BabyVoice)

    fun updateBabyVoice(babyVoice: BabyVoice)

    fun getVoiceById(id:Long):q<BabyVoice>
}
