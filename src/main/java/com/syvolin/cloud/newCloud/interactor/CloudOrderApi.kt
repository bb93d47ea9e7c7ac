/*
 * Declares the HTTP endpoints that the cloud module calls for cloud status, device and video
 * lists, images, service products, banners, trials, free-cloud checks, card activation, app
 * version, and Alipay or WeChat ordering and payment. Retrofit builds the implementation from the
 * annotations. Each method returns an Observable of Response that wraps the decoded body. That
 * body is WechatPayInfo for the two WeChat order calls, and a raw String or JsonObject where
 * parsing is left to the caller. No state is held here, and every call takes its whole parameter
 * set as one map.
 */
package com.syvolin.cloud.newCloud.interactor

import com.google.gson.JsonObject
import com.syvolin.base.http.Response
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo
import com.syvolin.cloud.newCloud.bean.CardActivationCodeInfo
import com.syvolin.cloud.newCloud.bean.CloudDeviceInfo
import com.syvolin.cloud.newCloud.bean.CloudImageInfoObject
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo
import com.syvolin.cloud.newCloud.bean.NearlysevendayBean
import com.syvolin.cloud.newCloud.bean.OrderInfo
import com.syvolin.cloud.newCloud.bean.QuickViewDay
import com.syvolin.cloud.newCloud.bean.ServiceInfo
import com.syvolin.cloud.newCloud.bean.TrialInfo
import com.syvolin.cloud.newCloud.bean.WechatPayInfo

import io.reactivex.Observable

import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.QueryMap

interface CloudOrderApi{

    /**
     * 获取云信息
     */
    @GET("/vas/v8/cloud/status")
    fun getCloudStatus(@QueryMap params: Map<String, String>): Observable<Response<DeviceCloudInfo>>

    /**
     * 获取云列表
     */
    @GET("/vas/v8/cloud/deviceList")
    fun getDeviceList(@QueryMap params: Map<String, String>): Observable<Response<MutableList<CloudDeviceInfo>>>

    /**
     * 获取云视频列表
     */
    @GET("/vas/v8/cloud/videos")
    fun getVideoMap(@QueryMap params: Map<String, String>): Observable<Response<HashMap<String, String>>>

    /**
     * 获取快捷查看列表
     */
    @GET("/vas/v8/cloud/videos/quickview")
    fun getQuickView(@QueryMap params: Map<String, String>): Observable<Response<MutableList<QuickViewDay>>>

    /**
     * 获取云图片列表
     */
    @GET("/vas/v8/cloud/images")
    fun getCloudImages(@QueryMap params: Map<String, String>): Observable<Response<CloudImageInfoObject>>

    /**
     * 获取服务产品列表
     */
    @GET("/vas/v8/cloud/service")
    fun getServiceList(@QueryMap params: Map<String, String>): Observable<Response<MutableList<ServiceInfo>>>

    /**
     * 绑定云到摄像机
     */
    @PUT("/vas/v8/cloud/setBind")
    fun bindCloud(@QueryMap params: Map<String, String>): Observable<Response<String>>

    /**
     * 删除 Videos
     */
    @DELETE("/vas/v8/cloud/videos")
    fun deleteVideos(@QueryMap params: Map<String, String>): Observable<Response<String>>

    /**
     * 获取Banner数据列表
     */
    @GET("/cms/v8/banner/all/list")
    fun getBannerList(@QueryMap params: Map<String, String>): Observable<Response<BannerDetailInfo>>

    /**
     * 查询code
     */
    @GET("/orderpay/v8/queryCode")
    fun queryCode(@QueryMap params: Map<String, String>): Observable<Response<String>>

    /* **********************************   下单部分接口    ***************************** */

    /**
     * 回传Banner数据
     */
    @GET("/cms/v8/banner/statistics")
    fun reportBannerStatistics(@QueryMap params: Map<String, String>): Observable<Response<String>>

    /**
     * 查询该用户是否是新用户（用于查询）
     */
    @GET("/orderpay/v8/newuser")
    fun getNewUserInfo(@QueryMap params: Map<String, String>): Observable<Response<JsonObject>>

