package io.reactivex.y.b;

/**
 * @param <T> the value type
 */
public interface a<T> extends io.reactivex.g_2<T> {
    /**
     * Only this method is declared here; the rest comes from io.reactivex.g_2.
     */
    boolean e(T value);
}
