package io.reactivex.y.c.a;

import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.internal.observers.SubscriberCompletableObserver;

import org.reactivestreams.Subscriber;

/**
 * Exposes a CompletableSource as a Flowable by subscribing each Subscriber
 * to the source through a CompletableObserver.
 *
 * @param <T> the value type
 */
public final class d_2<T> extends Flowable<T> {

    final CompletableSource b;

    public d_2(CompletableSource source) {
        this.b = source;
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> s) {
        // A fresh adapter for each Subscriber, so it receives no items, only the source's
        // completion or error.
        SubscriberCompletableObserver<T> cs
        = new SubscriberCompletableObserver<T>(s);
        this.b.subscribe(cs);
    }

}
