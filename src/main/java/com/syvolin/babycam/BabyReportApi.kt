/*
 * Declares Retrofit GET endpoints for baby recordings, video summaries and per-baby reports, each
 * returning a BaseResponse-wrapped result as an RxJava Single. The report calls put the baby id in
 * the path and a time window in the startTime and endTime query parameters; the in-bed call takes
 * only a start time.
 */
package com.syvolin.babycam

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.syvolin.babycam.report.BabyVideoData
import com.syvolin.babycam.report.EnvironmentData
import com.syvolin.babycam.voice.BabyVoice
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface BabyReportApi {

    /**
     * Every query parameter comes from the caller's map, one key/value pair per entry.
     */
    @GET("/bs/v8/recording/list")
    fun getRecordingList(@QueryMap params: Map<String, String>): Single<BaseResponse<List<BabyVoice>>>


    @GET("/bs/v8/videoSummary/list")
    fun getVedioSummeryList(@Query("babyId") babyId: Long): Single<BaseResponse<List<BabyVideoData>>>

    @GET("/bs/v8/baby/report/temperaturehumidity/{babyId}")
    fun getEnvironmentReportData(@Path("babyId") babyId: Long,
                                 @Query("startTime") startTime: Long,
                                 @Query("endTime") endTime: Long
    ): Single<BaseResponse<List<EnvironmentData>>>

    @GET("/bs/v8/baby/report/calendar/{babyId}")
    fun getReportCalendar(@Path("babyId") babyId: Long,
                          @Query("startTime") startTime: Long,
                          @Query("endTime") endTime: Long
    ): Single<BaseResponse<List<BabyReportCalendar>>>


    /**
     * Rows come back as raw JsonObject, so callers read the fields themselves.
     */
    @GET("/bs/v8/baby/report/activecry/{babyId}")
    fun getNightReportGraphData(@Path("babyId") babyId: Long,
                          @Query("startTime") startTime: Long,
                          @Query("endTime") endTime: Long
    ): Single<BaseResponse<List<JsonObject>>>

    /**
     * Returns a raw JsonElement and leaves its shape to the caller.
     */
    @GET("/bs/v8/baby/report/inbed/{babyId}")
    fun getBabyInBed(
        @Path("babyId") babyId: Long,
        @Query("startTime") startTime: Long
    ): Single<BaseResponse<JsonElement>>

    /**
     * Summary for a time window, also returned as an unparsed JsonElement.
     */
    @GET("/bs/v8/baby/report/summary/{babyId}")
    fun getBabySummary(@Path("babyId") babyId:Long, @Query("startTime") startTime:Long, @Query("endTime") endTime:Long): Single<BaseResponse<JsonElement>>

}
