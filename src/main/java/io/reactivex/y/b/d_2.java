package io.reactivex.y.b;

/**
 * An h_2 that accepts an int mode and returns an int result.
 *
 * @param <T> the value type
 */
public interface d_2<T> extends h_2<T> {

    /**
     * The meaning of mode and of the returned int is left to implementers.
     */
    int f(int mode);
}
