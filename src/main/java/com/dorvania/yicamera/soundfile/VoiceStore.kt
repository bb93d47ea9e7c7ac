/*
 * Declares storage for Voice records: an asynchronous lookup by babyUId, plus synchronous delete,
 * insert and update.
 */
package com.dorvania.yicamera.soundfile

import io.reactivex.Single

interface VoiceStore {
    fun getAllVoice(babyUId: String): Single<MutableList<Voice>>
    fun deleteVoiceRecord(voice: Voice): Unit
    fun insertVoice(voice: Voice): Unit
    fun updateVoiceRecord(voice: Voice): Unit
}
