/*
 * Routes the emergency feature by the account's service state. E911Manager caches the
 * server-reported state and the user's addresses, and onE911Clicked sends the user to purchase,
 * authorization, address entry or alert sending. The singleton is filled by dependency injection
 * through registerSelf, so its injected fields are usable only after E911Initializer.init. In this
 * class only requestE911Info sets e911Info, and onE911Clicked does nothing while it is null.
 * Sending an alert first resolves the device's address, either from the cache or from two chained
 * server queries. It then either asks the user through E911DialogFragment or posts the alert, and
 * E911AlertObserver reports the outcome to an AlertCallback.
 */
package com.syvolin.cloud.e911

import android.os.Bundle
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.di.AppParams
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseActivity
import com.syvolin.cloud.R
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.e911.api.E911Repository
import com.syvolin.cloud.e911.AddressDeviceList
import com.syvolin.cloud.e911.bean.AddressInfo
import com.syvolin.cloud.e911.dialog.E911DialogFragment
import com.syvolin.cloud.newCloud.bean.E911AuthInfo
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.cloud.newCloud.download.CloudManager
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Named

/**
 * The constructor is private, so the only instance comes from InstanceHolder through the
 * companion's instance field.
 */
class E911Manager private constructor() {
    @Inject
    lateinit var e911Service: E911Repository

    @Inject
    lateinit var deviceDataSource: DeviceManager

    @Inject
    lateinit var yiStatistic: DeviceBuilder

    @Inject
    lateinit var appParams: AppParams

    @Inject
    lateinit var user: UserSettings

    /**
     * Compared in onE911Clicked against the configured E911 platform to choose between the generic
     * and the E911 purchase page.
     */
    @Inject
    @field:Named("platform")
    lateinit var platform: String

    /**
     * Latest state from requestE911Info. It is null until that stream emits, and every state check
     * below treats null as no service.
     */
    var e911Info: E911Info? = null
    /**
     * One-shot flag: when set, the next buy-flow click uses a fixed shop URL instead of the
     * configured one, and the flag is then cleared.
     */
    private var reloadBuyPage = false
    /**
     * One-shot flag: when set, the next successful auth-URL fetch finishes the calling activity
     * before opening the auth page, and the flag is then cleared.
     */
    private var finishAfterAuth = false
    /**
     * Address cache. While it is non-empty, selectAddress searches it instead of querying the
     * server.
     */
    private val addressInfoList: MutableList<AddressInfo> = java.util.ArrayList()

    fun setReloadBuyPage(reloadBuyPage: Boolean) {
        this.reloadBuyPage = reloadBuyPage
    }

    fun setFinishAfterAuth(finishAfterAuth: Boolean) {
        this.finishAfterAuth = finishAfterAuth
    }

    /**
     * Both the region (the account's server, "USA", which also serves other countries) and the
     * account's country code must match.
     */
    val isUsRegion: Boolean
        get() = user.region == "USA" && user.accountInfo.countryCode == "US"

    /**
     * True only when the service is in use (state 20) and progress is not 2. For example, state 20
     * with progress 1 gives true, and state 10 gives false.
     */
    fun shouldShowE911Prompt(): Boolean {
        return e911Info != null && e911Info!!.progress != 2 && e911InUse
    }

    fun addAddressInfo(addressInfo: AddressInfo) {
        addressInfoList.add(addressInfo)
    }

    /**
     * Replaces the cache contents in place, so the list returned by allAddressInfo reflects the
     * change.
     */
    fun setAddressInfoList(addressInfoList: List<AddressInfo>) {
        this.addressInfoList.clear()
        this.addressInfoList.addAll(addressInfoList)
    }

    /**
     * Returns the backing mutable list itself, not a copy.
     */
    val allAddressInfo: List<AddressInfo>
        get() = addressInfoList

    /**
     * Outcome of an alert send, delivered by E911AlertObserver. Callers may pass null to ignore
     * it.
     */
    interface AlertCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Injects the fields above through the component. E911Initializer.init calls this right after
     * building the component, and reading any injected field before then throws.
     */
    fun registerSelf() {
        E911Initializer.e911Component.injectFragment(this)
    }

    /**
     * State 0 and any state other than 10 or 20 count as needing activation; 10 and 20 do not.
     */
    fun needsE911Activation(): Boolean {
        return e911Info != null && e911Info!!.service.state != 10 && e911Info!!.service.state != 20
    }

    val e911InUse: Boolean
        get() = if (e911Info != null && e911Info!!.service.state == 20) {
            true
        } else false

