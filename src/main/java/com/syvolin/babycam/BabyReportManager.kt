/*
 * Wraps a Retrofit report API for one user, baby and device, turning each call's Single of
 * BaseResponse into a Single of a ready value. Most methods replace a failed request with a
 * freshly built BaseResponse through onErrorReturn, then map on its isSuccess flag: success yields
 * the data, anything else yields an empty list, an empty object or zero, usually after logging the
 * server message. The recording list works differently: it is subscribed on the io scheduler and
 * lets errors reach the subscriber. A manager holds no state beyond the three ids and the API
 * proxy.
 */
package com.syvolin.babycam

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.syvolin.babycam.report.BabyVideoData
import com.syvolin.babycam.report.EnvironmentData
import com.syvolin.babycam.report.NightReportData
import com.syvolin.babycam.voice.BabyVoice
import com.syvolin.log.AntsLog
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class BabyReportManager private constructor(
    private val userId: String,
    private val babyId: Long,
    private val deviceId: String
) {
    private var TAG = "BabyReportManager"
    /**
     * Created once per manager from the Retrofit instance held by BabyHttp.
     */
    private val api: BabyReportApi = BabyHttp.retrofit.create(BabyReportApi::class.java)

    companion object {
        // Each call builds a new manager; no instance is cached or shared between callers.
        fun instance(userid: String, babyId: Long, deviceId: String): BabyReportManager {
            return BabyReportManager(userid, babyId, deviceId)
        }
    }

    fun getReportCalendar(startTime: Long, endTime: Long): Single<List<BabyReportCalendar>> {
        return api.getReportCalendar(babyId, startTime, endTime).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<List<BabyReportCalendar>>()
        }.map {
            // Failure becomes an empty list, so subscribers get a value rather than an error.
            return@map if (it.isSuccess) it.data else {
                AntsLog.d(TAG, "getReportCalendar msg is ${it.msg}")
                return@map emptyList<BabyReportCalendar>()
            }
        }
    }

    fun getBabySummary(startTime: Long, endTime: Long): Single<JsonObject> {
        return api.getBabySummary(babyId, startTime, endTime).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<JsonElement>()
        }.map {
            if (it.isSuccess) {
                val data = it.data
                // Only the first array element is used; non-array or empty data gives an empty object.
                return@map if (data is JsonArray && data.size() > 0) {
                    // The first element is cast to JsonObject, so it must be an object.
                    data.get(0) as JsonObject
                } else {
                    JsonObject()
                }
            } else {
                AntsLog.d(TAG, "getBabySummary msg is ${it.msg}")
                return@map JsonObject()
            }
        }
    }

    fun getBabyVideoList(date: Long): Single<List<BabyVideoData>> {
        // Only the date is sent; babyId is not part of this request, and failures are not logged.
        return api.getVedioSummeryList(date).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<List<BabyVideoData>>()
        }.map {
            return@map if (it.isSuccess) it.data else emptyList<BabyVideoData>()
        }
    }

    fun getNightReportGraphData(startTime: Long, endTime: Long): Single<NightReportData> {
        return api.getNightReportGraphData(babyId, startTime, endTime).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<List<JsonObject>>()
        }.map {
            return@map if (it.isSuccess) {
                val data = it.data
                if (data != null && data.isNotEmpty()) {
                    val item = data[0]
                    // Gson is set to read only fields marked with Expose, so any other fields of
                    // NightReportData keep their defaults.
                    val builder = GsonBuilder()
                    builder.excludeFieldsWithoutExposeAnnotation()
                    val gson = builder.create()
                    // Only the reportData object of the first list element is parsed; later
                    // elements are ignored.
                    gson.fromJson(item.getAsJsonObject("reportData"), NightReportData::class.java)
                } else {
                    NightReportData()
                }
            } else {
                AntsLog.d(TAG, "getNightReportGraphData msg is ${it.msg}")
                return@map NightReportData()
            }
        }
    }

    fun getRecordingList(page: Int, pageSize: Int): Single<List<BabyVoice>> {
        val variables = HashMap<String, String>()
        variables["userid"] = userId
        // Only userid is sent in the variables map.
        return api.getRecordingList(variables)
            .subscribeOn(Schedulers.io())
            .map {
                return@map it.data
            }
    }

    fun getBabyInBed(date: Long): Single<Int> {
        return api.getBabyInBed(babyId, date)
            .onErrorReturn {
                it.printStackTrace()
                return@onErrorReturn BaseResponse<JsonElement>()
            }.map {
                return@map if (it.isSuccess) {
                    // Expects data to be an object holding an integer inbedTime.
                    val data = it.data as JsonObject
                    data.get("inbedTime").asInt
                } else {
                    AntsLog.d(TAG, "getBabyInBed msg is ${it.msg}")
                    return@map 0
                }
            }
    }

    fun getEnvironmentReportData(startTime: Long, endTime: Long): Single<EnvironmentData> {
        return api.getEnvironmentReportData(babyId, startTime, endTime).onErrorReturn {
            it.printStackTrace()
            return@onErrorReturn BaseResponse<List<EnvironmentData>>()
        }.map {
            // A null or empty list also takes the else branch, so it logs the message and returns
            // a blank EnvironmentData just like a failed call.
            return@map if (it.isSuccess && it.data != null && it.data.size > 0) {
                it.data[0]
            } else {
                AntsLog.d(TAG, "getEnvironmentReportData msg is ${it.msg}")
                return@map EnvironmentData()
            }
        }
    }

}
