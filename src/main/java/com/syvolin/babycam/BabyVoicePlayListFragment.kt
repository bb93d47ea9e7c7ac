/*
 * Shows a bottom-sheet list of baby voice tracks and drives the camera's music playback from it.
 * onCreate resolves the camera for the "uid" argument, onViewCreated wires the list and buttons,
 * and onResume loads the track list, starts a background HandlerThread and begins polling. Each
 * poll asks the device for its music status, maps the reported voice id to a BabyVoice and then
 * runs a local one-second tick so the progress bar moves between polls. playingIndex, voice,
 * playingStatus and babyVoiceList are shared by the UI thread, the handler thread and command
 * callbacks. onPause stops both message loops and quits the thread, and AutoDispose ends the Rx
 * subscriptions at the same point.
 */
package com.syvolin.babycam

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tutk.IOTC.AVIOCTRLDEFs
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.babycam.voice.BabyVoice
import com.syvolin.babycam.voice.BabyVoiceActivity
import com.syvolin.babycam.voice.BabyVoiceManager
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.util.ScreenUtils
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.CameraCommandHelper
import com.syvolin.log.AntsLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.text.DecimalFormat
import java.util.Timer
import javax.inject.Inject

/**
 * Acts as its own item-click listener for PlayListAdapter; a row tap starts that track on the
 * device.
 */
