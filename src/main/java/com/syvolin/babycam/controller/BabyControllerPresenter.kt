package com.syvolin.babycam.controller

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.text.TextUtils
import android.util.Log

import com.tutk.IOTC.AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp
import com.tutk.IOTC.AVIOCTRLDEFs.SMsAVIoctrlBabyMusic
import com.tutk.IOTC.AVIOCTRLDEFs.SMsAVIoctrlBabyMusicResp
import com.syvolin.babycam.BabyDiaryManager
import com.syvolin.babycam.BabyInfo
import com.syvolin.babycam.BabyInfoEditPresenter
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.BabyModuleManager
import com.syvolin.babycam.BabyReportManager
import com.syvolin.babycam.IAntsCameraManager
import com.syvolin.log.AntsLog
import com.syvolin.babycam.voice.BabyVoice
import com.syvolin.babycam.voice.BabyVoiceManager
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.util.DateUtils2
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.CameraCommandHelper

import io.reactivex.CompletableSource
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone

import javax.inject.Inject

/**
 * Presenter for one camera's baby-monitor controller screen, keyed by uid. It resolves which baby
 * is bound to the device and polls the device's sensor, light and speaker state every ten seconds
 * on a Timer. Music playback is tracked on a HandlerThread that alternates device queries with
 * local one-second progress ticks. Rx subscriptions end through lifecycle() once pause() emits
 * PAUSE. start() must run before any play/pause click, because the lateinit handler is only
 * assigned there.
 */
