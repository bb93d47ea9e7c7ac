/*
 * Backs a device-list screen with BehaviorSubjects that the screen observes: errors, load
 * completion, E911 info and updates, warn mode, alert lists and a merged stream of bus events.
 * loadDeviceList is the entry point. Once the device list arrives, it calls loadDevices, which
 * starts six requests that share one AtomicInteger, and whichever finishes last pushes its own
 * result or error into loadDoneSubject. The other public loaders (ads, alerts, warn mode, E911,
 * old alerts) run independently and push into their own subject, or into none. Every Rx
 * subscription is tied to this view model through AutoDispose, and most results are moved to the
 * main thread before they reach a subject.
 */
package com.dorvania.yicamera.devicelist

import android.os.Bundle
import android.text.TextUtils
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.alert.api.HttpClientFactory
import com.dorvania.yicamera.callback.CloudApi
import com.dorvania.yicamera.callback.SafeObserver
import com.dorvania.yicamera.base.AutoDisposeViewModel
import com.dorvania.yicamera.base.YiHttpManager
import com.dorvania.yicamera.bean.AlertInfo
import com.dorvania.yicamera.bean.Counter
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.StringPairRecord
import com.dorvania.yicamera.bean.WarnMode
import com.dorvania.yicamera.bean.gson.AdsInfo
import com.dorvania.yicamera.db.AdsManager
import com.dorvania.yicamera.db.AlertManager
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.facetag.FaceTagManager
import com.dorvania.yicamera.j.ProgressCallback
import com.dorvania.yicamera.j.ResultCallback
import com.uber.autodispose.AutoDispose
import com.syvolin.base.EventBus
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.http.okhttp.exception.OkHttpException
import com.syvolin.base.model.EventFactory
import com.syvolin.base.model.InfoHolder
import com.syvolin.base.model.Options
import com.syvolin.base.model.PlaybackState
import com.syvolin.base.model.Sentinel
import com.syvolin.base.util.PreferenceManager
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.e911.model.AddressInfo2
import com.syvolin.cloud.e911.model.DeviceInfo2
import com.syvolin.cloud.e911.model.RetryState
import com.syvolin.cloud.newCloud.bean.CloudDeviceInfo
import com.syvolin.cloud.newCloud.bean.E911Info
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo
import com.syvolin.cloud.newCloud.bean.ServiceInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * As an AutoDisposeViewModel, it is the scope that every autoDisposable(this) below binds to, so
 * those subscriptions end with it.
 */
class DeviceListViewModel : AutoDisposeViewModel() {

    /**
     * BehaviorSubject keeps its latest item, so a screen that subscribes after a load has finished
     * still receives the most recent error, result or event.
     */
    val errorSubject = io.reactivex.subjects.BehaviorSubject.create<Throwable>()
    /**
     * Carries items of mixed types (lists, JSON, a Counter, an online status, an empty string or a
     * Throwable), so a subscriber can only treat an item as a "something finished" signal.
     */
    val loadDoneSubject = io.reactivex.subjects.BehaviorSubject.create<Any>()
    val e911InfoSubject = io.reactivex.subjects.BehaviorSubject.create<E911Info>()
    val e911UpdateSubject = io.reactivex.subjects.BehaviorSubject.create<E911Info>()
    val warnModeSubject = io.reactivex.subjects.BehaviorSubject.create<WarnMode>()
    val alertListSubject = io.reactivex.subjects.BehaviorSubject.create<List<AlertInfo>>()
    /**
     * Mixes unrelated types: the seven relayed bus events, the scene Counter wrapped in an
     * InfoHolder, and an empty AdsInfo. Subscribers must check the type of each item.
     */
    val busEventSubject = io.reactivex.subjects.BehaviorSubject.create<Any>()

    /**
     * Starts true and is cleared after the first device list result, so FaceTagManager refreshes
     * once per view model instance, not on every reload.
     */
    val firstLoad = AtomicBoolean(true)