    /**
     * 查询试看数据
     */
    @GET("/orderpay/v8/getTrial")
    fun getTrial(@QueryMap params: Map<String, String>): Observable<Response<TrialInfo>>

    /**
     * 获取免费云的云数据
     **/
    @GET("/orderpay/v8/judge/equipment/active")
    fun getFreeCloudInfo(@QueryMap params: Map<String, String>): Observable<Response<FreeCloudInfo>>

    /**
     * 批量UID获取免费云的云数据
     **/
    @GET("/orderpay/v8/judge/equipment/active/uids")
    fun getFreeCloudListByUids(@QueryMap params: Map<String, String>): Observable<Response<List<FreeCloudInfo>>>

    /**
     * 查询产品价格
     **/
    @GET("/orderpay/v8/change/order")
    fun getChangeOrder(@QueryMap params: Map<String, String>): Observable<Response<OrderInfo>>

    /**
     * 获取支付宝签约信息
     **/
    @FormUrlEncoded
    @POST("/orderpay/v8/ali/pay/contractorder")
    fun createAliContractOrder(@FieldMap params: Map<String, String?>): Observable<Response<String>>

    /**
     * 获取微信签约信息
     **/
    @FormUrlEncoded
    @POST("/orderpay/v8/wx/pay/preentrustweb")
    fun createWechatPreEntrust(@FieldMap params: Map<String, String?>): Observable<Response<String>>

    /**
     * 获取支付宝支付信息
     **/
    @GET("/orderpay/v8/ali/pay/info")
    fun getAliPayInfo(@QueryMap params: Map<String, String>): Observable<Response<String>>

    /**
     * 查询支付宝支付结果
     */
    @FormUrlEncoded
    @POST("/orderpay/v8/ali/pay/status")
    fun queryAliPayStatus(@FieldMap params: Map<String, String?>): Observable<Response<String>>

    /**
     * 创建微信预支付订单接口
     **/
    @FormUrlEncoded
    @POST("/orderpay/v8/wx/pay/prepay")
    fun createWechatPrepay(@FieldMap params: Map<String, String?>): Observable<Response<WechatPayInfo>>

    /**
     * 获取微信支付信息
     **/
    @FormUrlEncoded
    @POST("/orderpay/v8/wx/pay/contractorder")
    fun createWechatContractOrder(@FieldMap params: Map<String, String?>): Observable<Response<WechatPayInfo>>

    /**
     * 查询微信支付结果
     */
    @FormUrlEncoded
    @POST("/orderpay/v8/wx/pay/status")
    fun getWechatPayStatus(@FieldMap params: Map<String, String?>): Observable<Response<String>>

    /**
     * 云激活接口
     **/
    @POST("/orderpay/v8/device/active")
    fun activateDevice(@QueryMap params: Map<String, String>): Observable<Response<String>>

    /**
     * 查询近七天数据
     **/
    @GET("/orderpay/v8/nearlysevenday")
    fun getNearlySevenDay(@QueryMap params: Map<String, String>): Observable<Response<NearlysevendayBean>>

    /**
     * 传入随机码领取
     **/
    @FormUrlEncoded
    @POST("/orderpay/v8/card/active/relation/auto")
    fun activateCardRelation(@FieldMap params: Map<String, String?>): Observable<Response<CardActivationCodeInfo>>

    /**
     * 获取服务器上打包的版本信息
     */
    @GET("/vmanager/app/version")
    fun getAppVersion(@QueryMap params: Map<String, String>): Observable<Response<JsonObject>>

    /**
     * APP查询当前用户购物信息
     */
    @GET("/orderpay/v8/card/auto/sku")
    fun getCardAutoSku(@QueryMap params: Map<String, String>): Observable<Response<JsonObject>>

    /**
     * 查询css标志
     */
    @PUT("/vas/v8/cloud/css_flag")
    fun getCssFlag(@QueryMap params: Map<String, String>): Observable<Response<String>>

    /**
     * 按业务订单号删除订单
     */
    @GET("/vas/v8/cloud/deleteOrderByBusinessOrderCode")
    fun deleteOrderByBusinessCode(@QueryMap params: Map<String, String>): Observable<Response<String>>
}
