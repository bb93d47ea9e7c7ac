package io.reactivex.y.b;

/**
 * @param <T> the value type
 */
public interface h_2<T> {

    /**
     * May throw checked exceptions; g_2 removes this for its callers.
     */
    T b() throws Exception;

    boolean c(T value);

    void clear();

    boolean isEmpty();
}