    // from: 1 = opened from the alarm page, 2 = opened from the live page
    fun onE911Clicked(baseActivity: BaseActivity, uid: String?, callback: AlertCallback?, from: Int) {
        // Without a stored state nothing happens, and the callback is never called.
        if (e911Info == null) {
            AppLogger.debug("no e911 info, return directly")
            return
        }
        // service state: 0 and 10 lead to the purchase flow, 20 means the service is in use
        when (e911Info!!.service.state) {
            0, 10 -> {
                AppLogger.info("e911 state to buy")
                // The buy URL comes from the loaded params file, under a key chosen by
                // CloudConstants.
                var path = appParams.getParam(CloudConstants.CloudConfigManager.getE911BuyUrlKey())
                // reloadBuyPage overrides the configured URL with a fixed shop URL, and the query
                // part depends on the cloud test mode.
                if (reloadBuyPage) {
                    path = ("https://app.shop.example/#/toE911Buy"
                            + if (com.syvolin.cloud.newCloud.CloudManager.isTestMode) "?test=false" else "")
                }
                // Cleared whether or not it was used, so the override lasts for one click.
                reloadBuyPage = false
                // Opens the generic purchase page only when the account has no cloud service, the
                // injected platform differs from the E911 platform, and the module-platform check
                // passes. Otherwise the E911 buy page opens in the web view with path.
                if (!CloudManager.getInstance().isHasService() &&
                    !TextUtils.equals(
                        platform,
                        CloudConstants.CloudConfigManager.getE911Platform()
                    ) && (!TextUtils.equals(
                        com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform,
                        CloudConstants.CloudConfigManager.getPrimaryE911Module()
                    ) || !TextUtils.equals(
                        com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform,
                        CloudConstants.CloudConfigManager.getSecondaryE911Module()
                    ))
                ) {
                    AppLogger.info("e911 go to buy")
                    CloudManager.getInstance().openDefaultPurchase()
                } else {
                    AppLogger.info("e911 go to e911 buy")
                    ARouter.getInstance().build("/e911/webview")
                        .withString("path", path)
                        .navigation()
                }
                // Records which screen led to the purchase page. Any other from value records
                // nothing.
                when (from) {
                    1 -> yiStatistic.build(baseActivity).event("pay_page_from_alarm").send()
                    2 -> yiStatistic.build(baseActivity).event("pay_page_from_live").send()
                    else -> {}
                }
            }
            20 -> {
                AppLogger.info("e911 state inusing")
                // Progress within the in-use state: 0 needs authorization, 1 needs an address, and
                // any other value means setup is done.
                when (e911Info!!.progress) {
                    0 -> {
                        showLoading(baseActivity)
                        // Fetches the authorization URL and delivers it on the main thread. The
                        // subscription is tied to the activity's lifecycle through AutoDispose.
                        e911Service.getE911AuthUrl()
                            .observeOn(AndroidSchedulers.mainThread()).`as`(
                                AutoDispose.autoDisposable<E911AuthInfo>(
                                    AndroidLifecycleScopeProvider.from(baseActivity)
                                )
                            )
                            .subscribe(object : BaseObserver<E911AuthInfo>() {
                                override fun onError(e: Throwable) {
                                    super.onError(e)
                                    dismissLoading(baseActivity)
                                    AppLogger.error("get e911 auth url error $e")
                                    showErrorTip(baseActivity, R.string.network_failed_request)
                                    // A failed fetch closes the calling activity after showing the
                                    // error tip.
                                    baseActivity.finish()
                                }

                                override fun onNext(authInfo: E911AuthInfo) {
                                    dismissLoading(baseActivity)
                                    AppLogger.info("e911 to auth page")
                                    // Finishing before navigating removes the caller, so going
                                    // back from the auth page does not return to it.
                                    if (finishAfterAuth) {
                                        finishAfterAuth = false
                                        baseActivity.finish()
                                    }
                                    ARouter.getInstance().build("/e911/webview")
                                        .withString("path", authInfo.authorizeUrl)
                                        .navigation()
                                }
                            })
                    }
                    1 -> {
                        AppLogger.info("e911 state enter address")
                        // The response page is opened first, so the address page is started on top
                        // of it.
                        ARouter.getInstance().build("/e911/emergencyResponse").navigation()
                        ARouter.getInstance().build("/e911/enterAddress")
                            .withBoolean("NEW_PAYMENT", true)
                            .navigation()
                    }
                    else -> if (TextUtils.isEmpty(uid)) {
                        // With no device uid there is no device to alert for, so only the main
                        // response page opens.
                        AppLogger.info("e911 state to main page")
                        ARouter.getInstance().build("/e911/emergencyResponse").navigation()
                    } else {
                        AppLogger.info("e911 state send alert")
                        when (from) {
                            1 -> yiStatistic.build(baseActivity).event("pay_page_from_alarm")
                                .send()
                            2 -> yiStatistic.build(baseActivity).event("pay_page_from_live").send()
                            else -> {}
                        }
                        // uid is non-empty here, and sendE911Alert's non-null assertion relies on
                        // that.
                        selectAddress(baseActivity, uid, callback, from)
                    }
                }
            }
            else -> ARouter.getInstance().build("/e911/emergencyResponse").navigation()
        }
    }

