/*
 * Wires the app's shared services at startup by building the dependency component with app-side
 * providers, configuring the HTTP client and initializing the cloud, emergency, billing, player
 * and baby modules against that one component. The HTTP setup puts the user token in as the HMAC
 * secret, builds the client header and user agent, and picks the region's server before the
 * engine's base client is built. restartServices re-applies the current region and token and
 * re-initializes most modules without rebuilding the component. The nested classes adapt the app's
 * singletons (DeviceManager, UserManager, PreferenceManager, AlertManager, AlertRepository2) to
 * the interfaces the shared libraries call back into. The initializer itself is a singleton
 * created on first getInstance call.
 */
package com.dorvania.yicamera

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.dorvania.yicamera.alert.Alert
import com.dorvania.yicamera.alert.AlertRepository2
import com.dorvania.yicamera.api.SessionCallback
import com.dorvania.yicamera.api.UserApi
import com.dorvania.yicamera.alert.api.Callback2 as HttpCallback
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.base.CameraManagerProxy
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.bean.AlertSwitchInfo
import com.dorvania.yicamera.db.AlertManager
import com.dorvania.yicamera.j.ProgressCallback
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.SimInfo
import com.dorvania.yicamera.bean.UserInfo
import com.dorvania.yicamera.config.RegionFlags
import com.dorvania.yicamera.config.RegionManager
import com.dorvania.yicamera.config2.RegionUrlSuffix
import com.dorvania.yicamera.config2.ServerUrls
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.facetag.FaceTagManager
import com.dorvania.yicamera.mp4recorder.MP4Recorder
import com.dorvania.yicamera.room.AppDataBase
import com.dorvania.yicamera.soundfile.Voice
import com.dorvania.yicamera.soundfile.VoiceManager
import com.syvolin.base.http.Response
import com.tutk.IOTC.AVFrame
import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.babycam.BabyModuleManager
import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceSource
import com.syvolin.base.bean.DeviceUpdateInfo
import com.syvolin.base.bean.OrderInfo2
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.di.DaggerBaseComponent
import com.syvolin.base.di.HttpEngine
import com.syvolin.base.http.ClientConfig
import com.syvolin.base.http.ServerInfo
import com.syvolin.base.util.ImageUtils
import com.syvolin.base.util.PreferenceManager
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.P2PDevice
import com.syvolin.cloud.billing.BillingComponentHolder
import com.syvolin.cloud.e911.E911Initializer
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.cloud.newCloud.CloudService
import com.syvolin.cloud.newCloud.bean.CloudImageInfo
import com.syvolin.cloud.newCloud.download.CloudManager as CloudInfoManager
import com.syvolin.cloud.newCloud.util.LoadCallback
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.Callback2
import com.syvolin.yiplayer.CameraInterface
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.TypedHolder
import com.syvolin.yiplayer.VideoItem
import com.syvolin.yiplayer.VoiceInfo
import com.syvolin.yiplayer.callback.PlayerCallback as OnRecordListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so getInstance is the only way to get the one instance; initialize
 * must run on it before restartServices, since both read the component that initialize stores on
 * the application.
 */
class AppInitializer private constructor() {
    /**
     * Replaced with the component's httpEngine on every configureServerLocation call, so
     * restartServices always works on the engine of the current component.
     */
    private var cloudClient: HttpEngine? = null
    /**
     * One delegate for the app's lifetime; only initialize hands it to PlayerHolder, and
     * restartServices does not hand it over again.
     */
    private val playerDelegate = PlayerDelegate()

