package com.syvolin.yiplayer.ui

import com.syvolin.base.log.AppLogger
import com.syvolin.yiplayer.Callback2
import io.reactivex.ObservableEmitter

class ViewPasswordLogCallback internal constructor(private val emitter: ObservableEmitter<String>) : Callback2<String> {
    /**
     * Failure is logged and passed to the emitter as an error; success emits the result.
     */
    override fun onError(code: Int, msg: String?) {
        AppLogger.errorWithTag("PlayerFragment", "get view password error $code $msg")
        emitter.onError(Exception("get view password error $code $msg"))
    }

    override fun onSuccess(result: String) {
        emitter.onNext(result)
    }
}
