package com.syvolin.yiplayer

/**
 * A success result may be null; errors carry a code and an optional message.
 */
interface Callback2<T> {
    fun onSuccess(result: T?)
    fun onError(errorCode: Int, errorMsg: String?)
}