    fun initialize() {
        val application = BaseApplication.getInstance()
        ImageUtils.cameraDirName = "DCIM/YiCamera"
        // Read once here; its token becomes the HMAC secret at first, and configureServerLocation
        // reads the user again so a newer token replaces it.
        val userInfo = UserManager.getInstance().userInfo

        // The component gets the three app-side providers; it must be built and stored on the
        // application before any getAppComponent call below.
        val builder = DaggerBaseComponent.builder()
        builder.application(application)
        builder.deviceManager(DeviceProvider())
        builder.userSettings(AppInfoProvider())
        builder.deviceBuilder(StatisticFactoryProvider())
        builder.appKey("google")
        // Every later getAppComponent call in this class depends on this assignment, so nothing
        // above it may read the component.
        application.appComponent = builder.build()

        // The config object is edited in place and set back on serverInfo before the engine
        // receives it.
        val clientConfig: ClientConfig = application.getAppComponent().serverInfo.config

        clientConfig.hmacEnabled = true
        clientConfig.customDnsEnabled = true
        clientConfig.hmacSecret = userInfo.getToken()
        clientConfig.platform = "yilife"
        // getPackageInfo can throw for an unknown package; the headers are then left unset, but
        // startup goes on with the rest of the configuration.
        try {
            val info = application.packageManager.getPackageInfo(application.packageName, 0)
            // The header joins three parts with ';', so versionCode 57 and versionName "2.1.0"
            // give "android_yilife;57;2.1.0".
            val sb = StringBuilder()
            sb.append("android_yilife")
            sb.append(";")
            sb.append(info.versionCode)
            sb.append(";")
            sb.append(info.versionName)
            val clientHeader = sb.toString()
            // The user agent takes the form "yilife/<versionName> (<model>; Android <release>;
            // <locale>)", with the locale taken from RegionManager.resolveLocale.
            val userAgent = "yilife/" + info.versionName + " (" +
                    Build.MODEL + "; Android " +
                    Build.VERSION.RELEASE + "; " + RegionManager.resolveLocale() + ")"
            clientConfig.commonHeader = clientHeader
            clientConfig.userAgent = userAgent
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val info = application.getAppComponent().serverInfo
        // Runs before initBaseHttp so the engine already has the current user, token and region
        // location when its base client is set up.
        configureServerLocation()

        info.config = clientConfig

        cloudClient = application.getAppComponent().httpEngine
        // serverInfo is assigned before initBaseHttp is called, so the base client is set up from
        // the location and config chosen above.
        cloudClient!!.serverInfo = info
        cloudClient!!.initBaseHttp()

        // All the modules below receive the same component; restartServices repeats these calls
        // after the region changes.
        CloudManager.init(application.getAppComponent(), true)
        E911Initializer.init(application.getAppComponent(), true)
        BillingComponentHolder.init(application.getAppComponent())

        // The player module gets the component and the one PlayerDelegate, through which it calls
        // back into the app's devices, alerts and audio.
        PlayerHolder.init(application.getAppComponent(), playerDelegate)

        CloudManager.moduleConfig = CloudManager.ModuleConfig(
                false, true, "yilife"
            )
        // Set only here; restartServices keeps this CloudCallbacks instance and does not replace
        // it.
        CloudManager.cloudService = CloudCallbacks()

        // Each call builds a new CameraManagerProxy for the baby module, together with the Room
        // database and the application.
        BabyModuleManager.init(
            application.getAppComponent(),
            AppDataBase.getInstance(),
            CameraManagerProxy(),
            application
        )
    }

    /**
     * Re-applies region and token, rebuilds the base HTTP client and re-initializes the modules on
     * the existing component; unlike initialize it leaves headers, PlayerHolder and cloudService
     * alone and also starts FaceTagManager's network.
     */
    fun restartServices() {
        val application = BaseApplication.getInstance()
        configureServerLocation()
        // configureServerLocation has just reset cloudClient from the component, so this rebuilds
        // the client of the current engine with the new location.
        cloudClient!!.initBaseHttp()
        CloudManager.init(application.getAppComponent(), true)
        BillingComponentHolder.init(application.getAppComponent())
        E911Initializer.init(application.getAppComponent(), true)
        CloudManager.moduleConfig = CloudManager.ModuleConfig(
                false, true, "yilife"
            )
        BabyModuleManager.init(
            application.getAppComponent(),
            AppDataBase.getInstance(),
            CameraManagerProxy(),
            application
        )
        // Only restartServices starts FaceTagManager's network; initialize does not.
        FaceTagManager.getInstance().initNetwork()
    }

    /**
     * Chooses the server by region, checking China, then USA, then Europe, and otherwise Asia; for
     * example a USA region sets USA's value to ServerUrls.usUrl and makes USA the location, and
     * the first true check wins.
     */
    fun configureServerLocation() {
        val application = BaseApplication.getInstance()
        val userInfo = UserManager.getInstance().userInfo
        cloudClient = application.getAppComponent().httpEngine
        // The engine's user is refreshed on every call, so a login change takes effect at the next
        // restartServices.
        cloudClient!!.user = userInfo
        val info = application.getAppComponent().serverInfo

        // The token is written into the config on each call, replacing the secret set in
        // initialize.
        info.config.hmacSecret = userInfo.getToken()

        if (RegionManager.isChina()) {
            // The enum constant's value is shared state: assigning it changes the URL for every
            // reader of ServerLocation.CHINA, not only this serverInfo.
            ServerInfo.ServerLocation.CHINA.value = ServerUrls.globalUrl
            info.location = ServerInfo.ServerLocation.CHINA
        } else if (RegionManager.isUsa()) {
            ServerInfo.ServerLocation.USA.value = ServerUrls.usUrl
            info.location = ServerInfo.ServerLocation.USA
        } else if (RegionManager.isEurope()) {
            ServerInfo.ServerLocation.EUROPE.value = ServerUrls.euUrl
            info.location = ServerInfo.ServerLocation.EUROPE
        } else {
            ServerInfo.ServerLocation.ASIA.value = ServerUrls.sgUrl
            info.location = ServerInfo.ServerLocation.ASIA
        }
    }

    /**
     * The component asks this for a builder, and each build call returns a new StatisticBuilder
     * for the given context from the shared factory.
     */
    class StatisticFactoryProvider : DeviceBuilder {
        override fun build(context: Context): DeviceBuilder.Builder {
            return StatisticBuilder.factory.create(context)
        }
    }

    /**
     * Gathers one statistics event across chained calls: setServerUrl stores its argument as
     * eventName, setCredentials adds an extra and setDebug sets the flag; setTimeout then reports
     * it as a duration event and reset as a plain event.
     */
    class StatisticBuilder(private val context: Context) : DeviceBuilder.Builder {
        /**
         * Unset until setServerUrl runs; setTimeout or reset before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var eventName: String
        /**
         * Defaults to true and is handed to StatisticHelper with every report.
         */
        private var enabled: Boolean = true
        /**
         * A repeated key keeps only its last value, and nothing clears the map after a report, so
         * reusing a builder sends the earlier extras again.
         */
        private val extras: HashMap<String, String> = HashMap()

        override fun setDebug(enabled: Boolean): DeviceBuilder.Builder {
            this.enabled = enabled
            return this
        }

        override fun setServerUrl(eventName: String): DeviceBuilder.Builder {
            this.eventName = eventName
            return this
        }

        override fun setCredentials(key: String, value: String): DeviceBuilder.Builder {
            extras[key] = value
            return this
        }

        /**
         * Passes the timeout as the event's duration; it returns nothing, so it ends a call chain.
         */
        override fun setTimeout(timeout: Long) {
            StatisticHelper.reportDurationEventWithFlag(context, enabled, eventName, extras, timeout)
        }

        /**
         * The builder keeps using the context given to its constructor, not this one.
         */
        override fun start(context: Context) {}

        /**
         * Reports without clearing eventName, enabled or extras, so a second reset sends the same
         * event again.
         */
        override fun reset() {
            StatisticHelper.reportEventIfEnabled(
                context,
                enabled,
                eventName,
                extras
            )
        }

        class Factory {
            fun create(context: Context): DeviceBuilder.Builder {
                return StatisticBuilder(context)
            }
        }

        companion object {
            /**
             * One shared Factory; every builder it creates is new and independent.
             */
            val factory = Factory()
        }
    }

    /**
     * Every answer is read live from RegionManager, RegionFlags or UserManager on each call, so
     * nothing here is cached; isVerified and isAdmin always return false.
     */
    class AppInfoProvider : UserSettings {
        override fun getUserName(): String {
            return RegionManager.getCountryCode()
        }

        override fun getUserToken(): String {
            return RegionManager.getTimeZoneId()
        }

        override fun getUserType(): Int {
            return RegionFlags.cloudPlanType
        }

        override fun isLoggedIn(): Boolean {
            return RegionFlags.isUsa
        }

        override fun isVerified(): Boolean {
            return false
        }

        override fun isAdmin(): Boolean {
            return false
        }

        override fun isGuest(): Boolean {
            return RegionFlags.isEurope
        }

        /**
         * Returns the UserManager's current user, so a login change shows at the next call.
         */
        override fun getAccountInfo(): UserInfo {
            return UserManager.getInstance().userInfo
        }

        override fun isNotificationEnabled(): Boolean {
            return RegionManager.isChina()
        }

        override fun setNotificationEnabled(enabled: Boolean) {

        }
    }

    /**
     * Serves the library's device queries from the DeviceManager singleton; the lists come from
     * the manager at the time of each call.
     */
    class DeviceProvider : DeviceSource {
        override fun getDeviceJsonArray(): JSONArray {
            // Returns a new empty array on every call.
            return JSONArray()
        }

        override fun getCameraDevices(): List<DeviceInfo2> {
            // The normal devices are cast to the library's DeviceInfo2 list; getOfflineDeviceInfo
            // returns the same list.
            return DeviceManager.getInstance().getNormalDevices() as List<DeviceInfo2>
        }

        override fun getApDevices(): List<DeviceInfo2> {
            return DeviceManager.getInstance().getNonCategorizedDevices() as List<DeviceInfo2>
        }

        override fun getAllDeviceInfo(): List<DeviceInfo2> {
            // Returns all devices, normal and non-categorized ones alike.
            return DeviceManager.getInstance().getAllDevices()
        }

        override fun getOfflineDeviceInfo(): List<DeviceInfo2> {
            return DeviceManager.getInstance().getNormalDevices() as List<DeviceInfo2>
        }

        override fun fetchAlertSwitch(
            userId: String,
            uid: String,
            commonObserver: BaseObserver<AlertSwitchInfo>
        ) {
            // When no device has this uid no request is made and the observer gets neither onNext
            // nor onError.
            val deviceInfo = DeviceManager.getInstance().getDeviceByUid(uid)
            if (deviceInfo != null) {
                // The client is chosen by the device's third-party-server flag, and the request
                // carries the device's did and the current user's userName.
                HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer)
                    .getAlertSwitch(
                        deviceInfo.did,
                        UserManager.getInstance().userInfo.userName,
                        AlertSwitchCallback(commonObserver)
                    )
            }
        }

        override fun setDeviceName(
            uid: String,
            status: String,
            commonObserver: BaseObserver<Boolean>
        ) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun setDeviceSecret(
            uid: String,
            startTime: String,
            endTime: String,
            commonObserver: BaseObserver<Boolean>
        ) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun getAlertSettings(uid: String): OrderInfo2? {
            // Reads the device's cloud order info from the download CloudManager by uid; the
            // result can be null.
            return CloudInfoManager.getInstance()
                .getDeviceCloudInfo(uid)
        }

        override fun findDevice(uid: String): DeviceInfo2? {
            return DeviceManager.getInstance().getDeviceByUid(uid)
        }

        override fun getSharedDevices(): List<DeviceInfo2> {
            // Keeps a normal device when it is shareable and owned by this user, or when it is
            // shared with the user, so an owned device that is not shareable is left out.
            return DeviceManager.getInstance().getNormalDevices().filter { (it.isShareable && it.isOwnerDevice) || it.isSharedWithMe } as List<DeviceInfo2>
        }

        override fun toP2PDevice(device: DeviceInfo2): P2PDevice {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun toAntsCamera(p2PDevice: P2PDevice): AntsCamera {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        /**
         * Turns one HTTP response into exactly one call on the observer, onNext or onError;
         * onComplete is never called.
         */
        class AlertSwitchCallback(
            private val promise: BaseObserver<AlertSwitchInfo>
        ) : HttpCallback<AlertSwitchInfo>() {
            override fun onSuccess(code: Int, value: AlertSwitchInfo?) {
                // A null value, like any failure, reaches the observer as an error.
                if (value != null) {
                    promise.onNext(value)
                } else {
                    promise.onError(IllegalStateException("empty alert switch, code $code"))
                }
            }

            override fun onFailure(code: Int, errorInfo: Bundle) {
                // Only the code reaches the observer; the errorInfo bundle is dropped.
                promise.onError(IllegalStateException("get alert switch failed $code"))
            }
        }
    }

    /**
     * Hands the player library's requests to the app's device model, preferences and audio;
     * methods that cast to DeviceInfo throw ClassCastException for any other DeviceInfo2
     * implementation.
     */
    class PlayerDelegate : CameraInterface {
        override fun onVideoFrame(avFrame: AVFrame, deviceInfo: DeviceInfo2) {

        }

        override fun onAudioFrame(avFrame: AVFrame, deviceInfo: DeviceInfo2) {

        }

        override fun onProgress(progress: Double, uid: String) {

        }

        override fun play() {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun setStreamType(streamType: Int, deviceInfo: DeviceInfo2) {
            // Stores the given value in the device's pirSensitivity field.
            val info = deviceInfo as DeviceInfo
            info.pirSensitivity = streamType
        }

        override fun getFirmwareInfo(context: Context, did: String, version: String): String {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun setDoorbellMode(mode: Boolean) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun setAudioEnabled(deviceInfo: DeviceInfo2, flag: Boolean) {
            // The player reports whether the camera is open (close_camera); kept as DoOpenCloseCameraUtil keeps it.
            (deviceInfo as DeviceInfo).isLiveOn = flag
        }

        // Pushes the locally stored alarm settings to the server and stores them again once accepted
        override fun stopPlayback(deviceInfo: DeviceInfo2) {
            // Rebuilt from preferences on every call, with defaults flag "1", start hour 8, end
            // hour 18 and interval 2 when nothing is stored; pushFlagVideo is always "1".
            val info = deviceInfo as DeviceInfo
            val alertSwitchInfo = AlertSwitchInfo().apply {
                pushFlagVideo = "1"
                // Keys are the uid followed by the region-suffixed name, so each device keeps
                // separate settings for each region, the same keys AlarmFlagCallback writes.
                flag = PreferenceManager.getInstance()
                    .getString(info.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FLAG"), "1")
                startHour = PreferenceManager.getInstance().getInt(
                    info.uid + RegionUrlSuffix.withRegionSuffix("ALARM_START_TIME"),
                    8
                )
                endHour = PreferenceManager.getInstance().getInt(
                    info.uid + RegionUrlSuffix.withRegionSuffix("ALARM_END_TIME"),
                    18
                )
                pushInterval = PreferenceManager.getInstance().getInt(
                    info.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FREQUENCY"),
                    2
                )
            }
            // The fourth argument is the inverse of the third-party flag; the preferences are
            // written again only on success, so a failure leaves the stored values as they were.
            HttpClientFactory.getClient(info.isUsingThirdPartyServer).setAlertSwitch(
                info.did,
                UserManager.getInstance().userInfo.userName,
                alertSwitchInfo,
                !info.isUsingThirdPartyServer,
                AlarmFlagCallback(info, alertSwitchInfo)
            )
        }

        override fun filterCodes(
            deviceid: List<String>,
            categorys: List<Int>
        ): List<String> {
            // The days that hold stored alerts of these devices and categories (as the message lists ask).
            return AlertManager.getInstance().getAlertTexts(deviceid, categorys)
        }

        override fun getDeviceInfoText(
            deviceInfo: DeviceInfo2,
            deviceInfoReq: AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp
        ): String {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun requestStatus(deviceInfo: DeviceInfo2, yiCallback: Callback2<String>) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun getTimezone(): String {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun pause() {

        }

        override fun requestDeviceInfo(
            antsCamera: AntsCamera,
            uid: String,
            callback: Callback2<JSONObject>?
        ) {
            val userInfo = UserManager.getInstance().userInfo
            // Asks for the device's TNP connection data with the current user's token and secret;
            // TnpInfoCallback stores the answer and passes it to the camera.
            UserApi(userInfo.loadToken(), userInfo.tokenSecret).getTnpDeviceInfo(
                userInfo.userName,
                uid,
                TnpInfoCallback(uid, antsCamera, callback)
            )
        }

        override fun requestJson(deviceInfo: DeviceInfo2, pincode: String, callback: Callback2<JSONObject>?) {
            // The client is chosen by the device's isShared flag, and the request sends the user's
            // name, the device's coverUrl and the pincode.
            HttpClientFactory.getClient(deviceInfo.isShared).getStatusInfo(
                UserManager.getInstance().userInfo.userName,
                deviceInfo.coverUrl,
                pincode,
                PincodeCallback(deviceInfo, pincode, callback)
            )
        }

        override fun updateCloudSetting(
            name: String,
            item: VideoItem,
            callback: LoadCallback<Boolean>
        ) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun isPlaying(): Boolean {
            // Reports whether MP4Recorder is encoding at the moment of the call.
            return MP4Recorder.getInstance().isEncoding
        }

        override fun setStreamQuality(deviceInfo: DeviceInfo2, p2pType: Byte) {
            // The player hands on the frame rate the device reports, kept as CameraPlayerFragment keeps it.
            (deviceInfo as DeviceInfo).networkType = p2pType.toInt()
        }

        override fun queryCloudVideos(
            userName: String,
            prefix: Boolean,
            uid: String,
            categories: List<Int>,
            startTime: Long,
            endTime: Long,
            pageNo: Int,
            pageSize: Int,
            callback: TypedHolder<List<VideoItem>>
        ) {
            // Reads the stored alerts of the range and, with prefix, syncs them from the server into the store;
            // the callback declares no members, so nothing is handed back.
            AlertManager.getInstance().getFooterRefresh(userName, prefix, uid, categories, startTime, endTime, pageNo, pageSize,
                object : ProgressCallback<List<AlertInfo>> {
                    override fun onStart() {}
                    override fun onSuccess(t: List<AlertInfo>) {}
                    override fun onFailure() {}
                })
        }

        override fun setLandscape(landscape: Boolean) {
            // Forwards the flag to DeviceManager.initPppp.
            DeviceManager.initPppp(landscape)
        }

        override fun stop() {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun reset() {

        }

        override fun removeFile(uid: String) {
            // Forwards the uid to CameraManagerProxy.closeEarliestConnectTnpCamera.
            CameraManagerProxy.closeEarliestConnectTnpCamera(uid)
        }

        override fun checkUpdate(
            deviceInfo: DeviceInfo2,
            deviceUpdateInfo: DeviceUpdateInfo,
            yiCallback: Callback2<DeviceUpdateInfo>
        ) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun fetchSimInfo(deviceInfo: DeviceInfo2, yiCallback: Callback2<SimInfo>) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun loadEvents(callback: LoadCallback<List<VoiceInfo>>) {
            val userInfo = UserManager.getInstance().userInfo
            // Builds a VoiceManager for the current user's account on every call.
            val vm = VoiceManager(userInfo.getAccount())
            // Results arrive on the main thread; a list goes through VoiceListConsumer to
            // onSuccess, and an error is logged and ends in onFailure.
            vm.getVoiceList(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(VoiceListConsumer(callback), Consumer<Throwable> { e ->
                    AntsLog.E("get voice list failed ${e.message}")
                    callback.onFailure()
                })
        }

        override fun setRecording(deviceInfo: DeviceInfo2, flag: Boolean) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun setMuted(deviceInfo: DeviceInfo2, flag: Boolean) {

        }

        override fun selectChannel(index: Int, deviceInfo: DeviceInfo2) {
            // Stores the index in the device's motionSensitivity field.
            val info = deviceInfo as DeviceInfo
            info.motionSensitivity = index
        }

        override fun saveSnapshot(context: Context, uid: String, p2pType: String, channel: Int) {
            // Forwards the uid, P2P type and channel to CameraManagerProxy.recordP2pInfo along
            // with the context.
            CameraManagerProxy.recordP2pInfo(context, uid, p2pType, channel)
        }

        override fun handleCloudEvent(item: VideoItem) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun fetchDeviceData(
            deviceInfo: DeviceInfo2,
            version: String,
            yiCallback: Callback2<String>
        ) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun onRelease() {
            // The player screen is gone: its sound leaves the loudspeaker (see setSpeaker).
            audioManager().isSpeakerphoneOn = false
        }

        /**
         * The AudioManager is fetched from the application on each call, so setSpeaker and
         * onRelease act on the same system service.
         */
        private fun audioManager() =
            BaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager

        override fun createCamera(p2PDevice: P2PDevice): AntsCamera {
            // Cameras come from CameraManagerProxy, which owns their creation.
            return CameraManagerProxy.getCamera(p2PDevice)
        }

        override fun createP2PDevice(deviceInfo: DeviceInfo2): P2PDevice {
            // The DeviceInfo conversion builds the P2P device; any other DeviceInfo2 type throws
            // ClassCastException.
            return (deviceInfo as DeviceInfo).toP2PDevice()
        }

        override fun setPlaybackMode(deviceInfo: DeviceInfo2, flag: Int) {
            throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
        }

        override fun setSpeaker(deviceInfo: DeviceInfo2, flag: Boolean) {
            // The player screen routes the device's sound to the loudspeaker as the flag says; onRelease ends it.
            audioManager().isSpeakerphoneOn = flag
        }

        override fun setPlayerListener(onRecordListener: OnRecordListener) {
            // PlayerCallback declares no events, so there is nothing to keep or hand on.
        }

        /**
         * On success stores the pushed settings under the same uid and region keys that
         * stopPlayback reads, plus a video flag, so the next push starts from the values the
         * server accepted.
         */
        class AlarmFlagCallback(
            private val deviceInfo: DeviceInfo,
            private val info: AlertSwitchInfo
        ) : HttpCallback<Void>() {
            override fun onSuccess(code: Int, value: Void?) {
                PreferenceManager.getInstance().putString(
                    deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FLAG"),
                    info.flag
                )
                PreferenceManager.getInstance().putString(
                    deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_VIDEO_FLAG"),
                    info.pushFlagVideo
                )
                PreferenceManager.getInstance().putInt(
                    deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_START_TIME"),
                    info.startHour
                )
                PreferenceManager.getInstance().putInt(
                    deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_END_TIME"),
                    info.endHour
                )
                PreferenceManager.getInstance().putInt(
                    deviceInfo.uid + RegionUrlSuffix.withRegionSuffix("ALARM_FREQUENCY"),
                    info.pushInterval
                )
            }

            override fun onFailure(error: Int, value: Bundle) {
                // A failure is only logged; the preferences keep their earlier values.
                AntsLog.E("set push flag failed $error")
            }
        }

        /**
         * Sends the outcome to the player as a JSON object holding only the code, and records the
         * pincode as the owner id when the server's code is the success code.
         */
        class PincodeCallback(
            private val deviceInfo: DeviceInfo2,
            private val pincode: String,
            private val yiCallback: Callback2<JSONObject>?
        ) : HttpCallback<String>() {
            override fun onSuccess(code: Int, value: String?) {
                // Any other code keeps the old ownerId but still reaches onSuccess, for example
                // {"code": <code>}, so the caller must check the code.
                if (code == Response.SuccessCode) {
                    (deviceInfo as DeviceInfo).ownerId = pincode
                }
                val json = JSONObject()
                json.accumulate("code", code)
                yiCallback?.let {
                    it.onSuccess(json)
                }
            }

            override fun onFailure(code: Int, errorInfo: Bundle) {
                // Failures reach the caller with the code and an empty message.
                yiCallback?.onError(code, "")
            }
        }

        /**
         * Takes the TNP connection data from the response, stores it per uid in preferences and
         * hands the server string and key to the camera.
         */
        class TnpInfoCallback(
            private val uid: String,
            private val camera: AntsCamera?,
            private val callback: Callback2<JSONObject>?
        ) : SessionCallback() {
            override fun handleSuccess(statusCode: Int, json: JSONObject) {
                val code = json.optInt("code")
                val data = json.optJSONObject("data")
                // Data is stored only when the code is the success code and a data object is
                // present; the callback still gets the whole JSON either way.
                if (code == Response.SuccessCode && data != null) {
                    val deviceId = data.optString("DID", "")
                    val serverString = data.optString("InitString", "")
                    val license = data.optString("License", "")
                    // Only the part of the license before the first ':' is the key
                    val licenseSegments = license.split(":").toTypedArray()
                    val key = licenseSegments[0]
                    // Stored under the uid with fixed prefixes; empty values are stored as well.
                    PreferenceManager.getInstance().putString("TNP_DID_PREFIX_" + uid, deviceId)
                    PreferenceManager.getInstance().putString("TNP_SEV_PREFIX_" + uid, serverString)
                    PreferenceManager.getInstance().putString("TNP_KEY_PREFIX_" + uid, key)
                    // The camera is updated only when both the server string and the key are
                    // non-empty.
                    if (!TextUtils.isEmpty(serverString) && !TextUtils.isEmpty(key)) {
                        camera?.updateTnpConnectInfo(serverString, key)
                    }
                }
                callback?.onSuccess(json)
            }

            override fun handleFailure(statusCode: Int, value: String) {
                callback?.onError(statusCode, value)
            }
        }

        class VoiceListConsumer(
            private val simpleCallback: LoadCallback<List<VoiceInfo>>
        ) : Consumer<List<Voice>> {
            override fun accept(value: List<Voice>) {
                // Passes the VoiceManager's list unchanged to the load callback.
                simpleCallback.onSuccess(value)
            }
        }
    }

    /**
     * Answers the cloud module's queries from the alert repository and DeviceManager.
     */
    class CloudCallbacks : CloudService {
        override fun queryImageList(
            deviceUid: String,
            startTime: Long,
            endTime: Long,
            types: List<Int>,
            callback: LoadCallback<List<CloudImageInfo>>
        ) {
            // The cloud module passes seconds and the repository takes milliseconds, so 1,000 s
            // becomes 1,000,000 ms.
            val observerWithToken =
                AlertRepository2.getAlertsByDevices(
                    UserManager.getInstance().userInfo.userName,
                    false,
                    arrayOf(deviceUid),
                    startTime * 1000,
                    endTime * 1000,
                    types.toIntArray()
                )

            observerWithToken.subscribe(Consumer { pageData ->
                val list: MutableList<CloudImageInfo> = ArrayList()
                // A null or empty page still reaches onSuccess with an empty list; only an error
                // from the repository calls onFailure.
                if (pageData != null) {
                    if (pageData.size > 0) {
                        buildCloudImages(deviceUid, pageData, list)
                    }
                }
                callback.onSuccess(list)
            }, Consumer<Throwable> { e ->
                AntsLog.E("query image list failed ${e.message}")
                callback.onFailure()
            })
        }

        override fun requestConfig(sn: String, callback: LoadCallback<JSONObject>) {}

        override fun cancelRequest(uids: String) {
            AntsLog.d("triggerCameraSyncFromServer", "-------------------- uids=$uids")
            // uids is a comma-separated list, so "a,b" queues a sync for "a" and then for "b"; an
            // empty string queues nothing.
            if (!TextUtils.isEmpty(uids)) {
                val array = Regex(",").split(uids!!, 0)
                for (uid in array) {
                    DeviceManager.getInstance().queueSyncDevice(uid)
                }
            }
        }

        // Converts the alerts of one device into cloud image entries, mapping alert kinds to image type codes
        private fun buildCloudImages(
            param: String,
            alerts: List<Alert?>,
            imageInfos: MutableList<CloudImageInfo>
        ) {
            // Null alerts and alerts of other devices are skipped, and results are appended to the
            // caller's list.
            for (alert in alerts) {
                if (alert != null) {
                    if (alert.deviceUid == param) {
                        val imageInfo = CloudImageInfo()
                        // Without a URL pair the image gets empty URL and password; otherwise both
                        // pair members are cast to String.
                        val urlData = alert.firstPair
                        if (urlData == null) {
                            imageInfo.imageUrl = ""
                            imageInfo.imagePassword = ""
                        } else {
                            imageInfo.imageUrl = urlData.first as String
                            imageInfo.imagePassword = urlData.second as String
                        }
                        imageInfo.uid = alert.deviceUid
                        imageInfo.createTime = alert.time
                        // The expiry goes from milliseconds to seconds, while createTime keeps the
                        // alert's value and is read as milliseconds for the header.
                        imageInfo.expireTime = (alert.expireTime / 1000)
                        imageInfo.headerId = getDayPartId(imageInfo.createTime)

                        // Kinds are tested in pairs and the first match sets the type: motion pair
                        // 100, typeSensorOpenAlt or the literal 4 gives 1, baby cry pair 102,
                        // primary and secondary motion 101, baby cry or sound 103, human 104,
                        // doorbell or face 105, sensor pair 106, alt doorbell or face 107, PIR
                        // 108.
                        if (alert.alertKind != Alert.typeMotion
                            && alert.alertKind != Alert.typeMotionLinked
                        ) {
                            if (alert.alertKind != Alert.typeSensorOpenAlt
                                && alert.alertKind != 4
                            ) {
                                if (alert.alertKind != Alert.typeBabyCryAlt
                                    && alert.alertKind != Alert.typeBabyCryLinked
                                ) {
                                    if (alert.alertKind != Alert.TYPE_MOTION_PRIMARY
                                        && alert.alertKind != Alert.typeMotionSecondaryAlt
                                    ) {
                                        if (alert.alertKind != Alert.typeBabyCry
                                            && alert.alertKind != Alert.typeSoundAlt
                                        ) {
                                            if (alert.alertKind != Alert.typeHumanTrack
                                                && alert.alertKind != Alert.typeHumanAltLinked
                                            ) {
                                                if (alert.alertKind != Alert.typeDoorbell
                                                    && alert.alertKind != Alert.typeFaceAlt
                                                ) {
                                                    if (alert.alertKind != Alert.typeSensorAlt
                                                        && alert.alertKind != Alert.typeHumanLinkedTwo
                                                    ) {
                                                        if (alert.alertKind != Alert.typeDoorbellAlt
                                                            && alert.alertKind != Alert.typeFaceLinkedAlt
                                                        ) {
                                                            // Any kind not listed leaves type at
                                                            // CloudImageInfo's default, and the entry is still
                                                            // added.
                                                            if (alert.alertKind == Alert.typePir) {
                                                                imageInfo.type = 108
                                                            }
                                                        } else {
                                                            imageInfo.type = 107
                                                        }
                                                    } else {
                                                        imageInfo.type = 106
                                                    }
                                                } else {
                                                    imageInfo.type = 105
                                                }
                                            } else {
                                                imageInfo.type = 104
                                            }
                                        } else {
                                            imageInfo.type = 103
                                        }
                                    } else {
                                        imageInfo.type = 101
                                    }
                                } else {
                                    imageInfo.type = 102
                                }
                            } else {
                                imageInfo.type = 1
                            }
                        } else {
                            imageInfo.type = 100
                        }
                        // Every matching alert is added, whatever its kind.
                        imageInfos.add(imageInfo)
                    }
                }
            }
        }

        // Start of the day plus the index of the six-hour part of the day (0..3)
        fun getDayPartId(timestamp: Long): Long {
            // Uses the device's default time zone, so the same timestamp can fall into another
            // part or day elsewhere.
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(timestamp)
            val hour = calendar[Calendar.HOUR_OF_DAY]
            var partId = 0
            // Hours run 0..23, so one branch always matches; for a timestamp at 14:30 partId is 2.
            if (hour in 0..5) {
                partId = 0
            } else if (hour in 6..11) {
                partId = 1
            } else if (hour in 12..17) {
                partId = 2
            } else if (hour in 18..23) {
                partId = 3
            }
            // Zeroing these fields gives local midnight, so 14:30 on a day yields that day's
            // midnight in milliseconds plus 2, which keys the six-hour header.
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            return calendar.getTimeInMillis() + partId
        }
    }

    private object SingletonHolder {
        /**
         * Created once, when the holder object is first accessed through getInstance.
         */
        private val appInstance: AppInitializer = AppInitializer()

        val instance: AppInitializer
            get() = appInstance
    }

    companion object {
        /**
         * JvmStatic lets Java callers write AppInitializer.getInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun getInstance(): AppInitializer = SingletonHolder.instance
    }
}
