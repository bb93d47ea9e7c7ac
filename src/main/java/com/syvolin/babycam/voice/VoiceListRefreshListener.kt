package com.syvolin.babycam.voice

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.uber.autodispose.AutoDispose
import io.reactivex.android.schedulers.AndroidSchedulers

class VoiceListRefreshListener(val fragment: BabyVoiceListFragment): SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        // The subscription is tied to the fragment's scope, so late results are dropped.
        fragment.babyVoiceManager.getBabyVoiceList(true).observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(fragment.scopeProvider)).subscribe(VoiceListRefreshConsumer(listener = this))
    }
}
