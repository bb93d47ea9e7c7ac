/*
 * Holds a baby camera's temperature and humidity settings as integers and turns them into a signed
 * string bean for sending. The nine fields are read and written directly; copy duplicates all of
 * them. equals compares only the five user-set values. toBean signs those five values together
 * with uid, userid, seq and a timestamp.
 */
package com.syvolin.babycam.mybaby

import com.google.gson.annotations.Expose
import com.syvolin.base.http.ApiHeaders
import java.util.TreeMap

class BabyCamConfig {
    @Expose
    var lessHumidityThreshold: Int = 0
    @Expose
    var lessTemperatureThreshold: Int = 0
    @Expose
    var moreHumidityThreshold: Int = 0
    @Expose
    var moreTemperatureThreshold: Int = 0
    @Expose
    var temperatureHumidityState: Int = 0
    /**
     * The max/min bounds are carried with the thresholds but not sent in toBean and not compared
     * in equals.
     */
    @Expose
    var humidityThresholdMax: Int = 0
    @Expose
    var humidityThresholdMin: Int = 0
    @Expose
    var temperatureThresholdMax: Int = 0
    @Expose
    var temperatureThresholdMin: Int = 0

    /**
     * String form of the five settings plus the identity and signing fields; each value is sent as
     * text.
     */
    open class BabyCamConfigBean(
        @Expose
        var lessHumidityThreshold: String,
        @Expose
        var lessTemperatureThreshold: String,
        @Expose
        var moreHumidityThreshold: String,
        @Expose
        var moreTemperatureThreshold: String,
        @Expose
        var temperatureHumidityState: String,
        @Expose
        var uid: String,
        @Expose
        var userid: String,
        @Expose
        var hmac: String,
        @Expose
        var timestamp: String,
        @Expose
        var seq: String
    )

    /**
     * Copies all nine fields, including the max/min bounds, so later edits to the copy leave the
     * original unchanged.
     */
    fun copy(): BabyCamConfig {
        val babyCamConfig = BabyCamConfig()
        babyCamConfig.lessHumidityThreshold = lessHumidityThreshold
        babyCamConfig.lessTemperatureThreshold = lessTemperatureThreshold
        babyCamConfig.moreHumidityThreshold = moreHumidityThreshold
        babyCamConfig.moreTemperatureThreshold = moreTemperatureThreshold
        babyCamConfig.temperatureHumidityState = temperatureHumidityState
        babyCamConfig.humidityThresholdMax = humidityThresholdMax
        babyCamConfig.humidityThresholdMin = humidityThresholdMin
        babyCamConfig.temperatureThresholdMax = temperatureThresholdMax
        babyCamConfig.temperatureThresholdMin = temperatureThresholdMin
        return babyCamConfig
    }

    /**
     * Checks the four thresholds and the state flag, ignoring the max/min bounds. It overloads
     * rather than overrides Any.equals, so == and collections do not call it.
     */
    fun equals(config: BabyCamConfig): Boolean {
        return if (config.lessHumidityThreshold == lessHumidityThreshold &&
            config.moreHumidityThreshold == moreHumidityThreshold &&
            config.lessTemperatureThreshold == lessTemperatureThreshold &&
            config.moreTemperatureThreshold == moreTemperatureThreshold &&
            config.temperatureHumidityState == temperatureHumidityState
        ) true else false
    }

    /**
     * A TreeMap keeps keys in alphabetical order for the HMAC: lessHumidityThreshold,
     * lessTemperatureThreshold, moreHumidityThreshold, moreTemperatureThreshold, seq,
     * temperatureHumidityState, timestamp, uid, userid. The hmac value itself is not part of the
     * signed map.
     */
    fun toBean(uid: String, userId: String, userToken: String, userTokenSecret: String): BabyCamConfigBean {
        val sortedMap = TreeMap<String, String>()
        val timestamp = System.currentTimeMillis()
        sortedMap["lessHumidityThreshold"] = java.lang.Integer.toString(lessHumidityThreshold)
        sortedMap["lessTemperatureThreshold"] = java.lang.Integer.toString(lessTemperatureThreshold)
        sortedMap["moreHumidityThreshold"] = java.lang.Integer.toString(moreHumidityThreshold)
        sortedMap["moreTemperatureThreshold"] = java.lang.Integer.toString(moreTemperatureThreshold)
        sortedMap["temperatureHumidityState"] = java.lang.Integer.toString(temperatureHumidityState)
        sortedMap["uid"] = uid
        sortedMap["userid"] = userId
        sortedMap["seq"] = "1"
        sortedMap["timestamp"] = timestamp.toString()
        // The sorted parameters are signed with the user's token and token secret
        val token = "$userToken&$userTokenSecret"
        val sign = ApiHeaders.helper.computeHmac(sortedMap, token)
        // The same timestamp and seq "1" go into the bean as were signed, so the two match;
        // arguments follow the constructor's positional order.
        return BabyCamConfigBean(Integer.toString(lessHumidityThreshold), Integer.toString(lessTemperatureThreshold), Integer.toString(moreHumidityThreshold), Integer.toString(moreTemperatureThreshold),
                Integer.toString(temperatureHumidityState), uid, userId, sign, java.lang.Long.toString(timestamp), "1")
    }
}