    /**
     * Relays seven EventBus event types into busEventSubject for as long as the view model's scope
     * lasts. Only the EventFactory path switches threads; the others have no observeOn and hand
     * events on as they arrive.
     */
    init {
        EventBus.getDefault()
            .toObservable(Sentinel::class.java)
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe { picEvent -> busEventSubject.onNext(picEvent) }
        // With the DROP strategy, EventFactory events that arrive while downstream is not ready
        // are discarded, not buffered. They are posted from background threads (home's baby
        // status answer) and handed on on the main thread, where home redraws its reminders.
        EventBus.getDefault()
            .toObservable(EventFactory::class.java)
            .toFlowable(BackpressureStrategy.DROP)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe { networkEvent -> busEventSubject.onNext(networkEvent) }

        EventBus.getDefault()
            .toObservable(Options::class.java)
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe { deviceEvent -> busEventSubject.onNext(deviceEvent) }

        EventBus.getDefault()
            .toObservable(DeviceInfo2::class.java)
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe { e911PayEvent -> busEventSubject.onNext(e911PayEvent) }

        EventBus.getDefault()
            .toObservable(RetryState::class.java)
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe { addressEvent -> busEventSubject.onNext(addressEvent) }

        EventBus.getDefault()
            .toObservable(InfoHolder::class.java)
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe { sceneEvent -> busEventSubject.onNext(sceneEvent) }
        EventBus.getDefault()
            .toObservable(PlaybackState::class.java)
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe { warnEvent -> busEventSubject.onNext(warnEvent) }

    }

