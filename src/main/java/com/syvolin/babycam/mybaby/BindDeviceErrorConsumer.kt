/*
 * An RxJava error consumer that only prints a non-null throwable's stack trace.
 */
package com.syvolin.babycam.mybaby

import io.reactivex.functions.Consumer

class BindDeviceErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable?) {
        if (throwable != null) {
            throwable!!.printStackTrace()
        }
    }
}
