/*
 * Observer base that ignores subscription and completion and logs any error through AppLogger, so
 * subclasses need only implement onNext.
 */
package com.syvolin.base.bean

import com.syvolin.base.log.AppLogger
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class BaseObserver<T> : Observer<T> {

    override fun onComplete() {

    }

    override fun onSubscribe(d: Disposable) {

    }

    override fun onError(e: Throwable) {
        AppLogger.Logger.logError("request failed $e")
    }

}
