/*
 * Routes a choice from the delete-video options dialog to the playback fragment. Option 0 either
 * refuses with a message when the whole day is shown or asks for confirmation, and any other
 * option puts the fragment into delete mode.
 */
package com.syvolin.yiplayer.ui

import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.cloud.newCloud.bean.CloudVideoDay
import com.syvolin.cloud.newCloud.fragment.DeleteVideoDialog
import com.syvolin.yiplayer.R

internal class DeleteOptionListener(// External class reference
    private val playbackFragment: PlaybackFragment, private val showAllDay: Boolean,
    private val uid: String, private val day: CloudVideoDay
) : DeleteVideoDialog.OptionListener {

    override fun onOptionSelected(option: Int) {
        if (option == 0) {
            if (showAllDay) {
                playbackFragment.helper.showMessage(R.string.cloud_unableDeleteVideo)
                // The refused delete ends here, so the fragment's pending-load flag is reset.
                playbackFragment.isPendingLoad = false
            } else {
                playbackFragment.helper.showConfirmDialog(uid, DeleteDialogListener())
            }
        } else {
            playbackFragment.enterDeleteMode()
        }
    }

    inner class DeleteDialogListener : OnDialogButtonClickListener {
        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {}
        /**
         * Only the right button acts, reloading the given day through playVideoDay; the left
         * button does nothing here.
         */
        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
            playbackFragment.playVideoDay(day)
        }
    }
}
