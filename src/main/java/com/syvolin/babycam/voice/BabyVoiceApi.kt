/*
 * Retrofit endpoints for recorded baby voices under bs/v8/recording, each returned as an RxJava
 * Single that wraps BaseResponse. Listing and fetching by id decode BabyVoice, while the other
 * calls leave the payload as a raw JsonElement.
 */
package com.syvolin.babycam.voice

import com.google.gson.JsonElement
import com.syvolin.babycam.BaseResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.POST
interface BabyVoiceApi  {

    @GET("bs/v8/recording/list")
    fun getBabyVoiceList(
        @Query("userid") userid: String
    ): Single<BaseResponse<List<BabyVoice>>>

    /**
     * Takes the HMAC-signed body that BabyVoice.toBean builds.
     */
    @POST("bs/v8/recording/callback")
    fun uploadBabyVoice(
        @Body babyVoiceBean: BabyVoice.BabyVoiceBean
    ): Single<BaseResponse<JsonElement>>

    /**
     * Takes a NameBody, whose signature is computed in its constructor.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("bs/v8/recording/edit")
    fun updateVoiceName(
        @Body param: BabyVoice.NameBody
    ): Single<BaseResponse<JsonElement>>

    /**
     * The clip id goes into the URL path.
     */
    @DELETE("bs/v8/recording/{id}")
    fun deleteBabyVoiceById(
        @Path("id") id: Long
    ): Single<BaseResponse<JsonElement>>

    @GET("bs//v8/recording/mode")
    fun getPlayerMode(
        @Query("devUid") devUid: String,
        @Query("userid") userid: String
    ): Single<BaseResponse<JsonElement>>

    @Headers(
        "Content-Type: application/json;charset=UTF-8"
    )
    /**
     * Sends BabyVoiceMode as JSON with an explicit UTF-8 content type.
     */
    @POST("bs/v8/recording/mode")
    fun setPlayerMode(@Body param: BabyVoiceMode): Single<BaseResponse<JsonElement>>

    /**
     * The upload address comes back as raw JSON for the caller to parse.
     */
    @GET("bs/v8/recording/getUploadAddress")
    fun getUploadUrl(
        @Query("userid") userid: String
    ): Single<BaseResponse<JsonElement>>

    /**
     * Fetches one clip by id and decodes it straight into BabyVoice.
     */
    @GET("bs/v8/recording/{id}")
    fun getBabyVoiceById(@Path("id") id: Long): Single<BaseResponse<BabyVoice>>

}