    /**
     * Stores the state as a side effect of map, so e911Info changes only once a caller subscribes
     * and the server emits. The map and everything downstream run on the io scheduler.
     */
    fun requestE911Info(): Observable<E911Info> {
        return e911Service.getE911State().observeOn(Schedulers.io()).map { info ->
            storeE911Info(info)
        }
    }

    private fun storeE911Info(e911Info: E911Info): E911Info {
        this@E911Manager.e911Info = e911Info
        return e911Info
    }

    private fun selectAddress(
        activity: BaseActivity,
        uid: String?,
        callback: AlertCallback?,
        from: Int
    ) {
        // An empty cache triggers the server path. Otherwise only the cache is searched and the
        // server is not asked.
        if (addressInfoList.isEmpty()) {
            showLoading(activity)
            // Filled by replaceAddressList inside flatMap and read later by findAddressForUid, so
            // the two steps share the server's addresses through this local list.
            val replacedAddressesList: MutableList<AddressInfo> =
                java.util.ArrayList<AddressInfo>()
            // Chains the address query into the address-device query. The addresses reach the
            // final map only through replacedAddressesList.
            e911Service.queryAddresses()
                .flatMap { addressInfos ->
                    replaceAddressList(replacedAddressesList, addressInfos)
                }
                .observeOn(Schedulers.io())
                .map { addressDeviceLists ->
                    findAddressForUid(
                        replacedAddressesList, uid, addressDeviceLists
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<AddressInfo>(activity.scopeProvider))
                .subscribe(object : BaseObserver<AddressInfo>() {
                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        dismissLoading(activity)
                        AppLogger.error("get address failed $throwable")
                        showErrorTip(activity, R.string.network_failed_request)
                    }

                    override fun onNext(addressInfo: AddressInfo) {
                        // The code treats addressId 0 as meaning the device belongs to no address.
                        // findAddressForUid returns a fresh AddressInfo in that case.
                        if (addressInfo.addressId == 0) {
                            dismissLoading(activity)
                            AppLogger.debug("get from server and no address")
                            if (from == 2) {
                                yiStatistic.build(activity)
                                    .event("e911_select_address_from_live").send()
                            } else if (from == 1) {
                                yiStatistic.build(activity)
                                    .event("e911_select_address_from_alarm").send()
                            }
                            // Without GOOGLE_ADDRESS, the dialog opens with no preselected
                            // address.
                            val args = Bundle()
                            args.putString("uid", uid)
                            val fragment: E911DialogFragment =
                                E911DialogFragment.getInstance()
                            fragment.withCallback(callback)
                            fragment.withArguments(args)
                            fragment.show(activity.supportFragmentManager)
                        } else {
                            AppLogger.debug(
                                "get from server and found address " +
                                        addressInfo.addressId
                            )
                            // From the live page, the found address is passed to the dialog. From
                            // anywhere else, the alert is sent at once, and the loading indicator
                            // stays up until E911AlertObserver dismisses it.
                            if (from == 2) {
                                dismissLoading(activity)
                                val args = Bundle()
                                args.putString("uid", uid)
                                args.putSerializable(
                                    "GOOGLE_ADDRESS",
                                    addressInfo
                                )
                                val fragment: E911DialogFragment =
                                    E911DialogFragment.getInstance()
                                fragment.withCallback(callback)
                                fragment.withArguments(args)
                                fragment.show(activity.supportFragmentManager)
                            } else {
                                sendE911Alert(activity, uid, addressInfo, callback)
                            }
                        }
                    }
                })
        } else {
            // The first cached address whose device list contains uid wins, and the method returns
            // right after acting on it.
            for (addressInfo in addressInfoList) {
                for (info in addressInfo.deviceList) {
                    if (TextUtils.equals(info.uid, uid)) {
                        AppLogger.debug(
                            "get local server and found address " +
                                    addressInfo.addressId
                        )
                        if (from == 2) {
                            dismissLoading(activity)
                            val args = Bundle()
                            args.putString("uid", uid)
                            args.putSerializable("GOOGLE_ADDRESS", addressInfo)
                            val fragment: E911DialogFragment =
                                E911DialogFragment.getInstance()
                            fragment.withCallback(callback)
                            fragment.withArguments(args)
                            fragment.show(activity.supportFragmentManager)
                            return
                        } else {
                            // Loading is shown here because this cache path has not shown it yet.
                            // E911AlertObserver dismisses it.
                            showLoading(activity)
                            sendE911Alert(activity, uid, addressInfo, callback)
                            return
                        }
                    }
                }
            }
            // Reached only when no cached address holds the device, so the dialog opens without an
            // address.
            when (from) {
                1 -> yiStatistic.build(activity).event("e911_select_address_from_alarm")
                    .send()
                2 -> yiStatistic.build(activity).event("e911_select_address_from_live")
                    .send()
                else -> {}
            }
            val args = Bundle()
            args.putString("uid", uid)
            val fragment: E911DialogFragment = E911DialogFragment.getInstance()
            fragment.withCallback(callback)
            fragment.withArguments(args)
            fragment.show(activity.supportFragmentManager)
        }
    }

