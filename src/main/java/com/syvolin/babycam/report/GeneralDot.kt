/*
 * Timestamp-and-duration point that the night report reuses for its rest, cry and away series.
 */
package com.syvolin.babycam.report

import com.google.gson.annotations.Expose
import java.util.Comparator

/**
 * 通用的哭声和休息状态用这个
 */
class GeneralDot : Comparator<GeneralDot> {

    @Expose
    var timestamp: Long = 0

    @Expose
    var time = 0

    /**
     * Orders by timestamp using only the two arguments, not this instance.
     */
    override fun compare(o1: GeneralDot?, o2: GeneralDot?): Int {
        return (o1!!.timestamp - o2!!.timestamp).toInt()
    }
}
