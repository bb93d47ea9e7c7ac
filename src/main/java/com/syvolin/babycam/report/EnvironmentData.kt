/*
 * One environment report: its time plus a nullable EnvironmentReportData, read from the JSON keys
 * reportTime and reportData.
 */
package com.syvolin.babycam.report

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EnvironmentData {
    @Expose
    @SerializedName("reportTime")
    var reportTime: Long = 0

    @Expose
    @SerializedName("reportData")
    var reportData: EnvironmentReportData? = null
}
