package io.reactivex.y.b;

import io.reactivex.disposables.Disposable;

/**
 * Combines d_2 and Disposable.
 *
 * @param <T> the value type
 */
public interface c_2<T> extends d_2<T>, Disposable {

}
