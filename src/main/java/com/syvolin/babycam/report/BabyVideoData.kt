/*
 * Gson-exposed record of a baby's video summary, holding the baby and user ids, start, end and
 * creation times, and the summary URL.
 */
package com.syvolin.babycam.report

import com.google.gson.annotations.Expose

class BabyVideoData(
    @Expose var babyId: Long,
    @Expose var cdate: Long,
    @Expose var endTime: Long,
    @Expose var startTime: Long,
    @Expose var userId: Long,
    @Expose var videoSummaryId: Long,
    @Expose var videoSummaryUrl: String
) {
    /**
     * Lists every property, quoting only the URL.
     */
    override fun toString(): String {
        return "BabyVideoData(babyId=$babyId, cdate=$cdate, endTime=$endTime, startTime=$startTime, userId=$userId, videoSummaryId=$videoSummaryId, videoSummaryUrl='$videoSummaryUrl')"
    }
}
