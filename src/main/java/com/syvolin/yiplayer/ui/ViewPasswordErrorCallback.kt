/*
 * Adapts a Callback2 string result to an RxJava emitter: a success emits the result through
 * onNext, while an error is logged under the PlayerFragment tag and fails the stream.
 */
package com.syvolin.yiplayer.ui

import com.syvolin.base.log.AppLogger
import com.syvolin.yiplayer.Callback2
import io.reactivex.ObservableEmitter

class ViewPasswordErrorCallback internal constructor(private val emitter: ObservableEmitter<String>) :
    Callback2<String> {
    override fun onError(code: Int, msg: String?) {
        AppLogger.errorWithTag("PlayerFragment", "get view password error $code $msg")
        emitter.onError(RuntimeException())
    }

    override fun onSuccess(result: String) {
        emitter.onNext(result)
    }
}
