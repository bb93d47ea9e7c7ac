/*
 * Bridges a Callback2 string result into an RxJava ObservableEmitter: each success emits one
 * onNext item, and a failure is logged and ends the stream with an error.
 */
package com.syvolin.yiplayer.ui

import com.syvolin.base.log.AppLogger
import com.syvolin.yiplayer.Callback2
import io.reactivex.ObservableEmitter

class CodeMsgResultCallback internal constructor(private val emitter: ObservableEmitter<String>) :
    Callback2<String> {
    override fun onError(code: Int, msg: String?) {
        AppLogger.errorWithTag("PlayerFragment", "code = $code msg = $msg")
        // The exception has no message, so the code and message are kept only in the log line
        // above.
        emitter.onError(RuntimeException())
    }

    override fun onSuccess(result: String) {
        emitter.onNext(result)
    }
}
