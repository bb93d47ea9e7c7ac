/*
 * Wraps the baby-info HTTP API for diary entries: delete, edit, a calendar of entries, and paged
 * entry lists. Every request is subscribed on the IO scheduler. List responses pass through
 * parseDiary, which turns each JSON item into a BabyDiary and stores the server's nextId cursor on
 * the instance. A paged call with type other than 1 sends that stored cursor, so an earlier list
 * fetch on the same instance must have run first; otherwise it sends -1.
 */
package com.syvolin.babycam

import com.alibaba.fastjson.JSON
import com.google.gson.JsonObject
import com.syvolin.babycam.diary.BabyDiary
import com.syvolin.log.AntsLog
import com.syvolin.base.util.DateUtils2
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class BabyDiaryManager private constructor(private val userId: String, private val babyId: Long) {
    private val api: BabyInfoApi = BabyHttp.retrofit.create(BabyInfoApi::class.java)
    private val dao: BabyInfoDAO = BabyModuleManager.babyDataBase.getBabyInfoDAO()
    /**
     * The paging cursor starts at -1 and is overwritten by every parsed list response, from either
     * getDiaryList overload.
     */
    private var nextId: Long = -1

    fun getNextId(): Long {
        return nextId
    }

    /**
     * Null data yields an empty list and leaves nextId unchanged. A non-null object must carry
     * "nextId", because that read is not guarded.
     */
    private fun parseDiary(data: JsonObject?): ArrayList<BabyDiary> {
        val babyDiaries = ArrayList<BabyDiary>()
        data?.let {
            nextId = it.get("nextId").getAsLong()
            val array = it.getAsJsonArray("list")
            // If "list" is missing, the result is empty but nextId has still been updated.
            array?.let {
                for (item in it) {
                    // Each item is re-parsed with fastjson from its Gson string. A bad item is
                    // skipped after its stack trace is printed, so the rest of the page survives.
                    try {
                        val babyDiary = JSON.parseObject(item.getAsJsonObject().toString(), BabyDiary::class.java)
                        babyDiary.type = BabyDiary.BABY_DIARY_CONTENT
                        // headId is the start of the entry's creation day, so entries from the
                        // same day share one value.
                        babyDiary.headId = DateUtils2.startOfDay(babyDiary.createTime)
                        babyDiaries.add(babyDiary)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        AntsLog.d("parseDiary", "---------- " + babyDiaries.size)
        return babyDiaries
    }

    fun deleteDiary(diaryId: Long): Observable<Boolean> {
        // Errors are not caught here and reach the subscriber; only the response's success flag is
        // emitted.
        return api.deleteDiary(diaryId).subscribeOn(Schedulers.io()).map { t ->
            AntsLog.d("deleteDiary", "---------- $t")
            t.isSuccess
        }
    }

    fun editDiary(babyDiary: BabyDiary): Observable<Boolean> {
        val userInfo = BabyModuleManager.user
        // The bean carries the current user's id, token and token secret from
        // BabyModuleManager.user.
        val diaryBean = babyDiary.toBean(userInfo.userId, userInfo.token, userInfo.tokenSecret)
        return api.editDiary(diaryBean).subscribeOn(Schedulers.io()).map { t ->
            AntsLog.d("deleteDiary", "---------- $t")
            t.isSuccess
        }
    }

    fun getDiaryCalendar(babyId: Long): Single<List<BabyDiary.BabyDiaryCalendar>> {
        val params = HashMap<String, String>()
        params["userid"] = userId
        params["babyId"] = babyId.toString()
        params["startTime"] = (0).toString()
        params["endTime"] = (System.currentTimeMillis()).toString()
        // The range runs from time 0 to now. Any error is replaced by an empty BaseResponse, which
        // then goes through the same isSuccess check as a real reply.
        return api.getDiaryCalendar(params).subscribeOn(Schedulers.io()).onErrorReturn { throwable ->
            throwable.printStackTrace()
            return@onErrorReturn BaseResponse<List<BabyDiary.BabyDiaryCalendar>>()
        }.map { t ->
            return@map if (t.isSuccess) {
                t.data
            } else {
                emptyList<BabyDiary.BabyDiaryCalendar>()
            }
        }
    }

    /**
     * 按时间轴获取
     */
    fun getDiaryList(
        babyId: Long,
        startTime: Long,
        endTime: Long
    ): Observable<List<BabyDiary>> {
        val params = HashMap<String, String>()
        params["userid"] = userId
        params["babyId"] = babyId.toString()
        // This overload always starts from the first page, with 10 items and seq 1, within the
        // given time range. It still updates nextId through parseDiary.
        params["nextId"] = "-1"
        params["limit"] = 10.toString()
        params["startTime"] = startTime.toString()
        params["endTime"] = endTime.toString()
        params["seq"] = 1.toString()
        return api.getDiaryList(params).subscribeOn(Schedulers.io()).map { t ->
            return@map parseDiary(t.data as JsonObject?)
        }
    }

    /**
     * type 为 1 时从头获取，否则从 nextId 继续；startTime 不为 -1 时只取当天
     */
    fun getDiaryList(
        babyId: Long,
        type: Int,
        startTime: Long,
        limit: Int
    ): Observable<List<BabyDiary>> {
        val params = HashMap<String, String>()
        params["userid"] = userId
        params["babyId"] = babyId.toString()
        // Type 1 restarts paging; any other value continues from the cursor saved by the last
        // parse.
        if (type == 1) {
            params["nextId"] = "-1"
        } else {
            params["nextId"] = nextId.toString()
        }
        params["limit"] = limit.toString()
        // A real startTime limits results to the 86,400,000 ms after it; for example, startTime 0
        // gives endTime 86400000. A startTime of -1 sends no time bounds.
        if (startTime != -1L) {
            params["startTime"] = startTime.toString()
            params["endTime"] = (startTime + 24 * 3600 * 1000).toString()
        }
        params["seq"] = 1.toString()
        return api.getDiaryList(params).subscribeOn(Schedulers.io()).map { t ->
            return@map parseDiary(t.data as JsonObject?)
        }
    }

    companion object {

        /**
         * Each call builds a new manager, so the nextId cursor is never shared between callers.
         */
        fun instance(userid: String, babyId: Long): BabyDiaryManager {
            return BabyDiaryManager(userid, babyId)
        }
    }
}
