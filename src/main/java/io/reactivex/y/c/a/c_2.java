/*
 * Fails every subscribing observer immediately with the one stored Throwable: each receives an
 * empty Disposable through onSubscribe, then onError.
 */
package io.reactivex.y.c.a;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.internal.disposables.EmptyDisposable;

/**
 * Signals the given Throwable to each individual CompletableObserver.
 */
public final class c_2 extends Completable {
    final Throwable a;

    public c_2(Throwable error) {
        a = error;
    }

    @Override
    protected void subscribeActual(CompletableObserver s) {
        EmptyDisposable.error(a, s);
    }
}