    /**
     * Starts the six follow-up requests for the loaded devices and counts them down. The request
     * that takes the last count decides what loadDoneSubject receives, so the type of that item
     * depends on finishing order.
     */
    private fun loadDevices() {
        // one count per request below; loadDoneSubject fires once the last one has finished
        val count = AtomicInteger(6)
        CloudManager.getInstance().queryDeviceStatuses()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(CloudDeviceListObserver(count, this))

        CloudManager.getInstance().queryAllServices()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(ServiceListObserver(count, this))

        // Unlike the two cloud queries above, this has no observeOn, so JsonObserver runs on
        // whatever thread the result arrives on.
        DeviceManager.getInstance().getSensorDeviceStates()
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(JsonObserver(count, this))

        // With no category devices there is nothing to query, so this request's count is taken
        // right away. If the other requests have already finished, this call is the one that fires
        // loadDoneSubject.
        if (DeviceManager.getInstance().getCategoryDevices().isEmpty()) {
            count.decrementAndGet()
            if (count.get() <= 0) {
                loadDoneSubject.onNext("")
            }
        } else {
            // Joins the uids into a comma-separated list. For uids "a" and "b" the loop builds
            // "a,b,", and the trailing comma is then removed to give "a,b".
            val sb = StringBuilder()
            for (info in DeviceManager.getInstance().getCategoryDevices()) {
                sb.append(info.uid).append(",")
            }
            if (sb.length > 0) {
                sb.deleteCharAt(sb.length - 1)
            }
            CloudManager.getInstance().queryFreeCloudInfos(sb.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(this))
                .subscribe(FreeCloudObserver(count, this))
        }

        // fetchSubDeviceShares can return null. In that case the count is taken here, just as for
        // a skipped free-cloud query.
        val disposable = DeviceManager.getInstance().fetchSubDeviceShares()
        if (disposable == null) {
            count.decrementAndGet()
            if (count.get() <= 0) {
                loadDoneSubject.onNext("")
            }
        } else {
            disposable
                .`as`(AutoDispose.autoDisposable(this))
                .subscribe(DeviceMapObserver(count, this))
        }


        // The scene result goes onto busEventSubject before the count check, so subscribers get it
        // even when it is not the last request to finish.
        val observer = object : BaseObserver<Counter>() {
            override fun onNext(counter: Counter) {
                busEventSubject.onNext(InfoHolder(counter))
                count.decrementAndGet()
                if (count.get() <= 0) {
                    loadDoneSubject.onNext(counter)
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                count.decrementAndGet()
                if (count.get() <= 0) {
                    loadDoneSubject.onNext(e)
                }
            }
        }
        // onErrorReturnItem turns a failed scene request into an empty JSONObject, which
        // parseScene maps to count 0. The observer's onNext therefore still runs and the count
        // still drops. Parsing happens on an io thread.
        CloudApi.queryCurrentSceneStat()
            .observeOn(Schedulers.io())
            .onErrorReturnItem(JSONObject())
            .map { data -> parseScene(data) }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(observer)
    }

    /**
     * Reads data.scene_id into Counter.count. For {"data":{"scene_id":3}} count is 3. A missing
     * "data" object or a missing key gives 0.
     */
    private fun parseScene(json: JSONObject): Counter {
        val dataJson = json.optJSONObject("data")
        val scene = Counter()
        scene.count = dataJson?.optInt("scene_id", 0) ?: 0
        return scene
    }


    /**
     * Asks AlertManager to fetch and cache the stored user's alerts from seven days ago until now.
     * For example, cur = 1,000,000,000,000 gives a range starting at 999,395,200,000. The
     * callbacks take no action on any outcome.
     */
    fun deleteOldAlerts() {

        val cur = System.currentTimeMillis()
        // seven days back
        val limit = cur - 604800000L
        AlertManager.getInstance().fetchAndCache(
            PreferenceManager.getInstance().getString(
                "USER_NAME"
            ), limit, cur, object : ProgressCallback<List<AlertInfo>> {
                override fun onStart() {}

                override fun onSuccess(list: List<AlertInfo>) {
                }

                override fun onFailure() {

                }
            })
    }

    /**
     * On success the list itself goes to AdsManager, and busEventSubject receives only a fresh,
     * empty AdsInfo as a signal. On failure no signal is sent.
     */
    fun loadAds() {
        YiHttpManager.fetchAdsList(object : Callback2<List<AdsInfo>>() {
            override fun onFailure(code: Int, msg: Bundle?) {}
            override fun onSuccess(code: Int, info: List<AdsInfo>) {
                AdsManager.getInstance().setAdsList(info)
                busEventSubject.onNext(AdsInfo())
            }
        })
    }


    /**
     * Wraps the callback-based delta refresh in an Observable. subscribeOn(io) makes
     * getDeltaRefresh start on an io thread, and the result is delivered to alertListSubject on
     * the main thread.
     */
    fun loadAlerts() {
        Observable.create(ObservableOnSubscribe { emitter: ObservableEmitter<List<AlertInfo>> ->
            AlertManager.getInstance().getDeltaRefresh(
                PreferenceManager.getInstance().getString("USER_NAME"),
                object : ResultCallback<List<AlertInfo>> {
                    override fun onFailure() {
                        AntsLog.E(" getDeltaRefresh failed: ")
                        // Checking isDisposed first stops the error from being sent after the
                        // subscription has ended, for example once the view model's scope has
                        // closed.
                        if (!emitter.isDisposed) {
                            emitter.onError(RuntimeException())
                        }
                    }

                    override fun onSuccess(result: List<AlertInfo>) {
                        AntsLog.D(" getDeltaRefresh success ! " + result.size + " thread id = " + Thread.currentThread().id)
                        emitter.onNext(result)
                    }
                }
            )
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<List<AlertInfo>>() {
                // A failed refresh goes to BaseObserver.onError instead, so alertListSubject keeps
                // its previous list.
                override fun onNext(alerts: List<AlertInfo>) {
                    alertListSubject.onNext(alerts)
                }
            })
    }


    /**
     * An empty uid asks for the account-wide warn mode; any other uid asks for that device's mode.
     * Both paths feed the same subject. A failure leaves warnModeSubject unchanged.
     */
    fun loadWarnMode(uid: String) {
        if (TextUtils.isEmpty(uid)) {
            HttpClientFactory.getClient(false)
                .getGlobalWarnMode(object : Callback2<WarnMode>() {
                    override fun onFailure(code: Int, msg: Bundle?) {

                    }

                    override fun onSuccess(code: Int, info: WarnMode) {
                        warnModeSubject.onNext(info)
                    }
                })
        } else {
            HttpClientFactory.getClient(false)
                .getWarnMode(uid, object : Callback2<WarnMode>() {
                    override fun onFailure(code: Int, msg: Bundle?) {

                    }

                    override fun onSuccess(code: Int, info: WarnMode) {
                        warnModeSubject.onNext(info)
                    }
                })
        }

    }


    @Synchronized
    fun loadDeviceList() {
        DeviceManager.getInstance().getMyDeviceList()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<List<DeviceInfo>>() {
                // The list argument is not read here. Its arrival only triggers loadDevices, the
                // uid-map and online-status subscriptions, and the one-time face tag refresh.
                override fun onNext(devices: List<DeviceInfo>) {
                    loadDevices()
                    val deviceMap = DeviceManager.getInstance().getDeviceUidMap()
                    // The uid map result goes to DeviceStatusCallback, whose handlers take no
                    // action.
                    deviceMap!!.subscribe(DeviceStatusCallback())
                    // Each online-status emission pushes straight into loadDoneSubject, outside
                    // the six-request count, so one load can produce several load-done items.
                    DeviceManager.getInstance().observeTnpOnlineStatus()
                        .`as`(AutoDispose.autoDisposable(this@DeviceListViewModel))
                        .subscribe(Consumer { online ->
                            AntsLog.d("DeviceListViewModel", "DeviceListViewModel : getTnpDeviceOnlineStatus")
                            loadDoneSubject.onNext(online)
                        }, Consumer { })
                    if (firstLoad.get()) {
                        FaceTagManager.getInstance().refresh()
                        firstLoad.set(false)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // For an OkHttpException with code 20200, the cached device list is cleared
                    // and the success path runs with an empty list, so loadDevices and the other
                    // follow-ups still run. Any other error goes to errorSubject.
                    if (e is OkHttpException && e.code == 20200) {
                        DeviceManager.getInstance().clearDeviceList()
                        onNext(ArrayList())
                    } else {
                        errorSubject.onNext(e)
                    }
                }
            })
    }

    /**
     * Outside the US region this returns without a request, and no E911 subject changes.
     */
    fun loadE911Info(notify: Boolean) {
        if (!E911Manager.instance.isUsRegion) {
            return
        }
        E911Manager.instance.requestE911Info()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(this))
            .subscribe(object : BaseObserver<E911Info>() {
                override fun onNext(e911Info: E911Info) {
                    e911InfoSubject.onNext(e911Info)
                    // Posts an AddressInfo2 on the EventBus after every successful fetch, whatever
                    // the value of notify.
                    EventBus.getDefault().post(AddressInfo2())
                    // e911InfoSubject always gets the result. e911UpdateSubject gets it only when
                    // the caller asks to be notified, so the screen can tell a background refresh
                    // from one it should react to.
                    if (notify) {
                        e911UpdateSubject.onNext(e911Info)
                    }
                }
            })
    }

    /**
     * Receives the device uid map subscribed in loadDeviceList. Both handlers take no action.
     */
    internal class DeviceStatusCallback : SafeObserver<HashMap<String, String>>() {
        override fun onSafeResponse(hashMap: HashMap<String, String>) {

        }

        override fun onSafeFailure(t: OkHttpException) {

        }
    }

    /**
     * Each counter observer expects one onNext or one onError. It takes one count from the shared
     * AtomicInteger and, if that count reached zero, forwards its own list or error to
     * loadDoneSubject. This one also prints the stack trace on error.
     */
    internal class CloudDeviceListObserver(
        private val count: AtomicInteger,
        private val viewModel: DeviceListViewModel
    ) : BaseObserver<List<CloudDeviceInfo>>() {
        override fun onNext(t: List<CloudDeviceInfo>) {
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext(t)
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext(e)
            }
            e.printStackTrace()
        }

    }

