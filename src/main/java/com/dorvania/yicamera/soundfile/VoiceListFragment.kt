/*
 * Shows the signed-in account's saved voice recordings in a swipe-to-refresh list, with an
 * empty-state hint that opens the recording dialog. Lists arrive from VoiceManager as Rx streams,
 * observed on the main thread and bound to the fragment's scope, and either fill a fresh
 * VoiceAdapter or switch to the empty views. The adapter keeps a single expanded row index, and
 * binding that row hands its seek bar, labels and play button to the shared CustomMediaController
 * and prepares the clip. The add and rename dialogs post a reload through handler when dismissed.
 * Playback is released in onPause and the list reloaded in onResume.
 */
package com.dorvania.yicamera.soundfile

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.widget.PopupWindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.UserManager
import com.uber.autodispose.AutoDispose
import com.syvolin.base.BaseApplication
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.ScreenUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.io.File
import java.text.DecimalFormat

class VoiceListFragment : BaseUiFragment(), View.OnClickListener {
    private var adapter: VoiceAdapter? = null
    private var popupWindow: PopupWindow? = null
    /**
     * One controller serves the whole list: it is rebound to the views of the expanded row
     * whenever that row is bound, and released in onPause.
     */
    private val mediaController = CustomMediaController()
    /**
     * Assigned in onCreate for the current user account, which runs before onResume starts the
     * first load.
     */
    lateinit var voiceManager: VoiceManager
    /**
     * Each access builds a new getter; Html.fromHtml calls it once per img tag with that tag's src
     * string.
     */
    val imageGetter: Html.ImageGetter
        get() = Html.ImageGetter { source -> createImageDrawable(source) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userAccount = UserManager.getInstance().userInfo.userAccount
        voiceManager = VoiceManager.getOrCreate(userAccount)
    }

