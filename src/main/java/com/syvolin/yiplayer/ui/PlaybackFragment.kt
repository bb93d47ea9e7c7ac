/*
 * Shows the device's cloud video days in a date strip and plays one through the activity-wide
 * PlayViewModel. At start it takes the days from CloudManager's cache or fetches them, sorts them
 * oldest first, then either plays a time handed in earlier or selects the newest day and plays
 * from its first event. Every play request goes through playAtTime: the first one opens the cloud
 * player on the parent fragment's cloudView, and later ones only seek with playFrom. The view
 * model reports back through the PlayerControlListener methods, which move the timeline, the date
 * strip and the empty hint. playAtTime needs onActivityCreated to have run first, because
 * playerViewModel is set there.
 */
package com.syvolin.yiplayer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.SeekBarEvent
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.cloud.newCloud.bean.CloudImageInfo
import com.syvolin.cloud.newCloud.bean.CloudVideoDay
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.download.VideoInfoLoader
import com.syvolin.cloud.newCloud.media.CloudVideoView
import com.syvolin.yiplayer.CombinedPlayer
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.view.CameraHistorySeekBar2
import com.syvolin.yiplayer.view.ScrollDateView
import com.syvolin.yiplayer.viewmodel.PlayViewModel

/**
 * The player screen's cloud tab: the days that hold cloud video, the chosen day's events on a
 * timeline, and the cloud (HLS) side of the shared PlayViewModel started at a chosen time. The
 * video itself shows in the player screen's cloudView.
 */
