/*
 * Opens the rename and delete popup below a voice row's option button. The popup is kept on the
 * fragment, built on first use and then reused. Each click closes it if it is open, then points
 * its rename and delete actions at this listener, so they act on this row's item and holder.
 */
package com.syvolin.babycam.voice

import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.widget.PopupWindowCompat
import com.syvolin.babycam.R
import com.syvolin.base.util.ScreenUtils

class VoiceOptionClickListener(val adapter: BabyVoiceListFragment.VoiceAdapter, val item: BabyVoice?, val holder: BabyVoiceListFragment.BabyVoiceViewHolder?): View.OnClickListener {

    override fun onClick(view: View) {
        if (adapter.outer.optionPopup == null) {
            val popupView = adapter.outer.activity?.layoutInflater!!.inflate(R.layout.popup_baby_voice_option, null)
            if(popupView != null) {
                // The popup is 140 by 100 dp, converted to pixels for the current activity, and is
                // made focusable before it is first shown.
                adapter.outer.optionPopup = PopupWindow(popupView, ScreenUtils.helper.dpToPxInt(140f, adapter.outer.activity!!), ScreenUtils.helper.dpToPxInt(100f, adapter.outer.activity!!))
                // 设置好参数之后再show
                adapter.outer.optionPopup!!.isFocusable = true
            }
        }

        if(adapter.outer.optionPopup!!.isShowing) {
            adapter.outer.optionPopup!!.dismiss()

        }
        // The actions are set again on every click because the shared popup would otherwise still
        // point at the row tapped before.
        adapter.outer.optionPopup!!.contentView.findViewById<TextView>(R.id.rename).setOnClickListener(RenameClickListener(option = this))
        adapter.outer.optionPopup!!.contentView.findViewById<TextView>(R.id.delete).setOnClickListener(DeleteClickListener(option = this))

        // Shown below the anchor and moved 50 pixels to the left.
        PopupWindowCompat.showAsDropDown(adapter.outer.optionPopup!!, view, -50, 0, Gravity.BOTTOM or Gravity.LEFT)


    }
}
