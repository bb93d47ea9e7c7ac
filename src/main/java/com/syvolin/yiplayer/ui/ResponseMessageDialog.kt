/*
 * Shows a transparent dialog at the bottom of the screen that lists doorbell response voices for
 * the device named by the "uid" argument. onCreate injects the data sources and builds the camera
 * for that device, and each onResume reloads the voice list. Tapping a row sends a play-voice
 * command to the camera. When the command answers, a cooldown as long as the voice is set,
 * resetPlayRunnable is scheduled on the host activity's handler and the list is refreshed so that
 * the playing row animates. Taps during the cooldown are ignored, and closing the dialog cancels
 * the pending reset before dismissing.
 */
package com.syvolin.yiplayer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tutk.IOTC.AVIOCTRLDEFs
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.ui.BaseActivity
import com.syvolin.camera.sdk.AntsCamera
import com.syvolin.camera.sdk.CameraCommandHelper
import com.syvolin.cloud.newCloud.util.LoadCallback
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.VoiceInfo
import com.syvolin.yiplayer.PlayerHolder
import kotlinx.android.synthetic.main.fragment_dialog_response_message.*

class ResponseMessageDialog : DialogFragment(), View.OnClickListener {
    lateinit var userDataSource: UserSettings
    // Filled by injectPlayerController in onCreate, which must run before the camera lookup that
    // reads it.
    lateinit var deviceDataSource: DeviceManager

    // Stays null until the first load in onResume succeeds; the adapter treats null as an empty
    // list.
    var voiceList: List<VoiceInfo>? = null
    lateinit var uid: String
    lateinit var antsCamera: AntsCamera
    // Set when a row is tapped and cleared by resetPlayRunnable; the adapter animates the row
    // whose voice id matches it.
    var currentVoice: VoiceInfo? = null
    private var selectionListener: OnVoiceSelectedListener? = null
    // This is wall-clock time compared with System.currentTimeMillis(), and 0 means no cooldown.
    var cooldownEndTime: Long = 0 // 下次可点击时间（毫秒）
    // Fires once the voice's duration has elapsed, which re-enables taps and stops the row
    // animation on refresh; rvMessage is reached through safe calls because the view can be gone
    // by then.
    val resetPlayRunnable = Runnable {
        currentVoice = null
        cooldownEndTime = 0
        rvMessage?.adapter?.notifyDataSetChanged()
    }

    // Called with each voice whose play command got a result, after the list has been refreshed.
    fun interface OnVoiceSelectedListener {
        fun onVoiceSelected(voice: VoiceInfo)
    }

    fun setOnVoiceSelectedListener(listener: OnVoiceSelectedListener?) {
        selectionListener = listener
    }