    /**
     * Counts down the service-list query the same way, forwarding the service list or the error
     * when it takes the last count.
     */
    internal class ServiceListObserver(
        private val count: AtomicInteger,
        private val viewModel: DeviceListViewModel
    ) : BaseObserver<List<ServiceInfo>>() {
        override fun onError(e: Throwable) {
            super.onError(e)
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext(e)
            }
            e.printStackTrace()
        }


        override fun onNext(t: List<ServiceInfo>) {
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext(t)
            }
        }
    }

    /**
     * Counts down the sensor state query. The JSON object or the error is forwarded only when this
     * is the last request to finish.
     */
    internal class JsonObserver(
        private val count: AtomicInteger,
        private val viewModel: DeviceListViewModel
    ) : BaseObserver<JSONObject>() {
        override fun onNext(t: JSONObject) {
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext(t)
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext(e)
            }
        }

    }

    /**
     * Unlike the other counter observers, this one forwards an empty string on both success and
     * error, so the free-cloud list never reaches loadDoneSubject.
     */
    private class FreeCloudObserver(
        private val count: AtomicInteger,
        private val viewModel: DeviceListViewModel
    ) : BaseObserver<List<FreeCloudInfo>>() {
        override fun onError(e: Throwable) {
            super.onError(e)
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext("")
            }
        }

        override fun onNext(t: List<FreeCloudInfo>) {
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext("")
            }
        }
    }


    /**
     * Counts down the sub-device share query and forwards the map of share records, or the error,
     * if it takes the last count.
     */
    class DeviceMapObserver(
        private val count: AtomicInteger,
        private val viewModel: DeviceListViewModel
    ) : BaseObserver<HashMap<String, LinkedList<StringPairRecord>>>() {
        override fun onNext(t: HashMap<String, LinkedList<StringPairRecord>>) {
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext(t)
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            count.decrementAndGet()
            if (count.get() <= 0) {
                viewModel.loadDoneSubject.onNext(e)
            }
        }
    }

}
