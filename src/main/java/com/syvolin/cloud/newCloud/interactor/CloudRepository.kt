/*
 * Builds request parameter maps for cloud-storage service, order, payment, device-binding, banner
 * and video endpoints, sends them through CloudOrderApi, and returns each reply as an RxJava
 * Observable. Most methods start from buildBaseParams, which supplies userid and region from
 * httpEngine.user, then add fixed fields such as seq "1" and their own arguments. Payment and card
 * calls first pass the map and the user token through ApiHeaders.helper.withHmac; the others send
 * the map as it is. Every result is composed with the RetrofitUtil response transformer, which
 * turns an Observable of Response<T> into an Observable of T. Each call builds a new map and the
 * class keeps no mutable state, so methods can be called in any order, but user and server-config
 * values are read at call time.
 */
package com.syvolin.cloud.newCloud.interactor

import android.text.TextUtils

import com.google.gson.JsonElement
import com.syvolin.base.BaseApplication
import com.syvolin.base.di.HttpEngine
import com.syvolin.base.http.ApiHeaders
import com.syvolin.base.http.Response
import com.syvolin.base.http.RetrofitUtil
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.CloudManager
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
import io.reactivex.ObservableTransformer

import java.util.HashMap

/**
 *
 * @param cloudApi CloudOrderApi
 * @param httpEngine HttpEngine
 */
class CloudRepository (private val cloudApi: CloudOrderApi, private val httpEngine: HttpEngine)  {

    /**
     * The return type shows the transformer turns an Observable of Response<T> into an Observable
     * of T, so callers get the payload type. What it does with threads or failed responses is
     * decided inside RetrofitUtil.getResponseTransformer.
     */
    private fun <T> applySchedulers(): ObservableTransformer<Response<T>, T> {
        return RetrofitUtil.getResponseTransformer()
    }

    /**
     * A new map is built on each call, so a method can add or remove keys without affecting other
     * requests; queryNearlySevenDay relies on this when it drops region. userId and region are
     * read from httpEngine.user every time, so a change of user is picked up on the next request.
     */
    private fun buildBaseParams(): HashMap<String, String> {
        val params: HashMap<String, String> = HashMap()
        params["userid"] = httpEngine.user.userId
        params["region"] = httpEngine.user.region
        return params
    }

