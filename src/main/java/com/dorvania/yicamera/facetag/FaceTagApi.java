/*
 * Retrofit service for the face-tag endpoints: face feature summaries per uid, listing, creating,
 * updating, deleting and grouping face tags, face data for alerts, and presigned upload URLs. Each
 * call returns an RxJava Single wrapping BaseResponse, mostly carrying raw Gson JSON for the
 * caller to read.
 */
package com.dorvania.yicamera.facetag;

import com.syvolin.babycam.BaseResponse;

import java.util.List;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface FaceTagApi {
    //查询脸摘要信息
    @GET("/event/v8/face")
    Single<BaseResponse<com.google.gson.JsonElement>> getFeaturePackage(@Query("uid") String uid);

    //创建脸简介、创建脸特征
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/event/v8/face")
    Single<BaseResponse<com.google.gson.JsonElement>> updateFeaturePackage(@Body FaceFeaturePackage faceFeaturePackage);

    /**
     * 标签列表
     */
    @GET("/event/v8/face/list")
    Single<BaseResponse<List<FaceTag>>> getFaceTags(@Query("uid") String uid, @Query("userid") String userId);

    /**
     * 添加标签
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/event/v8/face/create")
    Single<BaseResponse<com.google.gson.JsonElement>> createFaceTag(@Body FaceTag faceTag);

    /**
     * 修改标签
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/event/v8/face/update")
    Single<BaseResponse<com.google.gson.JsonElement>> updateFaceTag(@Body FaceTag faceTag);

    /**
     * 删除标签
     */
    @HTTP(method = "DELETE", path = "/event/v8/face/update", hasBody = true)
    Single<BaseResponse<com.google.gson.JsonElement>> deleteFaceTag(@Body FaceTag faceTag);

    /**
     * Adds a tag to a group through group/append; the body is sent as JSON, as in create and
     * update.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("/event/v8/face/group/append")
    Single<BaseResponse<com.google.gson.JsonElement>> appendFaceTag(@Body FaceTag faceTag);

    /*
     * 查询报警对应的人脸数据
     */
    @GET("/event/v8/face/alert")
    Single<BaseResponse<com.google.gson.JsonElement>> getFaceTagAlerts(@Query("alertids") String alertId, @Query("userid") String userId);

    /*
     * 请求生成 presigned_url
     */
    @GET("/event/v8/face/gen_presigned_url")
    Single<BaseResponse<com.google.gson.JsonElement>> getUploadUrl(@Query("uid") String userid, @Query("type") int type);
}
