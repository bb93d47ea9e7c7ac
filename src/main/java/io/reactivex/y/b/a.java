package io.reactivex.y.b;

/**
 * @param <T> the value type
 */
public interface a<T> extends io.reactivex.FlowableSubscriber<T> {
    /**
     * Only this method is declared here; the rest comes from io.reactivex.FlowableSubscriber.
     */
    boolean e(T value);
}
