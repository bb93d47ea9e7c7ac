/*
 * Stops playback from a row: it hides that row's play controls, stops the fragment's media
 * controller and passes -1 to the adapter as the playing index.
 */
package com.syvolin.babycam.voice

import android.view.View

class StopPlaybackClickListener(private val adapter: BabyVoiceListFragment.VoiceAdapter, private val holder: BabyVoiceListFragment.BabyVoiceViewHolder?): View.OnClickListener {

    override fun onClick(view: View) {
        holder!!.hidePlayControl()
        adapter.outer.mediaController.stop()
        adapter.setPlayingItemIndex(-1)
    }
}
