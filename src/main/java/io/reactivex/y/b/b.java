package io.reactivex.y.b;

import io.reactivex.Flowable;

/**
 * Supplies a Flowable.
 *
 * @param <T> the value type
 */
public interface b<T> {

    /**
     * The only abstract method, so implementations can be written as lambdas.
     */
    Flowable<T> a();
}
