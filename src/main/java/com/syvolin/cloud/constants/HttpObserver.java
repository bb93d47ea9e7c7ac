/*
 * Adapts an RxJava Observer into two callbacks: each emitted item goes to onSuccess, and any error
 * reaches onFailure as an OkHttpException. The subscription and completion events are ignored, and
 * the Disposable is not kept.
 */
package com.syvolin.cloud.constants;

import com.syvolin.base.http.okhttp.exception.OkHttpException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class HttpObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        if(e instanceof OkHttpException){
            onFailure((OkHttpException) e);
        }else {
            // Any other throwable is wrapped with code 0 and its own message, which may be null.
            onFailure(new OkHttpException(0,e.getMessage()));
        }
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T bean);

    public abstract void onFailure(OkHttpException e);

}
