/*
 * Declares the baby camera backend endpoints as a Retrofit interface whose calls return RxJava
 * types wrapping a BaseResponse. It covers baby profiles, device binding and switches, camera
 * config, storage status, diaries, night videos and feedback. Most calls return Single; the diary
 * list, delete and edit calls return Observable. Payloads are typed beans or raw Gson
 * JsonObject/JsonElement that callers unpack themselves.
 */
package com.syvolin.babycam

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.syvolin.babycam.babyinfo.BabyBindInfo
import com.syvolin.babycam.diary.BabyDiary
import com.syvolin.babycam.mybaby.BabyCamConfig
import com.syvolin.babycam.mybaby.BabySwitch
import com.syvolin.babycam.report.FeedbackBody
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface BabyInfoApi {

    /**
     * These strings repeat the annotation paths but are not read by them, so changing a value here
     * does not change any request.
     */
    companion object {
        var URL_LIST_BABY = "bs/v8/baby/list/{userId}"
        var URL_SAVE_BABY = "bs/v8/baby/save"
        var URL_UPDATE_BABY = "bs/v8/baby/update"
        var URL_DELETE_BABY = "bs/v8/baby/{id}"
        var URL_GET_BABY_AVATAR_URL = "bs/v8/baby/headimg/{userId}"
    }

    /**
     * {userId} in the path is replaced with the argument's value.
     */
    @GET("bs/v8/baby/list/{userId}")
    fun getBabyList(@Path("userId") userId: String): Single<BaseResponse<List<BabyInfo>>>

    /**
     * The explicit JSON content type goes with the serialized BabyInfoBean body.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("bs/v8/baby/save")
    fun saveBaby(@Body baby: BabyInfoBean): Single<BaseResponse<JsonObject>>

    /**
     * Takes a raw JsonObject, so the caller decides which fields are sent.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("bs/v8/baby/update")
    fun updateBaby(@Body baby: JsonObject): Single<BaseResponse<JsonElement>>

    @DELETE("bs/v8/baby/{id}")
    fun deleteBaby(@Path("id") id: Long): Single<BaseResponse<JsonElement>>

    @POST("bs/v8/baby/equipment/bind")
    fun bindBaby(@Body baby: BabyBindInfo): Single<BaseResponse<JsonElement>>

    @GET("bs/v8/baby/equipment/{babyId}")
    fun getDevicesOnBaby(@Path("babyId") babyId: Long): Single<BaseResponse<JsonElement>>

    @GET("bs/v8/baby/switch/{id}")
    fun getBabySwitch(@Path("id") id: Long): Single<BaseResponse<JsonElement>>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("bs/v8/baby/switch")
    fun setBabySwitch(@Body babySwitchBean: BabySwitch.BabySwitchBean): Single<BaseResponse<JsonElement>>

    @GET("bs/v8/baby/headimg/{userId}")
    fun getBabyAvatarUploadPath(@Path("userId") userId: String): Single<BaseResponse<JsonObject>>

    /**
     * Path segment carries the baby id while the device uid goes as the uid query parameter.
     */
    @DELETE("bs/v8/baby/equipment/{babyId}")
    fun unbindBaby(@Path("babyId") bodyId: Long, @Query("uid") uid: String): Single<BaseResponse<JsonElement>>

    @GET("bs/v8/baby/equipment/switch")
    fun getBabyCamConfig(@Query("uid") uid: String): Single<BaseResponse<BabyCamConfig>>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("bs/v8/baby/equipment/switch")
    fun updateBabyCamConfig(@Body bean: BabyCamConfig.BabyCamConfigBean): Single<BaseResponse<JsonElement>>

    /**
     * Sent as query parameters babyId and userid.
     */
    @GET("bs/v8/storage/status")
    fun getBabyServiceStatus(@Query("babyId") babyId: Long,@Query("userid") userid: Long ): Single<BaseResponse<BabyServiceStatus>>

    @GET("bs/v8/baby/equipment")
    fun getBabyInfoOnDevice(@Query("uid") uid: String ): Single<BaseResponse<BabyInfo>>

    /**
     * Each map entry becomes one query parameter.
     */
    @GET("bs/v8/diary/list")
    fun getDiaryList(@QueryMap params: Map<String, String>): Observable<BaseResponse<JsonObject>>

    @GET("bs/v8/diary/calendar")
    fun getDiaryCalendar(@QueryMap params: Map<String, String>): Single<BaseResponse<List<BabyDiary.BabyDiaryCalendar>>>

    @DELETE("bs/v8/diary/{id}")
    fun deleteDiary(@Path("id") id :Long): Observable<BaseResponse<JsonElement>>

    @POST("bs/v8/diary/edit")
    fun editDiary(@Body body: BabyDiary.BabyDiaryBean): Observable<BaseResponse<JsonElement>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root rather than under the
     * base URL's path.
     */
    @DELETE("/bs/v8/videoSummary/{id}")
    fun deleteNightVideo(@Path("id") id :Long): Single<BaseResponse<JsonElement>>

    @GET("bs/v8/diary/getDiaryStorage")
    fun getBabyStorageStatus(@Query("userid") userid: Long):Single<BaseResponse<BabyStorageStatus>>
    /**
     * Also starts with a slash, so it resolves from the host root like the night video delete.
     */
    @POST("/bs/v8/feedback/save")
    @Headers("Content-Type: application/json;charset=UTF-8")
    fun feedback(@Body body: FeedbackBody):Single<BaseResponse<String>>
}
