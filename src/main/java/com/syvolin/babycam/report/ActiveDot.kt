/*
 * Timestamped activity point of the night report, with value, count and time as Gson-exposed
 * fields.
 */
package com.syvolin.babycam.report

import com.google.gson.annotations.Expose
import java.util.Comparator

/**
 * 夜间报告中宝宝活动状态时间点
 */
class ActiveDot : Comparator<ActiveDot> {

    @Expose
    var timestamp: Long = 0

    @Expose
    var activeValue = 0

    @Expose
    var activeCount = 0

    @Expose
    var activeTime = 0

    /**
     * Orders by timestamp using only the two arguments, not this instance.
     */
    override fun compare(o1: ActiveDot?, o2: ActiveDot?): Int {
        return (o1!!.timestamp - o2!!.timestamp).toInt()
    }
}
