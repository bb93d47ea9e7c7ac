/*
 * Turns an RxJava Observer into two abstract hooks. Each onNext value goes to onSafeResponse, and
 * every error reaches onSafeFailure as an OkHttpException. The subscription and completion events
 * are ignored.
 */
package com.dorvania.yicamera.callback;

import com.syvolin.base.http.okhttp.exception.OkHttpException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class SafeObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        onSafeResponse(t);
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof OkHttpException) {
            onSafeFailure((OkHttpException) e);
        } else {
            // Other errors are wrapped with code 0 and the error's message, which may be null.
            onSafeFailure(new OkHttpException(0, e.getMessage()));
        }
    }

    @Override
    public void onComplete() {
    }

    public abstract void onSafeResponse(T data);

    public abstract void onSafeFailure(OkHttpException exception);
}
