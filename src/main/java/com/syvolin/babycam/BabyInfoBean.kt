/*
 * Turns a baby's typed fields into all-string fields for the JSON body of the save request;
 * @Expose marks them for Gson when it is set to require that annotation.
 */
package com.syvolin.babycam

import com.google.gson.annotations.Expose

class BabyInfoBean(id: Long, nickName: String, avatarUrl: String, gender: Int, userId: String, birthDay: Long, timeStamp: Long, hmac: String) {
    @Expose
    var birth: String
    @Expose
    var id: String

    @Expose
    var headImg: String
    @Expose
    var hmac: String
    @Expose
    var gender: String
    @Expose
    var name: String
    @Expose
    var seq: String
    @Expose
    var userId: String
    @Expose
    var userid: String
    @Expose
    var timestamp: String

    init {
        // Numbers become decimal strings, e.g. birthDay 1500000000000 becomes "1500000000000".
        birth = birthDay.toString()
        this.id = id.toString()
        headImg = avatarUrl
        this.hmac = hmac
        this.gender = gender.toString()
        name = nickName
        // Always "1" for every bean.
        seq = "1"
        // the user id is sent under both spellings
        this.userId = userId
        this.userid = userId
        timestamp = timeStamp.toString()
    }

    override fun toString(): String {
        return "BabyInfoBean(birth=$birth, id=$id, headImg='$headImg', hmac='$hmac', gender=$gender, name='$name', seq=$seq, userId='$userId', userid='$userid', timestamp=$timestamp)"
    }


}
