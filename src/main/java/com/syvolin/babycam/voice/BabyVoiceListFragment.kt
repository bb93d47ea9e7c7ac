/*
 * onCreate injects dependencies, onViewCreated wires the buttons, pull-to-refresh and list layout,
 * and each onResume reloads. showVoiceList and showNoVoiceView swap which of the list and the
 * empty hint is visible. showVoiceList builds a new VoiceAdapter each time, and the adapter's
 * playingIndex decides which row is expanded. All rows share one mediaController, which bindView
 * points at the expanded row's views and recording; onPause releases it.
 */
package com.syvolin.babycam.voice

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvolin.babycam.BabyModuleManager
import com.syvolin.babycam.R
import com.syvolin.babycam.SimpleRecyclerAdapter
import com.syvolin.babycam.view.CustomMediaController
import com.syvolin.base.ui.BaseUiFragment
import java.text.DecimalFormat

/**
 * The baby's recorded voices (BabyVoiceActivity): the list from the baby service, oldest first;
 * a tapped row expands into a player of that recording; each row's option button renames or
 * deletes it; the add button (and the hint when the list is empty) opens the recorder, and the
 * list is reloaded when the recorder closes. Pull to refresh reloads it too.
 */
class BabyVoiceListFragment : BaseUiFragment(), View.OnClickListener {
    /**
     * lateinit, so reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var babyVoiceManager: BabyVoiceManager
    /**
     * Null until showVoiceList, which replaces it on each call, so every reload starts with no row
     * expanded.
     */
    var adapter: VoiceAdapter? = null
    var optionPopup: PopupWindow? = null
    val mediaController = CustomMediaController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BabyModuleManager.babyCamComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment's host adds the returned view itself.
        return inflater.inflate(R.layout.fragment_baby_voice_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.addNewVoice).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.clickToRecord).setOnClickListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener(VoiceListRefreshListener(this))
        requireView().findViewById<RecyclerView>(R.id.voiceList).layoutManager = LinearLayoutManager(activity)
    }

    override fun onResume() {
        super.onResume()
        // The same reload as after recording: loading view, then the list or the empty hint.
        DismissRefreshRunnable(VoiceRecordingDismissCallback(this)).run()
    }

    override fun onPause() {
        super.onPause()
        // A failure while releasing the player is printed and swallowed so pausing goes on.
        try {
            mediaController.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * requireView throws once the view is destroyed, so these must be called while the view
     * exists.
     */
    fun showNoVoiceView() {
        requireView().findViewById<RecyclerView>(R.id.voiceList).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.noVoiceHint).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.clickToRecord).visibility = View.VISIBLE
    }

    fun showVoiceList(voices: List<BabyVoice>) {
        requireView().findViewById<TextView>(R.id.noVoiceHint).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.clickToRecord).visibility = View.GONE
        val list = requireView().findViewById<RecyclerView>(R.id.voiceList)
        list.visibility = View.VISIBLE
        // A mutable copy: deleting a voice removes it from the adapter's list.
        adapter = VoiceAdapter(requireContext(), ArrayList(voices), R.layout.item_baby_voice)
        // Tapping the expanded row does nothing; another row becomes playingIndex and a full
        // rebind collapses the old row and expands the new one.
        adapter!!.setListener { position ->
            if (adapter!!.playingIndex != position) {
                adapter!!.setPlayingItemIndex(position)
                adapter!!.notifyDataSetChanged()
            }
        }
        list.adapter = adapter
    }

    fun showAddNewVoiceView() {
        val recorder = VoiceRecordingFragment()
        // The callback is set before show so that closing the recorder reaches this fragment.
        recorder.callback = VoiceRecordingDismissCallback(this)
        recorder.show(requireActivity().supportFragmentManager, "voice_recording")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.addNewVoice, R.id.clickToRecord -> showAddNewVoiceView()
            R.id.back -> requireActivity().onBackPressed()
        }
    }

    inner class VoiceAdapter(context: Context, data: MutableList<BabyVoice?>, layoutResId: Int) :
        SimpleRecyclerAdapter<BabyVoiceViewHolder, BabyVoice?>(context, data, layoutResId) {
        /**
         * The enclosing fragment, for code that holds only the adapter.
         */
        val outer: BabyVoiceListFragment get() = this@BabyVoiceListFragment
        /** The longest name, in GBK bytes, that the rename dialog accepts. */
        val maxlength = 30
        /** The China server counts a name's length in characters of two bytes. */
        val useChinaServer = false
        /**
         * -1 means no row is expanded; outside the adapter it changes only through
         * setPlayingItemIndex.
         */
        var playingIndex = -1
            private set

        fun setPlayingItemIndex(position: Int) {
            playingIndex = position
        }

        override fun bindView(holder: BabyVoiceViewHolder, item: BabyVoice?) {}

        override fun bindView(holder: BabyVoiceViewHolder, item: BabyVoice?, position: Int) {
            // item!! throws if the list holds a null.
            holder.bind(item!!, position)
            // Only the expanded row binds the shared controller to its views and the voice's path;
            // other rows hide their controls, which matters because holders are recycled.
            if (position == playingIndex) {
                holder.showPlayControl()
                mediaController.updateView(holder.currentProgress, holder.totalProgress, holder.playProgress, holder.playControl)
                mediaController.setDataSource(item.getAvailablePath())
            } else {
                holder.hidePlayControl()
            }
            // Listeners are made anew on each bind because a recycled holder shows a different
            // voice.
            holder.playStatusPanelCollapse.setOnClickListener(StopPlaybackClickListener(this, holder))
            holder.voiceOptions.setOnClickListener(VoiceOptionClickListener(this, item, holder))
        }

        override fun buildViewHolder(itemView: View): BabyVoiceViewHolder {
            // Rows fill the list's width and wrap their height, whatever params the inflated view
            // came with.
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return BabyVoiceViewHolder(itemView)
        }
    }

    class BabyVoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val sequenceNumber: TextView = itemView.findViewById(R.id.sequenceNumber)
        val voiceTitle: TextView = itemView.findViewById(R.id.voiceTitle)
        val voiceOptions: ImageView = itemView.findViewById(R.id.voiceOptions)
        private val voiceDuration: TextView = itemView.findViewById(R.id.voiceDuration)
        private val voiceCreateTime: TextView = itemView.findViewById(R.id.voiceCreateTime)
        val currentProgress: TextView = itemView.findViewById(R.id.currentProgress)
        val playProgress: SeekBar = itemView.findViewById(R.id.playProgress)
        val totalProgress: TextView = itemView.findViewById(R.id.totalProgress)
        val playControl: ImageView = itemView.findViewById(R.id.playControl)
        val playStatusPanelCollapse: ImageView = itemView.findViewById(R.id.playStatusPanelCollapse)
        private val playStatusPanel: LinearLayout = itemView.findViewById(R.id.playStatusPanel)

        fun bind(voice: BabyVoice, position: Int) {
            // Numbers start at 1 for the first row.
            sequenceNumber.text = (position + 1).toString()
            voiceTitle.text = voice.name
            voiceDuration.text = formatSeconds(voice.length)
            totalProgress.text = formatSeconds(voice.length)
            // formatDateTime takes milliseconds since the epoch, so createTime must be in that
            // unit.
            voiceCreateTime.text = DateUtils.formatDateTime(itemView.context, voice.createTime,
                DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
        }

        /**
         * The play panel and the creation time share the row, so showing one hides the other.
         */
        fun hidePlayControl() {
            playStatusPanel.visibility = View.GONE
            playStatusPanelCollapse.visibility = View.GONE
            voiceCreateTime.visibility = View.VISIBLE
        }

        fun showPlayControl() {
            playStatusPanel.visibility = View.VISIBLE
            playStatusPanelCollapse.visibility = View.VISIBLE
            voiceCreateTime.visibility = View.GONE
        }

        /** Seconds as mm:ss, e.g. 125 gives "02:05". */
        private fun formatSeconds(seconds: Int): String {
            val f = DecimalFormat("00")
            // Minutes are not capped at 59: 3725 s gives "62:05".
            return f.format(seconds / 60) + ":" + f.format(seconds % 60)
        }
    }
}
