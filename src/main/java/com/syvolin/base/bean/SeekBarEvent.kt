package com.syvolin.base.bean

import java.util.Comparator

class SeekBarEvent(
    var startTime: Long = 0L,
    var endTime: Long = 0L,
    var duration: Long = 0L,
    var fileName: String? = null,
    var type: String? = null,
    var fileUrl: String? = null)
    : Comparator<SeekBarEvent> {


    /**
     * Two events are equal when their startTime matches; all other fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return other is SeekBarEvent && startTime == other.startTime
    }

    /**
     * Orders ascending by startTime; the result is 0 when both start at the same time.
     */
    override fun compare(o1: SeekBarEvent, o2: SeekBarEvent): Int {
        return o1.startTime.compareTo(o2.startTime)
    }

    /**
     * Uses only startTime, matching equals.
     */
    override fun hashCode(): Int {
        return startTime.hashCode()
    }

    override fun toString(): String {
        return "SeekBarEvent(startTime=$startTime, endTime=$endTime, duration=$duration, fileName=$fileName, type=$type, fileUrl=$fileUrl)"
    }
}
