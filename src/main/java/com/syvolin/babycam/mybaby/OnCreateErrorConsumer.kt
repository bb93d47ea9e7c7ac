/*
 * An RxJava error consumer that discards every throwable without any action.
 */
package com.syvolin.babycam.mybaby

import io.reactivex.functions.Consumer

internal object OnCreateErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable?) {

    }
}
