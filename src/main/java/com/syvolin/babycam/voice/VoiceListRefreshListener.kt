/*
 * Starts a list reload when the user pulls to refresh. The result is observed on the main thread,
 * tied to the fragment's scope provider and passed to VoiceListRefreshConsumer. On error only the
 * spinner stops, and the list already shown stays.
 */
package com.syvolin.babycam.voice

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvolin.babycam.R
import com.uber.autodispose.AutoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class VoiceListRefreshListener(val fragment: BabyVoiceListFragment): SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        fragment.babyVoiceManager.getBabyVoiceList(true).observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(fragment.scopeProvider)).subscribe(VoiceListRefreshConsumer(listener = this), Consumer<Throwable> {
                fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
            })
    }
}
