/*
 * Calls the supplier separately for each subscribing observer and subscribes that observer to the
 * CompletableSource it returns, so each subscription can get its own source.
 */
package io.reactivex.y.c.a;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.EmptyDisposable;

import java.util.concurrent.Callable;

/**
 * Defer the creation of the actual CompletableSource and subscription until a CompletableObserver subscribes.
 *
 */
public final class a extends Completable {
    final Callable<? extends CompletableSource> a_4;

    public a(Callable<? extends CompletableSource> source) {
        this.a_4 = source;
    }

    @Override
    protected void subscribeActual(CompletableObserver s) {
        CompletableSource c;

        try {
            Object source = a_4.call();
            io.reactivex.internal.functions.ObjectHelper.requireNonNull(source, "The completableSupplier returned a null CompletableSource");
            c = (CompletableSource) source;
        } catch (Throwable e) {
            // A throwing or null-returning supplier ends in onSubscribe then onError for this
            // observer; fatal errors are rethrown instead, and the return skips subscribing.
            Exceptions.throwIfFatal(e);
            EmptyDisposable.error(e, s);
            return;
        }

        c.subscribe(s);
    }

}
