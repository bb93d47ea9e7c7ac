/*
 * Declares the Retrofit endpoints for voice files: upload address lookup, upload callback, rename,
 * listing by reference id and deletion, each returning a Single of BaseResponse.
 */
package com.dorvania.yicamera.soundfile

import com.google.gson.JsonElement
import com.syvolin.babycam.BaseResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface VoiceApi {
    @POST("vas/v8/file/callback")
    fun uploadCallback(@Body voiceBean: Voice.VoiceBean): Single<BaseResponse<JsonElement?>?>

    /**
     * As body-less GETs, this call and getVoiceList pick up BabyHttpClient's seq, timestamp,
     * userid and hmac query parameters when sent through its client; the POST calls do not.
     */
    @GET("vas/v8/file/getUploadAddress")
    fun getUploadAddress(
            @Query("userid") userId: String,
            @Query("fileType") fileType: String,
            @Query("serviceType") serviceType: String): Single<BaseResponse<JsonElement?>?>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("vas/v8/file/update")
    fun updateVoiceName(@Body nameBody: Voice.NameBody): Single<BaseResponse<JsonElement?>?>

    @GET("vas/v8/file/getListByRefId")
    fun getVoiceList(
            @Query("refId") babyUId: String,
            @Query("serviceType") serviceType: String): Single<BaseResponse<List<Voice>?>?>

    /**
     * The id goes into the URL path rather than the query.
     */
    @DELETE("vas/v8/file/{id}")
    fun deleteVoice(@Path("id") id: Long): Single<BaseResponse<JsonElement?>?>
}
