package io.reactivex.y.b;

/**
 * An h_2 whose b() does not throw checked exceptions.
 *
 * @param <T> the value type
 */
public interface g_2<T> extends h_2<T> {

    /**
     * Narrows h_2.b so callers can poll without handling checked exceptions.
     */
    @Override
    T b();
}
