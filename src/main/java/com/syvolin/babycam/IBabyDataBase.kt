/*
 * Gives access to the baby info and baby voice DAOs.
 */
package com.syvolin.babycam

import com.syvolin.babycam.voice.BabyVoiceDao

interface IBabyDataBase {
    fun getBabyInfoDAO():BabyInfoDAO
    fun getBabyVoiceDAO(): BabyVoiceDao
}