class PlaybackFragment : BaseUiFragment(), CameraHistorySeekBar2.OnProgressChangeListener,
    CombinedPlayer.PlayerControlListener {

    lateinit var deviceDataSource: DeviceManager

    lateinit var userDataSource: UserSettings

    lateinit var yiStatistic: DeviceBuilder

    /** True while the device's cloud days are being fetched. */
    var isPendingLoad = false

    /** The player this tab plays with: 1 is the cloud (HLS) player, 0 the camera. */
    var playerType = 1

    private lateinit var playerViewModel: PlayViewModel
    /**
     * Read from the "uid" argument; while it is null, nothing is loaded or played.
     */
    private var uid: String? = null
    /**
     * Zero means no time was handed in; showVideoDays uses it only when it is above zero.
     */
    private var startPlayingTime = 0L
    /**
     * Set true only after the first playAtTime call that finds the cloud view; from then on
     * playAtTime seeks instead of opening the player.
     */
    private var playerInitialized = false
    private var deleteMode = false
    /**
     * showVideoDays keeps this sorted by timeStamp, so an index here is also a position in the
     * date strip.
     */
    private val videoDays = ArrayList<CloudVideoDay>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlayerHolder.playerComponent.injectAlarmView(this)
        uid = arguments?.getString("uid")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_playback, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to the activity, so this tab shares it with the rest of the
        // player screen; activity!! throws if the fragment is detached.
        playerViewModel = ViewModelProviders.of(activity!!).get(PlayViewModel::class.java)
        playerViewModel.setControlListener(this)
        val seekBar = requireView().findViewById<CameraHistorySeekBar2>(R.id.cloudDaySeekBar)
        seekBar.setMode(1)
        seekBar.setOnProgressChangeListener(this)
        requireView().findViewById<ScrollDateView>(R.id.cloudDateView)
            .setPositionChangeListener(object : ScrollDateView.OnPositionChangeListener {
                override fun onPositionChanged(position: Int, change: Boolean) {
                    // Only a real change plays, and a position outside the loaded days is ignored,
                    // e.g. position 5 when there are 3 days.
                    if (change && position in videoDays.indices) playVideoDay(videoDays[position])
                }
            })
        // This runs last because showVideoDays may start playback, which needs the view model and
        // the seek bar set up above.
        loadVideoDays()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The view model has one control listener; the tab takes it back whenever it shows.
        if (!hidden && this::playerViewModel.isInitialized) playerViewModel.setControlListener(this)
    }

    fun isPlayerInitialized(): Boolean = playerInitialized

    /** The time the cloud player starts at once it is first started. */
    fun setStartPlayingTime(time: Long) {
        startPlayingTime = time
    }

    /** A time picked elsewhere (the cloud time picker): played now if the player runs, else kept. */
    fun parseStartPlayingTime(cloudTime: Long) {
        // E.g. a pick of 5000 ms made before the player runs is only stored, and showVideoDays
        // plays it later; once the player runs, it seeks there at once.
        if (playerInitialized) playAtTime(cloudTime) else setStartPlayingTime(cloudTime)
    }

    /** Starts the cloud player at time (ms), or moves the running one there. */
    fun playAtTime(time: Long) {
        val id = uid ?: return
        if (playerInitialized) {
            playerViewModel.playFrom(time)
            return
        }
        // The video view lives in the parent fragment's layout; without it the method returns
        // before marking the player started, so a later call tries again.
        val cloudView = parentFragment?.view?.findViewById<CloudVideoView>(R.id.cloudView) ?: return
        playerViewModel.setPlayModeAndView(playerType, cloudView)
        playerViewModel.openCamera(id, requireContext(), scopeProvider, cloudView, time)
        // The flag is set only after openCamera, so the next call seeks instead of opening a
        // second time.
        playerInitialized = true
    }

    /** Plays a day from its start. */
    fun playVideoDay(day: CloudVideoDay) {
        val seekBar = view?.findViewById<CameraHistorySeekBar2>(R.id.cloudDaySeekBar)
        seekBar?.setEvents(day.seekBarEventList)
        // With no events, the day's timeStamp, in seconds, is turned into milliseconds, e.g. 86400
        // becomes 86400000.
        val start = if (day.seekBarEventList.isNotEmpty()) day.seekBarEventList[0].startTime else day.timeStamp * 1000
        playAtTime(start)
    }

    /** Item-by-item deleting: the delete hint shows and the timeline stops starting playback. */
    fun enterDeleteMode() {
        deleteMode = true
        view?.findViewById<TextView>(R.id.tvDeleteTip)?.visibility = View.VISIBLE
    }

    private fun loadVideoDays() {
        val id = uid ?: return
        // A cached list is shown at once, without raising isPendingLoad.
        val cached = CloudManager.getInstance().getCachedVideoDays(id)
        if (cached != null) {
            showVideoDays(cached)
            return
        }
        isPendingLoad = true
        CloudManager.getInstance().preloadCloudVideoDays(arrayOf(id),
            object : VideoInfoLoader.ParseCallback<List<CloudVideoDay>> {
                override fun onSuccess(info: List<CloudVideoDay>) {
                    isPendingLoad = false
                    // showVideoDays touches views, so the result is handed over through
                    // runOnUiThread.
                    runOnUiThread { showVideoDays(info) }
                }

                override fun onError(errorType: Int) {
                    isPendingLoad = false
                    AppLogger.logErrorWithTag("PlaybackFragment", "cloud days failed $errorType")
                    // A failure shows an empty list: the empty hint appears, and only a stored
                    // start time can still play.
                    runOnUiThread { showVideoDays(emptyList()) }
                }
            })
    }

    private fun showVideoDays(days: List<CloudVideoDay>) {
        // If the view is already gone, the days are dropped and videoDays keeps its old content.
        val root = view ?: return
        videoDays.clear()
        videoDays.addAll(days.sortedBy { it.timeStamp })
        root.findViewById<ScrollDateView>(R.id.cloudDateView).setVideoDays(videoDays)
        root.findViewById<TextView>(R.id.tvCloudEmpty).visibility =
            if (videoDays.isEmpty()) View.VISIBLE else View.GONE
        // A time handed in before the days arrived (an alert's time) wins over the latest day.
        if (startPlayingTime > 0L) {
            playAtTime(startPlayingTime)
        } else if (videoDays.isNotEmpty()) {
            // The last index is the newest day, e.g. with three days, position 2 is selected.
            root.findViewById<ScrollDateView>(R.id.cloudDateView).setPosition(videoDays.size - 1)
            playVideoDay(videoDays.last())
        }
    }

    override fun onDraggingChanged(dragging: Boolean) {
    }

    override fun onProgressSettled(progress: Long) {
        // A settled position plays from there unless delete mode is on; onDraggingChanged does
        // nothing, so dragging alone never seeks.
        if (!deleteMode) playAtTime(progress)
    }

    override fun onProgressChanged(progress: Long, fromTouch: Boolean) {
        // Only moves that the seek bar reports as coming from touch reach the view model as a seek
        // step.
        if (fromTouch) playerViewModel.setSeekStep(progress)
    }

    override fun onVideoDaysLoaded(videoDays: ArrayList<CloudVideoDay>) {
        showVideoDays(videoDays)
    }

    override fun onDevicesLoaded(devices: ArrayList<SeekBarEvent>) {
        view?.findViewById<CameraHistorySeekBar2>(R.id.cloudDaySeekBar)?.setEvents(devices)
    }

    override fun onImagesLoaded(imageInfos: List<CloudImageInfo>) {
    }

    override fun onCloudVideoSelected(videoDays: ArrayList<CloudVideoDay>, baseUrl: String, eventType: Int) {
    }

    override fun onCloudPlaybackReady(
        videoDays: ArrayList<CloudVideoDay>,
        currentDayNum: Int,
        eventSegments: ArrayList<SeekBarEvent>
    ) {
        val root = view ?: return
        // The view model's days are taken, unsorted, only when this tab has none yet, so a list
        // from showVideoDays is never replaced here.
        if (videoDays.isNotEmpty() && this.videoDays.isEmpty()) {
            this.videoDays.addAll(videoDays)
            root.findViewById<ScrollDateView>(R.id.cloudDateView).setVideoDays(this.videoDays)
        }
        // An index outside the known days leaves the date strip where it is.
        if (currentDayNum in this.videoDays.indices) {
            root.findViewById<ScrollDateView>(R.id.cloudDateView).setPosition(currentDayNum)
        }
        root.findViewById<CameraHistorySeekBar2>(R.id.cloudDaySeekBar).setEvents(eventSegments)
    }

    override fun onTimeUpdate(time: Long) {
        // The timeline's progress follows the playback time.
        view?.findViewById<CameraHistorySeekBar2>(R.id.cloudDaySeekBar)?.setProgress(time)
    }

    override fun onFinished() {
        view?.findViewById<TextView>(R.id.tvCloudEmpty)?.visibility = View.VISIBLE
    }

    override fun onProgress2(progress: Int) {
        // The value is taken as a date strip position and ignored outside the loaded days.
        if (progress in videoDays.indices) {
            view?.findViewById<ScrollDateView>(R.id.cloudDateView)?.setPosition(progress)
        }
    }

    override fun onPincodeRequired(required: Boolean) {
    }

    override fun onRecordingChanged(isRecording: Boolean) {
        // The timeline is locked while recording, so no seek starts during a recording.
        view?.findViewById<CameraHistorySeekBar2>(R.id.cloudDaySeekBar)?.isEnabled = !isRecording
    }

    override fun onPlayStarted() {
        view?.findViewById<TextView>(R.id.tvCloudEmpty)?.visibility = View.GONE
    }

    override fun onPlayStopped() {
    }

    override fun onLoadFailed() {
        view?.findViewById<TextView>(R.id.tvCloudEmpty)?.visibility = View.VISIBLE
    }
}
