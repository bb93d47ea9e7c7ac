/*
 * The night report's four time-point series: rests, crys and aways reuse GeneralDot, actives use
 * ActiveDot, and each may stay null.
 */
package com.syvolin.babycam.report

import com.google.gson.annotations.Expose

class NightReportData {

    /**
     * 休息状态时间点数组
     */
    @Expose
    var rests: List<GeneralDot>? = null

    /**
     * 活动状态时间点数组
     */
    @Expose
    var actives: List<ActiveDot>? = null

    /**
     * 哭声时间点数组
     */
    @Expose
    var crys: List<GeneralDot>? = null

    /**
     * 离开时间点数组
     */
    @Expose
    var aways: List<GeneralDot>? = null
}