    // The <img> source in the hint text is a drawable resource id
    private fun createImageDrawable(source: String): Drawable {
        // toInt throws NumberFormatException for a non-numeric src. The bounds are set to the
        // intrinsic size because an image span drawn with the default zero bounds shows nothing.
        val drawableId = source.toInt()
        val drawablePlus = resources.getDrawable(drawableId)
        drawablePlus.setBounds(0, 0, drawablePlus.intrinsicWidth, drawablePlus.intrinsicHeight)
        return drawablePlus
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With a null parent, no parent supplies layout params for the layout's root view.
        return inflater.inflate(R.layout.fragment_voice_list, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.addNewVoice)!!.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.back)!!.setOnClickListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)!!.setOnRefreshListener { loadVoices() }
        // Hidden until a load returns an empty list, when showNoVoiceView makes it visible.
        requireView().findViewById<TextView>(R.id.clickToRecord)!!.visibility = View.GONE
        // The localized hint is split on "+" and the icon goes where the "+" was, so "Tap + to
        // record" becomes "Tap ", icon, " to record". Any other part count, from no "+" or from
        // several, falls back to the English sentence.
        val hintParts = getString(R.string.baby_voice_manage_content3_blank).split("+")
        if (hintParts.size == 2) {
            requireView().findViewById<TextView>(R.id.clickToRecord)!!.text = Html.fromHtml(hintParts[0] + " <img src='2131230982'/> " + hintParts[1], imageGetter, null)
        } else {
            requireView().findViewById<TextView>(R.id.clickToRecord)!!.text = Html.fromHtml("You can click <img src='2131230982'/> to start", imageGetter, null)
        }
        requireView().findViewById<TextView>(R.id.clickToRecord)!!.setOnClickListener(this)
    }

    override fun onPause() {
        super.onPause()
        try {
            // Any exception from release is printed and swallowed, so onPause still completes.
            mediaController.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows changes made on other screens, behind the loading
        // indicator.
        reloadVoices()
    }

    /**
     * Used by swipe refresh. Unlike reloadVoices, it only ends the refresh spinner instead of
     * showing the loading dialog. On error the current views are left as they were.
     */
    private fun loadVoices() {
        voiceManager.getVoiceList(true)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(Consumer { voices: List<Voice> ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)!!.isRefreshing = false
                // An empty result switches to the hint views; any other result rebuilds the
                // adapter from scratch.
                if (voices.size == 0) {
                    showNoVoiceView()
                } else {
                    showVoiceList(voices)
                }
            }, Consumer<Throwable> { e ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)!!.isRefreshing = false
                e.printStackTrace()
            })
    }

    private fun reloadVoices() {
        showLoading()
        voiceManager.getVoiceList(true)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(Consumer { voices: List<Voice> ->
                dismissLoading()
                if (voices.size == 0) {
                    showNoVoiceView()
                } else {
                    showVoiceList(voices)
                }
            }, Consumer<Throwable> { e ->
                dismissLoading()
                e.printStackTrace()
            })
    }

    fun showAddNewVoiceView() {
        val newFragment = VoiceRecordingFragment()
        newFragment.dismissListener = object : VoiceRecordingFragment.DismissListener {
            override fun onDismiss() {
                // Posting defers the reload until after the dismiss callback returns.
                handler.post { reloadVoices() }
            }

        }
        // activity!! throws if the fragment is no longer attached.
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        newFragment.show(transaction, null)
    }

    fun showNoVoiceView() {
        requireView().findViewById<RecyclerView>(R.id.voiceList)!!.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.noVoiceHint)!!.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.clickToRecord)!!.visibility = View.VISIBLE
    }

    fun showVoiceList(voicelist: List<Voice>) {
        requireView().findViewById<TextView>(R.id.noVoiceHint)!!.visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.voiceList)!!.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.clickToRecord)!!.visibility = View.GONE
        // The adapter gets its own copy, so later removals from it leave the caller's list alone.
        // A new adapter also starts with playingIndex at -1, so a refresh collapses any expanded
        // row.
        val voices: MutableList<Voice> = ArrayList()
        voices.addAll(voicelist)
        adapter = VoiceAdapter(activity!!.baseContext, voices, R.layout.item_doorbell_voice)
        adapter!!.setOnItemClickListener(object : SimpleRecyclerAdapter2.OnItemClickListener {
            override fun onItemClick(position: Int) {
                updatePlayingIndex(position)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.voiceList)!!.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.voiceList)!!.layoutManager = LinearLayoutManager(activity)
    }

    /**
     * Tapping the row that is already expanded does nothing. Tapping another row moves the index
     * and rebinds every row, so the old row collapses and the new one prepares its clip.
     */
    private fun updatePlayingIndex(position: Int) {
        if (adapter!!.playingItemIndex != position) {
            adapter!!.setPlayingIndex(position)
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onClick(v: View?) {
        // The record icon and the hint text both open the recording dialog.
        if (v == requireView().findViewById<ImageView>(R.id.addNewVoice) || v == requireView().findViewById<TextView>(R.id.clickToRecord)) {
            showAddNewVoiceView()
        } else if (v == requireView().findViewById<ImageView>(R.id.back)) {
            activity!!.onBackPressed()
        }
    }

    /**
     * playingIndex is -1 when no row is expanded; otherwise it is the adapter position of the one
     * row whose views drive mediaController.
     */
    internal inner class VoiceAdapter(context: Context, data: List<Voice>, layoutResId: Int) : SimpleRecyclerAdapter2<VoiceViewHolder, Voice?>(context, data, layoutResId) {
        private var playingIndex = -1
        private var playbackState = PlaybackState(false, 0)
        private val isVoiceEnabled: Boolean
        private val voiceItems: List<Voice> = data
        override fun bindView(holder: VoiceViewHolder, item: Voice?) {}
        override fun bindView(holder: VoiceViewHolder, item: Voice?, position: Int) {
            // bind collapses this row unless it gets a state that is playing, and the branch below
            // then reopens the expanded row. For playingIndex 2, row 2 is shown expanded with its
            // creation date in the duration label, while other rows show their length as mm:ss.
            holder.bind(item!!, position, if (position == playingIndex) playbackState else null)
            if (playingIndex == position) {
                holder.showPlayControl()
                holder.voiceDuration.text = DateUtils.formatDateTime(BaseApplication.getInstance(), item.createTime, DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
                mediaController.bindViews(holder.currentProgress, holder.totalProgress, holder.playProgress, holder.playControl)
                // Prefer the local recording when it is still on disk
                val path = if (item.path.isNotEmpty() && File(item.path).exists()) item.path else item.url
                // prepare runs again each time the expanded row is rebound, including on every
                // notifyDataSetChanged.
                mediaController.prepare(path)
            } else {
                holder.hidePlayControl()
                holder.voiceDuration.text = getProgress(item.length)
            }
            // A new listener is made per bind so it captures this holder.
            holder.playStatusPanelCollapse.setOnClickListener(PlayStatusClickListener(holder, this))
            holder.voiceOptions.setOnClickListener { showOptionsPopup(item, it) }
        }

        private fun showOptionsPopup(item: Voice, anchorView: View) {
            // The popup is created once at 140 by 100 dp and reused for every row.
            if (popupWindow == null) {
                val popupView = activity?.layoutInflater!!.inflate(R.layout.popup_baby_voice_option, null)
                if (popupView != null) {
                    val w = ScreenUtils.dpToPxInt(140.0f, activity!!)
                    val h = ScreenUtils.dpToPxInt(100.0f, activity!!)
                    popupWindow = PopupWindow(popupView, w, h)
                    popupWindow!!.isFocusable = true
                }
            }
            // The rename and delete listeners are replaced below so they act on the item whose
            // menu was opened.
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
            }
            popupWindow!!.contentView.findViewById<TextView>(R.id.rename).setOnClickListener { startRename(item, it) }
            popupWindow!!.contentView.findViewById<TextView>(R.id.delete).setOnClickListener { deleteVoice(item, it) }
            // The -50 pixel x offset shifts the popup left of the anchor.
            PopupWindowCompat.showAsDropDown(popupWindow!!, anchorView, -50, 0, Gravity.BOTTOM or Gravity.LEFT)
        }

        private fun startRename(item: Voice, it: View?) {
            showRenameFragment(item)
        }

        private fun deleteVoice(item: Voice, it: View?) {
            voiceManager.deleteVoice(item).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { deletionSuccess: Boolean ->
                    if (deletionSuccess) {
                        // The index is looked up by identity before removeData, because positions
                        // shift afterwards. With playingIndex 3, deleting row 1 gives 2, so the
                        // same voice stays expanded; deleting row 3 gives -1 and stops playback;
                        // deleting row 5 leaves it at 3.
                        val removedIndex = voiceItems.indexOfFirst { it === item }
                        adapter?.removeData(item)
                        if (removedIndex != -1 && removedIndex < playingIndex) {
                            playingIndex--
                        } else if (removedIndex != -1 && removedIndex == playingIndex) {
                            playingIndex = -1
                            mediaController.stop()
                        }
                        adapter?.notifyDataSetChanged()
                    }
                })
            // The popup closes at once, without waiting for the delete result.
            popupWindow!!.dismiss()
        }

        /**
         * Converts seconds to mm:ss, so 125 gives "02:05". Minutes are not capped, and the "00"
         * pattern only pads, so 6000 gives "100:00".
         */
        fun getProgress(progress: Int): String {
            val decimalFormat = DecimalFormat("00")
            val minute = progress / 60
            val second = progress % 60
            return decimalFormat.format(minute) + ":" + decimalFormat.format(second)
        }

        public override fun buildViewHolder(itemView: View): VoiceViewHolder {
            return VoiceViewHolder(itemView, playControlListener)
        }

        fun setPlayingIndex(index: Int) {
            playingIndex = index
        }

        /**
         * Sets the same field as setPlayingIndex.
         */
        fun setPlayingItemIndex(position: Int) {
            playingIndex = position
        }

        val playingItemIndex: Int
            get() = playingIndex

        internal inner class PlayStatusClickListener(private val holder: VoiceViewHolder?, private val baseAdapter: VoiceAdapter) : View.OnClickListener {
            /**
             * Collapses this row directly and stops playback. Clearing the index without notifying
             * means the other rows are not rebound.
             */
            override fun onClick(view: View?) {
                holder!!.hidePlayControl()
                mediaController.stop()
                baseAdapter.setPlayingItemIndex(-1)
            }

        }

        init {
            // Read once when each adapter is built.
            isVoiceEnabled = BaseApplication.getInstance().appComponent.featureConfig().isVoiceEnabled()
        }
    }

    internal class VoiceViewHolder(itemView: View, playControlListener: PlayControlListener) : RecyclerView.ViewHolder(itemView) {
        private val sequenceNumber: TextView = itemView.findViewById(R.id.sequenceNumber)
        private val voiceTitle: TextView = itemView.findViewById(R.id.voiceTitle)
        val voiceOptions: ImageView = itemView.findViewById(R.id.voiceOptions)
        val voiceDuration: TextView = itemView.findViewById(R.id.voiceDuration)
        private val voiceCreateTime: TextView = itemView.findViewById(R.id.voiceCreateTime)
        val currentProgress: TextView = itemView.findViewById(R.id.currentProgress)
        val playProgress: SeekBar = itemView.findViewById(R.id.playProgress)
        val totalProgress: TextView = itemView.findViewById(R.id.totalProgress)
        val playControl: ImageView = itemView.findViewById(R.id.playControl)
        val playStatusPanelCollapse: ImageView = itemView.findViewById(R.id.playStatusPanelCollapse)
        private val playStatusPanel: LinearLayout = itemView.findViewById(R.id.playStatusPanel)
        fun bind(voice: Voice, position: Int, playbackState: PlaybackState?) {
            // Sequence numbers are 1-based, so position 0 shows "1".
            sequenceNumber.text = (position + 1).toString()
            voiceTitle.text = voice.name.toString()
            voiceDuration.text = getProgress(voice.length)
            voiceCreateTime.text = DateUtils.formatDateTime(BaseApplication.getInstance().baseContext, voice.createTime, DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
            totalProgress.text = getProgress(voice.length)
            // A null or non-playing state leaves the row collapsed.
            if (playbackState != null && playbackState.isPlaying) {
                showPlayControl()
                playControl.isSelected = true
                // The raw progress integer is shown as it is, not as mm:ss.
                currentProgress.text = playbackState.progress.toString()
            } else {
                hidePlayControl()
            }
        }

        /**
         * Collapsed rows show the creation time in place of the playback panel.
         */
        fun hidePlayControl() {
            playStatusPanel.visibility = View.GONE
            playStatusPanelCollapse.visibility = View.GONE
            voiceCreateTime.visibility = View.VISIBLE
        }

        /**
         * Expanded rows swap the creation time for the playback panel and its collapse button.
         */
        fun showPlayControl() {
            playStatusPanel.visibility = View.VISIBLE
            playStatusPanelCollapse.visibility = View.VISIBLE
            voiceCreateTime.visibility = View.GONE
        }

        /**
         * Same mm:ss formatting as the adapter's getProgress; 59 gives "00:59".
         */
        fun getProgress(progress: Int): String {
            val decimalFormat = DecimalFormat("00")
            val minute = progress / 60
            val second = progress % 60
            return decimalFormat.format(minute) + ":" + decimalFormat.format(second)
        }

    }

    private val playControlListener: PlayControlListener = object : PlayControlListener {
        
    }

    /**
     * isPlaying decides whether bind opens the panel, and progress is shown as the
     * current-position text.
     */
    internal class PlaybackState(val isPlaying: Boolean, val progress: Int)

    private fun showRenameFragment(voice: Voice) {
        val newFragment = VoiceRenameFragment()
        val args = Bundle()
        /**
         * The voice is passed serialized under the key "Voice". Dismissing the dialog posts a
         * reload, like the recording dialog does.
         */
        args.putSerializable("Voice", voice)
        newFragment.arguments = args
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        newFragment.setDismissListener(object : VoiceRenameFragment.DismissListener {
            override fun onDismiss() {
                handler.post { reloadVoices() }
            }

        })
        newFragment.show(transaction, null)
    }

    interface PlayControlListener {

    }
}
