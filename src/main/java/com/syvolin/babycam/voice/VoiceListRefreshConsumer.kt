/*
 * Handles a successful pull-to-refresh: it stops the spinner, then shows the empty view for an
 * empty list and the list otherwise.
 */
package com.syvolin.babycam.voice

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvolin.babycam.R
import io.reactivex.functions.Consumer

class VoiceListRefreshConsumer(private val listener: VoiceListRefreshListener): Consumer<List<BabyVoice>> {
    override fun accept(t: List<BabyVoice>) {
        // requireView throws if the fragment has no view when the result arrives.
        val swipeRefreshLayout =
            listener.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // Stop the refresh indicator.
        swipeRefreshLayout.isRefreshing = false
        if (t.size == 0) {
            listener.fragment.showNoVoiceView()
        } else {
            listener.fragment.showVoiceList(t)
        }
    }
}
