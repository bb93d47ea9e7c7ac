/*
 * Reloads the voice list after the recording screen closes. It shows a loading state, fetches the
 * list, then on the main thread hides loading and shows the empty view or the list. The
 * subscription is bound to the fragment's scope provider, so it ends with that scope.
 */
package com.syvolin.babycam.voice

import com.uber.autodispose.AutoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class DismissRefreshRunnable(private val parent: VoiceRecordingDismissCallback): Runnable {
    override fun run() {
        parent.fragment.showLoading()
        parent.fragment.babyVoiceManager.getBabyVoiceList(true).observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(parent.fragment.scopeProvider)).subscribe(object : Consumer<List<BabyVoice>> {
                override fun accept(t: List<BabyVoice>) {
                    parent.fragment.dismissLoading()
                    if (t.size == 0) {
                        parent.fragment.showNoVoiceView()
                    } else {
                        parent.fragment.showVoiceList(t)
                    }
                }
            }, Consumer<Throwable> {
                // On error only the loading state is hidden, and whatever view was shown before
                // stays.
                parent.fragment.dismissLoading()
            })
    }
}
