/*
 * Gson-mapped storage figures for one baby; the fields default to -1, 0 and
 * BabyInfo.BABYID_NOTSET.
 */
package com.syvolin.babycam

import com.google.gson.annotations.Expose

data class BabyStorageStatus(
        @Expose
        var babyId :Long = BabyInfo.BABYID_NOTSET,
        @Expose
        var imageCount :Int = -1,
        @Expose
        var storageSize :Long = -1,
        @Expose
        var updateTime :Long = 0,
        @Expose
        var userid :Long = -1

) {}
