package com.syvolin.yiplayer

/**
 * Errors carry a code and an optional message.
 */
interface Callback2<T> {
    fun onSuccess(result: T)
    fun onError(errorCode: Int, errorMsg: String?)
}
