/*
 * Data holder for one message record, with a no-argument constructor that sets every number to
 * zero and every string to empty.
 */
package com.dorvania.yicamera.bean

import com.syvolin.log.AntsLog

import org.json.JSONObject

data class MessageInfo(
        var type: Int,
        var subType: Int,
        var read: Int,
        var time: Long,
        var uid: String,
        var userId: String,
        var osName: String,
        var osType: String,
        var osVersion: String,
        var ip: String,
        var headerDate: String,
        var extra: String,
        var deviceName: String) {

    constructor() : this(0, 0, 0, 0, "", "", "", "", "", "", "", "", "")

    /**
     * Always returns three strings, the first three entries of the "value" array in extra, each
     * empty if absent; if extra is not JSON or lacks that array, the error is logged and all three
     * stay empty.
     */
    fun getExtraValues(): ArrayList<String> {
        val arr = arrayListOf<String>("", "", "")
        try{
            val json = JSONObject(extra).getJSONArray("value")
            arr.set(0,json.optString(0,""))
            arr.set(1,json.optString(1,""))
            arr.set(2,json.optString(2,""))
        }catch (e:Exception) {
           AntsLog.E("parse extra error " + e)
        }
        return arr
    }
}
