package io.reactivex.y.b;

import org.reactivestreams.Subscription;

/**
 * Combines d_2 and Subscription.
 *
 * @param <T> the value type
 */
public interface e_2<T> extends d_2<T>, Subscription {

}