    /**
     * Copies the server's addresses into the shared list before switching to the device query. The
     * list is therefore filled by the time the device list arrives.
     */
    private fun replaceAddressList(
        replacedAddressesList: MutableList<AddressInfo>,
        it: List<AddressInfo>
    ): ObservableSource<List<AddressDeviceList>> {
        replacedAddressesList.clear()
        replacedAddressesList.addAll(it)
        return e911Service.getAddressDevices()
    }

    // Attaches the online devices to their addresses, caches the result and returns the address of the given device
    private fun findAddressForUid(
        replacedAddressesList: List<AddressInfo>,
        uid: String?,
        it: List<AddressDeviceList>
    ): AddressInfo {
        // Each address receives the devices the server lists under the same addressId, keeping
        // only those found locally and online. For example, addresses 5 and 7 with the device list
        // {7: cam1 online, cam2 offline} give address 7 the single device cam1.
        for (addressInfo in replacedAddressesList) {
            for (addressDeviceList in it) {
                if (addressInfo.addressId == addressDeviceList.addressId) {
                    // A null device list from the server is replaced with an empty one, so the
                    // loop below does not throw.
                    if (addressDeviceList.devices == null) {
                        addressDeviceList.devices = java.util.ArrayList()
                    }
                    for (info in addressDeviceList.devices) {
                        val device = deviceDataSource.findDevice(info.uid)
                        if (device != null && device.isOnline) {
                            addressInfo.deviceList.add(info)
                        }
                    }
                }
            }
        }
        // Caches the merged addresses, so later selectAddress calls take the cache path.
        setAddressInfoList(replacedAddressesList)
        // Searches the cache that was just set. In the example above, uid cam1 yields address 7,
        // and cam2 falls through to the empty AddressInfo.
        for (addressInfo in addressInfoList) {
            for (info in addressInfo.deviceList) {
                if (info.uid == uid) {
                    return addressInfo
                }
            }
        }
        return AddressInfo()
    }

    private fun sendE911Alert(
        activity: BaseActivity,
        uid: String?,
        addressInfo: AddressInfo,
        callback: AlertCallback?
    ) {
        // The assertion throws if uid is null. The subscription is tied to the activity's
        // lifecycle, and its result goes to E911AlertObserver.
        e911Service.sendE911Alert(
            uid!!,
            addressInfo.addressId
        ).`as`(AutoDispose.autoDisposable<String>(AndroidLifecycleScopeProvider.from(activity)))
            .subscribe(E911AlertObserver(callback, this, activity))
    }

    private fun showLoading(activity: BaseActivity) {
        activity.showLoading()
    }

    private fun dismissLoading(activity: BaseActivity) {
        activity.dismissLoading()
    }

    private fun showErrorTip(activity: BaseActivity, resId: Int) {
        // Shows the string resource through the activity's message helper.
        activity.helper.showMessage(resId)
    }

    /**
     * instance is read from the holder object, so the process has one manager, whose injected
     * fields stay empty until registerSelf runs.
     */
    companion object {
        @JvmField
        val instance: E911Manager = InstanceHolder.instance
    }

    private object InstanceHolder {
        val instance: E911Manager = E911Manager()
    }

    /**
     * Passes the alert result to the optional callback, then hides the loading indicator on both
     * success and error.
     */
    class E911AlertObserver(
        private val callback: AlertCallback?,
        private val e911Manager: E911Manager,
        private val activity: BaseActivity
    ) :
        BaseObserver<String>() {
        override fun onError(e: Throwable) {
            super.onError(e)
            AppLogger.error("send e911 alert error $e")
            callback?.onFailure()
            e911Manager.dismissLoading(activity)
        }

        override fun onNext(result: String) {
            AppLogger.debug("send e911 alert result $result")
            callback?.onSuccess()
            e911Manager.dismissLoading(activity)
        }
    }
}
