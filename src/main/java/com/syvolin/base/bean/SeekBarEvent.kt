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
        return startTime == (other as SeekBarEvent).startTime
    }

    /**
     * Orders ascending by startTime; the result is 1 only when o1 starts later, otherwise -1.
     */
    override fun compare(o1: SeekBarEvent, o2: SeekBarEvent): Int {
        return if (o1.startTime > o2.startTime) {
            1
        } else {
            -1
        }
    }

    /**
     * Combines every field with multiplier 31, using 0 for null strings.
     */
    override fun hashCode(): Int {
        var result = (31 * startTime.hashCode() + endTime.hashCode())
        result = 31 * result + duration.hashCode()
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (fileUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SeekBarEvent(startTime=$startTime, endTime=$endTime, duration=$duration, fileName=$fileName, type=$type, fileUrl=$fileUrl)"
    }
}