class BabyVoicePlayListFragment : DialogFragment(), View.OnClickListener,
    BaseAdapter2.OnItemClickListener {

    /**
     * Used both as the log tag and as the fragment tag in show(manager).
     */
    private var TAG = "BabyVoicePlayListFragment"
    private var uid: String? = null

    private var nextId: Int = -1
    /**
     * Index into babyVoiceList of the track shown as current, or -1 when none is chosen; the play
     * button treats -1 as 0 and the adapter highlights this row.
     */
    var playingIndex: Int = -1
    private lateinit var playListAdapter: PlayListAdapter
    /**
     * Backing list for PlayListAdapter; getRecordingList replaces its whole contents on each
     * resume.
     */
    val babyVoiceList = arrayListOf<BabyVoice>()
    /**
     * Pads a number to two digits for mm:ss text, e.g. 5 becomes "05".
     */
    private val format = DecimalFormat("00")

    private var updateTimer: Timer? = null
    private val UPDATE_INTERVAL = 2
    /**
     * Poll message; handling it requests the device status and posts it again after
     * MUSIC_UPDATE_INTERVAL.
     */
    val MSG_GETMUSICSTATUS = 1010
    /**
     * Local tick message; arg1 carries the elapsed seconds to show.
     */
    val MSG_UPDATEMUSICSTATUS = 1011
    /**
     * Last status reply from the device; status 1 is treated as playing everywhere in this class.
     */
    var playingStatus: AVIOCTRLDEFs.SMsAVIoctrlBabyMusicResp? = null
    /**
     * Track matching the device's reported voice id, or null when it is unknown.
     */
    var voice: BabyVoice? = null

    private var deviceStatus: AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp? = null

    /**
     * Delay in milliseconds between two status polls.
     */
    private val MUSIC_UPDATE_INTERVAL: Long = 3000

    /**
     * Created in onResume and quit and nulled in onPause, so each resume starts a fresh thread; a
     * quit HandlerThread cannot be started again.
     */
    private var handlerThread: HandlerThread? = null
    /**
     * Bound to handlerThread's looper and rebuilt on each onResume, so the play button handler
     * relies on onResume having run.
     */
    private lateinit var handler: Handler

    /**
     * These injected managers are filled by the inject call in onCreate.
     */
    @Inject
    lateinit var devicesManager: DeviceManager

    @Inject
    lateinit var voiceManager: BabyVoiceManager

    @Inject
    lateinit var antsManager: IAntsCameraManager

    /**
     * Resolved once in onCreate from the device registered under uid.
     */
    lateinit var antsCamera: AntsCamera

    lateinit var deviceCommander: CameraCommandHelper

    /**
     * Injection must run first because every following line reads injected managers; the device
     * info reply is only stored and errors are ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BabyModuleManager.babyCamComponent.inject(this)
        setStyle(STYLE_NO_TITLE, 0)
        // The "uid" argument is required; a missing argument or value throws here.
        uid = arguments!!.getString("uid")!!
        // Looks the device up by uid, converts it to a p2p device and fetches its camera object.
        antsCamera =
            antsManager.getAntsCameraByDevice(antsManager.deviceInfoToP2pDevice(devicesManager.findDevice(uid!!)!!.uid))
        deviceCommander = antsCamera.commandHelper
        deviceCommander.getBabyDeviceInfo(object :
            CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp> {
            override fun onResult(resp: AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp?) {
                deviceStatus = resp
            }

            override fun onError(errno: Int) {
            }

        })
    }

    /**
     * Inflates without a parent; the window size and position are set later in onStart.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_baby_voice_play_list, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rvVoiceList).layoutManager =
            LinearLayoutManager(activity)
        // Keeps the adapter in playListAdapter; all later notifyDataSetChanged calls depend on
        // this assignment.
        view.findViewById<RecyclerView>(R.id.rvVoiceList).adapter = PlayListAdapter().apply {
            playListAdapter = this
            setItemClickListener(this@BabyVoicePlayListFragment)
        }
        view.findViewById<ImageView>(R.id.back).setOnClickListener {
            dismiss()
        }

        // Toggles the mode button; selected is uploaded as mode 1, unselected as mode 2, the same
        // mapping onResume reads back.
        view.findViewById<ImageView>(R.id.player_mode).setOnClickListener {
            view.findViewById<ImageView>(R.id.player_mode).isSelected =
                !view.findViewById<ImageView>(R.id.player_mode).isSelected
            val mode = if (view.findViewById<ImageView>(R.id.player_mode).isSelected) 1 else 2
            // The subscription is tied to scopeProvider, so it is disposed at ON_PAUSE.
            voiceManager.uploadMode(uid!!, mode)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(t: Boolean) {
                        // Sent once the upload has finished, so the device fetches the new mode.
                        antsCamera.commandHelper.triggerDeviceSyncInfoFromServer(3, null)
                    }

                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable) {
                        AntsLog.e(TAG, "uploadMode error $t")
                    }
                })
        }
        // Play/pause button; with an empty list nothing happens, otherwise a loading indicator is
        // shown until a status poll or its error dismisses it.
        view.findViewById<ImageView>(R.id.ivVoicePlay).setOnClickListener() {
            if (babyVoiceList.isEmpty()) return@setOnClickListener
            (activity as BaseActivity).showLoading()
            if (playingIndex == -1)
                playingIndex = 0
            var isPlay = false
            // Drops pending polls and ticks so stale status cannot overwrite the new state before
            // polling restarts below.
            handler.removeMessages(MSG_UPDATEMUSICSTATUS)
            handler.removeMessages(MSG_GETMUSICSTATUS)
            // A selected button means playing, so a click on an unselected button sends 1 (play)
            // and on a selected one sends 0, each with the current track's id.
            if (!it.isSelected) {
                isPlay = true
            }
            deviceCommander.setBabyDeviceMusicStatus(
                AVIOCTRLDEFs.SMsAVIoctrlBabyMusic(
                    if (isPlay) 1 else 0,
                    babyVoiceList[playingIndex].id.toString()
                ), object :
                    CameraCommandHelper.OnCommandResponse<String> {
                    override fun onResult(result: String?) {
                        activity?.runOnUiThread {
                            playListAdapter.notifyDataSetChanged()
                        }
                    }

                    override fun onError(errno: Int) {
                    }

                })
            // The button changes state at once, before the device replies; the next poll corrects
            // it through updateMusicStatus.
            it.isSelected = isPlay
            // Restarts the poll loop immediately instead of waiting for the interval.
            handler.sendEmptyMessage(MSG_GETMUSICSTATUS)
        }
        view.findViewById<ImageView>(R.id.ivPlaySet).setOnClickListener {
            val intent = Intent(context, BabyVoiceActivity::class.java)
            startActivity(intent)
        }
    }

    // Asks before playing music; the reminder toggle is stored in the preferences
    fun playMusicConfirmDialog() {
        // Builds a plain Dialog from a layout rather than a fragment, so it is not restored after
        // recreation.
        val dialog = Dialog(requireContext())
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_play_music, null)
        val cancel = layout.findViewById<TextView>(R.id.cancel)
        val confirm = layout.findViewById<TextView>(R.id.confirm)
        val reminder = layout.findViewById<ImageView>(R.id.reminder)
        // The reminder starts selected; each tap flips it.
        reminder.isSelected = true
        reminder.setOnClickListener {
            reminder.isSelected = !reminder.isSelected
        }
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        confirm.setOnClickListener {
            // Stores the inverse of the reminder state, so leaving it selected saves false.
            PreferenceManager.getInstance().putBoolean("alert_when_play_music",!reminder.isSelected)
            dialog.dismiss()
            // Only clicks play when not already playing, so confirming never pauses playback.
            if (!requireView().findViewById<ImageView>(R.id.ivVoicePlay).isSelected) {
                requireView().findViewById<ImageView>(R.id.ivVoicePlay).performClick()
            }
        }
        dialog.setContentView(layout)
        // Sizes the dialog to a fixed 270 by 198 dp, centred.
        val window = dialog.window!!
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        lp.width = ScreenUtils.dpToPxInt(270f, requireContext())
        lp.height = ScreenUtils.dpToPxInt(198f, requireContext())
        lp.horizontalMargin = 0f
        window.attributes = lp
        window.setBackgroundDrawableResource(R.drawable.bg_corner14_ffffffff_frame)
        dialog.show()
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        show(ft, tag)
    }

    /**
     * Runs the committed transaction at once, so the fragment is added before show returns.
     */
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        val result = super.show(transaction, tag)
        fragmentManager?.executePendingTransactions()
        return result
    }

    override fun onClick(v: View) {
    }

    /**
     * Runs on each start, after the dialog and its window exist.
     */
    override fun onStart() {
        super.onStart()

        // Shows the dialog as a bottom sheet with full width, a fixed height and a transparent
        // background.
        dialog!!.window?.let {
            dialog!!.setCanceledOnTouchOutside(true)
            it.decorView.setPadding(0, 0, 0, 0)
            it.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))
            var lp = it.attributes
            lp.gravity = Gravity.BOTTOM
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Height comes from a dimension resource while width fills the screen.
            lp.height = resources.getDimensionPixelSize(R.dimen.height_381dp)
            it.attributes = lp
        }
    }

    /**
     * Order matters: the list load, the new thread and handler must exist before the first poll
     * message is sent.
     */
    override fun onResume() {
        super.onResume()
        getRecordingList()
        if (handlerThread == null) {
            handlerThread = HandlerThread("handler")
        }
        // The thread must be started before its looper is handed to the Handler below.
        handlerThread!!.start()

        handler = object : Handler(handlerThread!!.getLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Each poll re-posts itself, so while resumed the device is asked every 3000
                    // ms, e.g. at 0, 3, 6 seconds.
                    MSG_GETMUSICSTATUS -> {
                        getMusicStatus()
                        handler.sendEmptyMessageDelayed(MSG_GETMUSICSTATUS, MUSIC_UPDATE_INTERVAL)
                    }
                    // Shows arg1 seconds, then schedules arg1 + 1 one second later while the
                    // device reports playing; the chain stops once status is no longer 1.
                    MSG_UPDATEMUSICSTATUS -> {
                        updateMusicStatus(msg.arg1)
                        if (playingStatus!!.status == 1) {
                            handler.sendMessageDelayed(
                                handler.obtainMessage(MSG_UPDATEMUSICSTATUS, msg.arg1 + 1, 0),
                                1000
                            )
                            if(voice != null){
                                // When the next second passes the track length, e.g. length 90 and
                                // arg1 90 giving 91, the delayed poll is replaced by an immediate
                                // one to pick up the next track.
                                if(msg.arg1 + 1 > voice!!.length){
                                    handler.removeMessages(MSG_GETMUSICSTATUS)
                                    handler.sendEmptyMessage( MSG_GETMUSICSTATUS)
                                }
                            }
                        }
                    }
                }
            }
        }
        // First poll without delay.
        handler.sendEmptyMessage(MSG_GETMUSICSTATUS)

        // Reads the stored mode for this device and user; 2 clears and 1 selects the mode button,
        // other values leave it unchanged.
        voiceManager.getMode(uid!!, voiceManager.userManager.accountInfo.userId)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(object : Consumer<Int> {
                override fun accept(t: Int) {
                    if (t == 2) {
                        view!!.findViewById<ImageView>(R.id.player_mode).isSelected = false
                    } else if (t == 1) {
                        view!!.findViewById<ImageView>(R.id.player_mode).isSelected = true
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    AntsLog.e(TAG, "getMode error $t")
                }
            })
    }

    /**
     * Clears both message types before quitting the thread; the Rx subscriptions end here too
     * through scopeProvider.
     */
    override fun onPause() {
        super.onPause()
        updateTimer?.apply {
            cancel()
            updateTimer = null
        }
        handler.removeCallbacksAndMessages(null)
        if (handlerThread != null) {
            handlerThread!!.quit()
            handlerThread = null
        }
    }


    /**
     * Called from the handler thread and posts its work to the UI thread; returns early until both
     * voice and playingStatus are known.
     */
    fun updateMusicStatus(time: Int) {
        activity?.runOnUiThread {
            if (voice == null) return@runOnUiThread;
            if (playingStatus == null) return@runOnUiThread;
            var playedSeconds = time
            // Clamps elapsed time to the track length, so a tick past the end shows the full
            // length.
            if (playedSeconds >= voice!!.length) playedSeconds = voice!!.length
            Log.d(TAG, "get music " + voice!!.name + " status: " + playingStatus!!.status)
            // indexOf uses BabyVoice equality and yields -1 if the track is not in the list; title
            // and end time are rewritten only when the index changes.
            var voiceIndex = babyVoiceList.indexOf(voice!!)
            if (playingIndex != voiceIndex) {
                requireView().findViewById<TextView>(R.id.tvPlayVoiceName).text = voice!!.name
                requireView().findViewById<TextView>(R.id.tvEndTime).text =
                    (format.format(voice!!.length / 60) + ":" + format.format(
                        voice!!.length % 60
                    ))
                playingIndex = voiceIndex
            }
            requireView().findViewById<TextView>(R.id.tvStartTime).text =
                (format.format(
                    playedSeconds / 60
                ) + ":" + format.format(playedSeconds % 60))
            // Percent of the track played, e.g. 45 of 90 seconds gives 50.
            requireView().findViewById<SeekBar>(R.id.progressBar).progress =
                (playedSeconds * 1f / voice!!.length * 100).toInt()
            // Button selection mirrors the device status, which the adapter then reads to pick the
            // playing or paused row style.
            requireView().findViewById<ImageView>(R.id.ivVoicePlay).isSelected =
                playingStatus!!.status == 1

            playListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Runs on the handler thread; when disconnected it only dismisses loading, and the poll loop
     * keeps re-posting so it retries later.
     */
    private fun getMusicStatus() {
        if (!antsCamera.isConnected()) {
            activity?.runOnUiThread {
                (activity as BaseActivity).dismissLoading()
            }
            return
        }
        Log.d(TAG, "get music status")
        deviceCommander.getBabyDeviceMusicStatus(object :
            CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyMusicResp> {
            override fun onResult(resp: AVIOCTRLDEFs.SMsAVIoctrlBabyMusicResp?) {
                Log.d(TAG, "get music status return " + resp!!.voiceId + "   " + resp.status)
                try {
                    activity?.runOnUiThread {
                        (activity as BaseActivity).dismissLoading()
                    }
                    playingStatus = resp
                    // The lookup blocks the handler thread until it completes; with an empty voice
                    // id the previously known voice is kept.
                    if (!TextUtils.isEmpty(resp.voiceId)) {
                        voice =
                            voiceManager.getBabyVoice(resp.voiceId.toLong(), false)?.blockingGet()
                    }
                    // With no known track or an id of 0, polling stops and the device is told to
                    // play the first list entry, or to stop with an empty id if the list is empty;
                    // each success reply restarts polling.
                    if (voice == null || voice!!.id == 0.toLong()) {
                        voice = null
                        handler.removeMessages(MSG_GETMUSICSTATUS)
                        if (babyVoiceList.size > 0) {
                            playingIndex = 0 //模拟选中了第一首歌
                            deviceCommander.setBabyDeviceMusicStatus(
                                AVIOCTRLDEFs.SMsAVIoctrlBabyMusic(
                                    1, babyVoiceList[playingIndex].id.toString()
                                ), object :
                                    CameraCommandHelper.OnCommandResponse<String> {
                                    override fun onResult(result: String?) {
                                        playListAdapter.notifyDataSetChanged()
                                        handler.sendEmptyMessage(MSG_GETMUSICSTATUS)
                                    }

                                    override fun onError(errno: Int) {

                                    }

                                })
                        } else
                            deviceCommander.setBabyDeviceMusicStatus(
                                AVIOCTRLDEFs.SMsAVIoctrlBabyMusic(0, ""),
                                object : CameraCommandHelper.OnCommandResponse<String> {
                                    override fun onResult(result: String?) {
                                        playListAdapter.notifyDataSetChanged()
                                        handler.sendEmptyMessage(MSG_GETMUSICSTATUS)
                                    }

                                    override fun onError(errno: Int) {

                                    }

                                })
                        return
                    }
                    // Device progress is multiplied by 64 and divided by 1000, then truncated,
                    // e.g. 500 gives 32.
                    val playedSeconds: Int = (resp.progress * 64 / 1000f).toInt()
                    updateMusicStatus(playedSeconds)
                    // Removes any running tick so only one chain of MSG_UPDATEMUSICSTATUS exists,
                    // seeded from the fresh device value.
                    handler.removeMessages(MSG_UPDATEMUSICSTATUS)
                    if (playingStatus!!.status == 1) {
                        handler.sendMessageDelayed(
                            handler.obtainMessage(MSG_UPDATEMUSICSTATUS, playedSeconds + 1, 0),
                            1000
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Logs the error code and hides the loading indicator; the next scheduled poll
            // retries.
            override fun onError(errno: Int) {
                AntsLog.e(TAG, "AntsCamera getBabyDeviceMusicStatus return  $errno")
                activity?.runOnUiThread {
                    (activity as BaseActivity).dismissLoading()
                }
            }
        })
    }

    /**
     * Formats seconds as minutes and zero-padded seconds with a leading "0", e.g. 125 gives
     * "02:05".
     */
    private fun getTime(time: Int): String {
        val s = time % 60
        return "0" + (time / 60).toString() + ":" + if (s > 9) s.toString() else "0" + s
    }

    /**
     * Replaces the list contents with the manager's list and refreshes the adapter; disposed at
     * ON_PAUSE like the other subscriptions.
     */
    private fun getRecordingList() {
        voiceManager.getBabyVoiceList(false)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(object : Consumer<List<BabyVoice>> {
                override fun accept(t: List<BabyVoice>) {
                    AntsLog.d("getRecordingList", "------getRecordingList " + t.size)
                    babyVoiceList.clear()
                    babyVoiceList.addAll(t)
                    playListAdapter.notifyDataSetChanged()
                }

            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    AntsLog.e("getRecordingList", "getRecordingList error $t")
                }
            })
    }

    /**
     * Inner class so it can read babyVoiceList, playingIndex and the fragment's views directly.
     */
    inner class PlayListAdapter() : BaseAdapter2(R.layout.fragment_baby_voice_play_list_item) {

        override fun getItemCount() = babyVoiceList.size

        // 设置列表数据样式
        override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder?, position: Int) {
            val babyVoice = babyVoiceList[position]

            // the displayed index starts at 1
            val viewIndex = position + 1
            holder?.getTextView(R.id.tvVoiceIndex)?.text = viewIndex.toString()
            // The current row shows a playing or paused icon with a coloured status label
            // depending on the play button; every other row shows its number and duration instead.
            if (position == playingIndex) {
                if (requireView().findViewById<ImageView>(R.id.ivVoicePlay).isSelected) {
                    holder?.getImageView(R.id.ivSelectIng)?.visibility =
                        View.VISIBLE
                    holder?.getImageView(R.id.ivSelectPause)?.visibility =
                        View.GONE
                    holder?.getTextView(R.id.tvVoiceIndex)?.visibility =
                        View.GONE
                    holder?.getTextView(R.id.tvVoiceTimeLong)?.visibility =
                        View.GONE
                    holder?.getTextView(R.id.tvPlaying)?.visibility =
                        View.VISIBLE
                    holder?.getTextView(R.id.tvPlaying)
                        ?.setTextColor(resources.getColor(R.color.color_00BAAD))
                } else {
                    holder?.getImageView(R.id.ivSelectIng)?.visibility =
                        View.GONE
                    holder?.getImageView(R.id.ivSelectPause)?.visibility =
                        View.VISIBLE
                    holder?.getTextView(R.id.tvVoiceIndex)?.visibility =
                        View.GONE
                    holder?.getTextView(R.id.tvVoiceTimeLong)?.visibility =
                        View.GONE
                    holder?.getTextView(R.id.tvPlaying)?.visibility =
                        View.VISIBLE
                    holder?.getTextView(R.id.tvPlaying)
                        ?.setTextColor(resources.getColor(R.color.color_9B9B9B))
                }
            } else {
                holder?.getImageView(R.id.ivSelectIng)?.visibility =
                    View.GONE
                holder?.getImageView(R.id.ivSelectPause)?.visibility =
                    View.GONE
                holder?.getTextView(R.id.tvVoiceIndex)?.visibility = View.VISIBLE
                holder?.getTextView(R.id.tvVoiceTimeLong)?.visibility =
                    View.VISIBLE
                holder?.getTextView(R.id.tvPlaying)?.visibility = View.GONE
            }
            holder?.getTextView(R.id.tvVoiceName)?.text =
                babyVoice.name
            // Duration text comes from getTime and the date from the track's createTime.
            holder?.getTextView(R.id.tvVoiceTimeLong)?.text =
                getTime(babyVoice.length)
            holder?.getTextView(R.id.tvVoiceTime)?.text =
                DateUtils2.formatDateNumeric(babyVoice.createTime)

        }
    }

    /**
     * Makes the tapped row current, updates the header and tells the device to play that track.
     */
    override fun onItemClick(view: View?, position: Int) {
        val voice = babyVoiceList[position]
        playingIndex = position

        requireView().findViewById<TextView>(R.id.tvPlayVoiceName).text = voice.name
        requireView().findViewById<TextView>(R.id.tvEndTime).text =
            (format.format(voice.length / 60) + ":" + format.format(voice.length % 60))
        deviceCommander.setBabyDeviceMusicStatus(
            AVIOCTRLDEFs.SMsAVIoctrlBabyMusic(
                1, babyVoiceList[playingIndex].id.toString()
            ), object :
                CameraCommandHelper.OnCommandResponse<String> {
                override fun onResult(result: String?) {
                    activity?.runOnUiThread {
                        playListAdapter.notifyDataSetChanged()
                    }
                }

                override fun onError(errno: Int) {

                }


            })
        // The play button is marked selected in a posted runnable, so it takes effect after the
        // current click event finishes.
        requireView().findViewById<ImageView>(R.id.ivVoicePlay).post {
            requireView().findViewById<ImageView>(R.id.ivVoicePlay).isSelected = true
        }

    }

    /**
     * Lazily created and ends subscriptions at ON_PAUSE; since onResume subscribes again, each
     * resume has its own set.
     */
    protected val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)
    }


}