    fun queryOrder(code: String): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["code"] = code
        // The platform comes from the server config here, while queryServiceList, getCloudNewUser
        // and getCloudTrial take it as an argument from the caller.
        params["appPlatform"] = httpEngine.serverInfo.config.platform
        return cloudApi.queryCode(params)
            .compose(applySchedulers())
    }

    fun queryServiceList(appPlatform: String): Observable<List<ServiceInfo>> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["appPlatform"] = appPlatform
        // The filter is added only when the argument equals "neutral" exactly; any other platform
        // value sends no businessTypes key at all.
        if ("neutral" == appPlatform) {
            params["businessTypes"] = "1,7"
        }
        return cloudApi.getServiceList(params)
            .compose(applySchedulers())
    }

    fun setAlipayResult(orderCode: String): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["orderCode"] = orderCode
        // The map is signed with the current user token before sending, as in the other payment
        // and card calls; setCloudFlag, device binding and video calls send their maps unsigned.
        return cloudApi.queryAliPayStatus(ApiHeaders.helper.withHmac(params, httpEngine.user.token))
            .compose(applySchedulers())
    }

    fun setCloudFlag(flag: Boolean, uid: String, mode: String): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["uid"] = uid
        params["mode"] = mode
        // The boolean becomes "1" for true and "0" for false.
        params["state"] = if (flag) "1" else "0"
        return cloudApi.getCssFlag(params)
            .compose(applySchedulers())
    }

    fun setDeviceBind(businessOrderCode: String, uid: String, bindType: Boolean): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["businessOrderCode"] = businessOrderCode
        params["devUid"] = uid
        // Binding sends state "1", and false sends "2" rather than the "0" used by setCloudFlag.
        params["state"] = if (bindType) "1" else "2"
        return cloudApi.bindCloud(params)
            .compose(applySchedulers())
    }

    /**
     * Builds the same request as setDeviceBind on the same bindCloud endpoint, plus a fixed
     * version "1" field.
     */
    fun setDeviceBindWithVersion(businessOrderCode: String, uid: String, bindType: Boolean): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["businessOrderCode"] = businessOrderCode
        params["devUid"] = uid
        params["version"] = "1"
        params["state"] = if (bindType) "1" else "2"
        return cloudApi.bindCloud(params)
            .compose(applySchedulers())
    }

    fun setWechatPayResult(orderCode: String): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["orderCode"] = orderCode
        return cloudApi.getWechatPayStatus(ApiHeaders.helper.withHmac(params, httpEngine.user.token))
            .compose(applySchedulers())
    }

    /**
     * Sends a request identical to setWechatPayResult, same endpoint, keys and signing, so any
     * difference between the two lies only in how callers use them.
     */
    fun setWechatPayResultRetry(orderCode: String): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["orderCode"] = orderCode
        return cloudApi.getWechatPayStatus(ApiHeaders.helper.withHmac(params, httpEngine.user.token))
            .compose(applySchedulers())
    }

    fun activateDeviceCloud(uid: String): Observable<String> {
        val params = buildBaseParams()
        params["uid"] = uid
        // appSystem is the fixed value "2", the same value cardActivate and getBannerAllList send.
        params["appSystem"] = "2"
        params["seq"] = "1"
        params["appPlatfrom"] = httpEngine.serverInfo.config.platform
        params["country"] = httpEngine.user.country
        // This sets region to the same user region that buildBaseParams already stored, so the
        // value sent does not change.
        params["region"] = httpEngine.user.region
        return cloudApi.activateDevice(params)
            .compose(applySchedulers())
    }

    fun cardActivate(
        chargeCardPwd: String,
        orderCode: String,
        cloudType: Int,
        skuId: Int,
        uid: String
    ): Observable<CardActivationCodeInfo> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["appSystem"] = "2"
        params["chargeCardPwd"] = chargeCardPwd
        // Optional fields are left out rather than sent empty: an empty orderCode or uid and a
        // zero cloudType or skuId add no key. For example, cardActivate("pwd", "", 0, 5, "") sends
        // skuId "5" but no orderCode, payType or uid.
        if (!TextUtils.isEmpty(orderCode)) {
            params["orderCode"] = orderCode
        }
        if (cloudType != 0) {
            // cloudType is sent under the key payType as a decimal string, so 3 becomes "3".
            params["payType"] = "" + cloudType
        }
        if (!TextUtils.isEmpty(uid)) {
            params["uid"] = uid
        }
        if (skuId != 0) {
            params["skuId"] = "" + skuId
        }
        params["appPlatfrom"] = httpEngine.serverInfo.config.platform
        params["country"] = httpEngine.user.country
        return cloudApi.activateCardRelation(ApiHeaders.helper.withHmac(params, httpEngine.user.token))
            .compose(applySchedulers())
    }

    fun deleteCloudVideo(
        uid: String,
        startTime: Long,
        endTime: Long
    ): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["uid"] = uid
        // The times are only turned into decimal strings; no unit conversion is done, so the
        // server receives whatever unit the caller passed.
        params["start_time"] = ("" + startTime)
        params["end_time"] = ("" + endTime)
        return cloudApi.deleteVideos(params)
            .compose(applySchedulers())
    }

    fun deleteService(businessOrderCode: String): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["businessOrderCode"] = businessOrderCode
        // Deletion is addressed only by businessOrderCode plus the base user fields, and the
        // request is not signed.
        return cloudApi.deleteOrderByBusinessCode(params)
            .compose(applySchedulers())
    }

    fun getActiveInfo(uids: String): Observable<List<FreeCloudInfo>> {
        val params = buildBaseParams()
        params["seq"] = "1"
        // uids is sent unchanged under the single key uid; this method does no splitting or
        // joining.
        params["uid"] = uids
        params["region"] = httpEngine.user.region
        return cloudApi.getFreeCloudListByUids(params)
            .compose(applySchedulers())
    }

    fun getAlipayInfo(orderCode: String): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["region"] = httpEngine.user.region
        params["orderCode"] = orderCode
        return cloudApi.getAliPayInfo(params)
            .compose(applySchedulers())
    }

    fun getAlipayRenewInfo(orderCode: String): Observable<String> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["region"] = httpEngine.user.region
        params["orderCode"] = orderCode
        // Unlike getAlipayInfo, which sends the same keys unsigned to getAliPayInfo, this renewal
        // request is signed and goes to the contract-order endpoint.
        return cloudApi.createAliContractOrder(ApiHeaders.helper.withHmac(params, httpEngine.user.token))
            .compose(applySchedulers())
    }

    fun getBannerAllList(): Observable<BannerDetailInfo> {
        // The map is built by hand instead of through buildBaseParams, but it ends up with the
        // same userid and region plus appSystem, platform and country.
        val params: HashMap<String, String> = HashMap()
        params["appSystem"] = "2"
        params["seq"] = "1"
        params["userid"] = httpEngine.user.userId
        params["region"] = httpEngine.user.region
        params["appPlatform"] = httpEngine.serverInfo.config.platform
        params["country"] = httpEngine.user.country
        return cloudApi.getBannerList(params)
            .compose(applySchedulers())
    }

    fun getBannerStatistics(bannerId: String): Observable<String> {
        // Only seq, bannerId and userid are sent; region, platform and country are not part of
        // this request.
        val params: HashMap<String, String> = HashMap()
        params["seq"] = "1"
        params["bannerId"] = bannerId
        params["userid"] = httpEngine.user.userId
        return cloudApi.reportBannerStatistics(params)
            .compose(applySchedulers())
    }

    fun getCloudFreeInfo(uid: String): Observable<FreeCloudInfo> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["uid"] = uid
        params["region"] = httpEngine.user.region
        return cloudApi.getFreeCloudInfo(params)
            .compose(applySchedulers())
    }

    /**
     * expire and both times are sent as decimal strings, and pinCodeHash goes under pincode
     * exactly as given; no hashing happens here.
     */
    fun getCloudImages(
        uid: String,
        expire: Long,
        startTime: Long,
        endTime: Long,
        pinCodeHash: String
    ): Observable<CloudImageInfoObject> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["expire"] = "" + expire
        params["uid"] = uid
        params["start_time"] = ("" + startTime)
        params["end_time"] = ("" + endTime)
        params["pincode"] = pinCodeHash
        return cloudApi.getCloudImages(params)
            .compose(applySchedulers())
    }

    fun getCloudNewUser(appPlatform: String): Observable<JsonElement> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["appPlatform"] = appPlatform
        params["region"] = httpEngine.user.region
        return cloudApi.getNewUserInfo(params)
            .compose(applySchedulers())
    }

    fun getCloudTrial(appPlatform: String): Observable<TrialInfo> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["appPlatform"] = appPlatform
        params["region"] = httpEngine.user.region
        return cloudApi.getTrial(params)
            .compose(applySchedulers())
    }

    fun getCloudVideo(
        uid: String,
        startTime: Long,
        endTime: Long,
        pincode: String
    ): Observable<HashMap<String, String>> {
        // Same keys as getCloudImages minus expire; the reply is delivered as a plain
        // string-to-string map rather than a bean.
        val params = buildBaseParams()
        params["seq"] = "1"
        params["uid"] = uid
        params["start_time"] = ("" + startTime)
        params["end_time"] = ("" + endTime)
        params["pincode"] = pincode
        return cloudApi.getVideoMap(params)
            .compose(applySchedulers())
    }

    fun getCloudVideoDayList(
        uid: String,
        startTime: Long,
        endTime: Long
    ): Observable<List<QuickViewDay>> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["uid"] = uid
        params["start_time"] = ("" + startTime)
        params["end_time"] = ("" + endTime)
        // Sends the same keys as deleteCloudVideo but to the quick-view endpoint, and the reply is
        // a list of QuickViewDay.
        return cloudApi.getQuickView(params)
            .compose(applySchedulers())
    }

    fun queryNearlySevenDay(): Observable<NearlysevendayBean> {
        val params = buildBaseParams()
        // region is removed right after buildBaseParams adds it, so this request carries userid
        // but no region.
        params.remove("region")
        params["seq"] = "1"
        // The newUser flag is added only when the module config's userType equals the newUserType
        // constant; otherwise no flag key is sent.
        if (CloudManager.moduleConfig.userType == CloudConstants.CloudConfigManager.newUserType) {
            params["flag"] = "newUser"
        }
        params["appPlatform"] = httpEngine.serverInfo.config.platform
        return cloudApi.getNearlySevenDay(params)
            .compose(applySchedulers())
    }

    fun getPendingOrder(beforeOrderCode: String): Observable<OrderInfo> {
        val params = buildBaseParams()
        params["seq"] = "1"
        // The argument is sent under orderCode, the same key the payment calls use for the current
        // order.
        params["orderCode"] = beforeOrderCode
        return cloudApi.getChangeOrder(params)
            .compose(applySchedulers())
    }

    fun getAppVersion(appCode: String): Observable<JsonElement> {
        val params: HashMap<String, String> = HashMap()
        // appId is the package name of the running application, taken from BaseApplication at call
        // time.
        val appPackage = BaseApplication.getInstance().packageName
        params["appId"] = appPackage
        params["appCode"] = appCode
        // The platform is the fixed "1" here, not httpEngine.serverInfo.config.platform, and no user
        // fields are sent, so this call does not depend on a logged-in user.
        params["appPlatform"] = "1"
        return cloudApi.getAppVersion(params)
            .compose(applySchedulers())
    }

    fun getWechatAutoRenew(
        orderCode: String,
        name: String,
        planId: String
    ): Observable<String> {
        // Sends the same keys as getWechatRenewPay but to the pre-entrust endpoint, and the reply
        // is a plain string instead of WechatPayInfo.
        val params = buildBaseParams()
        params["seq"] = "1"
        params["region"] = httpEngine.user.region
        params["orderCode"] = orderCode
        params["account"] = name
        params["planId"] = planId
        return cloudApi.createWechatPreEntrust(ApiHeaders.helper.withHmac(params, httpEngine.user.token))
            .compose(applySchedulers())
    }

    fun getWechatPayInfo(orderCode: String): Observable<WechatPayInfo> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["region"] = httpEngine.user.region
        params["orderCode"] = orderCode
        // Signed like the other payment calls; the reply is parsed into WechatPayInfo rather than
        // returned as a string.
        return cloudApi.createWechatPrepay(ApiHeaders.helper.withHmac(params, httpEngine.user.token))
            .compose(applySchedulers())
    }

    fun getWechatRenewPay(
        orderCode: String,
        name: String,
        planId: String
    ): Observable<WechatPayInfo> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["region"] = httpEngine.user.region
        params["orderCode"] = orderCode
        params["account"] = name
        params["planId"] = planId
        // name is sent under the key account, and planId is passed through unchanged.
        return cloudApi.createWechatContractOrder(ApiHeaders.helper.withHmac(params, httpEngine.user.token))
            .compose(applySchedulers())
    }

    fun queryAutoSku(chargeCardPwd: String): Observable<JsonElement> {
        val params = buildBaseParams()
        params["seq"] = "1"
        // This lookup carries chargeCardPwd like cardActivate but is sent unsigned, with
        // appPlatform taken from the server config.
        params["appPlatform"] = httpEngine.serverInfo.config.platform
        params["country"] = httpEngine.user.country
        params["chargeCardPwd"] = chargeCardPwd
        return cloudApi.getCardAutoSku(params)
            .compose(applySchedulers())
    }

    /**
     * Only the device uid is added to the base fields; the reply is parsed into DeviceCloudInfo.
     */
    fun queryDeviceCloudInfo(uid: String): Observable<DeviceCloudInfo> {
        val params = buildBaseParams()
        params["seq"] = "1"
        params["uid"] = uid
        return cloudApi.getCloudStatus(params)
            .compose(applySchedulers())
    }

    /**
     * No device filter is sent, so the request is just the base user fields plus seq; the reply is
     * parsed as a list of CloudDeviceInfo.
     */
    fun queryDeviceCloudList(): Observable<List<CloudDeviceInfo>> {
        val params = buildBaseParams()
        params["seq"] = "1"
        return cloudApi.getDeviceList(params)
            .compose(applySchedulers())
    }
}
