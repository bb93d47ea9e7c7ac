/*
 * Carries baby, device and user ids with a timestamp and signature, all as strings, each field
 * marked with Gson's Expose; seq stays "1".
 */
package com.syvolin.babycam.babyinfo

import com.google.gson.annotations.Expose
class BabyBindInfo(babyIdValue:Long, did: String, userid: String, timstamp: String, hmac: String) {
    /**
     * 宝宝编号
     */
    @field:Expose
    var babyId: String

    /**
     * 设备id
     */
    @field:Expose
    var uid: String

    /**
     * 用户账号
     */
    @field:Expose
    var userid: String

    /**
     * 签名
     */
    @field:Expose
    var hmac: String

    /**
     * 序号
     */
    @field:Expose
    var seq: String = "1"

    /**
     * 时间戳
     */
    @field:Expose
    var timestamp: String

    /**
     * The numeric baby id becomes text, so 42 gives "42", and did fills uid.
     */
    init {
        this.hmac = hmac
        this.timestamp = timstamp
        this.babyId =babyIdValue.toString()
        this.uid = did
        this.userid = userid

    }
}
