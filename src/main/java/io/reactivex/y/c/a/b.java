package io.reactivex.y.c.a;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.internal.disposables.EmptyDisposable;

/**
 * Represents a singleton Completable instance that emits completion to any observer.
 */
public final class b extends Completable {

    /**
     * Shared instance; the private constructor prevents any other.
     */
    public static final Completable a = new b();

    private b() {
    }

    @Override
    public void subscribeActual(CompletableObserver observer) {
        // Completes immediately on subscribe, with nothing to dispose.
        EmptyDisposable.complete(observer);
    }
}