    // Only the close icon is handled, and the pending reset is cancelled so it cannot run on the
    // host's handler after dismissal.
    override fun onClick(v: View?) {
        if (v == ivClose) {
            (activity as BaseActivity).handler.removeCallbacks(resetPlayRunnable)
            dismissAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the next lines, which read deviceDataSource.
        PlayerHolder.playerComponent.injectPlayerController(this)
        // The arguments bundle must exist and name a device that findDevice knows; a null at
        // either point throws here.
        uid = arguments!!.getString("uid", "")
        antsCamera =
            PlayerHolder.cameraInterface.createCamera(PlayerHolder.cameraInterface.createP2PDevice(deviceDataSource.findDevice(uid)!!))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The transparent window background leaves only the layout's own drawing visible.
        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        return inflater.inflate(R.layout.fragment_dialog_response_message, container)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume. On success the list is swapped and refreshed, and either the
        // list or the tip is shown when there are no voices. A failure leaves the current state as
        // it is.
        PlayerHolder.cameraInterface.loadEvents(object : LoadCallback<List<VoiceInfo>> {
            override fun onSuccess(data: List<VoiceInfo>?) {
                voiceList = data
                rvMessage?.adapter?.notifyDataSetChanged()
                if (data == null || data.isEmpty()) {
                    rvMessage?.setVisibility(View.GONE)
                    tip?.setVisibility(View.VISIBLE)
                } else {
                    rvMessage?.setVisibility(View.VISIBLE)
                    tip?.setVisibility(View.GONE)
                }
            }

            override fun onFailure() {}
        })
    }

    override fun onStart() {
        super.onStart()
        // Full width with content height, anchored to the bottom, and with no dimming behind it.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val params = dialog?.window?.attributes
        params?.gravity = Gravity.BOTTOM
        params?.dimAmount = 0f
        dialog?.window?.attributes = params
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ivClose.setOnClickListener(this)
        // Orientation 0 selects drawVertical, which draws lines below the rows; they are 6 px high
        // and filled with the white10 color.
        rvMessage.addItemDecoration(
            DividerItemDecoration(
                activity!!,
                0,
                6,
                resources.getColor(R.color.white10)
            )
        )
        rvMessage.setLayoutManager(LinearLayoutManager(activity))
        val adapter: MessageAdapter = MessageAdapter()
        adapter.setItemClickListener { itemView: View?, position: Int ->
            // 检查时间是否已超过冷却期
            if (cooldownEndTime >= System.currentTimeMillis()) {
                return@setItemClickListener
            }
            // Rows exist only once voiceList is loaded, so position indexes the list the adapter
            // was bound from.
            currentVoice = voiceList?.get(position)
            val host = activity as BaseActivity
            // The loading indicator stays until one of the two callbacks dismisses it.
            host.showLoading()
            antsCamera.commandHelper.setDoorbellVoiceResp(
                AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPlayVoiceResp(currentVoice!!.getVoiceId()),
                object : CameraCommandHelper.OnCommandResponse<String?> {
                    override fun onResult(message: String?) {
                        host.dismissLoading()
                        // getDuration is in seconds. A 5-second voice gives a durationMs of 5000,
                        // so taps are blocked and the row animates for 5 s.
                        val durationMs = currentVoice!!.getDuration() * 1000L
                        cooldownEndTime = System.currentTimeMillis() + durationMs

                        // 移除之前的 runnable（防止多次触发）
                        host.handler.removeCallbacks(resetPlayRunnable)
                        host.handler.postDelayed(resetPlayRunnable, durationMs)

                        rvMessage?.adapter?.notifyDataSetChanged()
                        selectionListener?.onVoiceSelected(currentVoice!!)
                    }

                    // No cooldown is set on error, so the next tap is accepted at once.
                    override fun onError(errorCode: Int) {
                        host.dismissLoading()
                    }
                })
        }
        rvMessage.setAdapter(adapter)
    }

    // A convenience entry point that uses the class's simple name as the fragment tag.
    fun show(fm: FragmentManager) {
        show(fm, TAG)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        show(manager.beginTransaction(), tag)
    }

    // Pending transactions run immediately, so the fragment is already added when show returns.
    // The result is the transaction's commit id.
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        val result = super.show(transaction, tag)
        fragmentManager?.executePendingTransactions()
        return result
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class MessageAdapter : BaseAdapter2(R.layout.fragment_dialog_response_message_item) {
        /**
         * Binds the voice name and the icon. The row whose voice id matches currentVoice gets the
         * animated play drawable, and every other row is switched back to the static message icon.
         */
        override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder?, pos: Int) {
            val item: VoiceInfo? = if (voiceList != null) voiceList!![pos] else null
            holder?.getTextView(R.id.message)?.setText(item?.getVoiceName())
            if (currentVoice != null &&
                currentVoice!!.getVoiceId() == item!!.getVoiceId()
            ) {
                holder?.getImageView(R.id.ivVoice)?.setImageResource(R.drawable.ic_talk_play_message)
                // setImageResource swaps in a new drawable, so it is read back and started only if
                // it is an AnimationDrawable.
                val animationDrawable: AnimationDrawable? = holder?.getImageView(R.id.ivVoice)?.getDrawable() as? AnimationDrawable
                if (animationDrawable != null && !animationDrawable.isRunning) animationDrawable.start()
            } else {
                val animationDrawable: AnimationDrawable? =
                    holder?.getImageView(R.id.ivVoice)?.getDrawable() as? AnimationDrawable
                if (animationDrawable != null && !animationDrawable.isRunning) animationDrawable.stop()
                holder?.getImageView(R.id.ivVoice)?.setImageResource(R.drawable.ic_talk_message_2)
            }
        }

        override fun getItemCount(): Int {
            // There are zero rows until voiceList is loaded.
            return if (voiceList != null) voiceList!!.size else 0
        }
    }

