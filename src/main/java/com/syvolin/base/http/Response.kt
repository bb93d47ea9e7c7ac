/*
 * Generic server reply with a status code and a payload; isSuccess is true only when code equals
 * 20000.
 */
package com.syvolin.base.http

import androidx.annotation.Keep

@Keep
class Response<T> {
    /**
     * 服务器返回的状态码
     */
    var code = 0

    /**
     * 服务器返回的数据对象
     */
    var data: T? = null

    val isSuccess: Boolean
        get() = SuccessCode == code


    companion object {
        /**
         * 请求成功的状态码
         */
        @JvmStatic
        val SuccessCode = 20000
    }

}
