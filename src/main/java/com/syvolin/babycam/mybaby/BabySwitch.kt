/*
 * Holds a baby's diary and sleep switch states by id and produces a signed string bean for
 * sending. toBean puts the three values, userid, seq and a timestamp into a key-sorted map, signs
 * it with the joined token and secret, and returns the same values as strings with the signature.
 */
package com.syvolin.babycam.mybaby

import com.google.gson.annotations.Expose
import com.syvolin.base.http.ApiHeaders
import java.util.TreeMap

class BabySwitch {
    @Expose
    var id: Long = 0
    @Expose
    var diaryState: Int = 0
    @Expose
    var sleepState: Int = 0

    constructor() {}

    constructor(id: Long, diaryState: Int, sleepState: Int) {
        this.id = id
        this.diaryState = diaryState
        this.sleepState = sleepState
    }

    open class BabySwitchBean(
        @Expose
        var diaryState: String,
        @Expose
        var sleepState: String,
        @Expose
        var id: String,
        @Expose
        var seq: String = "1",
        @Expose
        var timestamp: String,
        @Expose
        var hmac: String,
        @Expose
        var userid: String
    )

    /**
     * Sorted key order for signing is diaryState, id, seq, sleepState, timestamp, userid. For
     * example, id 7 with both states 1 signs "1", "7", "1", "1", the timestamp and the account.
     */
    fun toBean(userAccount: String, userToken: String, userTokenSecret: String): BabySwitchBean {
        val sortedMap = TreeMap<String, String>()
        val timestamp = System.currentTimeMillis()
        sortedMap["diaryState"] = java.lang.Integer.toString(diaryState)
        sortedMap["id"] = java.lang.Long.toString(id)
        sortedMap["sleepState"] = java.lang.Integer.toString(sleepState)
        sortedMap["userid"] = userAccount
        sortedMap["seq"] = "1"
        sortedMap["timestamp"] = timestamp.toString()
        // The sorted parameters are signed with the user's token and token secret
        val token = "$userToken&$userTokenSecret"
        val sign = ApiHeaders.helper.computeHmac(sortedMap, token)
        /**
         * seq is passed explicitly as "1" to match the signed map; userAccount fills userid, and
         * the order follows the constructor.
         */
        return BabySwitchBean(Integer.toString(diaryState), Integer.toString(sleepState), java.lang.Long.toString(id), "1", java.lang.Long.toString(timestamp), sign, userAccount)
    }
}