    // Draws a fixed-size divider after each visible child, using the theme's listDivider drawable
    // and, when built with a color, a filled rectangle over the same area. The orientation must be
    // 0 or 1, and any other value throws.
    class DividerItemDecoration(
        context: Context,
        private val orientation: Int
    ) : RecyclerView.ItemDecoration() {
        /**
         * Taken from the theme's listDivider attribute; it is null when the theme has none, and
         * then only the paint is drawn.
         */
        private val divider: Drawable?
        private var dividerSize = 2
        /**
         * Set only by the four-argument constructor; while it is null, no color fill is drawn.
         */
        private var paint: Paint? = null

        constructor(context: Context, orientation: Int, dividerSize: Int, dividerColor: Int) : this(
            context,
            orientation
        ) {
            // This body runs after init, so these values replace the defaults used in init.
            this.dividerSize = dividerSize
            paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint!!.color = dividerColor
            paint!!.style = Paint.Style.FILL
        }

        init {
            if (orientation != 1 && orientation != 0) {
                throw IllegalArgumentException("请输入正确的参数！")
            }
            val typedArray = context.obtainStyledAttributes(ATTRS)
            this.divider = typedArray.getDrawable(0)
            typedArray.recycle()
        }

        /**
         * Draws a horizontal strip under each child across the padded width. For example, a child
         * bottom of 100 with a bottom margin of 0 and a size of 6 gives a rectangle from 100 to
         * 106.
         */
        private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
            val left = parent.paddingLeft
            val right = parent.measuredWidth - parent.paddingRight
            val childSize = parent.childCount
            for (i in 0 until childSize) {
                val child = parent.getChildAt(i)
                val layoutParams = child.layoutParams as RecyclerView.LayoutParams
                val top = child.bottom + layoutParams.bottomMargin
                val bottom = top + this.dividerSize
                if (this.divider != null) {
                    this.divider.bounds = Rect(left, top, right, bottom)
                    this.divider.draw(canvas)
                }
                if (this.paint != null) {
                    canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), this.paint!!)
                }
            }
        }

        /**
         * Draws a vertical strip right of each child across the padded height, starting at
         * child.right plus the right margin and dividerSize wide.
         */
        private fun drawHorizontal(canvas: Canvas, parent: RecyclerView) {
            val top = parent.paddingTop
            val bottom = parent.measuredHeight - parent.paddingBottom
            val childSize = parent.childCount
            for (i in 0 until childSize) {
                val child = parent.getChildAt(i)
                val layoutParams = child.layoutParams as RecyclerView.LayoutParams
                val left = child.right + layoutParams.rightMargin
                val right = left + this.dividerSize
                if (this.divider != null) {
                    this.divider.bounds = Rect(left, top, right, bottom)
                    this.divider.draw(canvas)
                }
                if (this.paint != null) {
                    canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), this.paint!!)
                }
            }
        }

        /**
         * Reserves dividerSize below every item whatever the orientation; a size of 6 leaves a 6
         * px gap under each row where drawVertical paints.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.set(0, 0, 0, this.dividerSize)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // onDraw runs before the children are drawn, so any divider that overlaps an item is
            // covered by the item view.
            super.onDraw(c, parent, state)
            // Orientation 1 draws dividers right of each child, otherwise below each child
            if (this.orientation == 1) {
                this.drawHorizontal(c, parent)
            } else {
                this.drawVertical(c, parent)
            }
        }


        companion object {
            /**
             * The attribute array read once in init, where index 0 is listDivider.
             */
            private val ATTRS = intArrayOf(android.R.attr.listDivider)
        }
    }

    companion object {
        /**
         * The tag used by show(fm) when adding the dialog.
         */
        private val TAG: String = ResponseMessageDialog::class.java.simpleName
    }
}
