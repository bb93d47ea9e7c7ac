package com.syvolin.babycam.voice

import com.google.gson.k
import com.syvolin.babycam.BaseResponse
import io.reactivex.q
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.v.m

interface BabyVoiceApi  {

    @GET("bs/v8/recording/list")
    fun getBabyVoiceList(
        @Query("userid") userid: String
    ): q<BaseResponse<List<BabyVoice>>>

    /**
     * The body must come from BabyVoice.toBean so that hmac is present.
     */
    @m("bs/v8/recording/callback")
    fun uploadBabyVoice(
        @Body babyVoiceBean: BabyVoice.BabyVoiceBean
    ): q<BaseResponse<k>>

    /**
     * NameBody signs when it is built; make a new one per request so its timestamp is current.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @m("bs/v8/recording/edit")
    fun updateVoiceName(
        @Body param: BabyVoice.NameBody
    ): q<BaseResponse<k>>

    /**
     * Takes the numeric server id, not the local path.
     */
    @DELETE("bs/v8/recording/{id}")
    fun deleteBabyVoiceById(
        @Path("id") id: Long
    ): q<BaseResponse<k>>

    @GET("bs//v8/recording/mode")
    fun getPlayerMode(
        @Query("devUid") devUid: String,
        @Query("userid") userid: String
    ): q<BaseResponse<k>>

    @Headers(
        "Content-Type: application/json;charset=UTF-8"
    )
    @m("bs/v8/recording/mode")
    fun setPlayerMode(@Body param: BabyVoiceMode): q<BaseResponse<k>>

    @GET("bs/v8/recording/getUploadAddress")
    fun getUploadUrl(
        @Query("userid") userid: String
    ): q<BaseResponse<k>>

    @GET("bs/v8/recording/{id}")
    fun getBabyVoiceById(@Path("id") id: Long): q<BaseResponse<BabyVoice>>

}
