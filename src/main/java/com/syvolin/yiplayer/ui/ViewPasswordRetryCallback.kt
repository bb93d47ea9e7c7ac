/*
 * Feeds a Callback2 string result into an ObservableEmitter: each success emits one item, and an
 * error logs its code and message before failing the stream with a message-less RuntimeException.
 */
package com.syvolin.yiplayer.ui

import com.syvolin.base.log.AppLogger
import com.syvolin.yiplayer.Callback2
import io.reactivex.ObservableEmitter

class ViewPasswordRetryCallback internal constructor(private val emitter: ObservableEmitter<String>) :
    Callback2<String> {
    override fun onError(code: Int, msg: String?) {
        AppLogger.errorWithTag("PlayerFragment", "get view password error $code $msg")

        emitter.onError(RuntimeException())

    }

    override fun onSuccess(result: String) {
        emitter.onNext(result)
    }
}
