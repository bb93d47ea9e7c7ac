/*
 * Holds an environment report's humidity and temperature series, read from the JSON keys humiditys
 * and temperatures, and either may stay null.
 */
package com.syvolin.babycam.report

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EnvironmentReportData {
    @Expose
    @SerializedName("humiditys")
    var humidityData: List<HumidityData>? = null

    @Expose
    @SerializedName("temperatures")
    var temperatureData: List<TemperatureData>? = null

    open class HumidityData(
        @Expose var humidity: Int,
        @Expose var timestamp: Long,
        var exist: Boolean
    )

    open class TemperatureData(
        @Expose var temperature: Int,
        @Expose var timestamp: Long,
        var exist: Boolean
    )
}