class BabyControllerPresenter(private var uid: String,
                              private var babyId: Long = BabyInfo.BABYID_NOTSET) : BabyControllerContract.Presenter{
    /**
     * Last sensor, light and speaker reading from the periodic poll; it stays null until the first
     * response that is not dropped.
     */
    private var deviceStatus: SMsAVIoctrlBabyDeviceInfoResp? = null
    /**
     * Last music state, either reported by the device or built locally on a first play click;
     * status 1 means playing, and every branch below tests it that way.
     */
    private var playingStatus: SMsAVIoctrlBabyMusicResp? = null
    @Inject lateinit var babyManager: BabyInfoManager
    @Inject lateinit var devicesManager: DeviceManager
    @Inject lateinit var userManager: UserSettings
    @Inject lateinit var antsManager: IAntsCameraManager
    lateinit var antsCamera: AntsCamera
    lateinit var deviceCommander: CameraCommandHelper
    @Inject lateinit var voiceManager: BabyVoiceManager
    private var reportManager: BabyReportManager? = null
    private var diaryManager: BabyDiaryManager? = null
    /**
     * Poll period in seconds; start() multiplies it by 1000, so 10 gives a Timer period of 10000
     * ms.
     */
    private val UPDATE_INTERVAL = 10
    /**
     * Delay in ms before each repeated device music query while the GETMUSICSTATUS loop runs.
     */
    private val MUSIC_UPDATE_INTERVAL = 3000L
    private val TAG = "BabyControllerPresenter"
    /**
     * A BehaviorSubject replays its latest event, so a Single composed with lifecycle() after
     * pause() and before the next start() sees PAUSE at once and is cut off.
     */
    private val lifecycleSubject = BehaviorSubject.create<BabyInfoEditPresenter.ActivityEvent>()
    private var hasVoice = false
    /**
     * Voice the device reports as current; its length caps the displayed progress and marks the
     * end of the local ticks.
     */
    private var voice: BabyVoice? = null
    private var view: BabyControllerContract.View? = null
    private var updateTimer: Timer? = null
    private var musicTimer: Timer? = null
    private lateinit var handler: Handler
    private var handlerThread: HandlerThread? = null
    /**
     * GETMUSICSTATUS queries the device and reschedules itself. MSG_UPDATEMUSICSTATUS carries the
     * progress in arg1 and advances it locally.
     */
    private val MSG_GETMUSICSTATUS = 1010
    private val MSG_UPDATEMUSICSTATUS = 1011
    /**
     * Set after a light command so that exactly one later device-info response is skipped and not
     * pushed to the view.
     */
    private var shouldDropStatus = false

    init {
        // Injection must come first, because the next line reads the lateinit antsManager that it
        // fills.
        BabyModuleManager.babyCamComponent.inject(this)
        antsCamera = antsManager.getAntsCameraByDevice(antsManager.deviceInfoToP2pDevice(uid))
        deviceCommander = antsCamera.commandHelper
    }

    override fun bindBabyToDevice(babyid: Long) {
        // Binding only happens for a different id. A true result stores the id and refreshes the
        // view from the babylist cache; false or null only logs.
        if(babyid != babyId) {
            babyManager.bindBabyIdToDevice(babyid, uid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(lifecycle())
                    .subscribe({ b ->
                        if(b != null && b) {
                            AntsLog.d(TAG, "bind success")
                            babyId = babyid
                            view?.updateBabyInfo(babyManager.babylist[babyId])
                        }else{
                            AntsLog.d(TAG, "bind failed")
                        }
                    },{throwable ->
                        throwable?.printStackTrace()
                    })
        }
    }

    fun checkReportAndDiary() {
        // reportManager and diaryManager must already be set; start() creates them just before
        // calling this.
        reportManager!!.getBabyInBed(todayZeroTime)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(lifecycle())
                .subscribe({ it ->
                    view?.updateReportDigest(it / 3600, it % 3600 / 60)
                },
                {
                    it?.printStackTrace()
                })
        diaryManager!!.getDiaryCalendar(babyId)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(lifecycle())
                .subscribe({ it ->
                    Log.i(TAG, "getDiaryCalendar accept")
                    // Takes the count of the last entry dated today or later in list order; with
                    // no such entry the digest shows 0.
                    var count = 0
                    for(calendar in it){
                        if(calendar.date >= DateUtils2.todayStart()){
                            count = calendar.count
                        }
                    }
                    view?.updateDiaryDigest(0, count)
                },
                {
                    it?.printStackTrace()
                })
    }

    override fun getDeviceStatus(): SMsAVIoctrlBabyDeviceInfoResp? {
        return deviceStatus
    }

    override fun getPlayingStatus(): SMsAVIoctrlBabyMusicResp? {
        return playingStatus
    }

    // Completes the upstream once the presenter is paused.
    fun <T> lifecycle(): SingleTransformer<T, T> {
        // When PAUSE arrives, RxJava's Single.takeUntil(CompletableSource) signals a
        // CancellationException, so each subscriber's error callback runs instead of its success
        // callback.
        return SingleTransformer { upstream ->
            upstream.takeUntil(CompletableSource { co ->
                lifecycleSubject.filter { event -> event == BabyInfoEditPresenter.ActivityEvent.PAUSE }
                        .take(1)
                        .ignoreElements()
                        .subscribe(co)
            })
        }
    }

    override fun onBabyInfoClicked() {
        AntsLog.d(TAG, "onBabyInfoClicked")
        view?.openBabyEdit(babyId)
    }

    override fun onDiaryDigestClicked() {
        TODO("not implemented")
    }

    override fun onHeartIconClicked(checked: Boolean) {

    }

    override fun onReportClicked() {
        // Only acts with a bound baby; blockingGet waits on the calling thread for the record.
        if(babyId != BabyInfo.BABYID_NOTSET){
            view?.openReport(babyManager.getBabyById(babyId).blockingGet(), uid)
        }
    }

    override fun onVoiceNameClicked() {
        view?.openVoice(userManager.accountInfo.userId, "")
    }

    override fun onVoicePlayPauseClicked() {
        // Pending queries and ticks are cleared so a reply already in flight cannot redraw the old
        // state; the query loop restarts at the end.
        handler.removeMessages(MSG_UPDATEMUSICSTATUS)
        handler.removeMessages(MSG_GETMUSICSTATUS)
        if(playingStatus != null){
            // Flips state: 1 (playing) becomes 0, and any other value becomes 1.
            val status = if(playingStatus!!.status == 1){
                0
            }else{
                1
            }
            if(TextUtils.isEmpty(playingStatus!!.voiceId)){
                // With no voice id, the first stored voice is used if any exists; otherwise the
                // command is sent with the empty id.
                if(voiceManager.getBabyVoiceCount() > 0){
                    val voice = voiceManager.getBabyVoiceList(false).blockingGet()[0]
                    playingStatus!!.voiceId = voice.id.toString()
                    view?.updateVoiceDigest(true, status == 1, voice.name, 0, voice.length)
                }
            }
            deviceCommander.setBabyDeviceMusicStatus(SMsAVIoctrlBabyMusic(status,playingStatus!!.voiceId), object : CameraCommandHelper.OnCommandResponse<String> {
                override fun onResult(response: String?) {
                    AntsLog.d(TAG, "AntsCamera setBabyDeviceMusicStatus return $response")
                }

                override fun onError(errorCode: Int) {
                    AntsLog.d(TAG, "AntsCamera setBabyDeviceMusicStatus return $errorCode")
                }
            })
        }else{
            // No state has been seen yet, so playback starts on the first listed voice at progress
            // 0; this needs at least one voice in the list.
            playingStatus = SMsAVIoctrlBabyMusicResp()
            val voice = voiceManager.getBabyVoiceList(false).blockingGet()[0]
            playingStatus!!.status = 1
            playingStatus!!.progress = 0
            playingStatus!!.voiceId = voice.id.toString()
            deviceCommander.setBabyDeviceMusicStatus(SMsAVIoctrlBabyMusic(playingStatus!!.status,playingStatus!!.voiceId), object : CameraCommandHelper.OnCommandResponse<String> {
                override fun onResult(response: String?) {
                    AntsLog.d(TAG, "AntsCamera setBabyDeviceMusicStatus return $response")
                }

                override fun onError(errorCode: Int) {
                    AntsLog.d(TAG, "AntsCamera setBabyDeviceMusicStatus return $errorCode")
                }
            })
        }
        // Queries the device right away so the view reflects how it answered the new state.
        handler.sendEmptyMessage(MSG_GETMUSICSTATUS)
    }

    override fun onVoiceRecordClicked() {
        view?.openVoiceRecord(userManager.accountInfo.userId, "")
    }

    override fun pause() {
        // The bound id is cleared, so the next start() looks the baby up by device uid unless
        // setBabyId is called in between.
        babyId = BabyInfo.BABYID_NOTSET

        // Emits PAUSE first, which ends every lifecycle()-composed subscription before the timers
        // and thread stop.
        lifecycleSubject.onNext(BabyInfoEditPresenter.ActivityEvent.PAUSE)
        if (updateTimer != null) {
            updateTimer!!.cancel()
            updateTimer = null
        }
        if (musicTimer != null) {
            musicTimer!!.cancel()
            musicTimer = null
        }
        if (handlerThread != null) {
            // quit() discards queued messages, which ends both handler loops; start() then creates
            // a fresh thread and handler.
            handlerThread!!.quit()
            handlerThread = null
        }
    }

    override fun setBabyId(babyId: Long) {
        this.babyId = babyId
    }

    override fun setLightStatus(status: Boolean) {
        // Maps true to byte 1 and false to byte 0.
        deviceCommander.setBabyLightState(if(status){ 1.toByte() }else{ 0.toByte() }, object : CameraCommandHelper.OnCommandResponse<SMsAVIoctrlBabyDeviceInfoResp> {
            override fun onResult(response: SMsAVIoctrlBabyDeviceInfoResp?) {

            }

            override fun onError(errorCode: Int) {
                AntsLog.e(TAG, "setBabyPlayerState return $errorCode")
            }
        })
        // Set right after sending, whatever the result, so the next poll reply is ignored once.
        shouldDropStatus = true
    }

    override fun setSpeakerStatus(status: Boolean) {
        // Only switching off sends a command: it stops music for the current voice id and needs
        // playingStatus to be non-null. Switching on does nothing here.
        if(!status)
            deviceCommander.setBabyDeviceMusicStatus(SMsAVIoctrlBabyMusic(0,playingStatus!!.voiceId), object : CameraCommandHelper.OnCommandResponse<String> {
                override fun onResult(response: String?) {
                    AntsLog.d(TAG, "AntsCamera setBabyDeviceMusicStatus return $response")
                }

                override fun onError(errorCode: Int) {
                    AntsLog.d(TAG, "AntsCamera setBabyDeviceMusicStatus return $errorCode")
                }
            })
    }

    override fun setView(view: BabyControllerContract.View?) {
        // Null detaches the view; a non-null view is stored and handed this presenter.
        if(view == null){
            this.view = null
            return
        }
        this.view = view
        view.setPresenter(this)
    }

    override fun start() {
        // START is emitted first, so subscriptions made below no longer see the replayed PAUSE.
        lifecycleSubject.onNext(BabyInfoEditPresenter.ActivityEvent.START)
        // pause() nulls the thread, so each start after a pause builds a new one.
        if(handlerThread == null){
            handlerThread = HandlerThread("handler")
        }
        handlerThread!!.start()
        handler = object : Handler(handlerThread!!.looper) {
            override fun handleMessage(msg: Message) {
                // Self-rescheduling query loop every MUSIC_UPDATE_INTERVAL ms; it stops only when
                // messages are removed or the thread quits.
                if (msg.what == MSG_GETMUSICSTATUS) {
                    getMusicStatus()
                    handler.sendEmptyMessageDelayed(MSG_GETMUSICSTATUS, MUSIC_UPDATE_INTERVAL)
                } else if (msg.what == MSG_UPDATEMUSICSTATUS) {
                    // While playing, progress advances by one every 1000 ms. Once it passes the
                    // voice length, the pending query is replaced by an immediate one to pick up
                    // the device's new state; e.g. with length 30, the tick showing 30 queues 31,
                    // and 31 > 30 triggers the query.
                    var progress = msg.arg1
                    updateMusicStatus(progress)
                    if (playingStatus!!.status == 1) {
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATEMUSICSTATUS, progress + 1, 0), 1000)
                        if (voice != null && progress + 1 > voice!!.length) {
                            handler.removeMessages(MSG_GETMUSICSTATUS)
                            handler.sendEmptyMessage(MSG_GETMUSICSTATUS)
                        }
                    }
                }
            }
        }

        // Refreshes the baby list and pushes the entry matching the bound id; errors are
        // swallowed.
        babyManager.updateBabyList()
                .compose(lifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it ->
                    if(babyId != BabyInfo.BABYID_NOTSET) {
                        for (baby in it) {
                            if (baby.babyId == babyId) {
                                view?.updateBabyInfo(baby)
                                break
                            }
                        }
                    }
                }, {

                })

        (if (babyId == BabyInfo.BABYID_NOTSET) {
            // With no bound baby, the baby is looked up by device uid; otherwise by id.
            babyManager.getBabyInfoByDeviceId(uid)
        } else {
            babyManager.getBabyById(babyId)
        })
                .observeOn(AndroidSchedulers.mainThread())
                .compose(lifecycle())
                .subscribe({ babyInfo ->
                    var baby: BabyInfo? = babyInfo
                    // A result carrying BABYID_NOTSET means no baby is bound, and the view gets
                    // null. Otherwise the per-baby managers are created and the digests loaded.
                    if (baby!!.babyId != BabyInfo.BABYID_NOTSET) {
                        babyId = baby.babyId
                        diaryManager = BabyDiaryManager.instance(userManager.accountInfo.userId, babyId)
                        reportManager = BabyReportManager.instance(userManager.accountInfo.userId, babyId, uid)

                        checkReportAndDiary()
                    } else {
                        babyId = BabyInfo.BABYID_NOTSET
                        baby = null
                    }
                    view?.updateBabyInfo(baby)
                }, { it?.printStackTrace() })

        voiceManager.getBabyVoiceList(true)
                .compose(lifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it ->
                    hasVoice = it.size > 0
                    if (voice != null && playingStatus != null) {
                        // Device progress is scaled by 64/1000, e.g. 500 gives 32.
                        view?.updateVoiceDigest(hasVoice, playingStatus!!.status == 1, voice!!.name, (playingStatus!!.progress * 64 / 1000F).toInt(), voice!!.length)
                    }else{
                        view?.updateVoiceDigest(hasVoice, false, "", 0, 0)
                    }
                }, {
                    it?.printStackTrace()
                })

        updateTimer = Timer()
        // First run is immediate, then every 10000 ms on the Timer's own thread; each run does
        // nothing while the camera is disconnected.
        updateTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if(!antsCamera.isConnected) return
                deviceCommander.getBabyDeviceInfo(object : CameraCommandHelper.OnCommandResponse<SMsAVIoctrlBabyDeviceInfoResp> {
                    override fun onResult(response: SMsAVIoctrlBabyDeviceInfoResp?) {
                        // Consumes the one-time skip set by setLightStatus.
                        if(shouldDropStatus){
                            shouldDropStatus = false
                            return
                        }
                        // Humidity and temperature are divided by 1000 before display.
                        view?.updateHumidity(response!!.humidity / 1000)
                        view?.updateTemprature(response!!.temperature / 1000)
                        view?.updateLightStatus(response!!.light_status == 1, response.light_brightness)
                        view?.updateSpeakerStatus(response!!.palyer_status == 1, response.palyer_volume)
                        // Only responses that are not dropped are stored.
                        deviceStatus = response
                    }

                    override fun onError(errorCode: Int) {
                        AntsLog.e(TAG, "AntsCamera getBabyDeviceMusicStatus return  $errorCode")
                    }
                })

            }
        }, 0, (UPDATE_INTERVAL * 1000)!!.toLong())
        // Starts the music query loop; it must follow the handler assignment above.
        handler.sendEmptyMessage(MSG_GETMUSICSTATUS)
    }

    private fun getMusicStatus() {
        // A disconnected camera skips the query, but handleMessage still reschedules the loop.
        if(!antsCamera.isConnected) return
        deviceCommander.getBabyDeviceMusicStatus(object : CameraCommandHelper.OnCommandResponse<SMsAVIoctrlBabyMusicResp> {
            override fun onResult(response: SMsAVIoctrlBabyMusicResp?) {
                try {
                    // Stored before the checks. A null response is stored, then fails at the next
                    // dereference, which the catch below logs.
                    playingStatus = response
                    if (!TextUtils.isEmpty(response!!.voiceId)) {
                        // The voice id is parsed as a Long; a non-numeric id throws, and the catch
                        // below logs it.
                        voice = voiceManager.getBabyVoice(response.voiceId.toLong(), false)?.blockingGet()
                    } else {
                        voice = null
                    }
                    // With a known voice, device progress is scaled by 64/1000 (e.g. 250 gives
                    // 16), shown, and local ticking restarts from the next value when playing.
                    if (voice != null && voice!!.id != 0L) {
                        val progress = (response.progress * 64 / 1000F).toInt()
                        updateMusicStatus(progress)
                        handler.removeMessages(MSG_UPDATEMUSICSTATUS)
                        if (playingStatus!!.status == 1 && voice != null) {
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATEMUSICSTATUS, progress + 1, 0), 1000)
                        }
                    } else {
                        // No usable voice: both loops are cleared. If the device says playing, a
                        // stop with an empty id is sent, and querying resumes only when that
                        // command succeeds.
                        handler.removeMessages(MSG_UPDATEMUSICSTATUS)
                        handler.removeMessages(MSG_GETMUSICSTATUS)
                        if(playingStatus!!.status == 1) {
                            deviceCommander.setBabyDeviceMusicStatus(SMsAVIoctrlBabyMusic(0,""), object : CameraCommandHelper.OnCommandResponse<String> {
                                override fun onResult(response: String?) {
                                    AntsLog.d(TAG, "AntsCamera setBabyDeviceMusicStatus return $response")
                                    handler.sendEmptyMessage(MSG_GETMUSICSTATUS)
                                }
                                override fun onError(errorCode: Int) {
                                    AntsLog.d(TAG, "AntsCamera setBabyDeviceMusicStatus return $errorCode")
                                }
                            })
                        }
                        // Preloads the first stored voice as stopped at 0, so the digest and the
                        // next play click have a voice.
                        if(voiceManager.getBabyVoiceCount() > 0){
                            voice = voiceManager.getBabyVoiceList(false).blockingGet()[0]
                            playingStatus!!.status = 0
                            playingStatus!!.progress = 0
                            playingStatus!!.voiceId = voice!!.id.toString()
                            updateMusicStatus(0)
                        }
                    }
                }catch (e: java.lang.Exception){
                    e.printStackTrace()
                }
            }

            override fun onError(errorCode: Int) {
                AntsLog.e(TAG, "AntsCamera getBabyDeviceMusicStatus return  $errorCode")
            }
        })
    }

    private fun updateMusicStatus(progress: Int) {
        var progress = progress
        if (voice != null && playingStatus != null) {
            // Progress is capped at the voice length, e.g. 45 with length 40 shows 40.
            if (progress >= voice!!.length) {
                progress = voice!!.length
            }
            if(view != null)
                view!!.updateVoiceDigest(hasVoice, playingStatus!!.status == 1, voice!!.name, progress, voice!!.length)
        } else {
            if(view != null){
                // With no voice, the digest shows an empty name and zero progress and length.
                view!!.updateVoiceDigest(hasVoice, playingStatus?.status == 1, "", 0, 0)
            }
        }
    }

    val todayZeroTime: Long
        get() {
            val zone = TimeZone.getDefault()
            if (devicesManager.findDevice(uid)!!.serialNumber != null) {
                TimeZone.getTimeZone(devicesManager.findDevice(uid)!!.serialNumber)
            }
            val calendar = Calendar.getInstance(zone)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.timeInMillis
        }
}
